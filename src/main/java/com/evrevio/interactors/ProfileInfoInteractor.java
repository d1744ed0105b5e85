/*
 * Supports a profile screen. It loads the profile, either the own profile from UserDataManager or
 * another user's adapted from a Users.User. It saves edits and starts RegistrationIntentService
 * with action "update_user", and queues changed photos for upload. It also fills a six-slot
 * overlay color array from the profile photos. Each photo's bitmap comes from a local file named
 * by the path's hashCode or, if that cannot be decoded, from a Glide download at screen size;
 * PaletteColorInteractor then reports the color into the photo's slot. Glide results arrive
 * asynchronously, so slots can fill in any order and after requestPalleteColor returns.
 */
package com.evrevio.interactors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.services.gcm.RegistrationIntentService;

import java.io.File;

public class ProfileInfoInteractor{

    /**
     * Fixed at construction; selects the data source used by getProfileInfo.
     */
    private final boolean isOwnProf;
    private final Context mContext;
    private final PaletteColorInteractor mPaletteColorInteractor;

    public ProfileInfoInteractor(Context context, boolean mIsOwnProfile) {
        isOwnProf = mIsOwnProfile;
        mContext = context;
        mPaletteColorInteractor = new PaletteColorInteractor(mContext);
    }

    /**
     * Slots 0 to 5 match user_photo1 to user_photo6; slots whose photo field is empty are not
     * written and keep their previous value.
     */
    public void requestPalleteColor(final UserData mProfileInfo) {
        PaletteColorInteractor.PaletteColor mColorAux = new PaletteColorInteractor.PaletteColor() {
            // Only the positional callback is used by this class, so this one does nothing.
            @Override
            public void gotColorsPalette(String mPalleteColorAux) {
            }

            @Override
            public void gotColorsPalettePosition(String mPalleteColorAux, int position) {

                // Created on first result with six entries, one per photo field.
                if (mProfileInfo.mColorPallete == null) {
                    mProfileInfo.mColorPallete = new String[6];
                }

                // Keeps the low 24 RGB bits and prefixes alpha 0x99 (153 of 255, about 60%
                // opacity); e.g. "-16777216" becomes "#99000000" and "-65536" becomes "#99FF0000".
                String s = String.format("#99%06X", (0xFFFFFF & Integer.valueOf(mPalleteColorAux)));

                if (s == null) {
                    s = "#00000000";
                }

                mProfileInfo.mColorPallete[position] =  s;
            }
        };

        if (!TextUtils.isEmpty(mProfileInfo.user_photo1)) {
            createBitmapForPalette(mProfileInfo.user_photo1, 0, mColorAux);
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo2)) {
            createBitmapForPalette(mProfileInfo.user_photo2, 1, mColorAux);
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo3)) {
            createBitmapForPalette(mProfileInfo.user_photo3, 2, mColorAux);
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo4)) {
            createBitmapForPalette(mProfileInfo.user_photo4, 3, mColorAux);
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo5)) {
            createBitmapForPalette(mProfileInfo.user_photo5, 4, mColorAux);
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo6)) {
            createBitmapForPalette(mProfileInfo.user_photo6, 5, mColorAux);
        }
    }

    /**
     * The first decode with inJustDecodeBounds only fills in the image dimensions. EvrevioUtils
     * then turns these and the screen size into a sample size, so the real decode stays near
     * display resolution. RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
     */
    private void createBitmapForPalette(String path, final int index, final PaletteColorInteractor.PaletteColor mColorAux) {
        // Local copies live in the own-image directory under the decimal hashCode of the photo
        // path, e.g. a path hashing to 12345 is read from file "12345".
        File file = new File(EvrevioUtils.getInstance().getOwnImgPath(mContext), String.valueOf(path.hashCode()));
        final Bitmap mPhotoBitmapAux;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;

        Resources mRes = mContext.getResources();
        DisplayMetrics dm = mRes.getDisplayMetrics();
        options.inSampleSize = EvrevioUtils.getInstance().getInsampleSize(options, dm.widthPixels, dm.heightPixels);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // Null when the file is missing or cannot be decoded, which selects the download branch
        // below.
        mPhotoBitmapAux = BitmapFactory.decodeFile(file.getPath(), options);

        if (mPhotoBitmapAux != null) {
            //First try to get the bitmap from disk.
            mPaletteColorInteractor.requestPalleteColorPosition(mColorAux, mPhotoBitmapAux, index);
        } else {

            // The path is joined with "&res=" and the screen size, e.g. "&res=1080x1920".
            GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(path + "&res=" + dm.widthPixels + "x" + dm.heightPixels);

            // The download is not written to Glide's disk cache and is requested at screen size,
            // then goes through the same palette call as a local bitmap.
            Glide.with(mContext)
                    .load(glideUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>(dm.widthPixels, dm.heightPixels) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            mPaletteColorInteractor.requestPalleteColorPosition(mColorAux, bitmap, index);
                        }
                    });
        }
    }

    /**
     * For the own profile the manager's held data is cleared before getUserData is called, and the
     * user argument is ignored; otherwise the given user is converted through addaptFromUser.
     */
    public UserData getProfileInfo(Users.User user) {
        UserData mProfileInfo;

        if (isOwnProf) {
            UserDataManager.getInstance().setDataNull();
            mProfileInfo = UserDataManager.getInstance().getUserData(mContext);
        } else {
            mProfileInfo = UserDataManager.getInstance().addaptFromUser(user);
        }

        return mProfileInfo;
    }

    /**
     * Hands the edited profile to UserDataManager first, then starts RegistrationIntentService
     * with the "update_user" action.
     */
    public void sendProfile(UserData mProfileInfo) {
        UserDataManager.getInstance().updateUserDataFromProf(mProfileInfo, mContext);

        Intent i = new Intent(mContext, RegistrationIntentService.class);
        i.setAction("update_user");

        mContext.startService(i);
    }

    //Check for updated images
    public UserData uploadImages(UserData mProfileInfo, UserData oldUserData) {
        if (!TextUtils.isEmpty(mProfileInfo.user_photo1)) {
            if (!mProfileInfo.user_photo1.equals(oldUserData.user_photo1) && mProfileInfo.user_photo1.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(1, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(1);
                }
            }
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo2)) {
            if (!mProfileInfo.user_photo2.equals(oldUserData.user_photo2) && mProfileInfo.user_photo2.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(2, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(2);
                }
            }
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo3)) {
            if (!mProfileInfo.user_photo3.equals(oldUserData.user_photo3) && mProfileInfo.user_photo3.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(3, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(3);
                }
            }
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo4)) {
            if (!mProfileInfo.user_photo4.equals(oldUserData.user_photo4) && mProfileInfo.user_photo4.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(4, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(4);
                }
            }
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo5)) {
            if (!mProfileInfo.user_photo5.equals(oldUserData.user_photo5) && mProfileInfo.user_photo5.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(5, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(5);
                }
            }
        }

        if (!TextUtils.isEmpty(mProfileInfo.user_photo6)) {
            if (!mProfileInfo.user_photo6.equals(oldUserData.user_photo6) && mProfileInfo.user_photo6.startsWith("http://" + EvrevioConstants.HOST + "/")) {
                if (!isInQueue(6, mProfileInfo)) {
                    mProfileInfo.photosToupload.add(6);
                }
            }
        }

        return mProfileInfo;
    }

    //Checks whether the image is already in the upload queue (photosToupload)
    private boolean isInQueue(int i, UserData mProfileInfo) {
        boolean found = false;

        // The int argument makes this a value comparison, so each Integer entry is unboxed.
        for (Integer integer : mProfileInfo.photosToupload) {
            if (integer == i) {
                found = true;
                break;
            }
        }

        return found;
    }

    public UserData getProfileInfoFromFile() {
        return UserDataManager.getInstance().getUserDataFromFile(mContext);
    }
}
