/*
 * Shows a chat thread in a RecyclerView where each message's msg_type doubles as its view type and
 * picks the row layout, with isPerson swapping several group layouts for person layouts and hiding
 * avatar and sender name. Binding loads avatars and message images with Glide, using a local file
 * named by a string hash when it exists and otherwise a remote URL carrying a pixel-size suffix
 * computed once in the constructor. Even types take the avatar from the message's sender, odd
 * types from the local user's photo, and only odd types get delivery ticks. Position 0 holds a
 * placeholder of type -2, so the add and replace methods keep it there, insert new messages at
 * position 1 and send matching change notifications.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.evrevio.activity.ImageZoomActivity;
import com.evrevio.activity.ProfileActivity;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Messages;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.transformations.CircleTransformation;

import java.io.File;

public class GroupMessageAdapter extends RecyclerView.Adapter<GroupMessageAdapter.GroupMessageHolder> {

    private final Messages mMessageList;
    private final Context mContext;
    private final UserData userData;
    private final boolean isPerson;
    /**
     * Both suffixes start as "&res=" and getDimensions appends a size to them, so they are
     * complete only after the constructor has run.
     */
    private String resAvatar = "&res=";
    private String resMedia = "&res=";

    public GroupMessageAdapter(Context context, Messages items, boolean isPerson) {
        this.mMessageList = items;
        this.mContext = context;
        this.userData = UserDataManager.getInstance().getUserData(context);
        this.isPerson = isPerson;
        getDimensions();
    }

    /**
     * Converts 220dp and 60dp to pixels, rounding to nearest: at density 2.0, 220 * 2 + 0.5 =
     * 440.5 truncates to 440, giving "&res=440x440" for media and "&res=120x120" for avatars. The
     * fields are appended to, so a second call would add a second size.
     */
    private void getDimensions() {
        final float scale = this.mContext.getResources().getDisplayMetrics().density;
        int pixels = (int) (220 * scale + 0.5f);
        int pixelsAvatar = (int) (60 * scale + 0.5f);
        this.resMedia += pixels + "x" + pixels;
        this.resAvatar += pixelsAvatar + "x" + pixelsAvatar;
    }

    /**
     * No bounds check: an out-of-range position throws from the list, and callers pass
     * RecyclerView positions.
     */
    public Messages.Message getValueAt(int position) {
        return this.mMessageList.messages.get(position);
    }

    @Override
    public GroupMessageAdapter.GroupMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case -1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_search_channel, parent, false);
                break;
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_img_left, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_img_right, parent, false);
                break;
            case 2:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_img_left, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_img_left, parent, false);
                }
                break;
            case 3:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_img_right, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_img_right, parent, false);
                }
                break;
            case 4:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_txt_left, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_txt_left, parent, false);
                }
                break;
            case 5:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_txt_right, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_txt_right, parent, false);
                }
                break;
            case 6:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_img_nocap_left, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_img_nocap_left, parent, false);
                }
                break;
            case 7:
                if (isPerson) {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_person_noav_img_nocap_right, parent, false);
                } else {
                    v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_msg_group_noav_img_nocap_right, parent, false);
                }
                break;
            case 8:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_img_nocap_left, parent, false);
                break;
            case 9:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_img_nocap_right, parent, false);
                break;
            case 10:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_txt_left, parent, false);
                break;
            case 11:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_txt_right, parent, false);
                break;
            case 12:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_bomb, parent, false);
                break;
            case -2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_footer_view, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_msg_group_txt_left, parent, false);
        }

        // Both callbacks look the message up by position at tap time, so they act on whatever
        // message is at that position then, not the one bound at creation.
        GroupMessageHolder mGroupMessageHolder = new GroupMessageHolder(v, new GroupMessageHolder.IMyViewHolderClicks() {
            @Override
            public void onMsgImgClicked(int pos) {
                Messages.Message message = getValueAt(pos);

                Intent in = new Intent(mContext, ImageZoomActivity.class);
                in.putExtra("image_url", message.url_media);
                mContext.startActivity(in);
            }

            @Override
            public void onAvatarClicked(int pos) {
                Messages.Message message = getValueAt(pos);

                // Taps on rows without a user_id do nothing; the local user's own id opens the own
                // profile, any other id goes through goToProfile with no preloaded user.
                if (!TextUtils.isEmpty(message.user_id)) {
                    if (message.user_id.equals(userData.id_user)) {
                        Intent intent = new Intent(mContext, ProfileActivity.class);
                        intent.putExtra("isOwnProfile", true);
                        mContext.startActivity(intent);
                    } else {
                        goToProfile(pos, null);
                    }
                }
            }
        }, viewType);

        // isPerson is final, so hiding the avatar and name once at creation covers every later
        // bind of this holder.
        if (isPerson) {
            if (mGroupMessageHolder.avatarImg != null)
                mGroupMessageHolder.avatarImg.setVisibility(View.GONE);
            if (mGroupMessageHolder.mesageFromName != null)
                mGroupMessageHolder.mesageFromName.setVisibility(View.GONE);
        }

        return mGroupMessageHolder;
    }

    /**
     * When userr is null, the cached user list is searched by the message's user_id and the first
     * match wins; when userr is given, the search is skipped and userr is used. If no user
     * results, the profile is not opened and RegistrationIntentService is asked to fetch that user
     * id instead.
     */
    public void goToProfile(int idx, Users.User userr) {
        Messages.Message message = getValueAt(idx);
        Users users = UserListManager.getInstance().getUserList(mContext);
        Users.User us = null;

        if (userr == null) {
            for (Users.User userAux : users.users) {
                if (userAux.id_user.equals(message.user_id)) {
                    us = userAux;
                    break;
                }
            }
        }

        if (us == null)
            us = userr;

        if (us != null) {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            intent.putExtra("friendObject", us);
            // NO_HISTORY keeps the profile activity out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mContext.startActivity(intent);
        } else {
            // Unknown user: ask the service to fetch it
            Intent intent = new Intent(mContext, RegistrationIntentService.class);
            intent.setAction("get_user");
            intent.putExtra("user_id", message.user_id);
            mContext.startService(intent);
        }
    }

    /**
     * Clearing the Glide requests stops a load started for an earlier message from landing in this
     * view after it is reused for another row.
     */
    @Override
    public void onViewRecycled(GroupMessageHolder holder) {
        super.onViewRecycled(holder);
        if (holder.avatarImg != null) Glide.clear(holder.avatarImg);
        if (holder.messageImg != null) Glide.clear(holder.messageImg);
    }

    @Override
    public void onBindViewHolder(GroupMessageHolder holder, int position) {
        GlideUrl avatarUrl;
        File file;
        Messages.Message message = getValueAt(position);

        if (message.msg_type != -2) {
            if (holder.avatarImg != null) {
                if (message.isGroup) {
                    avatarUrl = null;
                    // Java's remainder keeps the sign, so type -1 gives -1 % 2 = -1 and takes the
                    // local-user branch just as 1, 3 and 5 do, while -2 gives 0.
                    if ((message.msg_type % 2 == 0)) {
                        if (!TextUtils.isEmpty(message.user_id)) {
                            avatarUrl = EvrevioUtils.getInstance()
                                    .buildImageUrl(EvrevioConstants.USER_AVATAR_BASEURL_ID + message.user_id + resAvatar);
                        } else {
                            avatarUrl = EvrevioUtils.getInstance()
                                    .buildImageUrl(message.msg_from_avatar + resAvatar);
                        }
                    } else {
                        // The local user's thumbnail is looked for under the hash of user_photo1;
                        // when found it is loaded directly and avatarUrl stays null, so the remote
                        // load below is skipped.
                        file = new File(EvrevioUtils.getInstance().getOwnImgThumbPath(mContext)
                                , userData.user_photo1.hashCode() + "");
                        if (file.exists()) {
                            doAvatarGlideLoad(file, holder.avatarImg);
                        } else {
                            avatarUrl = EvrevioUtils.getInstance()
                                    .buildImageUrl(userData.user_photo1 + resAvatar);
                        }
                    }

                    if (avatarUrl != null) {
                        doAvatarGlideLoad(avatarUrl, holder.avatarImg);
                    }
                }
            }

            if (holder.messageImg != null) {
                // Writing "" back into the message lets endsWith and hashCode run safely, and
                // later image taps then pass "" to the zoom screen.
                if (message.url_media == null)
                    message.url_media = "";

                // The cache file name is the URL's hashCode, with ".gif" added for GIF URLs, so a
                // GIF and a non-GIF can't share a cached file name.
                if (!message.url_media.endsWith(".gif"))
                    file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext)
                            , message.url_media.hashCode() + "");
                else
                    file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext)
                            , message.url_media.hashCode() + ".gif");

                if (!file.exists()) {
                    GlideUrl url;
                    if (!message.url_media.endsWith(".gif"))
                        url = EvrevioUtils.getInstance().buildImageUrl(message.url_media + resMedia);
                    else
                        url = EvrevioUtils.getInstance().buildImageUrl(message.url_media + resMedia);

                    doMsgImgGlideLoad(url, holder.messageImg);
                } else {
                    doMsgImgGlideLoad(file, holder.messageImg);
                }
            }

            if (holder.mesageFromName != null) {
                holder.mesageFromName.setText(message.msg_from_name);
            }

            if (holder.messageBody != null) {
                holder.messageBody.setText(message.msg_body);
            }

            if (holder.messageDate != null) {
                holder.messageDate.setText(message.msg_time);
                // The padding value is in pixels, so its visual size varies with screen density.
                holder.messageDate.setCompoundDrawablePadding(5);
            }

            // Delivery ticks show only on odd, own messages. Status 1 shows one tick and 2 shows
            // the double tick; any other value shows none.
            if ((message.msg_type % 2 != 0) && holder.msgStatus != null) {
                if (message.msg_status == 1) {
                    holder.msgStatus.setImageResource(R.drawable.ic_plum_done);
                } else if (message.msg_status == 2) {
                    holder.msgStatus.setImageResource(R.drawable.ic_plum_done_all);
                } else {
                    holder.msgStatus.setImageDrawable(null);
                }
            }
        }

    }

    /**
     * Accepts either a GlideUrl or a File; any other object or null loads nothing. Local files
     * skip Glide's disk cache since they are already on disk, while remote avatars cache the
     * transformed result; both are cropped to a circle with the no-photo icon as placeholder and
     * error image.
     */
    private void doAvatarGlideLoad(Object o, ImageView imageView) {
        File file = null;
        GlideUrl glideUrl = null;

        if (o instanceof GlideUrl) {
            glideUrl = ((GlideUrl) o);
        } else if (o instanceof File) {
            file = ((File) o);
        }

        if (glideUrl == null && file != null) {
            Glide.with(mContext).load(file)
                    .bitmapTransform(new CircleTransformation(mContext))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.nophoto_icon)
                    .placeholder(R.drawable.nophoto_icon).into(imageView);
        } else if (glideUrl != null) {
            Glide.with(mContext).load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .bitmapTransform(new CircleTransformation(mContext))
                    .error(R.drawable.nophoto_icon)
                    .placeholder(R.drawable.nophoto_icon).into(imageView);
        }
    }

    /**
     * Same dispatch and caching rules as the avatar loader, without the circle crop.
     */
    private void doMsgImgGlideLoad(Object o, ImageView imageView) {
        File file = null;
        GlideUrl glideUrl = null;

        if (o instanceof GlideUrl) {
            glideUrl = (GlideUrl) o;
        } else if (o instanceof File) {
            file = (File) o;
        }

        if (glideUrl == null && file != null) {
            Glide.with(mContext).load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.nophoto_icon)
                    .placeholder(R.drawable.nophoto_icon).into(imageView);
        } else if (glideUrl != null) {
            Glide.with(mContext).load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .error(R.drawable.nophoto_icon)
                    .placeholder(R.drawable.nophoto_icon).into(imageView);
        }
    }

    @Override
    public int getItemCount() {
        return this.mMessageList.messages.size();
    }

    /**
     * The model's msg_type is used as-is, so each value must have a matching case in
     * onCreateViewHolder or it gets the default layout.
     */
    @Override
    public int getItemViewType(int position) {
        return getValueAt(position).msg_type;
    }

    /**
     * Marks the first message with the same msg_id as status 2, the double tick, or adds msg as
     * new if none matches; a null msg_id never matches, so such messages are always added. The
     * payload passed to notifyItemChanged is ignored by the two-argument bind, so the row is fully
     * rebound.
     */
    public void updateMsgItem(Messages.Message msg) {
        boolean isThere = false;
        for (int pos = 0; pos < mMessageList.messages.size(); pos++) {
            Messages.Message message = mMessageList.messages.get(pos);
            if (message.msg_id != null) {
                if (message.msg_id.equals(msg.msg_id)) {
                    message.msg_status = 2;
                    isThere = true;
                    notifyItemChanged(pos, message);
                    break;
                }
            }
        }

        if (!isThere)
            addNewMessage(msg);
    }

    /**
     * An empty list first gets the placeholder so the new message can go to position 1. With two
     * or more rows, a bomb message at position 1 is removed first: [placeholder, bomb, A] becomes
     * [placeholder, new, A].
     */
    public void addNewMessage(Messages.Message message) {
        if (mMessageList.messages.isEmpty()) {
            Messages.Message message1 = new Messages.Message(-2);
            mMessageList.messages.add(0, message1);
            notifyItemInserted(0);
        } else if (mMessageList.messages.size() > 1) {
            Messages.Message message1 = getValueAt(1);
            if (message1.isBomb) {
                mMessageList.messages.remove(1);
                notifyItemRemoved(1);
            }
        }
        mMessageList.messages.add(1, message);

        notifyItemInserted(1);
    }

    /**
     * Replaces all rows with a fresh placeholder followed by the given messages. The argument must
     * not be this adapter's own Messages object, since clearing first would empty it before it is
     * copied.
     */
    public void delMsgsBomb(Messages messages) {
        if (!mMessageList.messages.isEmpty())
            mMessageList.messages.clear();

        Messages.Message message = new Messages.Message(-2);

        mMessageList.messages.add(0, message);
        mMessageList.messages.addAll(messages.messages);
        notifyDataSetChanged();
    }

    /**
     * Searches from the end, so with duplicate ids the last match is marked; unlike updateMsgItem,
     * a missing id adds nothing.
     */
    public void updateItemById(String msgId) {
        for (int idx = mMessageList.messages.size() - 1; idx >= 0; idx--) {
            Messages.Message message = getValueAt(idx);
            if (message.msg_id != null) {
                if (message.msg_id.equals(msgId)) {
                    message.msg_status = 2;
                    notifyItemChanged(idx, message);
                    break;
                }
            }
        }
    }

    /**
     * Each layout carries only some of these view ids, so any field may be null and only the
     * message image and avatar get click handling.
     */
    public static class GroupMessageHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private View mView;
        private ImageView messageImg;
        private ImageView avatarImg;
        private EmojiconTextView messageBody;
        private TextView messageDate;
        private TextView mesageFromName;
        private ImageView msgStatus;
        private IMyViewHolderClicks mListener;

        public GroupMessageHolder(View v, IMyViewHolderClicks listener, int viewType) {
            super(v);
            mView = v;
            mListener = listener;
            messageImg = (ImageView) v.findViewById(R.id.item_msg_img);
            avatarImg = (ImageView) v.findViewById(R.id.item_msg_user_img);
            messageBody = (EmojiconTextView) v.findViewById(R.id.item_msg_text);
            messageDate = (TextView) v.findViewById(R.id.item_msg_date);
            mesageFromName = (TextView) v.findViewById(R.id.item_msg_name);
            msgStatus = (ImageView) v.findViewById(R.id.item_msg_status);


            if (messageImg != null) {
                messageImg.setOnClickListener(this);
            }

            if (avatarImg != null) {
                avatarImg.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION during layout changes; such taps are dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The ids of the two clickable views decide which callback fires; taps on any other
            // view are ignored.
            switch (v.getId()) {
                case R.id.item_msg_user_img:
                    mListener.onAvatarClicked(getAdapterPosition());
                    break;
                case R.id.item_msg_img:
                    mListener.onMsgImgClicked(getAdapterPosition());
                    break;
            }
        }

        /**
         * The adapter supplies one implementation per holder, created in onCreateViewHolder.
         */
        public interface IMyViewHolderClicks {
            void onMsgImgClicked(int pos);

            void onAvatarClicked(int pos);
        }
    }
}
