/*
 * Turns user actions in an open conversation into outgoing messages and keeps the on-screen list
 * in step. sendMessage and sendBomb each build a Messages.Message from the activity's state and
 * hand it to RegistrationIntentService with the "send_msg" action. They then pass it to
 * addMessageToList, which edits the list owned by the activity's ConversationChannelPresenter and
 * notifies the adapter. That list keeps a Message(-2) placeholder at index 0 and the newest
 * message at index 1. alertBombDelete puts a confirmation dialog in front of sendBomb, and
 * isEmojiShown closes the emoji drawer.
 */
package com.evrevio.presenters;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.MessageListManager;
import com.evrevio.model.Messages;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;

/**
 * Has no fields; every method reads and writes the ConversationActivity passed to it.
 */
public class ConversationChannelEventPresenter {
    public void sendMessage(final ConversationActivity mConvAct, final EditText messageToSend) {
        Messages.Message msg = new Messages.Message();
        msg.msg_to = mConvAct.conversationJid;
        msg.msg_from_jid = mConvAct.getUserData().user_jid;
        int type = 0;
        // Get the message text and trim any leading or trailing whitespace
        String bodyMsg = "";
        if (messageToSend.getText() != null) {
            bodyMsg = messageToSend.getText().toString().trim();
        }
        // Text wins over media: with both present only msg_body is filled and url_media stays
        // unset. Person chats get 2 for text or 3 for media, groups 0 or 1.
        if (!TextUtils.isEmpty(bodyMsg)) {
            msg.msg_body = bodyMsg;
            type = mConvAct.isPerson ? 2 : 0;
        } else if (!TextUtils.isEmpty(mConvAct.mediaUrl)) {
            msg.url_media = mConvAct.mediaUrl;
            type = mConvAct.isPerson ? 3 : 1;
        } else {
            // Nothing to send, so no service call, no list change, and the input box keeps its
            // content.
            return;
        }
        msg.msg_from_avatar = mConvAct.getUserData().user_photo1;
        msg.isGroup = !mConvAct.isPerson;
        msg.msg_type = type;
        Message message = new Message();
        // New message - generate the messageId using Smack
        msg.msg_id = message.getStanzaId();
        // roomJid is filled only for groups, while roomName is copied in both cases.
        if (msg.isGroup)
            msg.roomJid = mConvAct.conversationJid;
        msg.roomName = mConvAct.roomName;
        msg.msg_from_name = mConvAct.getUserData().user_name;
        msg.user_id = mConvAct.getUserData().id_user;
        setMsgTime(msg);
        Intent i = new Intent(mConvAct, RegistrationIntentService.class);
        i.putExtra("message", msg);
        i.setAction("send_msg");
        mConvAct.startService(i);
        // addMessageToList rewrites msg_type and the sender fields on this same object, so from
        // here on msg_type holds a display type, such as 11 for plain text, instead of the 0 to 3
        // set above.
        addMessageToList(msg, mConvAct);
        MessageListManager.getInstance().logNewMessage(mConvAct, msg);
        messageToSend.setText("");
        ConversationListManager.getInstance().addConversationFromMessage(msg, mConvAct.roomName, mConvAct.avatar, mConvAct);
    }

