/*
 * Runs the app's background network work on the IntentService worker thread, one queued Intent at
 * a time. onHandleIntent picks a task from the Intent action: REST calls through the Retrofit
 * EvrevioApiCalls interface for registration, login, profile, location, lists and media uploads,
 * or XMPP stanzas sent over the static EvrevioService.xmppConn for chat, rooms, presence and
 * pongs. Results reach the UI as LocalBroadcastManager intents, mostly named after the action that
 * caused them. REST writes that fail are saved as JSON records in the pending directory by
 * createPendingRequest, and resendPending later replays them. After every action the XMPP
 * connection is pinged, or EvrevioService is started to rebuild it.
 */
package com.evrevio.services.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.FutureTarget;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.R;
import com.evrevio.EvrevioApplication;
import com.evrevio.managers.BlockListManager;
import com.evrevio.managers.ChannelListManager;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.FriendListManager;
import com.evrevio.managers.MessageListManager;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Blocks;
import com.evrevio.model.Channels;
import com.evrevio.model.Conversations;
import com.evrevio.model.Friends;
import com.evrevio.model.Like;
import com.evrevio.model.Messages;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.EvrevioService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.weheyxmppconn.RetrofitAdapter;
import com.evrevio.weheyxmppconn.EvrevioApiCalls;
import com.evrevio.weheyxmppconn.EvrevioPingManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.EmptyResultIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.util.XmppStringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * IntentService delivers intents one at a time on one worker thread, so the instance fields below
 * are read and written in sequence within one service instance, while the XMPP connection is
 * always read from the static field EvrevioService.xmppConn.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	/**
	 * Each entry is subscribed for the GCM token as "/topics/<entry>" in subscribeTopics, so this
	 * one entry yields the topic "/topics/new_update".
	 */
	private static final String[] TOPICS = {"new_update"};
    /**
     * These manager references start null, are filled lazily from each class's getInstance on
     * first use, and are set back to null in onDestroy.
     */
    private UserDataManager userDataManager;
    private EvrevioApiCalls apiCalls;
    private ChannelListManager channelMgr;
	private MomentListManager momentMgr;
	private UserListManager userMgr;
	/**
	 * Cached display size in pixels; 0 means it has not been read yet. getDimensions fills both
	 * values, and the Glide download size and the image resize caps are taken from them.
	 */
	private int width = 0, height = 0;
	/**
	 * isJoining is set true inside joinRoom once a connection exists and is reset to false by each
	 * caller afterwards; join_room is skipped while it is true. isSending is true while
	 * sendPendingMsgs walks the conversations, and a call that finds it true does nothing.
	 */
	private boolean isJoining = false, isSending = false;

	public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The Retrofit service is built once per service instance and reused by every handler
        // called from here.
        if (apiCalls == null)
            apiCalls = RetrofitAdapter.getInstance().getApiService();
		// The optional "user_data" extra must hold a JSON object. It is only used when the GCM
		// token cannot be fetched, as the body of the pending request written below.
		JsonObject json = new JsonObject();
		if (intent.hasExtra("user_data")) {
			json = (JsonObject) (new JsonParser()).parse(intent.getStringExtra("user_data"));
		}

        // token starts empty, not null, so for every action outside the four below the
        // pending-request branch cannot be taken; only a failed getGcmToken makes it null.
        String token = "";
        boolean broadcast = false;

        // These four actions need a fresh GCM token, and the topics are subscribed with it. A
        // subscription IOException is only printed, so the action still runs with the token.
        if ("token_update".equals(intent.getAction()) || "reg_user".equals(intent.getAction())
                || "reg_user_email".equals(intent.getAction())|| "login_user_email".equals(intent.getAction())) {
            token = getGcmToken();
			try {
				subscribeTopics(token);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		// When no token could be fetched, the action is not run at all and a pending record is
		// written instead. For example, login_user_email with no token writes the extras JSON with
		// "endpoint":"profiles" and "method":"put"; reg_user writes "users" and "post". No
		// broadcast follows.
		if (token == null) {
			String method;
			String url;
			if (intent.getAction().equals("reg_user")) {
				method = "post";
				url = "users";
			} else {
				method = "put";
				url = "profiles";
			}
			createPendingRequest(json, method, url);
		} else if ("update_user".equals(intent.getAction())) {
			updateUser();
			broadcast = true;
		} else if ("update_user_location".equals(intent.getAction())) {
			// The new coordinates are sent first, then getLocality reverse-geocodes the same
			// stored coordinates and saves the place name locally.
			updateUserLocation();
			getLocality();
			broadcast = true;
		} else if ("reg_user".equals(intent.getAction())) {
			// registerUser broadcasts "reg_user" itself, so broadcast stays false here to avoid a
			// second copy. downloadImgs then caches the profile photos before "images_ready" tells
			// listeners they are on disk.
			registerUser(token);
			downloadImgs();
			broadcastIntent("images_ready");
			broadcast = false;
		} else if ("resend_ver_email".equals(intent.getAction())) {
			validationEmailResend();
		} else if ("reg_user_email".equals(intent.getAction()) || "login_user_email".equals(intent.getAction())) {
			// The password arrives only as an extra; without it no request is made and only the
			// bare action is broadcast, so the listener gets no result extras.
			String pass = null;
			if (intent.getExtras() != null) {
				pass = intent.getExtras().getString("pass", null);
			}
			if (pass == null) {
				broadcast = true;
			} else if ("login_user_email".equals(intent.getAction())) {
				// downloadImgs runs after the login so it reads the stored user data after
				// loginUserEmail has had the chance to update it from the server.
				loginUserEmail(token, pass);
				downloadImgs();
				broadcast = false;
			} else {
				regUserEmail(token, pass);
				broadcast = false;
			}
		} else if ("recover_pass".equals(intent.getAction())) {
			recoverUserPass();
			broadcast = false;
		} else if ("token_update".equals(intent.getAction())) {
			// The boolean that reports whether the token reached the server is not used; the
			// action is broadcast in both cases.
			updateUserToken(token);
			broadcast = true;
		} else {
			// Shared extras for the remaining actions, with defaults: page 1, position -1, and
			// null for the three ids when the Intent carries no extras.
			int page = 1;
			String userJid = null, roomJid = null, friendId = null;
			int position = -1;
			if (intent.getExtras() != null) {
				page = intent.getExtras().getInt("page", 1);
				userJid = intent.getExtras().getString("userJid", null);
				roomJid = intent.getExtras().getString("roomJid", null);
				friendId = intent.getExtras().getString("friendId", null);
				position = intent.getExtras().getInt("position", -1);
			}
			if ("get_people".equals(intent.getAction())) {
				getUsers(page);
				broadcast = false;
			} else if ("get_channels".equals(intent.getAction())) {
				String name = null;
				if (intent.getExtras() != null) {
					name = intent.getExtras().getString("chan_name");
				}
				// getChannels sends no broadcast of its own, so the plain "get_channels" broadcast
				// at the end is the only signal that the channel list was refreshed.
				getChannels(page, name);
				broadcast = true;
			} else if ("get_moments".equals(intent.getAction())) {
				getMoments(page);
				broadcast = false;
			} else if ("send_hey".equals(intent.getAction())) {
				// A hey needs friendId for the REST call; userJid may still be null, and it is
				// only used for the presence sent after a successful call.
				if (friendId != null) {
					sendHey(userJid, friendId, position);
				}
				broadcast = false;
			} else if ("confirm_hey".equals(intent.getAction())) {
				if (userJid != null) {
					sendConfirmHey(userJid, Presence.Type.subscribed);
				}
				broadcast = true;
			} else if ("join_room".equals(intent.getAction())) {
				// A null result means the room was not joined; joinRoom may already have started
				// the connection service, so it can be started twice, which Android routes to the
				// running service.
				if (roomJid != null && !isJoining) {
					if (joinRoom(roomJid) == null) {
						startConnectionService();
					}
				}
				// Reset after every join_room intent, whatever joinRoom returned, so a failed join
				// does not block later ones.
				isJoining = false;
				broadcast = true;
			} else if ("send_msg".equals(intent.getAction())) {
				// The message travels as a Serializable extra; an Intent without it is ignored
				// apart from the final broadcast.
				Messages.Message msg = (Messages.Message)(intent.getSerializableExtra("message"));
				if (msg != null) {
					sendXmppMessage(msg);
				}
				broadcast = true;
			} else if ("send_pending".equals(intent.getAction())) {
				sendPendingMsgs();
				broadcast = true;
			} else if ("update_friends".equals(intent.getAction())) {
				updateFriends();
				broadcast = true;
			} else if ("upload_img".equals(intent.getAction())) {
				// This branch and the ones below that read getExtras() directly expect the sender
				// to always attach extras.
				uploadMsgPhoto(intent.getExtras().getString("file_name"));
				broadcast = false;
			} else if ("check_profile".equals(intent.getAction())) {
				checkProfile();
				broadcast = false;
			} else if ("unregister".equals(intent.getAction())) {
				unregisterUser();
				broadcast = false;
			} else if ("publicar_moment".equals(intent.getAction())) {
				CharSequence cap = intent.getExtras().getCharSequence("caption", "");
				CharSequence rectThumb = intent.getExtras().getCharSequence("thumb_rect", "");
				boolean isVideo = intent.getExtras().getBoolean("is_video", false);
				createMoment(cap, rectThumb, isVideo);
				broadcast = false;
			} else if ("delete_moment".equals(intent.getAction())) {
				CharSequence momId = intent.getExtras().getCharSequence("mom_id", "");
				deleteMoment(momId);
				broadcast = true;
			} else if ("get_user".equals(intent.getAction())) {
				// get_user sends its own "get_user" broadcast only on success, so broadcast stays
				// false here.
				String userId = intent.getExtras().getString("user_id");
				getUser(userId);
				broadcast = false;
			} else if ("update_app_ver".equals(intent.getAction())) {
				updateAppVer();
				broadcast = true;
			} else if ("delete_friend".equals(intent.getAction())) {
				// friend_id may be null; deleteFriend then skips the REST call and only sends the
				// XMPP presences.
				CharSequence friendJid = intent.getCharSequenceExtra("friend_jid");
				CharSequence friendUserId = intent.getCharSequenceExtra("friend_id");
				boolean unsubscribe = intent.getBooleanExtra("unsubscribe", false);
				if (friendJid != null) {
					deleteFriend(friendJid, friendUserId, unsubscribe);
				}
				broadcast = true;
			} else if ("delete_roster".equals(intent.getAction())) {
				CharSequence friendJid = intent.getCharSequenceExtra("friend_jid");
				if (friendJid != null) {
					deleteFromRoster(friendJid);
				}
				broadcast = true;
			} else if ("block_user_moms".equals(intent.getAction())) {
				// Blocking and unblocking take the blocked user's id from the "user_id" extra; the
				// current user's id is read from stored user data inside each method.
				CharSequence userId = intent.getCharSequenceExtra("user_id");
				if (userId != null) {
					blockUserMoments(userId);
				}
				broadcast = true;
			} else if ("unblock_user_moms".equals(intent.getAction())) {
				CharSequence userId = intent.getCharSequenceExtra("user_id");
				if (userId != null) {
					unblockUserMoments(userId);
				}
				broadcast = true;
			} else if ("update_blocks".equals(intent.getAction())) {
				updateBlocks();
				broadcast = true;
			} else if ("leave_room".equals(intent.getAction())) {
				if (roomJid != null) {
					leaveRoom(roomJid);
				}
				broadcast = true;
			} else if ("resend_pending".equals(intent.getAction())) {
				resendPending();
				broadcast = true;
			} else if ("like_moment".equals(intent.getAction())) {
				// Both like actions pass the Like object straight to the API; the moment owner's
				// id is only used in the analytics event.
				Like like = (Like)intent.getSerializableExtra("like");
				CharSequence userId = intent.getCharSequenceExtra("id_user_moment");
				likeMoment(like, userId);
				broadcast = true;
			} else if ("unlike_moment".equals(intent.getAction())) {
				Like like = (Like)intent.getSerializableExtra("like");
				CharSequence userId = intent.getCharSequenceExtra("id_user_moment");
				unlikeMoment(like, userId);
				broadcast = true;
			} else if ("send_pong".equals(intent.getAction())) {
				// The ping id from the extra becomes the stanza id of the reply, so the server can
				// match the pong to its ping.
				sendPong(intent.getStringExtra("ping_id"));
				broadcast = false;
			}
		}
		// This runs after every action. A live connection is pinged to keep it alive, and a
		// missing or failing connection restarts EvrevioService.
		if (EvrevioService.xmppConn != null && EvrevioService.xmppConn.isConnected()) {
			// A null ping manager is handled like a dead connection and the connection service is
			// started.
			EvrevioPingManager pingMgr = EvrevioPingManager.getInstanceFor(EvrevioService.xmppConn);
			try {
				if (pingMgr == null) {
					startConnectionService();
				} else {
					pingMgr.pingMyServer(false);
				}
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				startConnectionService();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
				startConnectionService();
			}
		} else {
			// No live connection: the static XMPP password is filled from stored data if still
			// unset, and the connection service starts only when a jid and password are both
			// stored, so a user who has not registered yet does not trigger connection attempts.
			if (userDataManager == null) {
				userDataManager = UserDataManager.getInstance();
			}
			UserData userData = userDataManager.getUserData(this);
			if (EvrevioConstants.XMPPPASS == null) {
				EvrevioConstants.XMPPPASS = userData.user_pass;
			}
			if (!TextUtils.isEmpty(userData.user_jid) && !TextUtils.isEmpty(userData.user_pass)) {
                startConnectionService();
			}
		}
		// The final broadcast carries only the action name and is sent after the connection check,
		// so listeners registered for the action receive it last.
		if (broadcast) {
			broadcastIntent(intent.getAction());
		}
	}

	/**
	 * Asks the server to recover the password for the stored email through the login endpoint with
	 * acc_type "recover_pass". A 201 reply with result "error" sets "result" to the reply's "type"
	 * (when present) and "message"; "success" sets "result" to 0. Any other status or an exception
	 * broadcasts "recover_pass" without extras.
	 */
	private void recoverUserPass() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		Locale current = getResources().getConfiguration().locale;
		JsonObject json = new JsonObject();
		json.addProperty("acc_type", "recover_pass");
		json.addProperty("social_id", data.social_id);
		// Only the language part of the locale string is sent, e.g. "es_ES" becomes "es".
		json.addProperty("user_locale", current.toString().substring(0, 2));
		json.addProperty("email", data.social_id);

		Intent i = new Intent("recover_pass");
		Call<JsonObject> call = apiCalls.loginUserEmail(json);
		try {
			Response<JsonObject> response = call.execute();
			String respStr = response.message();
			Log.d("Response from register", respStr);
			if (response.code() == 201) {
				json = response.body();
				String result = json.get("result").getAsString();
				if (result.equals("error")) {
					if (json.has("type")) {
						i.putExtra("result", json.get("type").getAsInt());
					}
					i.putExtra("message", json.get("message").getAsString());
				} else if (result.equals("success")) {
					i.putExtra("result", 0);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Sent on every path, including failures, so the waiting screen always gets an answer.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Leaves a joined multi-user room; with no connection object the connection service is started
	 * instead, and a NotConnectedException while leaving also restarts it.
	 */
	private void leaveRoom(String roomJid) {
		if (roomJid != null) {
			if (EvrevioService.xmppConn == null) {
				startConnectionService();
			} else {
				MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(EvrevioService.xmppConn);
				MultiUserChat mucRoom = manager.getMultiUserChat(roomJid);
				try {
					// Leaving is only attempted when the room reports itself joined, so repeated
					// leave_room intents for the same room are harmless.
					if (mucRoom.isJoined()) {
						mucRoom.leave();
					}
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					startConnectionService();
				}
			}
		}
	}

	/**
	 * Fetches the current user's block list and hands it to BlockListManager; non-2xx replies and
	 * failures leave the stored list as it was.
	 */
	private void updateBlocks() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		ArrayMap<String, String> values = new ArrayMap<>();
		values.put("userId", userDataManager.getUserData(this).id_user);
		Call<Blocks> call = apiCalls.getBlocks(values);
		try {
			Response<Blocks> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				BlockListManager listMgr = BlockListManager.getInstance();
				listMgr.updateBlockList(response.body(), this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the analytics event before the call, so it is logged even when the request then
	 * fails. The request body names the current user, the blocked user and type 0.
	 */
	private void blockUserMoments(CharSequence userId) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);

		((EvrevioApplication) getApplication()).trackEvent("Bloqueo Moments", "Usuario bloqueado: "+userId+" (userId)", "Bloqueado por: "+userData.id_user+" (userId)",1 );
		JsonObject json = new JsonObject();
		json.addProperty("user_id", userData.id_user);
		json.addProperty("user_blocked", userId.toString());
		json.addProperty("type", 0);
		// The reply is not inspected; success and HTTP errors look the same to the caller.
		Call<JsonObject> call = apiCalls.blockUserMoments(json);
		try {
			Response<JsonObject> response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of blockUserMoments with the same body; no analytics event is sent and the reply is
	 * not inspected.
	 */
	private void unblockUserMoments(CharSequence userId) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);
		JsonObject json = new JsonObject();
		json.addProperty("user_id", userData.id_user);
		json.addProperty("user_blocked", userId.toString());
		json.addProperty("type", 0);
		Call<JsonObject> call = apiCalls.unblockUserMoments(json);
		try {
			Response<JsonObject> response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the like to the server and records an analytics event only on a success status;
	 * failures are only printed.
	 */
	public void likeMoment(Like like, CharSequence momUserId){
		Call<Void> call = apiCalls.likeMoment(like);
		try {
			Response<Void> response = call.execute();
			if (response.code() > 200 && response.code() < 300){
				((EvrevioApplication) getApplication()).trackEvent("Likes Moments", "Moment"+like.getId_moment()+" (momentId) - por "+momUserId+" (userId)", "Like por: "+like.getId_user()+" (userId)",1 );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void unlikeMoment(Like like, CharSequence momUserId){
		Call<Void> call = apiCalls.unlikeMoment(like);
		try {
			Response<Void> response = call.execute();
			if (response.code() > 200 && response.code() < 300){
				((EvrevioApplication) getApplication()).trackEvent("Unlike Moments", "Moment"+like.getId_moment()+" (momentId) - por "+momUserId+" (userId)", "Unlike por: "+like.getId_user()+" (userId)",1 );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The analytics event is sent before the delete call, so it is logged even if the call fails;
	 * the reply is not inspected.
	 */
	private void deleteMoment(CharSequence momId) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);

		((EvrevioApplication) getApplication()).trackEvent("Borrado Moments", "Moment "+momId+" (momentId) - por: "+userData.id_user+" (userId)", "Borrado por: "+userData.user_name+" (nombre)",1 );
		Call<JsonElement> call = apiCalls.deleteMoment(momId.toString());
		try {
			Response<JsonElement> response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the manager references; a later service instance fetches them again lazily. apiCalls
	 * and the cached screen size are not reset.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		userMgr = null;
		momentMgr = null;
		channelMgr = null;
		userDataManager = null;
	}

	/**
	 * Reads the current display size in pixels; the resize methods call this every time, so a
	 * changed orientation gives swapped caps.
	 */
	private void getDimensions() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	/**
	 * Caches each of the up to six profile photos whose URL is non-empty, one blocking download at
	 * a time.
	 */
	private void downloadImgs() {
		if (width == 0 || height == 0) {
			getDimensions();
		}
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		if (!TextUtils.isEmpty(data.user_photo1)) {
			glideDownloadImg(data.user_photo1);
		}
		if (!TextUtils.isEmpty(data.user_photo2)) {
			glideDownloadImg(data.user_photo2);
		}
		if (!TextUtils.isEmpty(data.user_photo3)) {
			glideDownloadImg(data.user_photo3);
		}
		if (!TextUtils.isEmpty(data.user_photo4)) {
			glideDownloadImg(data.user_photo4);
		}
		if (!TextUtils.isEmpty(data.user_photo5)) {
			glideDownloadImg(data.user_photo5);
		}
		if (!TextUtils.isEmpty(data.user_photo6)) {
			glideDownloadImg(data.user_photo6);
		}
	}

	/**
	 * Downloads one image through Glide at screen size and copies it to the app's base directory,
	 * named after the URL's hash code. uploadUserPhoto finds the file again by the same name.
	 */
	private void glideDownloadImg(String url) {
		if (width == 0 || height == 0) {
			getDimensions();
		}
		// The size is appended to the URL, e.g. url ".../p.jpg" on a 1080x1920 screen asks for
		// ".../p.jpg1080x1920", while the saved name uses only the plain URL's hash code.
		GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(url+width+"x"+height);
		DrawableTypeRequest<GlideUrl> drawableRequest = Glide.with(this)
				.load(glideUrl);
		// get() blocks until Glide has the file, which is acceptable here because onHandleIntent
		// runs on the worker thread.
		FutureTarget<File> request = drawableRequest.downloadOnly(width, height);
		try {
			File file = request.get();
			// The saved name is the URL's hash code, so downloading the same URL again overwrites
			// the same file.
			File toSave = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), String.valueOf(url.hashCode()));
			EvrevioUtils.getInstance().copyFile(file, toSave);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an XMPP stanza from a stored message and sends it to a room or a single contact.
	 * Nothing is sent while the connection object is null, and in that case the connection service
	 * is not started either.
	 */
	protected void sendXmppMessage(Messages.Message message) {
		Message msg;
		DefaultExtensionElement dfElem = null;
		// msg_type picks the stanza type and extension: 0 is a plain group message, 1 a group
		// message with namespace "w:m:m", 3 a chat with "w:m:m", 4 a chat with "w:m:b"; every
		// other value is a plain chat.
		switch (message.msg_type) {
			case 0:
				msg = new Message(message.msg_to, Message.Type.groupchat);
				break;
			case 1:
				dfElem = new DefaultExtensionElement("m", "w:m:m");
				msg = new Message(message.msg_to, Message.Type.groupchat);
				break;
			case 3:
				dfElem = new DefaultExtensionElement("m", "w:m:m");
				msg = new Message(message.msg_to, Message.Type.chat);
				break;
			case 4:
				dfElem = new DefaultExtensionElement("m", "w:m:b");
				msg = new Message(message.msg_to, Message.Type.chat);
				break;
			default:
				msg = new Message(message.msg_to, Message.Type.chat);
				break;
		}
        // The stanza id is the stored message id, so resending a pending message reuses the same
        // id.
        msg.setStanzaId(message.msg_id);
		if (!TextUtils.isEmpty(message.msg_body)) {
			msg.setBody(message.msg_body);
		} else {
			msg.setBody("");
		}
		// For "w:m:m" the media URL travels as an attribute and the body is replaced by a fixed
		// literal string; "w:m:b" keeps the text body and carries no media URL.
		if (dfElem != null) {
            if (!"w:m:b".equals(dfElem.getNamespace())) {
				dfElem.setValue("media_url", message.url_media);
                msg.setBody("^*4$s%43\u00c7123csdfd*E!$");
            }
			msg.addExtension(dfElem);
		}

		// Sending only proceeds with a connection object; the avatar extension carries the
		// sender's user id when known, otherwise the avatar URL.
		if (EvrevioService.xmppConn != null) {
			// Every sent stanza gets this avatar extension; message types with a media extension
			// end up with two extensions.
			DefaultExtensionElement avatarElem = new DefaultExtensionElement("m", "w:m:a");
			if (!TextUtils.isEmpty(message.user_id)) {
				avatarElem.setValue("id", message.user_id);
			} else {
				avatarElem.setValue("url", message.msg_from_avatar);
			}
			msg.addExtension(avatarElem);
			// Group messages carry the room name as subject and go through the room object, which
			// joinRoom joins first if needed; a null room means the message is not sent.
			if (msg.getType().equals(Message.Type.groupchat)) {
                msg.setSubject(message.roomName);
                // isJoining is reset on the next line because this path calls joinRoom directly,
                // not through the join_room action.
                MultiUserChat mucRoom = joinRoom(msg.getTo());
                isJoining = false;
                if (mucRoom != null) {
                    try {
                        mucRoom.sendMessage(msg);
                        ((EvrevioApplication) getApplication()).trackEvent("Mensajes Enviados Canales", "Canal: "+message.roomName+" (nombre) - "+msg.getTo()+" (roomJid)", "Enviado por: "+message.msg_from_name+" (nombre) - "+message.user_id+" (userId)",1 );
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                        startConnectionService();
                    }
                }
			} else {
                // Only contacts in the roster get event notification requests and the subscription
                // check; unknown jids are still sent the chat message.
                RosterEntry rosterEntry = Roster.getInstanceFor(EvrevioService.xmppConn).getEntry(msg.getTo());
                if (rosterEntry != null) {
                    MessageEventManager.addNotificationsRequests(msg, true, true, false, false);
                    // Roster type "from" means the contact is subscribed to this user's presence
                    // but not the other way, so a subscribe presence is sent to make the
                    // subscription mutual.
                    if (rosterEntry.getType().equals(RosterPacket.ItemType.from)) {
                        sendConfirmHey(msg.getTo(), Presence.Type.subscribe);
						((EvrevioApplication) getApplication()).trackEvent("Matching Hey!", "Con: "+message.roomName+" (nombre) - "+msg.getTo()+" (jid)", "Enviado por: "+message.msg_from_name+" (nombre) -"+message.user_id+" (userId)",1 );
                    }
                }
                // Private messages carry the sender's name as subject; a new Chat object is
                // created for every message sent.
                msg.setSubject(message.msg_from_name);
				Chat chat = ChatManager.getInstanceFor(EvrevioService.xmppConn).createChat(msg.getTo());
				try {
					chat.sendMessage(msg);
					((EvrevioApplication) getApplication()).trackEvent("Mensajes Enviados Privados", "Enviado a: "+message.roomName+" (nombre) - "+msg.getTo()+" (jid)", "Enviado por: "+message.msg_from_name+" (nombre) -"+message.user_id+" (userId)",1 );
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					startConnectionService();
				}
			}
		}
	}

	/**
	 * Shrinks and rotates a photo in place before upload. A bounds-only decode reads the size, the
	 * caps are the screen size limited to 1080x1920, a sampled RGB_565 decode loads the pixels,
	 * and the result is rotated and scaled before overwriting the file.
	 */
	private void resizeImgIfNeeded(File file) {
		Bitmap bmp;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled; the flag is cleared so
		// the second decode loads real pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inJustDecodeBounds = false;
		int rotation = EvrevioUtils.getInstance().getOrientation(file, this);
		getDimensions();
		// Caps are the screen size, but never above 1080x1920; e.g. a 720x1280 screen gives caps
		// 720x1280, and a 1440x2560 screen gives 1080x1920.
		int auxWidth = 1080, auxHeight = 1920;
		if (width < 1080) {
			auxWidth = width;
		}
		if (height < 1920) {
			auxHeight = height;
		}
		// Landscape sources, judged on the raw size before rotation, pass the caps swapped, so the
		// long side is compared with the long cap.
		if (options.outWidth > options.outHeight) {
			options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, auxHeight, auxWidth);
		} else {
			options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, auxWidth, auxHeight);
		}
		options.inDither=true;//optional
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		// If this decode returns null the file is left unchanged and uploaded as it is.
		bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		if (bmp != null) {
			Matrix mtx = new Matrix();
			mtx.postRotate(rotation);
			// The rotation angle comes from EvrevioUtils.getOrientation, applied so the saved
			// image is upright.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
			float scale_factor;
			// Portrait images are scaled to the width cap, others to the height cap; e.g. a
			// 1500x2000 bitmap with caps 1080x1920 gets factor 0.72 and becomes 1080x1440.
			if (bmp.getHeight() > bmp.getWidth()) {
				scale_factor = (float)auxWidth / (float)bmp.getWidth();
			} else {
				scale_factor = (float)auxHeight/ (float)bmp.getHeight();
			}
			int w = Math.round(bmp.getWidth()*scale_factor);
			int h = Math.round(bmp.getHeight() * scale_factor);
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
			EvrevioUtils.getInstance().saveBitmapToFile(bmp, file, true);
		}

	}

	/**
	 * Same pipeline as resizeImgIfNeeded for moment photos, but the caps follow the rotation angle
	 * instead of the raw shape, and the scale always targets the height cap.
	 */
	private void resizeMomImgIfNeeded(File file) {
		Bitmap bmp;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inJustDecodeBounds = false;
		int rotation = EvrevioUtils.getInstance().getOrientation(file, this);
		getDimensions();
		int auxWidth = 1080, auxHeight = 1920;
		if (width < 1080) {
			auxWidth = width;
		}
		if (height < 1920) {
			auxHeight = height;
		}
		// A rotation by an odd number of quarter turns swaps the sides, so the caps are swapped;
		// e.g. 270 gives 270/90 = 3, and 3 % 2 = 1.
		if ((rotation/90) % 2 != 0) {
			options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, auxHeight, auxWidth);
		} else {
			options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, auxWidth, auxHeight);
		}
		options.inDither=true;//optional
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		if (bmp != null) {
			Matrix mtx = new Matrix();
			mtx.postRotate(rotation);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
			// Scaling is always by height; e.g. a 3000x4000 bitmap with a 1920 height cap gets
			// factor 0.48 and becomes 1440x1920.
			float scale_factor = (float)auxHeight/ (float)bmp.getHeight();
			int w = Math.round(bmp.getWidth()*scale_factor);
			int h = Math.round(bmp.getHeight() * scale_factor);
			bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
			EvrevioUtils.getInstance().saveBitmapToFile(bmp, file, true);
		}

	}

	/**
	 * Makes a Base64 JPEG thumbnail of a cached image, looking it up by the hash code of its media
	 * URL as glideDownloadImg names files; the sample size targets roughly 100x100 pixels.
	 */
	private String getImgThumb(String url_media) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(EvrevioUtils.getInstance().getFileBaseDirPath(this) + url_media.hashCode(), options);
		options.inJustDecodeBounds = false;
		// The sample size comes from the bounds filled by the first decode; without that pass
		// outWidth and outHeight would be unset.
		options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, 100, 100);
		options.inDither=true;//optional
		options.inPreferredConfig=Bitmap.Config.RGB_565;
		// The bounds-only pass above yields no pixels; decode again with the sample size
		bmp = BitmapFactory.decodeFile(EvrevioUtils.getInstance().getFileBaseDirPath(this) + url_media.hashCode(), options);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] byteArrayImage = baos.toByteArray();
		try {
			baos.close();
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT output includes line breaks, so the string is multi-line.
		return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
	}

	/**
	 * Starts EvrevioService; when it is already running, Android routes the repeated start to its
	 * onStartCommand instead of creating a second instance.
	 */
	protected void startConnectionService() {
		Intent xmppServ = new Intent(this, EvrevioService.class);
		startService(xmppServ);
	}

	/**
	 * Removes a contact from the XMPP roster if present. Not logged in or not connected restart
	 * the connection service; a missing reply or an XMPP error is only printed.
	 */
	private void deleteFromRoster(CharSequence jid) {
		if (EvrevioService.xmppConn != null) {
			Roster roster = Roster.getInstanceFor(EvrevioService.xmppConn);
			RosterEntry entry = roster.getEntry(jid.toString());
			if (entry != null) {
				// removeEntry waits for the server, so it can throw NoResponseException when the
				// server stays silent.
				try {
					roster.removeEntry(entry);
				} catch (SmackException.NotLoggedInException e) {
					e.printStackTrace();
					startConnectionService();
				} catch (SmackException.NoResponseException e) {
					e.printStackTrace();
				} catch (XMPPException.XMPPErrorException e) {
					e.printStackTrace();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					startConnectionService();
				}
			}
		}
	}

	/**
	 * Removes a friend on the server, then over XMPP. The REST call runs only when friendId is
	 * known, and the XMPP part runs only with a connection object; without one, the connection
	 * service is started instead.
	 */
	private void deleteFriend(CharSequence friendJid, CharSequence friendId, boolean unsubscribe) {
        if (userDataManager == null) {
            userDataManager = UserDataManager.getInstance();
        }
		// The analytics event and the REST delete share this branch; the reply is not inspected,
		// so failures are only visible in the log.
		if (friendId != null) {
			UserData user = userDataManager.getUserData(this);
			((EvrevioApplication) getApplication()).trackEvent("Borrado Amigos", "Amigo Borrado: "+friendId+" (userId) - "+friendJid+" (jid) ", "Borrado por: "+user.id_user+" (userId) - "+user.user_jid+" (jid)", 1);

			JsonObject json = new JsonObject();
			json.addProperty("user_id", user.id_user);
			json.addProperty("friend_id", friendId.toString());

			Call<JsonElement> call = apiCalls.deleteFriend(json);
			try {
				Response<JsonElement> response = call.execute();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		if (EvrevioService.xmppConn == null) {
			startConnectionService();
		} else {
			Presence presence;
			// An "unsubscribed" presence removes the friend's subscription to this user's
			// presence; it is sent only when the caller asks for it.
			if (unsubscribe) {
				presence = new Presence(Presence.Type.unsubscribed);
				presence.setTo(friendJid.toString());
				try {
					EvrevioService.xmppConn.sendStanza(presence);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					startConnectionService();
				}
			}

			// An "unsubscribe" presence, carrying this user's id in a "w:m:f" extension, is sent
			// only while the friend is still in the roster.
			if (Roster.getInstanceFor(EvrevioService.xmppConn).getEntry(friendJid.toString()) != null) {
				presence = new Presence(Presence.Type.unsubscribe);
				presence.setTo(friendJid.toString());
				DefaultExtensionElement idElem = new DefaultExtensionElement("m", "w:m:f");
				idElem.setValue("id", userDataManager.getUserData(this).id_user);
				presence.addExtension(idElem);
				try {
					EvrevioService.xmppConn.sendStanza(presence);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
					startConnectionService();
				}
			}
		}
	}

	/**
	 * Resends unsent one-to-one messages. Conversations and messages are copied into fresh
	 * containers before the loops, so changes the managers make while messages are sent do not
	 * disturb the iteration.
	 */
	private synchronized void sendPendingMsgs() {
        if (!isSending) {
            isSending = true;
            ConversationListManager mgr = ConversationListManager.getInstance();
			MessageListManager msgMgr = MessageListManager.getInstance();
			Conversations convs = new Conversations();
			// The conversation list is read once; conversations added during sending wait for the
			// next send_pending.
			convs.conversationList.addAll(mgr.getConversations(this).conversationList);
            for (Conversations.Conversation conv : convs.conversationList) {
				if (!conv.isGroup && conv.conv_jid != null) {
					// Message lists are keyed by the hash code of the bare JID, the same key
					// joinRoom uses for room history.
					int msgKey = XmppStringUtils.parseBareJid(conv.conv_jid).hashCode();
					Messages msgs = new Messages();
					msgs.messages.addAll(msgMgr.getMessageList(this, msgKey).messages);
					for (Messages.Message message : msgs.messages) {
						// Only status 0 or 1 with an odd type is resent; e.g. types 1 and 3 pass,
						// while 0 and 4 never do.
						if (message.msg_status <= 1 && message.msg_type % 2 != 0) {
							sendXmppMessage(message);
						}
					}
				}
            }
            // Cleared after the loops so a later send_pending can run again.
            isSending = false;
        }
	}

	/**
	 * Joins a multi-user room and returns it, or returns null when there is no room jid, no
	 * connection object (after starting the connection service), no stored nickname, or a join
	 * error (after starting the connection service).
	 */
	private synchronized MultiUserChat joinRoom(String roomJid) {
		MultiUserChat mucRoom = null;
		if (roomJid == null) {
			return null;
		}
		if (EvrevioService.xmppConn == null) {
			startConnectionService();
		} else {
			isJoining = true;
			if (userDataManager == null) {
				userDataManager = UserDataManager.getInstance();
			}
			String nickName = userDataManager.getUserData(this).user_name;
			if (TextUtils.isEmpty(nickName)) {
				return null;
			}
			MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(EvrevioService.xmppConn);
			mucRoom = manager.getMultiUserChat(roomJid);
			// Room history is keyed by the hash code of the bare room JID, matching how
			// MessageListManager stores the messages.
			int msgsKey = XmppStringUtils.parseBareJid(roomJid).hashCode();
			Date date = MessageListManager.getInstance().getLastMessageDate(this, msgsKey);
			DiscussionHistory history = new DiscussionHistory();
			// With a stored last-message date only newer history is requested; otherwise the last
			// 100 stanzas are asked for.
			if (date != null) {
				history.setSince(date);
			} else {
				history.setMaxStanzas(100);
			}
			try {
				if (!mucRoom.isJoined()) {
					// The join waits up to 10000 ms for the server; joining is skipped when
					// already joined.
					mucRoom.join(nickName, null, history, 10000L);
				}
				// Availability is announced on every call, even when the room was already joined.
				mucRoom.changeAvailabilityStatus(nickName, Presence.Mode.available);
				return mucRoom;
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			}
			// Reached only after one of the caught join errors; the try block returns on success.
			startConnectionService();
			return null;
		}
		return mucRoom;
	}

	/**
	 * Sends a presence of the given type to one jid and returns true only when the stanza was
	 * handed to the connection; otherwise the connection service is started and false is returned.
	 */
	private synchronized boolean sendConfirmHey(String userJid, Presence.Type pres_type) {
		Presence presence = new Presence(pres_type);
		presence.setTo(userJid);

		try {
			if (EvrevioService.xmppConn != null) {
				EvrevioService.xmppConn.sendStanza(presence);
				return true;
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		startConnectionService();
		return false;
	}

	/**
	 * Answers a server ping with an empty result IQ; without a connection object nothing is sent,
	 * and a send failure is only printed.
	 */
	private void sendPong(String pingId) {
		if (EvrevioService.xmppConn != null) {
			IQ pong = new EmptyResultIQ();
			// A result IQ must carry the id of the request it answers, so the id from the ping is
			// reused.
			pong.setStanzaId(pingId);
			pong.setTo(EvrevioService.xmppConn.getServiceName());
			try {
				EvrevioService.xmppConn.sendStanza(pong);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the account on the server and broadcasts "unregister" with "success" true for a 2xx
	 * reply and false otherwise.
	 */
	private void unregisterUser() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);
		Call<JsonElement> call = apiCalls.unregisterUser(userData.id_user);
		Intent i = new Intent("unregister");
		try {
			Response<JsonElement> response = call.execute();
			((EvrevioApplication) getApplication()).trackEvent("Perfil borrado", "Usuario: "+userData.id_user+" (userId)", "", 1);
			// The analytics event is sent for any reply, including error statuses; only an
			// IOException skips it.
			i.putExtra("success", response.code() >= 200 && response.code() < 300);
		} catch (IOException e) {
			e.printStackTrace();
			i.putExtra("success", false);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Fetches one page of moments near the stored location with the user's saved filters. A 2xx
	 * reply updates MomentListManager and broadcasts "get_moments" with the page; other replies
	 * send nothing.
	 */
	private synchronized void getMoments(int page) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);
		SharedPrefManager mgr = new SharedPrefManager(this);

		ArrayMap<String, String> values = new ArrayMap<>();
		values.put("userId", userData.id_user);
		values.put("lat", String.valueOf(userData.user_lat));
		values.put("lng", String.valueOf(userData.user_lon));
		// The first page is requested without a "page" key; e.g. page 2 with sex filter 1 and ages
		// 18 to 30 sends userId, lat, lng, page=2, srch_sex=1, edad_max=30 and edad_min=18.
		if (page > 1) {
			values.put("page", String.valueOf(page));
		}
		// -1 marks a filter as unset; the age range is sent only when both bounds are set.
		if (mgr.getFilterData().mSexMode != -1) {
			values.put("srch_sex", String.valueOf(mgr.getFilterData().mSexMode));
		}
		if (mgr.getFilterData().mMinAge != -1 && mgr.getFilterData().mMaxAge != -1) {
			values.put("edad_max", String.valueOf(mgr.getFilterData().mMaxAge));
			values.put("edad_min", String.valueOf(mgr.getFilterData().mMinAge));
		}
		Call<Moments> call = apiCalls.getMoments(values);
		try {
			Response<Moments> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				if (momentMgr == null) {
					momentMgr = MomentListManager.getInstance();
				}
				Intent i = new Intent("get_moments");
				// Later pages are appended and carry their page number; page 1 replaces the stored
				// list.
				if (page > 1) {
					momentMgr.addMommentsToList(response.body(), this);
					i.putExtra("page", page);
				} else {
					momentMgr.clearList(response.body(), this);
				}
				i.putExtra("moments", response.body());
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the server profile with the stored one and broadcasts "check_profile" with
	 * "prof_ok". Only the first missing field, in the order sex, birthday, languages, name and
	 * first photo, is flagged and cleared locally; a failed call leaves prof_ok true.
	 */
	private synchronized void checkProfile() {
		boolean isProfOk = true;
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		Call<UserData> call = apiCalls.getUserData(data.id_user, ""+data.user_lat, ""+data.user_lon);
		try {
			Response<UserData> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				UserData us = response.body();
				// A server password is copied only when none is stored locally.
				if (TextUtils.isEmpty(data.user_pass) && !TextUtils.isEmpty(us.user_pass)) {
					data.user_pass = us.user_pass;
				}
				// Because of the else-if chain, a profile missing both sex and name only gets
				// user_sex set to 0; the next check then flags the name.
				if (us.user_sex == 0) {
					isProfOk = false;
					data.user_sex = 0;
				} else if (TextUtils.isEmpty(us.user_bday)) {
					isProfOk = false;
					data.user_bday = "00/00/0000";
				} else if (TextUtils.isEmpty(us.user_languages)) {
					data.user_languages = "";
					isProfOk = false;
				} else if (TextUtils.isEmpty(us.user_name)) {
					isProfOk = false;
					data.user_name = "";
				}else if (TextUtils.isEmpty(us.user_photo1)) {
					isProfOk = false;
					data.user_photo1 = "";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			Crashlytics.log("checkProfile MalformedJson. UserId: "+data.id_user+"; Lat: "+data.user_lat+"; Lon: "+data.user_lon);
		}
		// Local data is written back only when a field was found missing, and that write also
		// carries any password copied above.
		if (!isProfOk) {
            userDataManager.updateUserData(data, this);
		}
		Intent i = new Intent("check_profile");
		i.putExtra("prof_ok", isProfOk);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Same query building as getMoments for the people list; a 2xx reply replaces or extends
	 * UserListManager's list and broadcasts "get_people". Only loads of page 2 or later send the
	 * analytics event.
	 */
	private synchronized void getUsers(int page) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);
		SharedPrefManager mgr = new SharedPrefManager(this);

		ArrayMap<String, String> values = new ArrayMap<>();
		values.put("userId", userData.id_user);
		values.put("lat", String.valueOf(userData.user_lat));
		values.put("lng", String.valueOf(userData.user_lon));
		if (page > 1) {
			values.put("page", String.valueOf(page));
		}
		if (mgr.getFilterData().mSexMode != -1) {
			values.put("srch_sex", String.valueOf(mgr.getFilterData().mSexMode));
		}
		if (mgr.getFilterData().mMinAge != -1 && mgr.getFilterData().mMaxAge != -1) {
			values.put("edad_max", String.valueOf(mgr.getFilterData().mMaxAge));
			values.put("edad_min", String.valueOf(mgr.getFilterData().mMinAge));
		}
		Call<Users> call = apiCalls.getUsers(values);
		try {
			Response<Users> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				if (userMgr == null) {
					userMgr = UserListManager.getInstance();
				}
				Intent i = new Intent("get_people");
				if (page > 1) {
					((EvrevioApplication) getApplication()).trackEvent("Carga de Personas", "Por: " + userData.id_user + " (userId)", userData.user_name+" (nombre)",1 );
					userMgr.addUsersToList(response.body(), this);
					i.putExtra("page", page);
				} else {
					userMgr.clearList(response.body(), this);
				}
				i.putExtra("users", response.body());
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one user's profile, passing the viewer's coordinates and id, and broadcasts it as
	 * "get_user" only on a 2xx reply.
	 */
	private void getUser(String userId) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		Call<Users.User> call = apiCalls.getUser(userId, ""+data.user_lat, ""+data.user_lon, data.id_user);
		try {
			Response<Users.User> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				Intent i = new Intent("get_user");
				i.putExtra("user", response.body());
				LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a hey with "accepted" as the string "true"; the reply is not inspected.
	 */
	private synchronized void sendAcceptHey(String friendId) {
        if (userDataManager == null) {
            userDataManager = UserDataManager.getInstance();
        }
        JsonObject json = new JsonObject();
        json.addProperty("id_user", userDataManager.getUserData(this).id_user);
        json.addProperty("id_friend", friendId);
        json.addProperty("accepted", "true");

        Call<JsonObject> call = apiCalls.sendHey(json);
        try {
            Response<JsonObject> response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Posts a hey to another user and broadcasts the result with the list position echoed back. An
	 * IOException sends no broadcast at all.
	 */
	private synchronized void sendHey(String userJid, String friendId, int position) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData userData = userDataManager.getUserData(this);
		JsonObject json = new JsonObject();
		json.addProperty("id_user", userData.id_user);
		json.addProperty("id_friend", friendId);

		Call<JsonObject> call = apiCalls.sendHey(json);
		try {
			Response<JsonObject> response = call.execute();
			Intent i = null;
			int type = 1;
			// On success the mark type is 0 and a subscribe presence goes to userJid; a 406 reply
			// means "no_more_heys" and uses type 1.
			if (response.code() >= 200 && response.code() < 300) {
				((EvrevioApplication) getApplication()).trackEvent("Envio Hey!", "Enviado a: "+friendId+" (userId)","Enviado por: "+userData.id_user+" (userId)", 1 );
				i = new Intent("hey_sended");
				type = 0;
				sendConfirmHey(userJid, Presence.Type.subscribe);
			} else if (response.code() == 406){
				i = new Intent("no_more_heys");
			}

			// Any other status broadcasts "hey_error" and leaves the stored moment and user lists
			// unchanged.
			if (i == null) {
				i = new Intent("hey_error");
			} else {
				MomentListManager.getInstance().updateMomentsFromUserId(friendId, type, this);
				UserListManager.getInstance().updateUserById(friendId, type, this);
			}
			i.putExtra("position", position);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads a channel image with name, language, coordinates and description as plain-text
	 * multipart parts; the MIME type comes from the image's extension, and the reply is not
	 * inspected.
	 */
	private void createChannel(File img, String name, String lang, String lat, String lon, String description) {
		MultipartBody.Part photo = MultipartBody.Part.createFormData("content_file", img.getName(), RequestBody.create(
				MediaType.parse(getMimeType(img.getPath())), img));
		RequestBody chName = RequestBody.create(MediaType.parse("text/plain"), name);
		RequestBody chLang = RequestBody.create(MediaType.parse("text/plain"), lang);
		RequestBody latiBody = RequestBody.create(MediaType.parse("text/plain"), lat);
		RequestBody longiBody = RequestBody.create(MediaType.parse("text/plain"), lon);
		RequestBody presc = RequestBody.create(MediaType.parse("text/plain"), description);
		Call<String> call = apiCalls.createChannel(photo, chName, chLang, latiBody, longiBody, presc);

		try {
			Response<String> response  = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the friend list for the stored location and user id and hands a 2xx reply to
	 * FriendListManager.
	 */
	private void updateFriends() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		ArrayMap<String, String> values = new ArrayMap<>();
		values.put("lat", String.valueOf(data.user_lat));
		values.put("lng", String.valueOf(data.user_lon));
		values.put("userId", data.id_user);

		Call<Friends> call = apiCalls.getFriends(values);
		try {
			Response<Friends> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				FriendListManager.getInstance().updateFriendList(response.body(), this);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the pending video or photo as a moment and broadcasts "publicar_moment". Photos
	 * are shrunk in place first, videos are sent untouched.
	 */
	private void createMoment(CharSequence cap, CharSequence thumbRect, boolean isVideo) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		File file;
		// Both branches read a fixed outgoing file from EvrevioUtils, so only one new moment can
		// be in progress at a time.
		if (isVideo) {
			file = EvrevioUtils.getInstance().getVideoFileToSend();
		} else {
			file = EvrevioUtils.getInstance().getMediaFileToSend();
			resizeMomImgIfNeeded(file);
		}
		MultipartBody.Part photo = MultipartBody.Part.createFormData("content_file", file.getName(), RequestBody.create(
				MediaType.parse(getMimeType(file.getPath())), file));
		RequestBody caption = RequestBody.create(MediaType.parse("text/plain"), cap.toString());
		RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), data.id_user);
		RequestBody latiBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(data.user_lat));
		RequestBody longiBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(data.user_lon));
		// The private flag is sent as "1" and the type as "mom" on every upload; the time part is
		// the current time in milliseconds.
		RequestBody privateBody = RequestBody.create(MediaType.parse("text/plain"), "1");
		RequestBody typeBody = RequestBody.create(MediaType.parse("text/plain"), "mom");
		RequestBody rectBody = RequestBody.create(MediaType.parse("text/plain"), thumbRect.toString());
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		RequestBody timeBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(c.getTimeInMillis()));

		Call<JsonObject> call = apiCalls.createMoment(photo, caption, userId, latiBody, longiBody, privateBody, timeBody, typeBody, rectBody);
		Intent i = new Intent("publicar_moment");
		JsonObject json;
		// The first moment in the stored list receives the server id and URLs, so the caller must
		// have put the new moment there first; an empty list throws IndexOutOfBoundsException.
		Moments moms = MomentListManager.getInstance().getMomentList(this);
		Moments.Moment mom = moms.moments.get(0);

		try {
			Response<JsonObject> response = call.execute();
			// A 2xx reply must contain "mom_id" and "mom_url"; "media_url" is optional.
			if (response.code() >= 200 && response.code() < 300) {
				json = response.body();
				i.putExtra("result", true);
				mom.id = json.get("mom_id").getAsString();
				i.putExtra("mom_id", mom.id);
				mom.content = json.get("mom_url").getAsString();
				i.putExtra("mom_media", mom.content);
				if (json.has("media_url")) {
					mom.media_url = json.get("media_url").getAsString();
					i.putExtra("mom_url", mom.media_url);
				}
				((EvrevioApplication) getApplication()).trackEvent("Publicar Moments", "Moment: "+mom.id+" (momentId) - por: "+mom.user_id+" (userId)", "Enviado por: "+mom.userName+" (nombre)",1 );
			} else {
				i.putExtra("result", false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// The list is saved on every path, so a failed upload still leaves the placeholder moment
		// stored.
		MomentListManager.getInstance().updateMomentList(moms, this);
		// An exception leaves "result" unset, and getBooleanExtra then reads false, so both
		// failures and exceptions reach the pending-save path.
		if (!i.getBooleanExtra("result", false)) {
			if (createPendingMoment(mom.time_milis, file, cap, thumbRect)) {
				i.putExtra("saved", true);
			} else {
				i.putExtra("saved", false);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Keeps a failed moment for later: the media goes to the pending directory as "<time>.jpg" and
	 * a JSON record with caption, file name and thumbnail rectangle is written for endpoint
	 * "moments". Returns false only when the copy fails.
	 */
	private boolean createPendingMoment(long time, File file, CharSequence cap, CharSequence thumbRect) {
		// e.g. time 12345 gives "12345.jpg"; resendMoment reads the name back from the record's
		// "fileName".
		File momPending = new File(EvrevioUtils.getInstance().getPendingDirPath(this), String.valueOf(time).concat(".jpg"));
		// A pending file resent under the same time is already in place.
		boolean alreadyPending = momPending.equals(file);
		try {
			if (!momPending.exists()) {
				momPending.createNewFile();
			}
			if (!alreadyPending) {
				EvrevioUtils.getInstance().copyFile(file, momPending);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The record is written only after the copy succeeded, so resendPending never sees a
		// record without its file.
		JsonObject json = new JsonObject();
		json.addProperty("cap", cap.toString());
		json.addProperty("fileName", momPending.getName());
		json.addProperty("thumb_rect", thumbRect.toString());
		createPendingRequest(json, "post", "moments");
		// The source is deleted only when it was copied; a file already in the pending directory
		// under this name stays in place.
		if (!alreadyPending) {
			file.delete();
		}
		return true;
	}

	/**
	 * Fetches one page of channels near the stored location, optionally filtered by name; page 1
	 * or less replaces ChannelListManager's list, later pages are appended. No broadcast is sent
	 * here.
	 */
	private synchronized void getChannels(int page, String name) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		Map<String, String> values = new ArrayMap<String, String>();
		values.put("lat", String.valueOf(data.user_lat));
		values.put("lng", String.valueOf(data.user_lon));
		if (page > 1) {
			values.put("page", String.valueOf(page));
		}
		if (!TextUtils.isEmpty(name)) {
			values.put("name", name);
		}
		Call<Channels> call = apiCalls.getChannels(values);
		try {
			Response<Channels> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				if (channelMgr == null) {
					channelMgr = ChannelListManager.getInstance();
				}
				if (page <= 1) {
					channelMgr.clearList(response.body(), this);
				} else {
					channelMgr.addChannelsToList(response.body(), this);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the GCM registration token, or returns null after an IOException; onHandleIntent
	 * takes that null as the signal to store a pending request.
	 */
	private String getGcmToken() {
        InstanceID instanceID = InstanceID.getInstance(this);
		String token = null;
		try {
			// getToken blocks on the network, which is acceptable because this runs on the worker
			// thread.
			token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

			Log.i(TAG, "GCM Registration Token obtained");

		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "Failed to complete token refresh", e);
		}
        return token;
    }

	/**
	 * Broadcasts an extras-free Intent with the given action locally; a null action sends nothing.
	 */
	private void broadcastIntent(String action) {
		if (action != null) {
			Intent i = new Intent(action);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
	}

	/**
	 * Retries a pending moment from its file in the pending directory with a fresh timestamp, then
	 * reports through "publicar_moment" like createMoment. Only IOException is caught here.
	 */
	private void resendMoment(CharSequence cap, String fileName, String rectThumb) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		// The file name comes from the pending record, e.g. "12345.jpg", and the file is resized
		// in place before the upload.
		File file = new File(EvrevioUtils.getInstance().getPendingDirPath(this), fileName);
		resizeMomImgIfNeeded(file);
		MultipartBody.Part photo = MultipartBody.Part.createFormData("content_file", file.getName(), RequestBody.create(
				MediaType.parse(getMimeType(file.getPath())), file));
		RequestBody caption = RequestBody.create(MediaType.parse("text/plain"), cap.toString());
		RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), data.id_user);
		RequestBody latiBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(data.user_lat));
		RequestBody longiBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(data.user_lon));
		RequestBody privateBody = RequestBody.create(MediaType.parse("text/plain"), "1");
		RequestBody typeBody = RequestBody.create(MediaType.parse("text/plain"), "mom");
		RequestBody rectBody = RequestBody.create(MediaType.parse("text/plain"), rectThumb);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		long millis = c.getTimeInMillis();
		RequestBody timeBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(millis));

		Call<JsonObject> call = apiCalls.createMoment(photo, caption, userId, latiBody, longiBody, privateBody, timeBody, typeBody, rectBody);
		Intent i = new Intent("publicar_moment");
		JsonObject json;

		Moments moms = MomentListManager.getInstance().getMomentList(this);
		Moments.Moment mom = moms.moments.get(0);

		try {
			Response<JsonObject> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				// When the head of the list is another user's moment with an id and a different
				// caption, a new entry for this upload is inserted at the head; otherwise the
				// existing head takes the server id and URLs.
				if (!mom.user_id.equals(data.id_user) && !mom.id.equals("") && !mom.caption.equals(cap)) {
					mom = new Moments.Moment();
					mom.caption = cap.toString();
					mom.distance = "0m";
					mom.user_id = data.id_user;
					mom.userAvatar = data.user_photo1;
					mom.normalizedDate = normalizeDate(millis);
					mom.user_jid = data.user_jid;
					mom.languages = data.user_languages;
					mom.userName = data.user_name;
					// An empty caption gives view type 6, any other caption view type 2.
					if (TextUtils.isEmpty(cap)) {
						mom.mViewType = 6;
					} else {
						mom.mViewType = 2;
					}
					mom.time_milis = millis;
					// presc_date is one calendar day after the upload time, taken from the same
					// Calendar after time_milis was read.
					c.add(Calendar.DAY_OF_MONTH, 1);
					mom.presc_date = c.getTimeInMillis();
					mom.user_sex = data.user_sex;
					moms.moments.add(0, mom);
				}
				json = response.body();
				mom.id = json.get("mom_id").getAsString();
				mom.content = json.get("mom_url").getAsString();
				((EvrevioApplication) getApplication()).trackEvent("Publicar Moments", "Moment: "+mom.id+" (momentId) - por: "+mom.user_id+" (userId)", "Enviado por: "+mom.userName+" (nombre)",1 );
				i.putExtra("result", true);
				i.putExtra("mom_id", mom.id);
				i.putExtra("mom_media", mom.content);
			} else {
				i.putExtra("result", false);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The list is saved before the result is checked, so a new head entry is kept even when
		// the upload fails.
		MomentListManager.getInstance().updateMomentList(moms, this);
		if (!i.getBooleanExtra("result", false)) {
			if (createPendingMoment(mom.time_milis, file, cap, rectThumb)) {
				i.putExtra("saved", true);
			} else {
				i.putExtra("saved", false);
			}
		} else {
			// After a successful resend, the pending media file is removed. On failure, it is
			// copied again under the moment's time, unless it already has that name.
			file.delete();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Formats a time as the default locale's short time, e.g. "3:07 PM" in US English; the date
	 * part is not included.
	 */
	private String normalizeDate(long timemillis) {
		GregorianCalendar calendar = new GregorianCalendar(Locale.getDefault());
		calendar.setTimeInMillis(timemillis);
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());
	}

	/**
	 * Replays each pending ".json" record by endpoint and deletes it. The stored payload is not
	 * sent as it is; the matching method reruns with the current stored user data, and a new
	 * failure writes a new record.
	 */
	private synchronized void resendPending() {
		File pendingDir = new File(EvrevioUtils.getInstance().getPendingDirPath(this));
		FileReader fileReader;
		JsonObject data;
		// listFiles returns a fixed array in no guaranteed order, so records written during this
		// loop wait for the next run; ".jpg" moment files are skipped and consumed through their
		// records.
		for (File file : pendingDir.listFiles()) {
			if (file.getName().endsWith(".json")) {
				try {
					fileReader = new FileReader(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				JsonReader jsonReader = new JsonReader(fileReader);
				JsonElement element = null;
				try {
					element = (new JsonParser()).parse(jsonReader);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Every JSON object record needs an "endpoint" string; "users" reruns registration
				// with a new token.
				if (element != null && element.isJsonObject()) {
					data = element.getAsJsonObject();
					// For "profiles", coordinates win over photo keys, and photo keys win over a
					// full profile update; e.g. a record with user_lat and user_lon calls
					// updateUserLocation.
					if (data.get("endpoint").getAsString().equals("users")) {
						registerUser(getGcmToken());
					} else if (data.get("endpoint").getAsString().equals("profiles")) {
						// Location records are checked for both coordinates; one alone falls
						// through to the photo and full-update checks.
						if (data.has("user_lat") && data.has("user_lon")) {
							updateUserLocation();
						} else if (data.has("user_photo1") || data.has("user_photo2")
								|| data.has("user_photo3") || data.has("user_photo4")
								|| data.has("user_photo5") || data.has("user_photo6")) {
							updateUserPhotos();
						} else {
							updateUser();
						}
					} else if (data.get("endpoint").getAsString().equals("images")) {
						// A "position" key reruns every queued profile photo through uploadImages;
						// a "type" of "msg" re-uploads one chat photo by its stored file name.
						if (data.has("position")) {
							UserData userData = UserDataManager.getInstance().getUserData(this);
							uploadImages(userData);
						} else if (data.has("type") && data.get("type").getAsString().equals("msg")) {
							uploadMsgPhoto(data.get("url").getAsString());
						}
					} else if (data.get("endpoint").getAsString().equals("moments")){
						if (data.has("cap") && data.has("fileName")) {
							resendMoment(data.get("cap").getAsString(), data.get("fileName").getAsString(), data.get("thumb_rect").getAsString());
						}
					}
					// The record is deleted after dispatch whatever the rerun returned, so a
					// failed retry survives only as the new record it writes.
					file.delete();
				} else {
					// The first file that is not a JSON object, or not yet whole JSON, stops the
					// whole scan, leaving the remaining files for a later run.
					return;
				}
			}
		}
	}

	/**
	 * Writes a request to retry later as a JSON file in the pending directory. The endpoint and
	 * method are added to the caller's own object before it is written.
	 */
	private void createPendingRequest(JsonObject json, String method, String endpoint) {
		json.addProperty("endpoint", endpoint);
		json.addProperty("method", method);
		// The file name is the current time in milliseconds plus ".json", e.g. "12345.json".
		File file = new File(EvrevioUtils.getInstance().getPendingDirPath(this), System.currentTimeMillis()+".json");
		Gson gson = new Gson();
		try {
			if (!file.exists()) {
				if (!file.createNewFile()) {
					return;
				}
			}
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(gson.toJson(json));
			// bw.flush must come before fw.close, because it moves the buffered JSON into the file
			// writer; fw.flush alone writes nothing from that buffer.
			fw.flush();
			bw.flush();
			fw.close();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to resend the verification email for the stored address. A 201 reply with a
	 * "result" fills "result" and "message" as in recoverUserPass; a non-201 reply or an
	 * IOException stores the request as pending for "users".
	 */
	private void validationEmailResend() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		Locale current = getResources().getConfiguration().locale;
		UserData data = userDataManager.getUserData(this);

		JsonObject json = new JsonObject();
		json.addProperty("acc_type", "resend_email");
		json.addProperty("user_locale", current.toString().substring(0, 2));
		json.addProperty("email", data.social_id);

		Intent i = new Intent("resend_ver_email");
		Call<JsonObject> call = apiCalls.regUserEmail(json);
		try {
			Response<JsonObject> response = call.execute();
			String respStr = response.message();
			Log.d("Response from register", respStr);
			// "message" is read only in the error case, and a result other than "error" counts as
			// success with "result" 0.
			if (response.code() == 201) {
				json = response.body();
				if (json.has("result")) {
					String result = json.get("result").getAsString();
					if (result.equals("error")) {
						if (json.has("type")) {
							i.putExtra("result", json.get("type").getAsInt());
						}
						i.putExtra("message", json.get("message").getAsString());
					} else {
						i.putExtra("result", 0);
					}
				}

			} else {
				// The stored record is this request body plus endpoint and method, because
				// createPendingRequest adds those keys to the object it is given.
				createPendingRequest(json, "post", "users");
			}
		} catch (IOException e) {
			e.printStackTrace();
			createPendingRequest(json, "post", "users");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Logs in with the stored email, the given password and the GCM token. A 201 reply without
	 * "result" is the user profile and is stored; with result "error" the screen gets the error
	 * type and a localized wrong-credentials message. No pending request is written on failure.
	 */
	private void loginUserEmail(String token, String pass) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);
		Locale current = getResources().getConfiguration().locale;
		JsonObject json = new JsonObject();
		json.addProperty("token", token);
		json.addProperty("acc_type", "email_login");
		json.addProperty("social_id", data.social_id);
		json.addProperty("pass", pass);
		json.addProperty("user_locale", current.toString().substring(0, 2));
		json.addProperty("email", data.social_id);

		Intent i = new Intent("login_user_email");
		Call<JsonObject> call = apiCalls.loginUserEmail(json);
		try {
			Response<JsonObject> response = call.execute();
			String respStr = response.message();
			Log.d("Response from register", respStr);
			if (response.code() == 201) {
				json = response.body();
				// The presence of "result" tells an error reply from a profile reply, since both
				// use status 201.
				if (json.has("result")) {
					String result = json.get("result").getAsString();
					if (result.equals("error")) {
						if (json.has("type")) {
							i.putExtra("result", json.get("type").getAsInt());
						}
						i.putExtra("message", getString(R.string.wrong_user_pass));
					}
				} else {
					// The reply is mapped to UserData with Gson, and its id is tagged for crash
					// reports before the data is stored.
					UserData dataAux = new Gson().fromJson(response.body(), UserData.class);
                    Crashlytics.setString("userid", dataAux.id_user);
                    userDataManager.updateUserDataFromReg(dataAux, this);
					i.putExtra("access", true);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}  catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Registers a new email account with the token and password and broadcasts "reg_user_email"
	 * with the server's result. A non-201 reply or an IOException stores the request for "users".
	 */
	private void regUserEmail(String token, String pass) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		Locale current = getResources().getConfiguration().locale;
		UserData data = userDataManager.getUserData(this);

		JsonObject json = new JsonObject();
		json.addProperty("token", token);
		json.addProperty("acc_type", "email_register");
		json.addProperty("social_id", data.social_id);
		json.addProperty("pass", pass);
		json.addProperty("user_locale", current.toString().substring(0, 2));
		json.addProperty("email", data.social_id);
		json.addProperty("app_platform", "android");

		Intent i = new Intent("reg_user_email");
		Call<JsonObject> call = apiCalls.regUserEmail(json);
		try {
			Response<JsonObject> response = call.execute();
			String respStr = response.message();
			Log.d("Response from register", respStr);
			// The analytics event is sent for every 201 reply, including those whose result is
			// "error".
			if (response.code() == 201) {
				json = response.body();
				if (json.has("result")) {
					String result = json.get("result").getAsString();
					if (result.equals("error")) {
						if (json.has("type")) {
							i.putExtra("result", json.get("type").getAsInt());
						}
						i.putExtra("message", json.get("message").getAsString());
					} else if (result.equals("success")) {
						i.putExtra("result", 0);
					}
				}

				((EvrevioApplication) getApplication()).trackEvent("Nuevo registro con email", data.social_id, "", 1 );
			} else {
				createPendingRequest(json, "post", "users");
			}
		} catch (IOException e) {
			e.printStackTrace();
			createPendingRequest(json, "post", "users");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Creates or refreshes the user on the server from stored data and the GCM token, stores the
	 * 201 reply, and always broadcasts "reg_user". Other replies and IOException store the request
	 * body as pending for "users".
	 */
	private void registerUser(String token) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData data = userDataManager.getUserData(this);

		JsonObject json = new JsonObject();
		json.addProperty("token", token);
		json.addProperty("acc_type", data.acc_type);
		json.addProperty("social_id", data.social_id);
		if (!TextUtils.isEmpty(data.user_name)) {
			json.addProperty("user_name", data.user_name);
		}
		if (!TextUtils.isEmpty(data.user_estado)) {
			json.addProperty("estado", data.user_estado);
		}
		if (!TextUtils.isEmpty(data.user_bday)) {
			json.addProperty("user_fn", data.user_bday);
		}
		// Coordinates of 0 count as unset and are left out, as is a sex of 0; string fields are
		// sent only when non-empty.
		if (data.user_lat != null && data.user_lat != 0) {
			json.addProperty("user_lat", data.user_lat);
		}
		if (data.user_lon != null && data.user_lon != 0) {
			json.addProperty("user_lon", data.user_lon);
		}
		json.addProperty("app_version", "3.2.8");
		json.addProperty("app_platform", "android");
		if (data.user_sex != 0) {
			json.addProperty("sex", data.user_sex);
		}
		if (!TextUtils.isEmpty(data.user_afic)) {
			json.addProperty("aficiones", data.user_afic);
		}
		if (!TextUtils.isEmpty(data.user_languages)) {
			json.addProperty("languages", data.user_languages);
		}
		if (!TextUtils.isEmpty(data.user_description)) {
			json.addProperty("description", data.user_description);
		}
		Call<UserData> call = apiCalls.createUser(json);
		try {
			Response<UserData> response = call.execute();
			String respStr = response.message();
			Log.d("Response from register", respStr);
			// Only 201 counts as success; a 200 reply, for example, is stored as pending.
			if (response.code() == 201) {
				UserData dataAux = response.body();
                Crashlytics.setString("userid", dataAux.id_user);
                userDataManager.updateUserDataFromReg(dataAux, this);
				// The "new registration" event is sent only when the reply has no date_updated.
				if (TextUtils.isEmpty(dataAux.date_updated)) {
					((EvrevioApplication) getApplication()).trackEvent("Nuevo registro", dataAux.acc_type, "Id usuario: " + dataAux.id_user + ". Nombre: " + dataAux.user_name, 1);
				}
			} else {
				// A malformed reply body is only printed and, unlike an IOException, writes no
				// pending record.
				createPendingRequest(json, "post", "users");
			}
		} catch (IOException e) {
			e.printStackTrace();
			createPendingRequest(json, "post", "users");
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Sent in every case, including after failures, so the registration screen always gets an
		// answer.
		broadcastIntent("reg_user");
	}

	/**
	 * Sends only the new token in a profile PUT and returns true for a 2xx reply; a failure is not
	 * stored as pending.
	 */
	private boolean updateUserToken(String token) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		JsonObject json = new JsonObject();
		json.addProperty("token", token);
		Call<JsonObject> call = apiCalls.updateUser(dataAux.id_user, json);
		boolean sended = false;
		try {
			Response<JsonObject> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				sended = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sended;
	}

	/**
	 * Sends only the app version in a profile PUT; the reply is not inspected.
	 */
	private void updateAppVer() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		JsonObject json = new JsonObject();
		json.addProperty("app_version", "3.2.8");
		Call<JsonObject> call = apiCalls.updateUser(dataAux.id_user, json);
		try {
			Response<JsonObject> response = call.execute();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the stored profile as a PUT, then uploads any queued photos. A failed PUT is stored as
	 * pending for "profiles"; a successful one sends an analytics event.
	 */
	private synchronized void updateUser() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		// The whole UserData is serialized, then the listed keys are removed, so photos, ids,
		// password, account data and other removed keys are never part of this PUT.
		JsonObject json = new JsonParser().parse(new Gson().toJson(dataAux)).getAsJsonObject();
		if (json.has("viewType")) {
			json.remove("viewType");
		}
		if (json.has("mViewType")) {
			json.remove("mViewType");
		}
		if (json.has("date_updated")) {
			json.remove("date_updated");
		}
		if (json.has("user_photo1")) {
			json.remove("user_photo1");
		}
		if (json.has("user_photo2")) {
			json.remove("user_photo2");
		}
		if (json.has("user_photo3")) {
			json.remove("user_photo3");
		}
		if (json.has("user_photo4")) {
			json.remove("user_photo4");
		}
		if (json.has("user_photo5")) {
			json.remove("user_photo5");
		}
		if (json.has("user_photo6")) {
			json.remove("user_photo6");
		}
		if (json.has("mColorPallete")) {
			json.remove("mColorPallete");
		}
		if (json.has("id_user")) {
			json.remove("id_user");
		}
		if (json.has("user_pass")) {
			json.remove("user_pass");
		}
		if (json.has("user_likes")) {
			json.remove("user_likes");
		}
		if (json.has("acc_type")) {
			json.remove("acc_type");
		}
		if (json.has("social_id")) {
			json.remove("social_id");
		}
		if (json.has("isSended")) {
			json.remove("isSended");
		}
		if (json.has("user_jid")) {
			json.remove("user_jid");
		}
		if (json.has("photosToupload")) {
			json.remove("photosToupload");
		}
		if (json.has("locality")) {
			json.remove("locality");
		}
		if (json.has("distance")) {
			json.remove("distance");
		}
		// The current app version is attached to every full profile update.
		json.addProperty("app_version", "3.2.8");

		Call<JsonObject> call = apiCalls.updateUser(dataAux.id_user, json);
		boolean sended = false;
		try {
			Response<JsonObject> response = call.execute();
			if (response.code() >= 200 && response.code() < 300) {
				sended = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Photo uploads run whether or not the PUT succeeded.
		uploadImages(dataAux);
		// The stored pending body is the stripped JSON, so a replay still never sends the removed
		// keys.
		if (!sended) {
			createPendingRequest(json, "put", "profiles");
		} else {
			((EvrevioApplication) getApplication()).trackEvent("Actualización perfil", "Id usuario: "+dataAux.id_user+". Nombre: "+dataAux.user_name, "Sexo: "+dataAux.user_sex,1 );
		}

	}

	/**
	 * Sends only the stored coordinates in a profile PUT, and only once the user has a server id.
	 */
	private void updateUserLocation() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		if (!TextUtils.isEmpty(dataAux.id_user)) {
			JsonObject json = new JsonObject();
			json.addProperty("user_lat", dataAux.user_lat);
			json.addProperty("user_lon", dataAux.user_lon);
			Call<JsonObject> call = apiCalls.updateUser(dataAux.id_user, json);
			try {
				Response<JsonObject> response = call.execute();
				if (response.code() >= 200 && response.code() < 300) {
					// This is a global broadcast through Context, separate from the local one
					// onHandleIntent sends for the same action.
					sendBroadcast(new Intent("update_user_location"));
				} else {
					createPendingRequest(json, "put", "profiles");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverse-geocodes the stored coordinates to one address and stores a place name in user data.
	 * With no address the method returns without saving.
	 */
	private void getLocality() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		List<Address> addresses = null;

		// The geocoder call blocks on the network; an IOException or invalid coordinates are
		// logged and end in the empty-result return below.
		try {
			addresses = geocoder.getFromLocation(
					dataAux.user_lat,
					dataAux.user_lon,
					1);
		} catch (IOException ioException) {
			Log.e("RegIntentService", "No address found", ioException);
		} catch (IllegalArgumentException illegalArgumentException) {
			Log.e("RegIntentService", "Longitud o latitud inválida. " + "Latitude = " + dataAux.user_lat +
					", Longitude = " + dataAux.user_lon, illegalArgumentException);
		}

		// Both null and an empty list mean no address, e.g. for coordinates in open sea.
		if (addresses == null || addresses.size() == 0) {
			return;
		}

		Address address = addresses.get(0);

		// The first non-null of locality, sub-locality, sub-admin area and admin area wins; e.g. a
		// null locality with sub-admin area "X" stores "X".
		if (address.getLocality() != null) {
			dataAux.locality = address.getLocality();
		} else if (address.getSubLocality() != null) {
			dataAux.locality = address.getSubLocality();
		} else if (address.getSubAdminArea() != null) {
			dataAux.locality = address.getSubAdminArea();
		} else if (address.getAdminArea() != null) {
			dataAux.locality = address.getAdminArea();
		}
		// User data is saved even when all four fields are null and locality stays unchanged.
		UserDataManager.getInstance().updateUserData(dataAux, this);
	}

	/**
	 * Uploads every queued profile photo position, keeps the failed ones queued with a pending
	 * record each, saves the data, then syncs the photo fields.
	 */
	private void uploadImages(UserData dataAux) {
		List<Integer> photosAux = new ArrayList<>();
		// Positions 1 to 6 are handled; any other value matches no case and is dropped when the
		// queue is cleared below.
		for (Integer pos : dataAux.photosToupload) {
			switch (pos) {
				case 1:
					if (!uploadUserPhoto(1, dataAux.user_photo1)) {
						photosAux.add(1);
						JsonObject json = new JsonObject();
						json.addProperty("position", 1);
						json.addProperty("url", dataAux.user_photo1);
						createPendingRequest(json, "post", "images");
					}
					break;
				case 2:
					if (!uploadUserPhoto(2, dataAux.user_photo2)) {
						photosAux.add(2);
						JsonObject json = new JsonObject();
						json.addProperty("position", 2);
						json.addProperty("url", dataAux.user_photo2);
						createPendingRequest(json, "post", "images");
					}
					break;
				case 3:
					if (!uploadUserPhoto(3, dataAux.user_photo3)) {
						photosAux.add(3);
						JsonObject json = new JsonObject();
						json.addProperty("position", 3);
						json.addProperty("url", dataAux.user_photo3);
						createPendingRequest(json, "post", "images");
					}
					break;
				case 4:
					if (!uploadUserPhoto(4, dataAux.user_photo4)) {
						photosAux.add(4);
						JsonObject json = new JsonObject();
						json.addProperty("position", 4);
						json.addProperty("url", dataAux.user_photo4);
						createPendingRequest(json, "post", "images");
					}
					break;
				case 5:
					if (!uploadUserPhoto(5, dataAux.user_photo5)) {
						photosAux.add(5);
						JsonObject json = new JsonObject();
						json.addProperty("position", 5);
						json.addProperty("url", dataAux.user_photo5);
						createPendingRequest(json, "post", "images");
					}
					break;
				case 6:
					if (!uploadUserPhoto(6, dataAux.user_photo6)) {
						photosAux.add(6);
						JsonObject json = new JsonObject();
						json.addProperty("position", 6);
						json.addProperty("url", dataAux.user_photo6);
						createPendingRequest(json, "post", "images");
					}
					break;
			}
		}
		// The queue is rebuilt from the failures only; e.g. queue [2, 5] with 5 failing becomes
		// [5] and writes one record with position 5.
		dataAux.photosToupload.clear();
		if (!photosAux.isEmpty()) {
			dataAux.photosToupload.addAll(photosAux);
		}
		// The photo sync below runs after the queue is saved and reads the user data from the
		// manager again.
		UserDataManager.getInstance().updateUserDataFromProf(dataAux, this);
		updateUserPhotos();
	}

	/**
	 * Sends the state of empty photo slots 2 to 6 in a profile PUT; a failure is stored as pending
	 * for "profiles".
	 */
	private void updateUserPhotos() {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		UserData dataAux = userDataManager.getUserData(this);
		if (!TextUtils.isEmpty(dataAux.id_user)) {
			boolean sended;
			JsonObject json = new JsonObject();
			// Only empty slots are added, as "" or JSON null, since Gson stores a null string as
			// JsonNull; filled slots and slot 1 are left out, and with no empty slot the body is
			// {}.
			if (TextUtils.isEmpty(dataAux.user_photo2)) {
				json.addProperty("user_photo2", dataAux.user_photo2);
			}
			if (TextUtils.isEmpty(dataAux.user_photo3)) {
				json.addProperty("user_photo3", dataAux.user_photo3);
			}
			if (TextUtils.isEmpty(dataAux.user_photo4)) {
				json.addProperty("user_photo4", dataAux.user_photo4);
			}
			if (TextUtils.isEmpty(dataAux.user_photo5)) {
				json.addProperty("user_photo5", dataAux.user_photo5);
			}
			if (TextUtils.isEmpty(dataAux.user_photo6)) {
				json.addProperty("user_photo6", dataAux.user_photo6);
			}
			// A replay of this record has photo keys and no coordinates, so resendPending routes
			// it back to this method.
			Call<JsonObject> call = apiCalls.updateUser(dataAux.id_user, json);
			try {
				Response<JsonObject> response = call.execute();
				if (response.code() >= 200 && response.code() < 300) {
					sended = true;
				} else {
					sended = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				sended = false;
			}
			if (!sended) {
				createPendingRequest(json, "put", "profiles");
			}
		}
	}

	/**
	 * Uploads one cached profile photo for a position and returns true only for a 201 reply.
	 */
	private boolean uploadUserPhoto(int position, String photoName) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		// The file is found by the photo name's hash code, the same name glideDownloadImg saves
		// under, and it is resized in place before sending.
		File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), String.valueOf(photoName.hashCode()));
		resizeImgIfNeeded(file);
		MultipartBody.Part photo = MultipartBody.Part.createFormData("content_file", file.getName(), RequestBody.create(
				MediaType.parse(getMimeType(file.getPath())), file));
		RequestBody pos = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(position));
		RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), userDataManager.getUserData(this).id_user);

		Call<JsonObject> call = apiCalls.uploadUserImg(photo, pos, userId);
		try {
			Response<JsonObject> response = call.execute();
			// 406 and every other non-201 status both return false, as does an IOException.
			if (response.code() == 201) {
				return true;
			} else if (response.code() == 406) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uploads a chat photo from the base directory with type "msg"; any non-201 reply or
	 * IOException stores a pending "images" record that resendPending routes back here.
	 */
	private void uploadMsgPhoto(String photoName) {
		if (userDataManager == null) {
			userDataManager = UserDataManager.getInstance();
		}
		boolean sended;
		File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), photoName);
		// GIF files are uploaded as they are, skipping the bitmap re-encode that would replace
		// them with one still frame.
		if (!file.getName().endsWith(".gif")) {
			resizeImgIfNeeded(file);
		}
		MultipartBody.Part photo = MultipartBody.Part.createFormData("content_file", file.getName(), RequestBody.create(
				MediaType.parse(getMimeType(file.getPath())), file));
		RequestBody type = RequestBody.create(MediaType.parse("text/plain"), "msg");

		Call<JsonObject> call = apiCalls.uploadMsgImg(photo, type);
		try {
			Response<JsonObject> response = call.execute();
			if (response.code() == 201) {
				sended = true;
			} else {
				sended = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			sended = false;
		}
		// The record keeps only the file name, so the file must still be in the base directory
		// when it is replayed.
		if (!sended) {
			JsonObject json = new JsonObject();
			json.addProperty("type", "msg");
			json.addProperty("url", photoName);
			createPendingRequest(json, "post", "images");
		}
	}

	/**
	 * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
	 *
	 * @param token GCM token
	 * @throws java.io.IOException if unable to reach the GCM PubSub service
	 */
	private void subscribeTopics(String token) throws IOException {
		if (token != null) {
			GcmPubSub pubSub = GcmPubSub.getInstance(this);
			for (String topic : TOPICS) {
				// Subscriptions run in TOPICS order; an IOException stops the loop and reaches
				// onHandleIntent, which only prints it.
				pubSub.subscribe(token, "/topics/" + topic, null);
			}
		}
	}

	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		if (type == null) {
			type = "image/*";
		}
		return type;
	}
}
