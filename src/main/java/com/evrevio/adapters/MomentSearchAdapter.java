/*
 * Shows a list of moments in a RecyclerView and turns taps on each row into like, hey, options,
 * profile and media actions. The row layout comes from getItemViewType, which maps each moment's
 * owner, type and mViewType to a view-type number that onCreateViewHolder inflates. Each holder
 * reports taps by adapter position through its IMyViewHolderClicks listener, and the adapter's
 * action methods handle them. Most actions start RegistrationIntentService with an action string
 * and also change the shared mMomentList in place, then send the matching notify call. Several
 * actions also save the changed list or user data through the manager singletons.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.gson.Gson;
import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.activity.ImageZoomActivity;
import com.evrevio.activity.ProfileActivity;
import com.evrevio.activity.VideoFullScreenActivity;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.Like;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.transformations.CircleTransformation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Reads and writes mMomentList, which it does not copy, so changes made through the adapter are
 * visible to whoever passed the Moments in, and outside changes need a notify call.
 */
public class MomentSearchAdapter extends RecyclerView.Adapter<MomentSearchAdapter.MomentSearchHolder> {

    /**
     * Also used to inflate dialogs, start activities and services, and reach file directories, so
     * an Activity context is expected where dialogs are shown.
     */
    private final Context mContext;
    /**
     * Resource id of the theme's selectableItemBackground, resolved once and applied to every
     * inflated row.
     */
    private int mBackground;
    private final UserData userData;

    /**
     * Starts as the bare query suffix; getDimensions appends the avatar size in pixels.
     */
    private String resAvatar = "&res=";

    /**
     * Starts as the bare query suffix; getDimensions appends a square size equal to the screen
     * width.
     */
    private String res = "&res=";

    /**
     * Screen width in pixels, used as the photo height so the moment image is square.
     */
    public int imageHeight;

    /**
     * Backing list for every position-based lookup; all positions passed around index into its
     * moments list.
     */
    public final Moments mMomentList;

    /**
     * Resolves the row background and user data before any binding, because getItemViewType and
     * the click handlers compare against userData.id_user.
     */
    public MomentSearchAdapter(Context context, Moments items) {
        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mMomentList = items;
        mContext = context;
        userData = UserDataManager.getInstance().userData;
        // Must come after mContext is assigned, because it reads the display metrics through the
        // context.
        getDimensions();
    }

    /**
     * When there is no Wi-Fi, refreshes from the locally saved list, and falls back to asking the
     * service for moments when nothing usable is left. On Wi-Fi, checkConnectivity has already
     * started the request, so nothing else happens here.
     */
    public void updateMomentList() {
        if (!checkConnectivity()) {
            MomentListManager momentMgr = MomentListManager.getInstance();
            Moments auxMoms = momentMgr.getMomentListFromFile(mContext);
            // An empty saved file gives nothing to show, so moments are requested from the service
            // instead.
            if (auxMoms.moments.isEmpty()) {
                startService();
            } else {
                // A saved list that differs from the current one replaces it whole; an equal one
                // is rebuilt and keeps only moments whose presc_date isMomentOutOfTime rejects.
                if (!auxMoms.equals(mMomentList)) {
                    mMomentList.moments.clear();
                    mMomentList.moments.addAll(auxMoms.moments);
                } else {
                    mMomentList.moments.clear();
                    for (Moments.Moment mom : auxMoms.moments) {
                        if (!momentMgr.isOutOfTime(mom.presc_date))
                            mMomentList.moments.add(mom);
                    }
                }

                // If expiry filtering removed everything, the service is asked for fresh moments
                // instead of showing an empty list.
                if (mMomentList.moments.isEmpty())
                    startService();
                else
                    notifyDataSetChanged();
            }
        }
    }

    /**
     * For example, density 2.0 and a 1080-pixel-wide screen give resAvatar "&res=120x120", res
     * "&res=1080x1080" and imageHeight 1080. Because the fields are appended to, this must run
     * only once per adapter.
     */
    private void getDimensions() {
        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        final float density = dm.density;
        final int avSize = Math.round(60 * density);
        resAvatar += avSize + "x" + avSize;
        res += dm.widthPixels + "x" + dm.widthPixels;
        this.imageHeight = dm.widthPixels;
    }