    public void alertBombDelete(final ConversationActivity mConvAct) {
        final View mDialogParent = LayoutInflater.from(mConvAct).inflate(R.layout.item_settings_save_dialog, null);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view1)).setText(R.string.borrar_los_mensajes);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view2)).setText(R.string.borrar_msgs_dialog_txt);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text)).setText(R.string.borrar);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_cancel_text)).setText(R.string.cancelar);
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(mConvAct);
        mAlertBuilder.setView(mDialogParent);
        // Back presses and outside taps do not close the dialog; only the two buttons wired below
        // do.
        mAlertBuilder.setCancelable(false);
        // show() both displays the dialog and returns it, which gives the listener a handle to
        // close it.
        final AlertDialog alertDialog = mAlertBuilder.show();
        final View.OnClickListener mOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                // Both buttons close the dialog; only the confirm button goes on to wipe the
                // conversation.
                if (v.getId() == R.id.item_settings_save_text)
                    sendBomb(mConvAct);
            }
        };
        mDialogParent.findViewById(R.id.item_settings_save_cancel_text).setOnClickListener(mOnClick);
        mDialogParent.findViewById(R.id.item_settings_save_text).setOnClickListener(mOnClick);
    }

    public void sendBomb(ConversationActivity mConvAct) {
        Messages.Message msg = new Messages.Message();
        msg.msg_to = mConvAct.conversationJid;
        msg.msg_from_jid = mConvAct.getUserData().user_jid;
        msg.msg_body = mConvAct.getString(R.string.you_erased_conversation);
        msg.msg_from_avatar = mConvAct.getUserData().user_photo1;
        msg.isGroup = !mConvAct.isPerson;
        msg.isBomb = true;
        // Type 4 marks the wipe notice; addMessageToList turns it into 12 and leaves only the
        // placeholder and this notice on screen.
        msg.msg_type = 4;
        Message message = new Message();
        // New message - generate the messageId using Smack
        msg.msg_id = message.getStanzaId();
        msg.msg_from_name = mConvAct.getUserData().user_name;
        msg.roomName = mConvAct.roomName;
        setMsgTime(msg);
        Intent i = new Intent(mConvAct, RegistrationIntentService.class);
        i.putExtra("message", msg);
        i.setAction("send_msg");
        mConvAct.startService(i);
        addMessageToList(msg, mConvAct);
        // The stored list is keyed by the hash of msg_to. Because addMessageToList has already
        // run, the single message passed to updateMessageList here carries msg_type 12.
        int filePath = msg.msg_to
                .hashCode();
        MessageListManager msgListMgr = MessageListManager.getInstance();
        Messages msgList = new Messages();
        msgList.messages.add(msg);
        msgListMgr.updateMessageList(mConvAct, msgList, filePath);
    }

    /** Stamps the message with the current time, in ms and as shown. */
    private static void setMsgTime(Messages.Message msg) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        msg.msg_time_long = cal.getTimeInMillis();
        // Medium date style with short time style, in the device's default locale.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        msg.msg_time = df.format(cal.getTime());
        // Formats that put no comma between date and time get one at each space. Formats that
        // already have a comma are left alone.
        if (!msg.msg_time.contains(","))
            msg.msg_time = msg.msg_time.replace(" ", ", ");
    }

    /**
     * Returns true only when the drawer was visible and has just been hidden; otherwise it changes
     * nothing and returns false.
     */
    public boolean isEmojiShown(ConversationActivity mConvAct) {
        if (mConvAct.emoji.isShown()) {
            // If Emoji drawer is visible, hide it
            mConvAct.emoji.setVisibility(View.GONE);
            // The keyboard is brought up for the message box in place of the drawer, and a hidden
            // action bar is shown again.
            mConvAct.imm.showSoftInput(mConvAct.messageToSend, 0);
            ActionBar bar = mConvAct.getSupportActionBar();
            if (bar != null && !bar.isShowing())
                bar.show();
        } else
            return false;
        return true;
    }

    public void addMessageToList(Messages.Message msg, ConversationActivity mConvAct) {
        Messages mMessageList = mConvAct.mConvChannelPresenter.getMessageList();
        // A wipe notice clears the whole list. The old item count is reported as removed before
        // the two new rows are reported as inserted, so the adapter's positions stay consistent.
        if (msg.msg_type == 4) {
            msg.msg_type = 12;
            int count = mConvAct.adapter.getItemCount();
            mMessageList.messages.clear();
            mConvAct.adapter.notifyItemRangeRemoved(0, count);
            mMessageList.messages.add(0, new Messages.Message(-2));
            mMessageList.messages.add(msg);
            mConvAct.adapter.notifyItemRangeInserted(0, 2);
        } else {
            // Sender fields are overwritten from the presenter's cached user data, and status is
            // set to 1.
            UserData userData = mConvAct.mConvChannelPresenter.getUserData(mConvAct);
            msg.msg_from_name = userData.user_name;
            msg.msg_from_jid = userData.user_jid;
            msg.msg_status = 1;
            msg.msg_type = 11;
            msg.msg_from_avatar = userData.user_photo1;
            // Plain text becomes 11, media with a caption becomes 1, and media without a caption
            // becomes 9.
            if (!TextUtils.isEmpty(msg.url_media)){
                msg.msg_type = 1;
                if(TextUtils.isEmpty(msg.msg_body))
                    msg.msg_type = 9;
            }

            // When the newest shown message at index 1 has an odd type, the new one takes a
            // shifted type. For example, text (11) after a media row of type 1 becomes 5, and
            // captionless media (9) becomes 7.
            if (!mMessageList.messages.isEmpty() && mMessageList.messages.get(1).msg_type % 2 != 0) {
                if(msg.msg_type == 1)
                    msg.msg_type = 3;
                else if(msg.msg_type == 9)
                    msg.msg_type = 7;
                else
                    msg.msg_type = 5;
            }

            if (mMessageList.messages.isEmpty()) {
                mMessageList.messages.add(0, new Messages.Message(-2));
                mMessageList.messages.add(1, msg);
                mConvAct.adapter.notifyItemRangeInserted(0, 2);
            } else {
                // A wipe notice at index 1 is dropped before the new message takes that slot, so
                // [placeholder, notice] becomes [placeholder, new].
                if(mMessageList.messages.get(1).isBomb) {
                    mMessageList.messages.remove(1);
                    mConvAct.adapter.notifyItemRemoved(1);
                }
                mMessageList.messages.add(1, msg);
                mConvAct.adapter.notifyItemInserted(1);
            }
            mConvAct.goToFirstPos();
        }
    }
}
