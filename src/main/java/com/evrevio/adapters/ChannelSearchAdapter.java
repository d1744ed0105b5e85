/*
 * Shows channels from a shared Channels object in a RecyclerView, with each row's image, name,
 * language and description, and opens a channel's conversation when a text view in its row is
 * tapped. Fresh channel data is requested by starting RegistrationIntentService with
 * "get_channels". Without WiFi, updateChannelList falls back to the copy that ChannelListManager
 * reads from a file. Opening a channel creates a message file for it, stores its jid as the open
 * conversation, adds it to the conversation list, starts a "join_room" request and launches
 * ConversationActivity. mChannelList is the caller's own Channels object, and every update changes
 * it in place.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.managers.ChannelListManager;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Channels;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;

import java.io.File;
import java.io.IOException;

public class ChannelSearchAdapter extends RecyclerView.Adapter<ChannelSearchAdapter.ChannelSearchHolder> {

    private final Context mContext;
    public final Channels mChannelList;
    private int mBackground;

    /**
     * Builds a query suffix of screen width by 220 dp converted to pixels. Example: density 2.0
     * and width 1080 give "&res=1080x440".
     */
    private String getDimensions() {

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        String dimensions;

        //Get device density, width and height
        float density = dm.density;
        int width = dm.widthPixels;
        int height = Math.round(220 * density);

        //Compose the width x height String
        dimensions = "&res=" + width + "x" + height;

        return dimensions;
    }

    /**
     * With WiFi, checkConnectivity has already started a service fetch and nothing else happens.
     * Without WiFi, the file copy replaces the list when it differs. An empty result triggers a
     * service fetch; otherwise the list is redrawn.
     */
    public void updateChannelList(){
        //Without WiFi, load the channels from the file
        if(!checkConnectivity()){
            //add channels to the list
            Channels auxChans = ChannelListManager.getInstance()
                    .getChannelListFromFile(mContext);
            //Start service
            if(auxChans.channels.isEmpty()) startService();

            if(!auxChans.equals(mChannelList)){
                mChannelList.channels.clear();
                mChannelList.channels.addAll(auxChans.channels);
            }
            if(mChannelList.channels.isEmpty()){
                //get channels from service
                startService();
            }else {
                //refresh list
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Only a connected WiFi network counts, so mobile data returns false. When WiFi is up, this
     * check also starts the channel fetch.
     */
    private boolean checkConnectivity() {
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null && netInfo.isConnected()) {
            startService();
            return true;
        }
        return false;
    }

    private void startService(){

        Intent intent = new Intent(mContext, RegistrationIntentService.class);
        intent.setAction("get_channels");
        mContext.startService(intent);

    }

    public ChannelSearchAdapter(Context context, Channels items) {

        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        // Stores a reference, not a copy, so the caller's Channels object sees every clear and
        // addAll made here.
        mChannelList = items;
        mContext = context;
        //get dimension params
        getDimensions();
    }

    public Channels.Channel getValueAt(int position) {
        return mChannelList.channels.get(position);
    }

    @Override
    public ChannelSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_channel, parent, false);
        view.setBackgroundResource(mBackground);

        // Taps on the row itself do nothing. A text-view tap opens the conversation only for a
        // valid position, which skips the -1 that a holder with no position reports.
        return new ChannelSearchHolder(view, new ChannelSearchHolder.IMyViewHolderClicks() {

            @Override
            public void onViewClicked(String boundString) {
                //we don't do anything here
            }

            @Override
            public void onTextViewClicked(int position) {
                if (position >= 0) {
                    //Open Conversation activity
                    openConv(position);
                }
            }
        });
    }

    private void openConv(int position) {

        Channels.Channel channel = getValueAt(position);
        //Create file for conv
        File chanMsgs = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mContext),
                "" + channel.channel_jid.hashCode());
        if(!chanMsgs.exists()){
            try {
                chanMsgs.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Set conversation jid
        SharedPrefManager sharedPrefManager = new SharedPrefManager(mContext);
        // The jid is stored as the open conversation before the join request and the activity
        // start that follow.
        sharedPrefManager.setOpenConJid(channel.channel_jid);

        //Add channel to conversation list
        ConversationListManager conMgr = ConversationListManager.getInstance();
        conMgr.addConversationFromChannel(channel, mContext);
        //Join to conversation
        final Intent joinIntent = new Intent(mContext, RegistrationIntentService.class);
        joinIntent.putExtra("roomJid", channel.channel_jid);
        joinIntent.setAction("join_room");
        mContext.startService(joinIntent);

        //Open conversation activity
        final Intent conIntent = new Intent(mContext, ConversationActivity.class);
        conIntent.putExtra("roomJid", channel.channel_jid);
        conIntent.putExtra("roomName", channel.channel_name);
        conIntent.putExtra("avatar", channel.channel_img);
        mContext.startActivity(conIntent);
    }

    public static class ChannelSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public String mBoundString;
        public final View mView;
        public final ImageView mChannelImg;
        public final TextView mChannelName;
        public final TextView mChannelOficial;
        public final TextView mChannelIdioms;
        public final TextView mChannelDescription;
        public final TextView mAddChannel;

        private final IMyViewHolderClicks mListener;

        public ChannelSearchHolder(View view, IMyViewHolderClicks mListener) {
            super(view);
            mView = view;
            this.mListener = mListener;
            mChannelImg = (ImageView) view.findViewById(R.id.item_search_channel_img);
            mChannelName = (TextView) view.findViewById(R.id.item_search_channel_name);
            mChannelOficial = (TextView) view.findViewById(R.id.item_search_channel_oficial_text);
            mChannelIdioms = (TextView) view.findViewById(R.id.item_search_channel_idioms_text);
            mChannelDescription = (TextView) view.findViewById(R.id.item_search_channel_description_text);
            mAddChannel = (TextView) view.findViewById(R.id.item_search_add_channel_text);
            mAddChannel.setOnClickListener(this);
            mView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Clicks are routed by view type: a TextView, such as the add text, sends the adapter
            // position, and any other view sends mBoundString.
            if(v instanceof TextView){
                mListener.onTextViewClicked(getAdapterPosition());
            }else {

                mListener.onViewClicked(mBoundString);
            }
        }

        public interface IMyViewHolderClicks {

            void onViewClicked(String boundString);
            void onTextViewClicked(int position);
        }
    }

    @Override
    public void onViewRecycled(ChannelSearchHolder channelsHolder) {
        super.onViewRecycled(channelsHolder);
        Glide.clear(channelsHolder.mChannelImg);
    }

    @Override
    public void onBindViewHolder(ChannelSearchHolder holder, int position) {

        Channels.Channel channel = mChannelList.channels.get(position);
        // The image URL is channel_img with the "&res=WxH" suffix appended, so the server gets an
        // image sized to the screen width and a 220 dp height.
        final GlideUrl glideUrl = EvrevioUtils.getInstance()
                .buildImageUrl(channel.channel_img + getDimensions());
        // SOURCE disk caching keeps the original download, and the placeholder icon is shown until
        // the image arrives.
        Glide.with(holder.mView.getContext())
                .load(glideUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.nophoto_icon)
                .into(holder.mChannelImg);
        holder.mChannelName.setText(channel.channel_name);
        holder.mChannelIdioms.setText(String
                .format(mContext.getString(R.string.lang_var), channel.channel_lang));
        holder.mChannelDescription.setText(channel.channel_desc);
    }

    @Override
    public int getItemCount() {
        return mChannelList.channels.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Replaces the contents without notifying the RecyclerView, unlike setChannelSearchList, so
     * the list on screen is not redrawn by this call.
     */
    public void addChannelSearchList(Channels items){
        mChannelList.channels.clear();
        mChannelList.channels.addAll(items.channels);
    }

    public void setChannelSearchList(Channels items){
        // An empty result leaves the current list untouched and only shows a no-results toast.
        if (items.channels.size() > 0) {
            //Set new list
            mChannelList.channels.clear();
            mChannelList.channels.addAll(items.channels);
            //Refresh view
            notifyDataSetChanged();
        } else {
            Toast.makeText(mContext, R.string.no_results, Toast.LENGTH_SHORT).show();
        }
    }
}
