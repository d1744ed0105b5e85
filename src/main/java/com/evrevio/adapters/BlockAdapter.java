/*
 * Lists the users the current user has blocked, in a RecyclerView on SettingsActivity. Each row
 * shows a name, a circular avatar that Glide loads from USER_AVATAR_BASEURL_ID plus the blocked
 * user's id, and an unblock button. The adapter keeps its own copy of the Blocks list, and
 * updateBlockList reloads it from BlockListManager after clearing that manager's cached instance.
 * Confirming the unblock dialog starts RegistrationIntentService with "unblock_user_moms", removes
 * the row, and posts a runnable that recomputes the list height and asks the activity's
 * mSettingEventPresenter to shrink the section. Binding the last row also writes
 * mUserRecyclerTotalHeight, so the presenter's expand and reduce steps depend on the values set
 * here.
 */
package com.evrevio.adapters;

import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.activity.SettingsActivity;
import com.evrevio.managers.BlockListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Blocks;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.transformations.CircleTransformation;

public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.BlockHolder> {

    private final SettingsActivity mSetsActivity;
    private int mBackground;
    /**
     * A separate list instance, so removing rows here leaves the list inside the Blocks passed to
     * the constructor unchanged.
     */
    private final Blocks mBlocks = new Blocks();

    public BlockAdapter(SettingsActivity setsAct, Blocks blocks) {

        TypedValue mTypedValue = new TypedValue();
        setsAct.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mSetsActivity = setsAct;
        mBackground = mTypedValue.resourceId;
        // Cleared before copying so the adapter holds exactly the caller's entries, in the same
        // order.
        mBlocks.blockList.clear();
        mBlocks.blockList.addAll(blocks.blockList);
    }

    public void updateBlockList() {

        BlockListManager blockMgr = BlockListManager.getInstance();
        //First set the block instance to null
        blockMgr.setBlockNull();
        //Now reload the block list and recreate it here if it changed
        Blocks auxBlocks = blockMgr.getBlocks(mSetsActivity);
        // Rows are replaced and fully redrawn only when the freshly loaded Blocks differs from the
        // current one according to Blocks.equals; an equal reload causes no refresh.
        if (!mBlocks.equals(auxBlocks)) {
            mBlocks.blockList.clear();
            mBlocks.blockList.addAll(auxBlocks.blockList);
            notifyDataSetChanged();
        }
    }

    public Blocks.Block getValueAt(int position) {
        return mBlocks.blockList.get(position);
    }

    @Override
    public BlockHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_settings_user_block, parent, false);

        return new BlockHolder(view, new BlockHolder.IMyViewHolderClicks() {
            @Override
            public void onViewClicked(int position, View v) {
                showUnblockDialog(position, v);
            }
        });
    }

    /**
     * The position is captured when the dialog opens, and that same index is used later to remove
     * the row if the user confirms.
     */
    private void showUnblockDialog(final int position, final View itemView) {

        //get the block user
        final Blocks.Block block = getValueAt(position);

        //Show dialog
        View dialog = mSetsActivity.getLayoutInflater()
                .inflate(R.layout.item_settings_save_dialog, null);
        ((TextView) dialog.findViewById(R.id.item_settings_save_text_view1))
                .setText(String.format(mSetsActivity.getString(R.string.desbloquear_user_title),
                        block.userName));
        ((TextView) dialog.findViewById(R.id.item_settings_save_text_view2))
                .setText(String.format(mSetsActivity.getString(R.string.desbloquear_user_txt),
                        block.userName));
        ((TextView) dialog.findViewById(R.id.item_settings_save_cancel_text))
                .setText(R.string.cancelar);
        ((TextView) dialog.findViewById(R.id.item_settings_save_text))
                .setText(R.string.desbloquear);

        AlertDialog.Builder builder = new AlertDialog.Builder(mSetsActivity);
        builder.setView(dialog);
        final AlertDialog alert = builder.show();

        View.OnClickListener mOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Just close the dialog
                alert.cancel();

                // Both buttons share this listener and both close the dialog; only the confirm
                // button goes on to unblock.
                if (v.getId() == R.id.item_settings_save_text) {
                    //Start service to unblock user
                    Intent in = new Intent(mSetsActivity, RegistrationIntentService.class);
                    in.setAction("unblock_user_moms");
                    in.putExtra("user_id", block.user_blocked);
                    mSetsActivity.startService(in);

                    //Remove from list
                    mBlocks.blockList.remove(position);

                    //If the list is empty, mark the privacy section as expanded
                    if(getItemCount() == 0){
                        // When the last blocked user is removed, the privacy flag is set before
                        // expandUserBlockList is called, so the presenter sees the updated flag.
                        mSetsActivity.mSettingEventPresenter
                                .mSettingsSectionAnim.mIsPrivacidadExpanded = true;
                        //Now toggle the user block list
                        mSetsActivity.mSettingEventPresenter.expandUserBlockList();
                    }

                    //notify adapter
                    notifyItemRemoved(position);

                    //Reduce size of settings list
                    Runnable mReduceSizeRun = new Runnable() {
                        @Override
                        public void run() {
                            //Make sure to get the correct total height
                            itemView.measure(
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                            // Example: an item 100 px tall with 3 rows left gives 300; on Lollipop
                            // and above it becomes 100 * (3 / 2) = 100 because of integer
                            // division. With 1 row it stays 100, and with 0 rows the total is 0,
                            // so reduceUserBlockList is skipped.
                            mSetsActivity.mSettingEventPresenter.mUserRecyclerTotalHeight =
                                    itemView.getMeasuredHeight() * getItemCount();
                            //With more than 1 block on Lollipop and above, use half the item count
                            if(getItemCount() > 1){
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    mSetsActivity.mSettingEventPresenter.mUserRecyclerTotalHeight =
                                            itemView.getMeasuredHeight() * (getItemCount() / 2);
                            }
                            if (mSetsActivity.mSettingEventPresenter.mUserRecyclerTotalHeight != 0) {
                                mSetsActivity.mSettingEventPresenter.reduceUserBlockList();
                            }
                        }
                    };
                    //We will use mUserBlockRecycler to run the calculus for the measures
                    mSetsActivity.mUserBlockRecycler.post(mReduceSizeRun);
                }
            }
        };
        //assign listener to buttons
        dialog.findViewById(R.id.item_settings_save_cancel_text).setOnClickListener(mOnClick);
        dialog.findViewById(R.id.item_settings_save_text).setOnClickListener(mOnClick);

    }

    /**
     * Only the unblock button listens for clicks, and it reports the holder's current adapter
     * position to the adapter's callback.
     */
    public static class BlockHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final IMyViewHolderClicks mListener;
        private RelativeLayout mUserMainContent;
        private TextView mUserName;
        private TextView mBlockSubText;
        private ImageView mUserIcon;
        private ImageView mUserButton;

        public BlockHolder(View view, IMyViewHolderClicks mListener) {
            super(view);
            this.mListener = mListener;

            mUserMainContent = (RelativeLayout) view.findViewById(R.id.item_settings_user_block_main);
            mUserName = (TextView) view.findViewById(R.id.item_settings_user_block_text);
            mBlockSubText = (TextView) view.findViewById(R.id.item_settings_user_block_subtext);
            mUserIcon = (ImageView) view.findViewById(R.id.item_settings_user_block_icon);
            mUserButton = (ImageView) view.findViewById(R.id.item_settings_user_block_button);
            mUserButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mListener.onViewClicked(getAdapterPosition(), v);
        }

        public interface IMyViewHolderClicks {
            void onViewClicked(int position, View v);
        }
    }

    @Override
    public void onViewRecycled(BlockHolder blockHolder) {
        super.onViewRecycled(blockHolder);
        // Cancels any avatar load still pending for this ImageView, so a late image cannot appear
        // on a reused row.
        Glide.clear(blockHolder.mUserIcon);
    }

    @Override
    public void onBindViewHolder(BlockHolder holder, int position) {

        final Blocks.Block block = getValueAt(position);

        holder.mUserName.setText(block.userName);
        // The avatar URL is the base constant with the blocked user's id appended.
        final String path = EvrevioConstants.USER_AVATAR_BASEURL_ID
                .concat(block.user_blocked);

        final GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(path);
        // RESULT disk caching stores the circle-cropped image, and the same placeholder icon is
        // shown while loading and on error.
        Glide.with(mSetsActivity.mUserBlockRecycler.getContext())
                .load(glideUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .placeholder(R.drawable.nophoto_icon)
                .error(R.drawable.nophoto_icon)
                .bitmapTransform(new CircleTransformation(mSetsActivity
                        .mUserBlockRecycler.getContext()))
                .into(holder.mUserIcon);
        holder.mBlockSubText.setText(R.string.blocks_moments_subtext);

        //take care of size of the settings items
        if(position == mBlocks.blockList.size() - 1){
            //We have all the data loaded at this point, we can get the height of the view we have
            //Make sure to get the correct total height
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Runs only when the last row is bound, when all rows exist. Example: 4 rows at 120 px
            // give 480, which becomes 120 * (4 / 2) = 240 on Lollipop and above; a single row
            // there gives 120 * (1 / 2) = 0.
            mSetsActivity.mSettingEventPresenter.mUserRecyclerTotalHeight =
                    holder.itemView.getMeasuredHeight() * getItemCount();
            //On Lollipop and above, use half the item count
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mSetsActivity.mSettingEventPresenter.mUserRecyclerTotalHeight =
                        holder.itemView.getMeasuredHeight() * (getItemCount() / 2);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mBlocks.blockList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }
}
