/*
 * Holds the app's shared identifiers as static fields of one class with no methods: string keys
 * for preferences, event and notification names, filter states and hints, plus integer request
 * codes, view-type numbers, permission lists and server settings. The host settings are read from
 * JVM system properties once, when the class loads, and the avatar base URLs are joined from them
 * at that same moment. A few fields are non-final and start as null (the XMPP password and the
 * absolute directory paths), so they hold nothing until assigned.
 */
package com.evrevio.model;

import android.Manifest;

/**
 * No instances are needed, since every member is static.
 */
public class EvrevioConstants {

    //Shared preferences constants

    public static final String EVREVIO_PREF = "search_pref";
    /**
     * Only the string values of these keys matter when something is stored or looked up, so
     * changing a value means nothing written under the old string will be found.
     */
    public static final String ACCOUNT_SETS_NAME = "AccountSets";
    public static final String NOTIF_SETS_NAME = "NotifSets";
    public static final String PHONE_SETS_NAME = "PhSets";
    public static final String AUTENTICADO = "autenticado";
    public static final String DESCONECTADO = "desconectado";
    public static final String UNREGISTER_USER = "unregister";
    public static final String LOGIN_USER_EMAIL = "login_user_email";
    public static final String REGISTER_USER_EMAIL = "reg_user_email";
    public static final String RECOVER_PASSWORD = "recover_pass";
    public static final String RESEND_VERIFICATION_EMAIL = "resend_ver_email";
    public static final String REGISTER_USER = "reg_user";
    public static final String UPDATE_USER_LOCATION = "update_user_location";
    public static final String UPDATE_USER = "update_user";
    public static final String GET_USER = "get_user";
    public static final String IMAGES_READY = "images_ready";
    public static final String NO_MORE_HEYS = "no_more_heys";

    //Notification messages

    public static final String MESSAGE_DELIVERED = "msg_delivered";
    /**
     * Constant names and their values don't always agree (PUBLISH_MOMENT holds "publicar_moment",
     * REMOVE_MOMENT holds "delete_moment"), so search the code by the constant, not by the string.
     */
    public static final String MESSAGE_RECIEVED = "msg_recieved";
    public static final String JOIN_ROOM = "join_room";
    public static final String LEAVE_ROOM = "leave_room";
    public static final String GET_PEOPLE = "get_people";
    public static final String SEND_HEY = "send_hey";
    public static final String CONFIRM_HEY = "confirm_hey";
    public static final String HEY_ERROR = "hey_error";
    public static final String SEND_MESSAGE = "send_msg";
    public static final String TOKEN_UPDATE = "token_update";
    public static final String UPDATE_BLOCKS = "update_blocks";
    public static final String DELETE_ROSTER = "delete_roster";
    public static final String UPDATE_FRIENDS = "update_friends";
    public static final String SEND_PONG = "send_pong";
    public static final String PUBLISH_MOMENT = "publicar_moment";
    public static final String DELETE_FRIEND = "delete_friend";
    public static final String REMOVE_MOMENT = "delete_moment";
    public static final String SEND_PENDING_MESSAGES = "send_pending";
    public static final String UPLOAD_CHAT_IMG = "upload_img";
    public static final String GET_MOMENTS = "get_moments";
    public static final String LIKE_MOMENT = "like_moment";
    public static final String UNLIKE_MOMENT = "unlike_moment";
    public static final String GET_CHANNELS = "get_channels";
    public static final String LAST_TIME_LOCATED = "last_time_located";
    public static final String UPDATE_APP_VER = "update_app_ver";
    public static final String UPDATE_NOTIFICATIONS = "update_notifs";
    public static final String RESEND_PENDING = "resend_pending";
    public static final String HEY_SENDED = "hey_sended";
    public static final String UNBLOCK_USER_MOMENTS = "unblock_user_moms";
    public static final String BLOCK_USER_MOMENTS = "block_user_moms";

    //Constant filter states

    public static final String FILTER_HEY_MODE = "filter_hey_mode";
    /**
     * The values in this group mix snake_case and camelCase, so each has to be copied exactly as
     * written.
     */
    public static final String FILTER_SEX_MODE = "filterSexMode";
    public static final String NOTIF_MODE = "notifMode";
    public static final String FILTER_MIN_AGE = "filterMinAge";
    public static final String FILTER_MAX_AGE = "filterMaxAge";
    public static final String CHECK_PROFILE = "check_profile";

    //Constant hints for Imageless views

    public static final String messagesHint = "messagesHint";
    public static final String peopleHint = "peopleHint";
    public static final String friendHint = "friendHint";
    public static final String momentHint = "momentHint";
    public static final String channelHint = "channelHint";

