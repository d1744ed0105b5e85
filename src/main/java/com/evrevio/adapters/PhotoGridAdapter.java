/*
 * Shows the user's own profile photos as a grid backed by a list of photo ids, where 0 marks an
 * empty slot. getItemViewType derives each tile's kind from the ids: a plus tile for the first
 * empty slot in a run, a plain tile for later empty slots, a tinted tile for the first photo and a
 * normal tile for the rest. Photos come from a local thumbnail file named by the id when one
 * exists. Otherwise the URL is taken from the stored user data field matching the slot, with a
 * size suffix. Taps are forwarded as positions to the caller's PhotoClickedInterface, and both
 * update methods change the caller's list in place.
 */
package com.evrevio.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.UserData;

import java.io.File;
import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoHolder> {

    private int mBackground;

    /**
     * The caller's list, changed in place by updateImageList and updatePhotoList. A value of 0
     * means an empty slot.
     */
    private final List<Integer> mPhotoList;
    private final PhotoClickedInterface iListener;
    private final Context mContext;
    /**
     * Holds whatever object userData pointed to at construction, so a later reassignment of that
     * field is not seen here.
     */
    private final UserData data;
    private String resAvatar = "&res=";

    public PhotoGridAdapter(final Context context, final List<Integer> photoList, final PhotoClickedInterface iClick){

        TypedValue mTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;

        mPhotoList = photoList;
        UserDataManager dataMgr = UserDataManager.getInstance();
        data = dataMgr.userData;
        mContext = context;
        iListener = iClick;
        getDimensions();
    }


    private void getDimensions(){

        final float density = mContext.getResources().getDisplayMetrics().density;

        // Example: density 3.0 gives 180, so resAvatar becomes "&res=180x180".
        int size = Math.round(60*density);
        resAvatar = resAvatar + size + "x" + size;
    }

    @Override
    public PhotoHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View view;
        // Type 0 uses the plus layout and type 2 the filter layout. Types 1 and 3 share the normal
        // photo layout.
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_profile_photo_plus, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_profile_photo_filter, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_profile_photo, parent, false);
                break;
        }

        view.setBackgroundResource(mBackground);
        return new PhotoHolder(view, new PhotoHolder.IMyViewHolderClicks() {
            @Override
            public void onPhotoClicked(final int position) {
                // The position is passed through unchanged, with no negative-position check.
                iListener.onImgClicked(position);
            }
        }, viewType);
    }

    @Override
    public void onViewRecycled(PhotoHolder holder) {
        super.onViewRecycled(holder);
        Glide.clear(holder.photoView);
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, final int position) {

        int idPhoto =  mPhotoList.get(position);
        // A slot with id 0 loads nothing and keeps what its layout shows.
        if(idPhoto != 0) {
            // The thumbnail file name is the id itself, so id 42 is looked up as file "42" in the
            // thumbnail directory.
            File file = new File(EvrevioUtils.getInstance().getOwnImgThumbPath(mContext), String.valueOf(idPhoto));
            if(file.exists()){
                Glide.with(mContext).load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.nophoto_icon)
                        .into(holder.photoView);
            }
            else {
                // With no local file, the photo is fetched from the URL for this slot, and Glide's
                // disk cache keeps the downloaded source.
                Glide.with(mContext).load(showImgFromUrl(position))
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .placeholder(R.drawable.nophoto_icon)
                        .into(holder.photoView);
            }
        }
    }

    /**
     * Slots 0 to 5 map to user_photo1 to user_photo6 with the size suffix added. Any other
     * position returns null.
     */
    private GlideUrl showImgFromUrl(int position){
        GlideUrl resizedImageByte = null;

        switch (position){
            case 0:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo1 + resAvatar);
                break;

            case 1:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo2 + resAvatar);
                break;

            case 2:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo3 + resAvatar);
                break;

            case 3:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo4 + resAvatar);
                break;

            case 4:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo5 + resAvatar);
                break;

            case 5:
                resizedImageByte = EvrevioUtils.getInstance().buildImageUrl(data.user_photo6 + resAvatar);
                break;

            default:
                break;
        }
        return resizedImageByte;
    }

    public Integer getValueAt(int position){
        return mPhotoList.get(position);
    }

    @Override
    public int getItemCount() {
        return mPhotoList.size();
    }

    @Override
    public int getItemViewType(final int position) {

        // Example: ids [5, 0, 0, 7] give types 2, 0, 1, 3. The first photo is tinted, the first
        // empty slot shows the plus, the next empty slot is plain, and the last photo is normal.
        if(getValueAt(position) == 0) {
            if (position != 0 && getValueAt(position - 1) == 0)
                return 1; // empty slot after another empty slot
            else
                return 0; // plus icon
        } else {
            if(position == 0)
                return 2; // first image, shown with a color filter
            else
                return 3; // normal image
        }
    }

    /**
     * Swaps the id at an existing position. A full refresh also redraws neighbouring slots, whose
     * type depends on whether this slot is empty.
     */
    public void updateImageList(final int position, final int id){
        mPhotoList.remove(position);
        mPhotoList.add(position, id);
        notifyDataSetChanged();
    }

    public void updatePhotoList(final List<Integer> photos){
        // Passing mPhotoList itself would leave it empty, since it is cleared before the copy.
        mPhotoList.clear();
        mPhotoList.addAll(photos);
        notifyDataSetChanged();
    }

    /**
     * photoView is looked up in every layout. Only types 0, 2 and 3 get a click listener, so a
     * plain empty slot after another empty slot does not respond to taps. Type 2 also gets the
     * purple tint.
     */
    public static class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public interface IMyViewHolderClicks{
            void onPhotoClicked(int position);
        }

        private final ImageView photoView;
        private final IMyViewHolderClicks mListener;

        public PhotoHolder(final View view, IMyViewHolderClicks listener, int viewType){
            super(view);

            photoView = (ImageView) view.findViewById(R.id.photo_profile);

            mListener = listener;

            switch (viewType){
                case 0:
                case 3:
                    photoView.setOnClickListener(this);
                    break;
                case 2:
                    photoView.setOnClickListener(this);
                    photoView.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.purple_trans_medium));
                    break;
            }

        }

        @Override
        public void onClick(View v) {

            // The listener is only attached to photo_profile, so this case is the only one
            // reached.
            switch (v.getId()) {
                case R.id.photo_profile:
                    mListener.onPhotoClicked(getAdapterPosition());

                    break;
            }
        }
    }

    public interface PhotoClickedInterface{

        void onImgClicked(int position);
    }
}