    // On Wi-Fi the moments are requested from the server instead of read from the local file
    private boolean checkConnectivity() {
        ConnectivityManager connManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo is deprecated on newer APIs and returns null on devices without Wi-Fi.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns true only after the request has been started, which is what makes
        // updateMomentList skip the file.
        if (mWifi != null && mWifi.isConnected()) {
            startService();
            return true;
        } else
            return false;
    }

    /**
     * Sends the "get_moments" action to RegistrationIntentService; the adapter does not receive
     * the result itself.
     */
    private void startService() {
        Intent i = new Intent(mContext, RegistrationIntentService.class);
        i.setAction("get_moments");
        mContext.startService(i);
    }

    /**
     * Holds one row's views and forwards taps on them to the listener by current adapter position.
     */
    public static class MomentSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set on every bind but not read for clicks, because onClick asks for getAdapterPosition
         * instead.
         */
        public int position = 0;
        public final View mView;
        public final ImageView mPhotoAvatarImgView;
        public final TextView mNameText;
        public final TextView mTimeDateText;
        public final TextView mDistanText;
        public final TextView mIdiomsText;
        public final ImageView mPhotoImgView;
        public final ImageView mLikeImgView;
        public final ImageButton optionsBtn;
        public final ImageButton relationBtn;
        public final TextView mComentText;
        public final ImageButton videoPlayBtn;

        public final TextView mLikesText;
        public final IMyViewHolderClicks mListener;


        /**
         * viewType controls which optional views exist: the caption view for types above 0 and the
         * video button for types above 10. The photo, and the play button when present, are given
         * imageHeight so both cover the same square area.
         */
        public MomentSearchHolder(View view, IMyViewHolderClicks listener, int viewType, int imageHeight) {
            super(view);
            mView = view;

            mPhotoAvatarImgView = (ImageView) mView.findViewById(R.id.item_search_moment_people_avatar);
            mNameText = (TextView) mView.findViewById(R.id.item_search_moment_people_name);
            mTimeDateText = (TextView) mView.findViewById(R.id.item_search_moment_time_text);
            mDistanText = (TextView) mView.findViewById(R.id.item_search_moment_distance_text);
            mIdiomsText = (TextView) mView.findViewById(R.id.item_search_moment_idioms_text);
            mPhotoImgView = (ImageView) mView.findViewById(R.id.item_search_moment_image);
            mLikeImgView = (ImageView) mView.findViewById(R.id.item_search_moment_like_img);
            optionsBtn = (ImageButton) mView.findViewById(R.id.item_search_moment_msg_img);
            relationBtn = (ImageButton) mView.findViewById(R.id.item_search_moment_button);

            // View type 0 has no caption view. The nocap layouts may also have no caption view, in
            // which case findViewById gives null and binding skips the caption.
            if (viewType > 0) {
                mComentText = (TextView) mView.findViewById(R.id.item_search_moment_coment);
            } else
                mComentText = null;

            // Only the video layouts, view types above 10, have a play button; for all others the
            // field is null and onClick never sees its id.
            if (viewType > 10) {
                videoPlayBtn = (ImageButton) mView.findViewById(R.id.video_play_btn);
            } else
                videoPlayBtn = null;

            mLikesText = (TextView) mView.findViewById(R.id.item_search_moment_like_text);

            ((RelativeLayout.LayoutParams) mPhotoImgView.getLayoutParams()).height = imageHeight;

            mPhotoAvatarImgView.setOnClickListener(this);
            mLikeImgView.setOnClickListener(this);
            mLikesText.setOnClickListener(this);
            relationBtn.setOnClickListener(this);
            // Checked for null so layouts without the message-image button still bind.
            if (optionsBtn != null)
                optionsBtn.setOnClickListener(this);
            if (videoPlayBtn != null) {
                ((RelativeLayout.LayoutParams) videoPlayBtn.getLayoutParams()).height = imageHeight;
                videoPlayBtn.setOnClickListener(this);
            }
            mPhotoImgView.setOnClickListener(this);

            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time rather than the stored position field, so
            // it follows later insertions and removals. Taps while it is NO_POSITION, during a
            // pending layout, are dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // The ids are routed as follows: the photo and play button both open the media, the
            // like text and like image both toggle the like, the message-image id goes to
            // onRelationsClicked, and the moment button id goes to onOptionsClicked.
            switch (v.getId()) {
                case R.id.item_search_moment_people_avatar:
                    mListener.onAvatarViewClicked(getAdapterPosition());
                    break;
                case R.id.item_search_moment_image:
                case R.id.video_play_btn:
                    mListener.onViewClicked(getAdapterPosition());
                    break;
                case R.id.item_search_moment_like_text:
                case R.id.item_search_moment_like_img:
                    mListener.onLikeClicked(getAdapterPosition());
                    break;
                case R.id.item_search_moment_msg_img:
                    mListener.onRelationsClicked(getAdapterPosition());
                    break;
                case R.id.item_search_moment_button:
                    mListener.onOptionsClicked(getAdapterPosition());
                    break;
            }
        }

