/*
 * Loads a conversation's stored messages into an in-memory display list that getMessageList shares
 * with ConversationChannelEventPresenter. On construction it reads the stored list for the given
 * JID, updates notifications through EvrevioUtils and starts EvrevioService with the
 * "update_notifs" action. requestMsgList sorts the stored messages newest first and copies them in
 * behind a placeholder only when the newest one belongs to the requested conversation. A mismatch
 * instead clears the stored messages and, for groups, asks RegistrationIntentService to rejoin the
 * room.
 */
package com.evrevio.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.evrevio.managers.MessageListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Messages;
import com.evrevio.model.UserData;
import com.evrevio.services.EvrevioService;
import com.evrevio.services.gcm.RegistrationIntentService;

import java.util.Collections;
import java.util.Comparator;

import org.jxmpp.util.XmppStringUtils;

public class ConversationChannelPresenter {
    private final Context mContext;
    private UserData userData;
    /**
     * Once filled, index 0 holds a Message(-2) placeholder, and new messages are inserted at index
     * 1.
     */
    private final Messages mMessageList = new Messages();

    public ConversationChannelPresenter(Context context, String from, boolean isPerson) {
        mContext = context;
        requestMsgList(from, isPerson);
        EvrevioUtils.getInstance().updateNotifications(from, context);
        Intent serv = new Intent(mContext, EvrevioService.class);
        // The flag sent here comes from the JID, true unless it contains ".evrevio.co", not from
        // the isPerson argument.
        serv.putExtra("isPerson", !from.contains(".evrevio.co"));
        serv.putExtra("convJid", from);
        serv.setAction("update_notifs");
        mContext.startService(serv);
    }

    public void requestMsgList(String from, boolean isPerson) {
        // Keyed by the hash of the bare JID, so a full JID with a resource reads the same stored
        // list as its bare form.
        int filePath = XmppStringUtils.parseBareJid(from).hashCode();
        MessageListManager messageListManager = MessageListManager.getInstance();
        Messages msgs = messageListManager.getMessageList(mContext, filePath);
        // Sorts descending by msg_time_long so index 0 is the newest; both branches give the same
        // order, and a null on either side counts as equal.
        Collections.sort(msgs.messages, new Comparator<Messages.Message>() {
            @Override
            public int compare(Messages.Message lhs, Messages.Message rhs) {
                if (lhs == null || rhs == null)
                    return 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Long.compare(rhs.msg_time_long, lhs.msg_time_long);
                else {
                    if (lhs.msg_time_long < rhs.msg_time_long)
                        return 1;
                    if (lhs.msg_time_long > rhs.msg_time_long)
                        return -1;
                }
                return 0;
            }
        });
        String msgListFrom;
        if (msgs.messages.isEmpty()) {
            msgListFrom = "";
        } else if (isPerson) {
            // In a one-to-one chat, the counterpart is the recipient when the newest message is
            // the user's own, and the sender otherwise.
            if (msgs.messages.get(0).msg_from_jid.equals(getUserData(mContext).user_jid))
                msgListFrom = XmppStringUtils.parseBareJid(msgs.messages.get(0).msg_to);
            else
                msgListFrom = msgs.messages.get(0).msg_from_jid;
        } else {
            msgListFrom = msgs.messages.get(0).roomJid;
        }

        if (!msgs.messages.isEmpty() && from.equals(msgListFrom)) {
            if (!mMessageList.messages.equals(msgs.messages)) {
                mMessageList.messages.clear();
                mMessageList.messages.add(0, new Messages.Message(-2));
                mMessageList.messages.addAll(msgs.messages);
            }
        } else if (!TextUtils.isEmpty(msgListFrom) && !from.equals(msgListFrom)) {
            messageListManager.clearMessages(mContext, from);
            if (!isPerson) {
                rejoinRoom(from);
            }
        }
    }

    public void rejoinRoom(String channel_jid) {
        Intent intent = new Intent(mContext, RegistrationIntentService.class);
        intent.putExtra("roomJid", channel_jid);
        intent.setAction("join_room");
        mContext.startService(intent);
    }

    public UserData getUserData(Context context) {
        // Loaded once and cached; later calls ignore their context argument.
        if (userData == null)
            userData = UserDataManager.getInstance().getUserData(context);
        return userData;
    }

    public Messages getMessageList() {
        return mMessageList;
    }
}
