/*
 * Lists friends in a RecyclerView with a letter index per row, and provides fast-scroll sections
 * based on FriendGroup. The adapter displays the Friends object it is given directly, not a copy.
 * As a result, a deletion through the long-press dialog also changes the caller's list, which is
 * then passed to FriendListManager. A tap stores the friend's jid as the open conversation and
 * starts ConversationActivity. A confirmed delete removes any existing conversation with the
 * friend, asks RegistrationIntentService to delete the friend and drops the row.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.FriendListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Conversations;
import com.evrevio.model.FriendGroup;
import com.evrevio.model.Friends;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.transformations.CircleTransformation;

import java.util.HashMap;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendHolder> implements SectionIndexer {
    /**
     * Holds the caller's Friends object itself, so removals made here are visible to every other
     * holder of that reference.
     */
    public final Friends mFriendList;
    private final Context mContext;
    private int mBackground;
    /**
     * Public flag that getSectionForPosition sets to true on each call.
     */
    public boolean mScrollUp = true;
    private String resAvatar = "&res=";

    public FriendAdapter(Context context, Friends items) {
        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        this.mFriendList = items;
        this.mContext = context;
        getDimensions();
    }

    /**
     * Converts a 60 dp avatar to pixels, e.g. density 1.5 gives 90 and resAvatar becomes
     * "&res=90x90".
     */
    private void getDimensions() {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // UserImage dimens
        int avatarSize = Math.round(60 * scale);
        resAvatar += avatarSize + "x" + avatarSize;
    }

    @Override
    public Object[] getSections() {
        // Sections are all FriendGroup constants in declaration order, so a section index equals a
        // group's ordinal.
        return FriendGroup.values();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Every section index maps to position 0.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the ordinal of the row's FriendGroup, e.g. a friend at position 10 in the group
        // with ordinal 3 gives 3; position 0 and positions outside the list both give section 0.
        mScrollUp = true;
        if (position > 0 && position < mFriendList.friendList.size()) {
            return mFriendList.friendList.get(position).mFriendGroup.ordinal();
        }
        return 0;
    }

    public Friends.Friend getValueAt(int position) {
        return mFriendList.friendList.get(position);
    }

    @Override
    public FriendHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend, parent, false);
        view.setBackgroundResource(mBackground);
        // Only row taps and long presses are wired; friend rows have no separate avatar action.
        return new FriendHolder(view, new FriendHolder.IMyViewHolderClicks() {
            @Override
            public void onViewClicked(final int position) {
                goToConv(position);
            }

            @Override
            public void onViewLongClicked(final int position) {
                showDeleteDialog(position);
            }
        });
    }

    private void showDeleteDialog(final int position) {
        View mDialogParent = LayoutInflater.from(mContext).inflate(R.layout.item_settings_save_dialog, null);
        final TextView mDialogCancel, mDialogSave;
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view1)).setText(R.string.borrar_amigos);
        ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text_view2)).setText(R.string.borrar_amigos_dialog_txt);
        mDialogSave = ((TextView) mDialogParent.findViewById(R.id.item_settings_save_text));
        mDialogSave.setText(R.string.borrar);
        mDialogCancel = ((TextView) mDialogParent.findViewById(R.id.item_settings_save_cancel_text));
        mDialogCancel.setText(R.string.cancelar);
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(mContext);
        mAlertBuilder.setView(mDialogParent);
        mAlertBuilder.setCancelable(false);
        // Non-cancelable, so the dialog closes only through one of its two buttons, both handled
        // by the listener below.
        final AlertDialog alertDialog = mAlertBuilder.show();


        View.OnClickListener mOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                if (view.getId() == R.id.item_settings_save_text) {
                    Friends.Friend friend = getValueAt(position);
                    // First, get the conv
                    ConversationListManager convMgr = ConversationListManager.getInstance();
                    HashMap<Integer, Conversations.Conversation> convMap = convMgr.getConv(friend.user_jid, mContext);
                    if (convMap != null) {
                        Conversations.Conversation conv = convMap.entrySet().iterator().next().getValue();
                        // Remove the conversation
                        convMgr.deleteConversation(conv, mContext);
                    }
                    // Deletion of the friend itself is requested from RegistrationIntentService
                    // with the delete_friend action, passing jid and id_user.
                    Intent in = new Intent(mContext, RegistrationIntentService.class);
                    in.setAction("delete_friend");
                    in.putExtra("friend_jid", friend.jid);
                    in.putExtra("friend_id", friend.id_user);
                    mContext.startService(in);
                    // The row leaves the shared list before updateFriendList receives it, so the
                    // list handed over already lacks this friend; getUserData is called afterwards
                    // and its result is not used here.
                    mFriendList.friendList.remove(position);
                    notifyItemRemoved(position);
                    FriendListManager.getInstance().updateFriendList(mFriendList, mContext);
                    UserDataManager.getInstance().getUserData(mContext);
                }
            }
        };

        mDialogParent.findViewById(R.id.item_settings_save_cancel_text).setOnClickListener(mOnClick);
        mDialogParent.findViewById(R.id.item_settings_save_text).setOnClickListener(mOnClick);
    }

    /**
     * Unlike a conversation row, a friend always opens with isChannel true and the friend's jid as
     * the room, after that jid is stored as the open conversation.
     */
    protected void goToConv(final int position) {
        Friends.Friend friend = getValueAt(position);

        SharedPrefManager sharedPrefs = new SharedPrefManager(mContext);
        sharedPrefs.setOpenConJid(friend.jid);

        Intent intent = new Intent(mContext, ConversationActivity.class);
        intent.putExtra("isChannel", true);
        intent.putExtra("roomJid", friend.jid);
        intent.putExtra("roomName", friend.name);
        intent.putExtra("avatar", friend.avatar);
        mContext.startActivity(intent);
    }

    @Override
    public void onViewRecycled(FriendHolder holder) {
        super.onViewRecycled(holder);
        // Cancels any pending avatar load so a late response cannot fill a holder that now shows
        // another friend.
        Glide.clear(holder.mFriendImg);
    }

    @Override
    public void onBindViewHolder(FriendAdapter.FriendHolder holder, int position) {
        Friends.Friend holderFriend = getValueAt(position);
        // The URL is the friend's avatar value followed by the density-based size suffix from
        // getDimensions.
        GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(holderFriend.avatar + resAvatar);
        Glide.with(mContext).load(glideUrl).bitmapTransform(new CircleTransformation(mContext))
                .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.nophoto_icon).into(holder.mFriendImg);
        holder.mFriendName.setText(holderFriend.name);
        // mIndex goes through String.valueOf, so its value renders as text in the letter column
        // whatever its type.
        holder.mLetterIndex.setText(String.valueOf(mFriendList.friendList.get(position).mIndex));
    }

    @Override
    public int getItemCount() {
        return mFriendList.friendList.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports its own view type, so holders are only reused for a row at the
        // same index; onCreateViewHolder ignores the value.
        return position;
    }

    /**
     * Caches a row's views once and forwards taps and long presses as adapter positions through
     * IMyViewHolderClicks.
     */
    public static class FriendHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView mFriendImg;
        private final TextView mFriendName;
        private final TextView mLetterIndex;
        private final IMyViewHolderClicks mListener;

        public FriendHolder(View v, IMyViewHolderClicks listener) {
            super(v);
            this.mListener = listener;
            mFriendImg = (ImageView) v.findViewById(R.id.item_msg_right_user_img);
            mFriendName = (TextView) v.findViewById(R.id.item_friend_name);
            mLetterIndex = (TextView) v.findViewById(R.id.item_firend_letter_index);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks arriving while the item has no adapter position, such as during removal, are
            // dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                this.mListener.onViewClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION)
                mListener.onViewLongClicked(getAdapterPosition());
            // Returning true consumes the long press, so a normal click is not also fired.
            return true;
        }

        public interface IMyViewHolderClicks {
            void onViewClicked(int position);

            void onViewLongClicked(int position);
        }
    }
}