        /**
         * Callbacks that receive the adapter position of the tapped row; onCreateViewHolder
         * supplies a single implementation for each holder.
         */
        public interface IMyViewHolderClicks {
            public void onLikeClicked(int position);

            public void onViewClicked(int position);

            public void onOptionsClicked(int position);

            public void onRelationsClicked(int position);

            public void onAvatarViewClicked(int position);
        }
    }

    /**
     * Each view type number has its own layout: 1–4 and 5–8 are the captioned and nocap image
     * rows, 11–18 are their video versions, and the own-moment constants choose the own layouts.
     * Type 0 and any unknown number use the hey layout.
     */
    @Override
    public MomentSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_done, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_msg, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_sending, parent, false);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey_nocap, parent, false);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_done_nocap, parent, false);
                break;
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_msg_nocap, parent, false);
                break;
            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_sending_nocap, parent, false);
                break;
            // The own-moment constants must not equal any other case label here, or the switch
            // will not compile.
            case EvrevioConstants.USER_OWN_MOMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_own, parent, false);
                break;
            case EvrevioConstants.USER_OWN_MOMENT_NO_CAP:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_own_no_cap, parent, false);
                break;
            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey_video, parent, false);
                break;
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_done_video, parent, false);
                break;
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_msg_video, parent, false);
                break;
            case 14:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_sending_video, parent, false);
                break;
            case 15:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey_nocap_video, parent, false);
                break;
            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_done_nocap_video, parent, false);
                break;
            case 17:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_msg_nocap_video, parent, false);
                break;
            case 18:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_sending_nocap_video, parent, false);
                break;
            case EvrevioConstants.USER_OWN_MOMENT_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_own_video, parent, false);
                break;
            case EvrevioConstants.USER_OWN_MOMENT_NO_CAP_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_own_no_cap_video, parent, false);
                break;

            // A view type with no case of its own still gets a row, but the holder will look for a
            // caption view when the type is above 0.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_moment_hey, parent, false);
                break;
        }

        // Applied after inflation so the ripple feedback replaces the layout's own background.
        view.setBackgroundResource(mBackground);
        return new MomentSearchHolder(view, new MomentSearchHolder.IMyViewHolderClicks() {
            @Override
            public void onLikeClicked(int position) {
                likeUnlikeMoment(position);
            }

            @Override
            public void onViewClicked(int position) {
                Moments.Moment mom = getValueAt(position);
                // Media opens only when media_url is set and differs from content, the image
                // already shown in the row.
                if (!TextUtils.isEmpty(mom.media_url) && !mom.media_url.equals(mom.content)) {
                    Intent in;
                    // mViewType above 10 marks video, which is passed as the intent data Uri.
                    // Images go by the "image_url" extra instead.
                    if (mom.mViewType > 10) {
                        Uri uri = Uri.parse(mom.media_url);
                        in = new Intent(mContext, VideoFullScreenActivity.class);
                        in.setData(uri);
                    } else {
                        in = new Intent(mContext, ImageZoomActivity.class);
                        in.putExtra("image_url", mom.media_url);
                    }
                    mContext.startActivity(in);
                }
            }

            @Override
            public void onOptionsClicked(int position) {
                // Ownership decides the single option offered: delete for one's own moment, hide
                // for someone else's.
                boolean isMine = getValueAt(position).user_id.equals(userData.id_user);
                alertOptions(position, isMine);
            }

            @Override
            public void onRelationsClicked(int position) {
                sendHey(position);
            }

            @Override
            public void onAvatarViewClicked(int position) {
                // Tapping your own avatar opens your own profile without any user lookup.
                if (getValueAt(position).user_id.equals(userData.id_user)) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    intent.putExtra("isOwnProfile", true);
                    mContext.startActivity(intent);
                } else
                    goToProfile(position, null);
            }
        }, viewType, imageHeight);
    }

    /**
     * Shows a one-item list dialog. The item's index is ignored because there is only ever one
     * choice, and isMine picks the action.
     */
    protected void alertOptions(final int position, final boolean isMine) {
        String[] options;

        if (isMine)
            options = new String[]{mContext.getString(R.string.eliminar_moment)};
        else
            options = new String[]{mContext.getString(R.string.ocultar_moments)};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.opciones))
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isMine)
                            deleteMoment(position);
                        else
                            blockUserMoments(position);

                        dialog.dismiss();
                    }
                });
        AlertDialog momOptions = builder.create();
        momOptions.show();
    }

    /**
     * Asks the service to block the author, then removes every moment by that author from the
     * list, including the tapped one, and saves the result.
     */
    private void blockUserMoments(int position) {
        final Intent i = new Intent(mContext, RegistrationIntentService.class);
        i.setAction("block_user_moms");
        i.putExtra("user_id", getValueAt(position).user_id);
        mContext.startService(i);

        Moments momsAux = new Moments();
        for (Moments.Moment mom : mMomentList.moments) {
            // getValueAt reads the list before it changes, because the list is only cleared after
            // the loop.
            if (!mom.user_id.equals(getValueAt(position).user_id))
                momsAux.moments.add(mom);
        }

        mMomentList.moments.clear();
        mMomentList.moments.addAll(momsAux.moments);
        // Saves the filtered copy so the local file matches what is displayed.
        MomentListManager.getInstance().updateMomentList(momsAux, mContext);
        notifyDataSetChanged();
    }

    /**
     * Removes the moment locally right after asking the service to delete it, without waiting for
     * the result.
     */
    protected void deleteMoment(int position) {
        Intent i = new Intent(mContext, RegistrationIntentService.class);
        i.setAction("delete_moment");
        i.putExtra("mom_id", getValueAt(position).id);

        mContext.startService(i);

        // Removal shifts the later positions down by one, which is why notifyItemRemoved is used
        // rather than a plain change.
        mMomentList.moments.remove(position);

        MomentListManager.getInstance().updateMomentList(mMomentList, mContext);
        // Sent after the save, so the row animates out of a list that already matches the file.
        notifyItemRemoved(position);
    }

    /**
     * Does nothing for one's own moments. Synchronized on the adapter so two fast taps cannot both
     * move the same moment into its sending state.
     */
    protected synchronized void sendHey(int position) {
        final Moments.Moment mom = getValueAt(position);
        if (!mom.user_id.equals(userData.id_user)) {
            // Hey-able states move to sending: 1 becomes 4 and 5 becomes 8. Message states 3 and 7
            // open the conversation, and any other state ignores the tap.
            switch (mom.mViewType) {
                case 1:
                case 5:
                    if (mom.mViewType == 5) {
                        mom.mViewType = 8;
                    } else
                        mom.mViewType = 4;
                    notifyItemChanged(position, mom);

                    Intent i = new Intent(mContext, RegistrationIntentService.class);
                    i.putExtra("friendId", mom.user_id);
                    i.putExtra("userJid", mom.user_jid);
                    // The position is sent so the result can be matched back through
                    // updateItemView, which reads getValueAt(position). This relies on the row
                    // staying at the same index until then.
                    i.putExtra("position", position);
                    i.setAction("send_hey");
                    mContext.startService(i);
                    break;
                // Records the room as the open conversation before the activity starts, for the
                // same user_jid that is sent as roomJid.
                case 3:
                case 7:
                    new SharedPrefManager(mContext).setOpenConJid(mom.user_jid);
                    Intent intent = new Intent(mContext, ConversationActivity.class);
                    intent.putExtra("isChannel", true);
                    intent.putExtra("roomJid", mom.user_jid);
                    intent.putExtra("roomName", mom.userName);
                    intent.putExtra("avatar", mom.userAvatar);
                    mContext.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Changes the like locally and updates the counters on the moment and on userData at once,
     * then sends the matching action to the service with a Like built from the current user and
     * moment ids.
     */
    protected void likeUnlikeMoment(int position) {
        final Moments.Moment moment = getValueAt(position);
        final Like like = new Like(UserDataManager.getInstance().userData.id_user, moment.id);

        final String action;

        // For example, an unliked moment with like_count 3 becomes liked with 4, the user's
        // user_likes rises by one, and the action is "like_moment".
        if (!moment.isLiked) {
            moment.isLiked = true;
            moment.like_count++;
            userData.user_likes++;
            action = "like_moment";
        } else {
            moment.isLiked = false;
            moment.like_count--;
            userData.user_likes--;
            action = "unlike_moment";
        }

        final Intent i = new Intent(mContext, RegistrationIntentService.class);
        i.setAction(action);
        i.putExtra("like", like);
        i.putExtra("id_user_moment", moment.user_id);
        mContext.startService(i);
        // Saves the changed user_likes, so the local count stays in step with the toggle.
        UserDataManager.getInstance().updateUserData(userData, mContext);
        notifyItemChanged(position, moment);
        // Writes the whole list to the last-search file, but only when that file does not exist
        // yet.
        createLastMomentsSearchFile(mMomentList);
    }

    /**
     * When user is null, the author is looked up by id in the saved user list. A non-null user
     * skips the lookup and is used directly.
     */
    public void goToProfile(int position, Users.User user) {
        final Moments.Moment moment = getValueAt(position);
        Users.User us = null;
        if (user == null) {
            final Users users = UserListManager.getInstance().getUserList(mContext);
            for (Users.User userAux : users.users) {
                if (userAux.id_user.equals(moment.user_id)) {
                    us = userAux;
                    break;
                }
            }
        }

        // This is reached with us still null either because the lookup failed or because no lookup
        // ran.
        if (us == null)
            us = user;

        if (us != null) {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            intent.putExtra("friendObject", us);
            mContext.startActivity(intent);
        } else {
            // With no user known, the profile is not opened here; the service is asked for the
            // user with "get_user" instead.
            final Intent intent = new Intent(mContext, RegistrationIntentService.class);
            intent.setAction("get_user");
            intent.putExtra("user_id", moment.user_id);
            mContext.startService(intent);
        }
    }

    /**
     * Clearing Glide's pending loads stops an image that arrives late from appearing in the row
     * after it has been rebound to a different moment.
     */
    @Override
    public void onViewRecycled(MomentSearchHolder holder) {
        super.onViewRecycled(holder);
        Glide.clear(holder.mPhotoAvatarImgView);
        Glide.clear(holder.mLikeImgView);
        Glide.clear(holder.mPhotoImgView);
    }

    /**
     * Fills the row from the moment at the given position. Every text field is set on each bind,
     * so a reused holder never shows stale text.
     */
    @Override
    public void onBindViewHolder(MomentSearchHolder holder, int position) {

        holder.position = position;
        final Moments.Moment mom = mMomentList.moments.get(position);

        // The avatar is only loaded when an address exists. The size suffix asks the server for an
        // image of the same size as the view, and it is shown as a circle.
        if (!TextUtils.isEmpty(mom.userAvatar)) {
            final GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(mom.userAvatar + resAvatar);
            Glide.with(mContext)
                    .load(glideUrl)
                    .bitmapTransform(new CircleTransformation(mContext))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.nophoto_icon)
                    .into(holder.mPhotoAvatarImgView);
        }

        holder.mNameText.setText(mom.userName);
        holder.mTimeDateText.setText(mom.normalizedDate);
        holder.mDistanText.setText(mom.distance);
        holder.mIdiomsText.setText(mom.languages);

        if (mom.isLiked)
            Glide.with(mContext)
                    .load(R.drawable.ic_plum_favorite)
                    .into(holder.mLikeImgView);
        else
            Glide.with(mContext)
                    .load(R.drawable.ic_blue_favorite_border)
                    .into(holder.mLikeImgView);

        // A locally pending photo named by the moment's time_milis takes priority over the server
        // image. It is not disk-cached because it is read directly from the file.
        final File file = new File(EvrevioUtils.getInstance().getPendingDirPath(mContext), mom.time_milis + ".jpg");
        if (file.exists()) {
            Glide.with(mContext)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.nophoto_icon)
                    .into(holder.mPhotoImgView);
        } else if (!TextUtils.isEmpty(mom.content)) {
            // The res suffix asks for a square image as wide as the screen, matching imageHeight.
            GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(mom.content + res);
            Glide.with(mContext)
                    .load(glideUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.nophoto_icon)
                    .into(holder.mPhotoImgView);
        }

        if (holder.mComentText != null) {
            // Type 0 shows the user's own caption; any other type shows a fixed new-user caption
            // chosen by user_sex, with value 1 selecting the feminine text.
            if (mom.type == 0) {
                holder.mComentText.setText(mom.caption);
            } else if (mom.user_sex == 1) {
                holder.mComentText.setText(R.string.new_user_moment_caption_fem);
            } else
                holder.mComentText.setText(R.string.new_user_moment_caption_masc);
        }
        holder.mLikesText.setText(String.valueOf(mom.like_count));
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, so callers must pass
     * current adapter positions.
     */
    public Moments.Moment getValueAt(int position) {
        return mMomentList.moments.get(position);
    }

    @Override
    public int getItemCount() {
        return mMomentList.moments.size();
    }

    /**
     * The mapping depends on userData.id_user, so the same moment can get a different layout for a
     * different signed-in user.
     */
    @Override
    public int getItemViewType(int position) {

        final Moments.Moment mom = getValueAt(position);

        int i;
        if (userData.id_user.equals(mom.user_id)) {
            // Own moments: 9 with caption, 10 without; +10 for the video variants
            if (TextUtils.isEmpty(mom.caption) && mom.type != 1)
                i = EvrevioConstants.USER_OWN_MOMENT_NO_CAP;
            else
                i = EvrevioConstants.USER_OWN_MOMENT;

            if (mom.mViewType > 10)
                i += 10;
        } else {
            // For type 1 moments, nocap states above 4 move to the captioned versions, because the
            // caption is generated in bind. For example, mViewType 7 becomes 3, and 8 becomes 4.
            if (mom.type == 1 && mom.mViewType > 4)
                i = mom.mViewType - 4;
            else
                i = mom.mViewType;
        }

        return i;
    }

    /**
     * Appends without notifying, so the caller must send a notify call afterwards.
     */
    public void addMomentSearchList(Moments items) {
        mMomentList.moments.addAll(items.moments);
    }

    /**
     * An empty result keeps the current list and only shows a toast.
     */
    public void setMomentSearchList(Moments items) {
        if (items.moments.size() > 0) {
            mMomentList.moments.clear();
            mMomentList.moments.addAll(items.moments);
            notifyDataSetChanged();
        } else
            Toast.makeText(mContext, R.string.no_results, Toast.LENGTH_SHORT).show();
    }

    /**
     * The JSON is built before the existence check, and the file is only written when
     * createNewFile creates it. An existing file is left unchanged.
     */
    private void createLastMomentsSearchFile(Moments body) {

        final String json = new Gson().toJson(body);
        File file = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext), "MomentLastSearch.json");

        // IO errors are only printed, so a failed write has no effect on the list shown.
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    FileWriter fileWriter = new FileWriter(file);
                    try {
                        fileWriter.write(json);
                    } finally {
                        fileWriter.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finishes a hey started by sendHey: action 0 returns a sending row to its hey state, and any
     * other action moves it to its done state. For example, 8 becomes 5 or 6, and 4 becomes 1 or
     * 2.
     */
    public void updateItemView(final int action, final int position) {
        final Moments.Moment moment = getValueAt(position);
        if (!moment.user_id.equals(userData.id_user)) {
            // Leave the "sending" state once the hey request has finished
            if (moment.mViewType == 8) {
                if (action == 0)
                    moment.mViewType = 5;
                else
                    moment.mViewType = 6;
            } else if (moment.mViewType == 4) {
                if (action == 0)
                    moment.mViewType = 1;
                else
                    moment.mViewType = 2;
            }
            // Sent for every moment that is not the user's own, even if its state did not change,
            // so the row is rebound each time.
            notifyItemChanged(position, moment);
        }
    }
}
