/*
 * Builds and posts inbox-style summary notifications for new messages, one for people and one for
 * channels. A lazily created singleton holds the service and a single cached EvrevioNotifs, which
 * getNotifs reloads from PeopleNotifs.json or ChannelsNotifs.json when it is empty or belongs to
 * the other file. notifyNewConv counts the message, records its conversation, builds the lines and
 * titles, posts the notification and writes the state back to its file. updateNotifications drops
 * the cache, rereads the state and then redraws or removes the summary without alert. The three
 * intent helpers build back-stack PendingIntents that open either one conversation or the
 * conversation list.
 */
package com.evrevio.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.activity.ConversationFriendActivity;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Conversations;
import com.evrevio.model.Messages;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.model.EvrevioConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NotificationUtils {

    /**
     * Created on the first getInstance call with that call's service; later calls ignore their
     * argument.
     */
    private static NotificationUtils INSTANCE = null;

    private final EvrevioService service;
    /**
     * Shared by both notification kinds; replaced by getNotifs and set to null by makeNotifsNull
     * and updateNotifications.
     */
    private EvrevioNotifs notifs;


    public static NotificationUtils getInstance(EvrevioService service){
        if(INSTANCE == null)
            INSTANCE = new NotificationUtils(service);
        return INSTANCE;
    }

    private NotificationUtils(EvrevioService service) {
        this.service = service;
    }


    /**
     * One cached EvrevioNotifs serves both files. It is reloaded from disk when empty or when the
     * cached object belongs to the other file, going by its isGroup flag.
     */
    public EvrevioNotifs getNotifs(String fileName){
        // For example, a cached object with isGroup true, asked for PeopleNotifs.json, is
        // discarded and the people file is read; a matching request returns the cache unchanged.
        if(this.notifs == null ||
                (this.notifs.isGroup && "PeopleNotifs.json".equals(fileName)) ||
                (!this.notifs.isGroup && "ChannelsNotifs.json".equals(fileName))) {
            File file;
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(service), fileName);
            this.notifs = EvrevioUtils.getInstance().getNotifications(file);
        }
        return notifs;

    }

    /**
     * Opens ConversationActivity for a stored conversation, with ConversationFriendActivity's
     * parents as the back stack.
     */
    private PendingIntent makeChatIntentFromConv(Conversations.Conversation conv){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);

        // Adds the back stack
        stackBuilder.addParentStack(ConversationFriendActivity.class);

        Intent convIntent = new Intent(service, ConversationActivity.class);
        convIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The "fromNotif" extra carries the conversation's isGroup flag.
        convIntent.putExtra("fromNotif", conv.isGroup);
        convIntent.putExtra("roomJid", conv.conv_jid);
        convIntent.putExtra("avatar", conv.avatar);
        convIntent.putExtra("roomName", conv.name);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(convIntent);

        // The jid hash gives each conversation its own request code, and FLAG_CANCEL_CURRENT
        // replaces an earlier intent with that code so its extras are fresh.
        return stackBuilder.getPendingIntent(conv.conv_jid.hashCode(), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Reads the cached notifs.numConvs, so notifs must already be loaded and counted; exactly one
     * pending conversation opens that chat, any other count opens the list.
     */
    private PendingIntent makeChatIntentFromMsg(Messages.Message message){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
        Intent convIntent;
        String jid;
        String avatar;
        int code;
        int flag;

        if(notifs.numConvs == 1) {
            // Adds the back stack
            stackBuilder.addParentStack(ConversationFriendActivity.class);

            convIntent = new Intent(service, ConversationActivity.class);
            // The "isChannel" extra is the negation of message.isGroup.
            convIntent.putExtra("isChannel", (!message.isGroup));

            // Channel messages are keyed by room jid and name, direct messages by sender jid and
            // name.
            if(message.isGroup){
                convIntent.putExtra("roomJid", message.roomJid);
                convIntent.putExtra("roomName", message.roomName);
                jid = message.roomJid;
                code = message.roomJid.hashCode();
            } else {
                jid = message.msg_from_jid;
                convIntent.putExtra("roomName", message.msg_from_name);
                convIntent.putExtra("roomJid", message.msg_from_jid);
                code = message.msg_from_jid.hashCode();
            }

            avatar = "";
            // Avatar order: the stored conversation's avatar, else a URL from the base and
            // user_id, else the message's own avatar, else an empty string.
            HashMap<Integer, Conversations.Conversation> currentConv = ConversationListManager.getInstance().getConv(jid, service);
            if(currentConv != null) {
                // Takes whichever entry the map's iterator yields first.
                avatar = currentConv.entrySet().iterator().next().getValue().avatar;
            } else if(!TextUtils.isEmpty(message.user_id)){
                avatar = EvrevioConstants.USER_AVATAR_BASEURL_ID + message.user_id;
            } else if (!TextUtils.isEmpty(message.msg_from_avatar)) {
                avatar = message.msg_from_avatar;
            }

            convIntent.putExtra("avatar", avatar);

            convIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        } else {
            // Every list intent uses request code 0, so each new one cancels the previous one.
            code = 0;
            // Adds the back stack
            stackBuilder.addParentStack(ConversationFriendActivity.class);
            convIntent = new Intent(service, ConversationFriendActivity.class);

            // flag is passed to getPendingIntent as the PendingIntent flag in both branches.
            flag = PendingIntent.FLAG_CANCEL_CURRENT;
        }

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(convIntent);

        return stackBuilder.getPendingIntent(code, flag);

    }

    /**
     * Forces the next getNotifs call to reread from disk.
     */
    public void makeNotifsNull() {
        notifs = null;
    }

    /**
     * Opens the conversation list with request code 0; updateNotifications uses it when no single
     * conversation can be opened.
     */
    private PendingIntent makeChatIntent(){
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);

        // Adds the back stack
        stackBuilder.addParentStack(ConversationFriendActivity.class);

        Intent convIntent = new Intent(service, ConversationFriendActivity.class);
        convIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(convIntent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Synchronized with updateNotifications because both mutate and persist the shared cached
     * state.
     */
    public synchronized void notifyNewConv(Messages.Message message) {
        int mId;
        int drawID;
        int smallDrawID;
        String convJid;
        String convName;
        String baseMsg;
        boolean notif;
        EvrevioNotifs aux;

        if(message.isGroup) {
            // Each kind posts under a fixed id from a constant string's hash, so each message of
            // that kind reuses one notification slot.
            mId = "canales.evrevio.co".hashCode();
            drawID = R.drawable.ic_redondo_canales;
            smallDrawID = R.drawable.ic_notif_redondo_canales;
            convJid = message.roomJid;
            aux = getNotifs("ChannelsNotifs.json");

            // notif becomes sendNotification's third argument; for channels it is false when
            // either silence flag is set or the room matches the previous channel message's room.
            notif = (!aux.notifsSilenced && !aux.channelNotifSilenced && !aux.lastConvJid.equals(convJid));
            aux.lastConvJid = convJid;

            convName = message.roomName;
            baseMsg = service.getString(R.string.sent_image);
            // Marks the cache as channel state, which getNotifs and the file choice below rely on;
            // the people branch leaves isGroup as loaded.
            aux.isGroup = true;
        } else {
            mId = "evrevio.co".hashCode();
            drawID = R.drawable.ic_bocadillo_puntos;
            smallDrawID = R.drawable.ic_notif_bocadillo_puntos;
            convJid = message.msg_from_jid;
            aux = getNotifs("PeopleNotifs.json");

            notif = !aux.notifsSilenced;

            convName = message.msg_from_name;
            baseMsg = service.getString(R.string.sent_you_an_image);
        }

        // numMsgs counts every message while numConvs counts only conversations first seen here.
        aux.numMsgs++;

        boolean contains = false;
        // Conversations are matched by jid hash, so two jids with equal hashes count as one.
        if(aux.allConvs.size() > 0){
            for(int i = 0; i < aux.allConvs.size(); i++){
                if(aux.allConvs.get(i) == (convJid.hashCode())){
                    contains = true;
                    break;
                }
            }
        }

        if(!contains) {
            // convJids gets the newest conversation at the front, while allConvs keeps arrival
            // order.
            aux.convJids.add(0, convJid);
            aux.convNames.put(convJid.hashCode(), convName);
            aux.allConvs.add(convJid.hashCode());
            aux.numConvs++;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service);
        mBuilder.setTicker(convName);

        String msg;
        // msg_type values 6 to 9 inclusive use the image template filled with the conversation
        // name.
        if (message.msg_type >= 6 && message.msg_type < 10) {
            msg = String.format(baseMsg, convName);
        } else if (message.isBomb) {
            msg = String.format(service.getString(R.string.erased_conversation), convName);

            // Drop the pending lines of the erased conversation only
            if(aux.numConvs > 1){
                if(aux.messages.size() > 0) {
                    // Filtered into a copy and swapped back instead of removing entries while
                    // iterating.
                    HashMap<Integer, String> aux2 = new HashMap<>();
                    String build = convName + ":";
                    for (Map.Entry<Integer, String> entry : aux.messages.entrySet()) {
                        if (!entry.getValue().startsWith(build)) {
                            aux2.put(entry.getKey(), entry.getValue());
                        }
                    }
                    aux.messages.clear();
                    aux.messages.putAll(aux2);
                }
            } else {
                aux.messages.clear();
            }

        } else {
            msg = convName + ": " + message.msg_body;
        }

        Bitmap bmp = BitmapFactory.decodeResource(service.getResources(), drawID);
        mBuilder.setLargeIcon(bmp);
        mBuilder.setSmallIcon(smallDrawID);
        //Creating the pending intent to launch a notification.
        // When the intent is launched the chat should be open.
        mBuilder.setContentIntent(makeChatIntentFromMsg(message));
        mBuilder.setAutoCancel(true).
                setWhen(System.currentTimeMillis());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        String title;
        String bigTitle;
        String subText;
        String summary;
        String res = service.getResources().getString(R.string.single_msg);

        // Example: one message gives the conversation name; three messages in one conversation
        // format multi_msgs_one_conv with (3, name); three in two conversations use the app name
        // and (3, 2).
        if(aux.numMsgs == 1){
            title = convName;
            subText = msg;
            bigTitle = convName;
            summary = String.format(res, convName);

        } else {
            bigTitle = service.getString(R.string.app_name);
            if(aux.numConvs == 1){
                title = convName;
                res = service.getResources().getString(R.string.multi_msgs_one_conv);
                subText = String.format(res, aux.numMsgs, convName);
            } else {
                title = bigTitle;
                if(message.isGroup) {
                    res = service.getResources().getString(R.string.multi_msgs_multi_conv_group);
                    subText = String.format(res, aux.numMsgs, aux.numConvs);
                } else {
                    res = service.getResources().getString(R.string.multi_msgs_multi_conv_person);
                    subText = String.format(res, aux.numMsgs, aux.numConvs);
                }
            }
            summary = subText;
        }

        //Texts for the notification
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(subText);

        // Keyed by jid hash, so each conversation keeps one line, the newest; added after bomb
        // filtering so the erase notice itself stays.
        aux.messages.put(convJid.hashCode(), msg);

        inboxStyle.setSummaryText(summary);
        inboxStyle.setBigContentTitle(bigTitle);
        // Lines appear in the map's iteration order.
        if(aux.messages.size() > 0) {
            Set<Map.Entry<Integer, String>> entrySet = aux.messages.entrySet();
            for (Map.Entry<Integer, String> entry : entrySet) {
                inboxStyle.addLine(entry.getValue());
            }
        }

        //Show expanded text.
        mBuilder.setStyle(inboxStyle);

        // Posted under the fixed id mId, with notif passed through.
        service.sendNotification(mId, mBuilder.build(), notif);

        File file;
        // The channel branch set isGroup above, so the state goes back to the file it came from.
        if(aux.isGroup) {
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(service), "ChannelsNotifs.json");
        } else {
            file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(service), "PeopleNotifs.json");
        }
        EvrevioUtils.getInstance().updateFile(aux, file);
        // aux is the cached object from getNotifs, so this keeps it as the cache.
        notifs = aux;
        // The large icon is decoded on every call and recycled only after the notification is
        // built.
        bmp.recycle();
    }

    /**
     * Redraws or removes the summary notification after the stored state changes, without sound.
     * It acts only while conversations remain stored; the caller has removed the old one.
     */
    public synchronized void updateNotifications(boolean person) {

        int mId;
        int drawID;
        String title;
        String bigTitle;
        String message;
        String summary;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service);
        // Dropping the cache makes getNotifs reread the file and pick up changes written
        // elsewhere.
        notifs = null;
        if(person) {
            mId = "evrevio.co".hashCode();
            drawID = R.drawable.ic_bocadillo_puntos;
            mBuilder.setSmallIcon(R.drawable.ic_notif_bocadillo_puntos);
            notifs = getNotifs("PeopleNotifs.json");
        } else {
            mId = "canales.evrevio.co".hashCode();
            drawID = R.drawable.ic_redondo_canales;
            mBuilder.setSmallIcon(R.drawable.ic_notif_redondo_canales);
            notifs = getNotifs("ChannelsNotifs.json");
        }

        if(!notifs.allConvs.isEmpty()) {
            // Any zero or negative counter, or no lines, removes the summary; negatives are
            // clamped only in the cache, since nothing here writes the file.
            if (notifs.numMsgs <= 0 || notifs.messages.size() == 0 || notifs.numConvs <= 0) {
                if(notifs.numMsgs < 0)
                    notifs.numMsgs = 0;
                if(notifs.numConvs < 0)
                    notifs.numConvs = 0;

                // A failed removal is printed and ignored.
                try {
                    service.deleteNotification(mId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Bitmap bmp = BitmapFactory.decodeResource(service.getResources(), drawID);
                mBuilder.setLargeIcon(bmp);
                mBuilder.setAutoCancel(true).
                        setWhen(System.currentTimeMillis());

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                // The single-message texts use the first entry of allConvs for the name and line.
                if (notifs.numMsgs == 1) {
                    title = notifs.convNames.get(notifs.allConvs.get(0));
                    bigTitle = notifs.convNames.get(notifs.allConvs.get(0));
                    message = notifs.messages.get(notifs.allConvs.get(0));
                    summary = String.format(service.getResources().getString(R.string.single_msg), notifs.convNames.get(notifs.allConvs.get(0)));
                } else {
                    bigTitle = service.getString(R.string.app_name);
                    if(notifs.numConvs == 1) {
                        title = notifs.convNames.get(notifs.allConvs.get(0));
                        message = String.format(service.getResources().getString(R.string.multi_msgs_one_conv), notifs.numMsgs, notifs.convNames.get(notifs.allConvs.get(0)));
                    } else {
                        title = bigTitle;
                        if(!person) {
                            message = String.format(service.getResources().getString(R.string.multi_msgs_multi_conv_group), notifs.numMsgs, notifs.numConvs);
                        }else {
                            message = String.format(service.getResources().getString(R.string.multi_msgs_multi_conv_person), notifs.numMsgs, notifs.numConvs);
                        }
                    }
                    summary = message;
                }

                // For one conversation, the intent opens convJids' first entry; it falls back to
                // the list when that conversation is not stored.
                if(notifs.numConvs == 1 && !notifs.convJids.isEmpty() && !notifs.allConvs.isEmpty()) {
                    HashMap<Integer, Conversations.Conversation> currentConv = ConversationListManager.getInstance().getConv(notifs.convJids.get(0), service);
                    if(currentConv != null){
                        Conversations.Conversation conv = currentConv.entrySet().iterator().next().getValue();
                        if(conv != null) {
                            mBuilder.setContentIntent(makeChatIntentFromConv(conv));
                        } else {
                            mBuilder.setContentIntent(makeChatIntent());
                        }
                    } else {
                        mBuilder.setContentIntent(makeChatIntent());
                    }
                } else {
                    mBuilder.setContentIntent(makeChatIntent());
                }


                //Texts for the notification
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(message);
                inboxStyle.setSummaryText(summary);
                inboxStyle.setBigContentTitle(bigTitle);
                if(notifs.messages.size() > 0) {
                    Set<Map.Entry<Integer, String>> entrySet = notifs.messages.entrySet();
                    for (Map.Entry<Integer, String> entry : entrySet) {
                        inboxStyle.addLine(entry.getValue());
                    }
                }

                //Show expanded text.
                mBuilder.setStyle(inboxStyle);

                // Passes false, unlike notifyNewConv, so a redraw is posted without the alert
                // flag.
                service.sendNotification(mId, mBuilder.build(), false);
                bmp.recycle();
            }
        }
    }

}
