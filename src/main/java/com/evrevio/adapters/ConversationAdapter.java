/*
 * Shows the user's conversations in a RecyclerView and routes gestures on them: a row tap opens
 * the conversation, an avatar tap opens a one-to-one partner's profile, and a long press asks
 * before deleting. The adapter keeps its own list of conversation entries. That list is filled in
 * the constructor and in updateConvList, and updateLastMsg reorders it in place to move an active
 * conversation to the top. Notification mute and cancel flags are read from two JSON files once,
 * at construction. They are combined with each conversation's own status whenever a row is bound.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.activity.ProfileActivity;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.MessageListManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Conversations;
import com.evrevio.model.Messages;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.transformations.CircleTransformation;

import java.io.File;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationHolder> {

    /**
     * Adapter-owned list: the constructor copies the caller's entries into it, so removals and
     * reorders here leave the caller's list alone, though the entry objects themselves are shared
     * and edits such as zeroing unreaded show through both.
     */
    private final Conversations mConversations = new Conversations();
    private final Context mContext;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once and set on every inflated
     * row so taps get the theme's touch feedback.
     */
    private final int mBackground;
    /**
     * Set only by areConvsCanOrSil from the constructor, so a change to the notification files is
     * not reflected until a new adapter is built.
     */
    private boolean areSilenced = false, areCanceled = false, areGroupsSilenced = false, areGroupsCanceled = false;
    /**
     * Size suffix appended to every avatar URL; getDimensions appends the pixel size to it exactly
     * once, in the constructor.
     */
    private String resAvatar = "&res=";

    public ConversationAdapter(Context context, Conversations conversations) {
        this.mContext = context;
        areConvsCanOrSil();
        getDimensions();
        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mConversations.conversationList.clear();
        mConversations.conversationList.addAll(conversations.conversationList);
    }

    /**
     * Converts a 60 dp avatar to pixels for this screen, e.g. density 2.625 gives
     * Math.round(157.5) = 158 and resAvatar becomes "&res=158x158".
     */
    private void getDimensions() {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // UserImage dimens
        int avatarSize = Math.round(60 * scale);
        resAvatar += avatarSize + "x" + avatarSize;
    }

    /**
     * Gets the actual conv and user actual status (silent, cancel mode)
     */
    private void areConvsCanOrSil() {
        File file;
        EvrevioNotifs evrevioNotifs;
        file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext), "ChannelsNotifs.json");
        evrevioNotifs = EvrevioUtils.getInstance().getNotifications(file);
        // Group rows count as cancelled or silenced when either the general switch or the
        // channel-specific switch from the same file is on.
        areGroupsCanceled = evrevioNotifs.notifsCanceled || evrevioNotifs.channelNotifCanceled;
        areGroupsSilenced = evrevioNotifs.notifsSilenced || evrevioNotifs.channelNotifSilenced;
        file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext), "PeopleNotifs.json");
        evrevioNotifs = EvrevioUtils.getInstance().getNotifications(file);
        // The people file supplies only the general switches; onBindViewHolder applies these to
        // one-to-one rows and to group rows alike.
        areCanceled = evrevioNotifs.notifsCanceled;
        areSilenced = evrevioNotifs.notifsSilenced;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; positions coming from the
     * holders have already been checked against NO_POSITION.
     */
    public Conversations.Conversation getValueAt(int position) {
        return mConversations.conversationList.get(position);
    }

    @Override
    public ConversationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false);
        view.setBackgroundResource(mBackground);
        // The holder only reports positions; this callback maps each gesture to the adapter's
        // navigation or delete method.
        return new ConversationHolder(view, new ConversationHolder.IMyViewHolderClicks() {
            @Override
            public void onViewClicked(final int position) {
                goToConv(position);
            }

            @Override
            public void onAvatarViewClicked(int position) {
                goToProfile(position);
            }

            @Override
            public void onViewLongClicked(final int position) {
                deleteConv(position);
            }
        });
    }

    /**
     * Asks for confirmation before deleting the conversation.
     *
     * @param position Conversation position in the list.
     */
    private void deleteConv(final int position) {
        alertConvDelete(position);
    }

    /**
     * Go to the conversation
     *
     * @param position Conversation position in the list.
     */
    private void goToConv(final int position) {
        Conversations.Conversation conv = getValueAt(position);

        // Updates readed msgs
        conv.unreaded = 0;
        // updateConvList is called after the count is zeroed on this entry, and notifyItemChanged
        // below rebinds the row so its unread badge is hidden.
        ConversationListManager.getInstance().updateConvList(mContext);
        // Only group rooms get a join_room request to RegistrationIntentService before the screen
        // opens; one-to-one chats skip it.
        if (conv.isGroup) {
            // Connects to conversation
            Intent joinIntent = new Intent(mContext, RegistrationIntentService.class);
            joinIntent.putExtra("roomJid", conv.conv_jid);
            joinIntent.setAction("join_room");
            mContext.startService(joinIntent);
        }
        SharedPrefManager sharedPrefs = new SharedPrefManager(mContext);
        // Stores the jid of the conversation being opened in shared preferences before
        // ConversationActivity starts.
        sharedPrefs.setOpenConJid(conv.conv_jid);
        // Updates adapter
        notifyItemChanged(position);

        Intent intent = new Intent(mContext, ConversationActivity.class);
        // isChannel is the inverse of isGroup, so a one-to-one conversation opens with isChannel
        // true.
        intent.putExtra("isChannel", !conv.isGroup);
        intent.putExtra("roomJid", conv.conv_jid);
        intent.putExtra("roomName", conv.name);
        intent.putExtra("avatar", conv.avatar);
        mContext.startActivity(intent);
    }

    /**
     * Go to User profile
     *
     * @param position Conversation position in the list.
     */
    private void goToProfile(int position) {
        Conversations.Conversation conv = getValueAt(position);
        // Group rows do nothing. For a one-to-one row the user list is scanned for a user_jid
        // equal to conv_jid, and the first match goes to ProfileActivity; a null list or no match
        // leaves the tap without effect.
        if (!conv.isGroup) {
            Users userList = UserListManager.getInstance().getUserList(mContext);
            if (userList != null) {
                for (Users.User userAux : userList.users) {
                    if (userAux.user_jid.equals(conv.conv_jid)) {
                        Intent intent = new Intent(mContext, ProfileActivity.class);
                        intent.putExtra("friendObject", userAux);
                        mContext.startActivity(intent);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reuses the settings-save dialog layout with deletion texts and makes it non-cancelable, so
     * only its two text buttons can close it.
     */
    public void alertConvDelete(final int position) {
        View mDialogParent = LayoutInflater.from(mContext).inflate(R.layout.item_settings_save_dialog, null);
        final TextView mDialogCancel, mDialogSave;
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view1)).setText(R.string.borrar_conversacion);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view2)).setText(R.string.borrar_conv_dialog_txt);
        mDialogSave = ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text));
        mDialogSave.setText(R.string.abandonar);
        mDialogCancel = ((TextView) mDialogParent.findViewById(R.id.item_settings_save_cancel_text));
        mDialogCancel.setText(R.string.cancelar);
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(mContext);
        mAlertBuilder.setView(mDialogParent);
        mAlertBuilder.setCancelable(false);
        final AlertDialog alertDialog = mAlertBuilder.show();

        // One listener serves both buttons: it always closes the dialog, and only the confirm id
        // goes on to delete.
        View.OnClickListener mOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                if (view.getId() == R.id.item_settings_save_text) {
                    Conversations.Conversation conv = getValueAt(position);
                    // The entry leaves the local list and its row is animated out first; then the
                    // notification settings for its jid are updated and the manager deletes it,
                    // and a group room also gets a leave_room request.
                    mConversations.conversationList.remove(conv);
                    notifyItemRemoved(position);
                    EvrevioUtils.getInstance().updateNotifications(conv.conv_jid, mContext);
                    ConversationListManager.getInstance().deleteConversation(conv, mContext);
                    if (conv.isGroup) {
                        Intent in = new Intent(mContext, RegistrationIntentService.class);
                        in.setAction("leave_room");
                        in.putExtra("roomJid", conv.conv_jid);
                        mContext.startService(in);
                    }
                }
            }
        };

        mDialogParent.findViewById(R.id.item_settings_save_cancel_text).setOnClickListener(mOnClick);
        mDialogParent.findViewById(R.id.item_settings_save_text).setOnClickListener(mOnClick);
    }

    @Override
    public void onViewRecycled(ConversationHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending avatar load on the recycled ImageView, so a late response for the
        // old row cannot land in the new one.
        Glide.clear(holder.mConversationImg);
    }

    @Override
    public void onBindViewHolder(ConversationAdapter.ConversationHolder holder, int position) {
        Conversations.Conversation conv = getValueAt(position);
        // The URL is the conversation's avatar value followed by resAvatar, e.g. avatar +
        // "&res=120x120" on a density-2 screen.
        GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(conv.avatar + resAvatar);
        // RESULT disk caching stores the resized, circle-cropped bitmap rather than the source,
        // and the placeholder shows until the load completes.
        Glide.with(mContext).load(glideUrl).bitmapTransform(new CircleTransformation(mContext))
                .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.nophoto_icon).into(holder.mConversationImg);
        holder.mConversationName.setText(conv.name);
        holder.mConversationLastMsg.setText(conv.last_message);
        holder.mConversationLastTime.setText(conv.last_msg_time);
        // Status 1 shows a single tick and 2 a double tick; any other value clears the icon with
        // resource 0, so a recycled row keeps no stale tick.
        switch (conv.last_msg_status) {
            case 1:
                holder.mConversationSendStatus.setImageResource(R.drawable.ic_grey_done);
                break;
            case 2:
                holder.mConversationSendStatus.setImageResource(R.drawable.ic_grey_done_all);
                break;
            default:
                holder.mConversationSendStatus.setImageResource(0);
                break;
        }
        // notifs_status: 2 = canceled, 1 = silenced
        if (conv.isGroup) {
            // Cancellation wins over silencing: a group with notifs_status 1 while
            // areGroupsCanceled is true still shows the off icon. Groups honour both the people
            // and group flags, one-to-one rows only the people flags, and with no flag and status
            // 0 the icon is cleared.
            if (areCanceled || areGroupsCanceled || conv.notifs_status == 2)
                holder.mConversationStatusImg.setImageResource(R.drawable.ic_grey_notifications_off);
            else {
                if (areSilenced || areGroupsSilenced || conv.notifs_status == 1)
                    holder.mConversationStatusImg.setImageResource(R.drawable.ic_grey_notifications_paused);
                else
                    holder.mConversationStatusImg.setImageResource(0);
            }
        } else {
            if (areCanceled || conv.notifs_status == 2)
                holder.mConversationStatusImg.setImageResource(R.drawable.ic_grey_notifications_off);
            else {
                if (areSilenced || conv.notifs_status == 1)
                    holder.mConversationStatusImg.setImageResource(R.drawable.ic_grey_notifications_paused);
                else
                    holder.mConversationStatusImg.setImageResource(0);
            }
        }

        // Large counts are capped in the badge: 150 shows "+99" and 7 shows "7". Zero or a
        // negative count hides the badge and blanks its text, so a recycled row shows no leftover
        // number.
        if (conv.unreaded > 0) {
            holder.mUnreaded.setVisibility(View.VISIBLE);
            if (conv.unreaded > 99) holder.mUnreaded.setText("+99");
            else holder.mUnreaded.setText(conv.unreaded + "");
        } else {
            holder.mUnreaded.setVisibility(View.GONE);
            holder.mUnreaded.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return mConversations.conversationList.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports its own view type, so the recycler only hands a holder back to a
        // row at the same index; onCreateViewHolder ignores the value because all rows share one
        // layout.
        return position;
    }

    /**
     * Finds the conversation keyed by roomJid for group messages or by the sender jid otherwise,
     * then copies the preview, status and time into it and moves it to the top. A message with no
     * matching row is passed to the manager's addConversationFromMessage instead.
     */
    public void updateLastMsg(Messages.Message msg) {
        String userId;
        boolean convFound = false;
        if (msg.isGroup) userId = msg.roomJid;
        else userId = msg.msg_from_jid;
        int i = 0;
        for (Conversations.Conversation conv : mConversations.conversationList) {
            if (conv.conv_jid.equals(userId)) {
                // An empty body keeps the previous preview unless the type is 6 or 8, which use
                // the he_sent_image string, or 7 or 9, which use the you_sent_image string.
                if (TextUtils.isEmpty(msg.msg_body)) {
                    switch (msg.msg_type) {
                        case 6:
                        case 8:
                            conv.last_message = mContext.getString(R.string.he_sent_image);
                            break;
                        case 7:
                        case 9:
                            conv.last_message = mContext.getString(R.string.you_sent_image);
                            break;
                        default:
                            // Other empty messages leave the last message unchanged
                            break;
                    }
                } else conv.last_message = msg.msg_body;
                conv.last_msg_status = msg.msg_status;
                conv.last_msg_time = msg.msg_time;
                // A match at index 3 is removed, reinserted at 0 and reported with
                // notifyItemMoved(3, 0), while a match already at 0 is only rebound. The break
                // right after stops the for-each loop before it iterates the list it just changed.
                if (i > 0) {
                    mConversations.conversationList.remove(conv);
                    mConversations.conversationList.add(0, conv);
                    notifyItemMoved(i, 0);
                } else notifyItemChanged(i, conv);
                convFound = true;
                break;
            }
            i++;
        }
        if (!convFound)
            ConversationListManager.getInstance().addConversationFromMessage(msg, mContext, true);
    }

    /**
     * Looks the message up by id and jid. If it exists, the matching conversation's last status
     * becomes 2, which onBindViewHolder draws as a double tick; an unknown id changes nothing.
     */
    public void updateLastMsgStatus(String userJid, String msg_id) {
        String userId;
        Messages.Message msg = MessageListManager.getInstance().getMessageById(mContext, msg_id, userJid);
        if (msg != null) {
            if (msg.isGroup) userId = msg.roomJid;
            else userId = msg.msg_from_jid;
            for (int i = 0; i < mConversations.conversationList.size(); i++) {
                Conversations.Conversation conv = mConversations.conversationList.get(i);
                if (conv.conv_jid.equals(userId)) {
                    conv.last_msg_status = 2;
                    notifyItemChanged(i, conv);
                    break;
                }
            }
        }
    }

    /**
     * Calls setConvsNull before getConversations and then replaces this adapter's copy wholesale,
     * so local reordering or removals give way to the manager's result, and every row is rebound.
     */
    public void updateConvList() {
        // Conv manager singleton
        ConversationListManager convMgr = ConversationListManager.getInstance();
        convMgr.setConvsNull();
        // Updates ConvList to update recent conv update
        final Conversations convs = convMgr.getConversations(mContext);
        mConversations.conversationList.clear();
        mConversations.conversationList.addAll(convs.conversationList);
        // Updates adapter
        notifyDataSetChanged();
    }

    /**
     * Caches a row's views once and forwards gestures as adapter positions through
     * IMyViewHolderClicks; it holds no conversation data itself.
     */
    public static class ConversationHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final IMyViewHolderClicks mListener;
        private final ImageView mConversationImg, mConversationStatusImg, mConversationSendStatus;
        private final TextView mUnreaded, mConversationName, mConversationLastTime;
        private final EmojiconTextView mConversationLastMsg;

        public ConversationHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            this.mListener = listener;
            this.mConversationImg = (ImageView) view.findViewById(R.id.item_conversation_avatar);
            this.mUnreaded = (TextView) view.findViewById(R.id.unreaded_messages);
            this.mConversationName = (TextView) view.findViewById(R.id.item_conversation_name);
            this.mConversationLastMsg = (EmojiconTextView) view.findViewById(R.id.item_conversation_lastmessage);
            this.mConversationLastTime = (TextView) view.findViewById(R.id.item_conversation_lasttime);
            this.mConversationStatusImg = (ImageView) view.findViewById(R.id.item_conversation_status_image);
            this.mConversationSendStatus = (ImageView) view.findViewById(R.id.item_conversation_send_status_image);
            // The avatar has its own click listener, so tapping it reaches onClick with the
            // avatar's id instead of the row's.
            this.mConversationImg.setOnClickListener(this);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while an item is being removed or before layout; such clicks are
            // dropped so no stale index reaches the adapter.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if (v.getId() == R.id.item_conversation_avatar)
                this.mListener.onAvatarViewClicked(getAdapterPosition());
            else this.mListener.onViewClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onViewLongClicked(getAdapterPosition());
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        }

        public interface IMyViewHolderClicks {
            void onViewClicked(int position);

            void onAvatarViewClicked(int position);

            void onViewLongClicked(int position);
        }
    }
}