    //Constants Intents request code

    public static final int LOCATION_REQUEST = 1440;
    /**
     * With LOCATION_REQUEST above, the four request codes run from 1440 to 1443 and are all
     * distinct, so a single permission-result callback can tell which request came back.
     */
    public static final int WRITE_REQUEST = 1441;
    public static final int CAM_REQUEST = 1442;
    public static final int AUDIO_REQUEST = 1443;

    //Permissions to request

    public static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Asks for read and write storage access together in one request.
     */
    public static final String[] WRITE_PERMS={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] CAM_PERMS={
            Manifest.permission.CAMERA,
    };

    public static final String[] AUDIO_PERMS={
            Manifest.permission.RECORD_AUDIO,
    };

    //Different user type views

    public static final int USER_FEMALE_HEY = 1;
    /**
     * Values 1 to 10 are the photo view types, with female values 1 to 4, male values 5 to 8 and
     * own moments 9 and 10; none of them is 0.
     */
    public static final int USER_FEMALE_DONE = 2;
    public static final int USER_FEMALE_MSG = 3;
    public static final int USER_FEMALE_SENDING = 4;
    public static final int USER_MALE_HEY = 5;
    public static final int USER_MALE_DONE = 6;
    public static final int USER_MALE_MSG = 7;
    public static final int USER_MALE_SENDING = 8;
    public static final int USER_OWN_MOMENT = 9;
    public static final int USER_OWN_MOMENT_NO_CAP = 10;

    /**
     * Each video view type is exactly 10 above its photo counterpart (USER_MALE_MSG is 7 and
     * USER_MALE_MSG_VIDEO is 17), so any new type has to keep both ranges aligned.
     */
    public static final int USER_FEMALE_HEY_VIDEO = 11;
    public static final int USER_FEMALE_DONE_VIDEO = 12;
    public static final int USER_FEMALE_MSG_VIDEO = 13;
    public static final int USER_FEMALE_SENDING_VIDEO = 14;
    public static final int USER_MALE_HEY_VIDEO = 15;
    public static final int USER_MALE_DONE_VIDEO = 16;
    public static final int USER_MALE_MSG_VIDEO = 17;
    public static final int USER_MALE_SENDING_VIDEO = 18;
    public static final int USER_OWN_MOMENT_VIDEO = 19;
    public static final int USER_OWN_MOMENT_NO_CAP_VIDEO = 20;

    //Intent Extras

    public static final String IS_PERSON="isChannel";

    //XMPP password

    public static String XMPPPASS = null;

    //Host server IP (with port) and XMPP server host: settings that point at this machine

    public static final String HOST = System.getProperty("evrevio.host", "127.0.0.1:8080");
    /**
     * Like HOST above, this is read from a system property when the class loads and falls back to
     * a local default; setting the property later has no effect on either value.
     */
    public static final String XMPP_HOST = System.getProperty("evrevio.xmpp.host", "127.0.0.1");

    //People pages

    public static final int PEOPLE_PAGE = 0;

    //Default icons

    public static final String GOOGLE_DEFAULT_IMG = "https://lh3.googleusercontent.com/-XdUIqdMkCWA/AAAAAAAAAAI/AAAAAAAAAAA/4252rscbv5M/photo.jpg?sz=50";

    //Const folders

    public static String FILE_BASE_DIR = null;
    /**
     * These absolute paths are non-final and null until assigned, so reading one before that
     * yields null.
     */
    public static String OWN_IMG_THUMB_DIR = null;
    public static String OWN_IMG_DIR = null;
    public static String ABSOLUTE_PENDING_DIR = null;
    /**
     * The relative names below are fixed. THUMB_DIR already starts with the IMG_DIR segment, so it
     * resolves under the same base as IMG_DIR, not under IMG_DIR itself.
     */
    public static final String BASE_DIR = ".evrevio-data";
    public static final String IMG_DIR = "ownImgs";
    public static final String THUMB_DIR = "ownImgs/thumbs";
    public static final String PENDING_DIR = "pending";

    //App needs update

    public static final String APP_NEEDS_UPDATE = "app_needs_update";

    //const conn params

    public static final String USER_AVATAR_BASEURL = "http://" + HOST + "/evrevioApp/public/images?type=777111&url=";
    /**
     * Both avatar base URLs end in an open query parameter (url= above, idUser= here), so callers
     * append the value directly, and nothing here encodes it. HOST is fixed into them at class
     * load.
     */
    public static final String USER_AVATAR_BASEURL_ID = "http://" + HOST + "/evrevioApp/public/images?type=777111&idUser=";
}
