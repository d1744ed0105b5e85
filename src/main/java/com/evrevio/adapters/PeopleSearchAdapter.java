/*
 * Shows a list of users in a RecyclerView, with each user's mViewType choosing the row layout. The
 * list lives in the caller's Users object, which is changed in place. Tapping a row opens the
 * profile. Tapping the hey button either marks the row as sending and starts
 * RegistrationIntentService with "send_hey", or opens a conversation for rows of a message type.
 * updateItemView later moves a sending row back to hey or on to done. updatePeopleList reloads the
 * cached list from file when Wi-Fi is down, and the "get_people" service action is used to request
 * a fresh list.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.activity.ProfileActivity;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.Users;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;

public class PeopleSearchAdapter extends RecyclerView.Adapter<PeopleSearchAdapter.PeopleSearchHolder>{

    /**
     * Same object the caller passed in, so clear and addAll in this adapter also change the
     * caller's list.
     */
    public final Users mUserList;
    private final Context cont;
    /**
     * Size suffix appended to every photo URL; getDimensions completes it once, and a second call
     * would append a second size.
     */
    private String res = "&res=";
    private int mBackground;

    public PeopleSearchAdapter(final Context context, final Users items){
        TypedValue mTypedValue = new TypedValue();
        // Resolved to a resource id so it can be applied as the background of every inflated row
        // in onCreateViewHolder.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mUserList = items;
        cont = context;
        // Must run after cont is assigned, because getDimensions reads the display metrics through
        // it.
        getDimensions();
    }

    /**
     * Does anything only when checkConnectivity reports no Wi-Fi. When Wi-Fi is up, that check has
     * already started a "get_people" fetch and the list is left as it is.
     */
    public void updatePeopleList(){

        if (!checkConnectivity()){
            Users auxUsers = UserListManager.getInstance().getUserListFromFile(cont);
            // An empty cached list asks the service for people.
            if (auxUsers.users.isEmpty()){
                startService();
            }

            // Copies the cached users into the shared list only when they differ, so an equal list
            // keeps its contents.
            if(!auxUsers.equals(mUserList)){
                mUserList.users.clear();
                mUserList.users.addAll(auxUsers.users);
            }

            // An empty list also asks for a fetch; the list is redrawn either way.
            if (mUserList.users.isEmpty()) {
                startService();
            }
            notifyDataSetChanged();
        }
    }

    private void getDimensions(){

        final DisplayMetrics dm = cont.getResources().getDisplayMetrics();
        float density = dm.density;

        // Example: density 2.0 gives a height of 440, and a 1080-pixel-wide screen turns res into
        // "&res=1080x440".
        int height = Math.round(220*density);
        res = res + dm.widthPixels + "x" + height;
    }

    /**
     * Looks only at the Wi-Fi network, so a mobile-data connection counts as offline. When Wi-Fi
     * is connected it also starts the "get_people" service before returning true.
     */
    private boolean checkConnectivity(){

        boolean connectionState;
        final ConnectivityManager cm = (ConnectivityManager) cont.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected){
            startService();
            connectionState = true;
        }
        else {
            connectionState = false;
        }

        return connectionState;
    }

    private void startService(){
        final Intent intent = new Intent(cont, RegistrationIntentService.class);
        intent.setAction("get_people");
        cont.startService(intent);
    }

    public Users.User getValueAt(int position){
        return mUserList.users.get(position);
    }


    /**
     * Rows of type 0 only bind mAddImg and get no click listeners. Every other type binds the
     * person views and routes both row and hey-button clicks to mListener.
     */
    public static class PeopleSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public interface IMyViewHolderClicks{
            void onImgButtonClicked(int position);
            void onViewClicked(int position);
        }

        public ImageView mPeopleImg;
        public ImageButton mHeyImg;
        public TextView mPeopleName, mPeopleAge, mPeopleIdiomsDist;
        public ImageView mAddImg;

        public IMyViewHolderClicks mListener;

        public PeopleSearchHolder(final View view, IMyViewHolderClicks listener, int viewType){
            super(view);

            switch (viewType){
                case 0:
                    mAddImg = (ImageView) view.findViewById(R.id.add_img);
                    break;

                default:
                    mPeopleImg = (ImageView) view.findViewById(R.id.item_search_people_img);
                    mHeyImg = (ImageButton) view.findViewById(R.id.item_search_people_hey_img);
                    mPeopleName = (TextView) view.findViewById(R.id.item_search_people_name);
                    mPeopleAge = (TextView) view.findViewById(R.id.item_search_people_age);
                    mPeopleIdiomsDist = (TextView) view.findViewById(R.id.item_search_people_idioms_dist);
                    view.setOnClickListener(this);
                    mHeyImg.setOnClickListener(this);
                    break;
            }

            mListener = listener;
        }

        @Override
        public void onClick(View v) {

            // The hey button is told apart by its class. Any other clicked view, including the row
            // itself, counts as a row click.
            if(v instanceof AppCompatImageButton){
                // getAdapterPosition can be -1 when the holder has no current position, which is
                // why both listener methods below check for negative values.
                mListener.onImgButtonClicked(getAdapterPosition());
            }
            else {
                mListener.onViewClicked(getAdapterPosition());
            }
        }
    }

    @Override
    public PeopleSearchHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View view;

        // viewType is the user's mViewType, as returned by getItemViewType. Type 0 and each of the
        // eight hey, done, msg and sending constants get their own layout, and any other value
        // leaves view null.
        switch (viewType){

            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_people_addons, parent, false);
                break;

            case EvrevioConstants.USER_FEMALE_HEY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_female_hey, parent, false);
                break;
            case EvrevioConstants.USER_FEMALE_DONE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_female_done, parent, false);
                break;
            case EvrevioConstants.USER_FEMALE_MSG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_female_msg, parent, false);
                break;
            case EvrevioConstants.USER_FEMALE_SENDING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_female_sending, parent, false);
                break;

            case EvrevioConstants.USER_MALE_HEY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_male_hey, parent, false);
                break;
            case EvrevioConstants.USER_MALE_DONE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_male_done, parent, false);
                break;
            case EvrevioConstants.USER_MALE_MSG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_male_msg, parent, false);
                break;
            case EvrevioConstants.USER_MALE_SENDING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_male_sending, parent, false);
                break;

            default:
                view = null;
        }

        if(view != null)
            view.setBackgroundResource(mBackground);

        // One listener per holder, capturing this adapter. Negative positions are ignored so that
        // a click during a pending update does nothing.
        return new PeopleSearchHolder(view, new PeopleSearchHolder.IMyViewHolderClicks() {
            @Override
            public void onImgButtonClicked(final int position) {
                if(position >= 0)
                    sendHey(position);
            }

            @Override
            public void onViewClicked(final int position) {
                if(position < 0)
                    return;

                Intent i = new Intent(cont, ProfileActivity.class);
                // Passing the User as an extra compiles only because User is Serializable or
                // Parcelable.
                i.putExtra("friendObject", getValueAt(position));
                cont.startActivity(i);
            }
        }, viewType);
    }

    /**
     * Moves a HEY row to SENDING and asks the service to send the hey with the friend id, jid and
     * row position. A MSG row opens the conversation instead. SENDING, DONE and type-0 rows fall
     * through both cases, so repeated taps while a hey is being sent do nothing.
     */
    private synchronized void sendHey(final int position){

        Users.User user = getValueAt(position);
        switch (user.mViewType){
            case EvrevioConstants.USER_FEMALE_HEY:
            case EvrevioConstants.USER_MALE_HEY:
                if(user.mViewType == EvrevioConstants.USER_MALE_HEY)
                    user.mViewType = EvrevioConstants.USER_MALE_SENDING; // male sending
                else
                    user.mViewType = EvrevioConstants.USER_FEMALE_SENDING; // female sending

                // Because getItemViewType returns mViewType, the changed type makes the row redraw
                // with the sending layout.
                notifyItemChanged(position, user);
                Intent intent = new Intent(cont, RegistrationIntentService.class);
                intent.putExtra("friendId", user.id_user);
                intent.putExtra("userJid", user.user_jid);
                intent.putExtra("position", position);
                intent.setAction("send_hey");
                cont.startService(intent);
                break;

            case EvrevioConstants.USER_FEMALE_MSG:
            case EvrevioConstants.USER_MALE_MSG:

                // Records this jid as the open conversation before ConversationActivity starts.
                SharedPrefManager mPref = new SharedPrefManager(cont);
                mPref.setOpenConJid(user.user_jid);

                intent = new Intent(cont, ConversationActivity.class);
                intent.putExtra("isChannel", true);
                intent.putExtra("roomJid", user.user_jid);
                intent.putExtra("roomName", user.user_name);
                intent.putExtra("avatar", user.user_photo1);
                cont.startActivity(intent);
                break;
        }
    }

    @Override
    public void onViewRecycled(PeopleSearchHolder holder) {
        super.onViewRecycled(holder);
        // Rows of type 0 never set mPeopleImg, so only person rows have a Glide request to clear.
        if(holder.mPeopleImg != null)
            Glide.clear(holder.mPeopleImg);
    }

    @Override
    public void onBindViewHolder(final PeopleSearchHolder holder, int position) {

        final Users.User user = mUserList.users.get(position);

        switch (user.mViewType){
            case 0:
                holder.mAddImg.setImageResource(R.drawable.nophoto_icon);
                break;

            default:
                // A photo path gets the res suffix and is loaded at the screen size, with the
                // resized result kept in Glide's disk cache. Without a photo, the placeholder
                // drawable is loaded uncached.
                if(!TextUtils.isEmpty(user.user_photo1)) {
                    GlideUrl resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(user.user_photo1 + res);
                    Glide.with(holder.itemView.getContext()).load(resizedImageByte)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .placeholder(R.drawable.nophoto_icon)
                            .into(holder.mPeopleImg);
                } else {
                    Glide.with(holder.itemView.getContext()).load(R.drawable.nophoto_icon)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(holder.mPeopleImg);
                }

                holder.mPeopleName.setText(user.user_name);
                holder.mPeopleAge.setText(user.user_bday);
                // Shown as the languages text, then " - ", then the distance text.
                String langsDist = user.user_languages.concat(" - ").concat(user.distance);
                holder.mPeopleIdiomsDist.setText(langsDist);
        }
    }

    @Override
    public int getItemCount() {
        return mUserList.users.size();
    }

    @Override
    public int getItemViewType(final int position) {

        // The same constants select the layout in onCreateViewHolder, so changing a user's
        // mViewType changes the layout used for that row.
        return mUserList.users.get(position).mViewType;
    }

    /**
     * Appends unless the incoming list equals the current one, and does not filter single
     * duplicates. Example: 10 existing rows plus 5 new ones are reported as inserted at positions
     * 10 to 14.
     */
    public void addPeopleToList(Users items){

        if(!items.users.equals(mUserList.users)) {

            int start = getItemCount();
            mUserList.users.addAll(items.users);
            notifyItemRangeInserted(start, items.users.size());
        }
    }

    public void setPeopleList(Users items){

        // An empty result keeps the current list on screen and only shows the no-results toast.
        if(items.users.size() > 0) {
            mUserList.users.clear();
            mUserList.users.addAll(items.users);
            notifyDataSetChanged();
        }
        else
            Toast.makeText(cont, R.string.no_results, Toast.LENGTH_SHORT).show();
    }

    /**
     * Action 0 returns a sending row to HEY, and any other action marks it DONE. Rows in other
     * states keep their type but are still notified. A position at or past the end is ignored.
     */
    public void updateItemView(final int action, final int position){

        if(position < getItemCount()) {
            Users.User user = getValueAt(position);

            if(user.mViewType == EvrevioConstants.USER_MALE_SENDING){ // only the sending types 8 and 4 are updated
                if (action == 0) // back to hey
                    user.mViewType = EvrevioConstants.USER_MALE_HEY;
                else // done
                    user.mViewType = EvrevioConstants.USER_MALE_DONE;
            }
            else if(user.mViewType == EvrevioConstants.USER_FEMALE_SENDING){
                if(action == 0)
                    user.mViewType = EvrevioConstants.USER_FEMALE_HEY;
                else
                    user.mViewType = EvrevioConstants.USER_FEMALE_DONE;
            }

            notifyItemChanged(position, user);
        }
    }
}
