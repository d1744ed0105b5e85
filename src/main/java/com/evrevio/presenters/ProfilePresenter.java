/*
 * Provides view helpers for a profile screen with a photo pager: counting filled photo slots,
 * checking external storage, and animating views as an app bar expands or collapses. The count
 * from getImagesLength feeds setVisibilityIndex, which shows one index dot per photo and sets how
 * many pages the pager keeps off screen. setColorIndexPosition then highlights the dot for the
 * current page. Both index helpers expect a list of at least six ImageViews in slot order. The two
 * fade methods share one AlphaAnimation field that each call replaces, and they change the
 * target's visibility only when the fade ends.
 */
package com.evrevio.presenters;

import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrevio.R;
import com.evrevio.model.UserData;

import java.util.List;

public class ProfilePresenter {

    /**
     * Shared by animFadeIndexView and animFadeView; each call overwrites it with a fresh
     * animation, so it only ever refers to the most recent fade started by either method.
     */
    private AlphaAnimation mAlphaAnim;

    /**
     * Returns the number of the highest non-empty photo slot, checking from 6 down, not a count of
     * filled slots. If only user_photo3 is set, the result is 3 even though slots 1 and 2 are
     * empty. All six empty gives 0. A null mProfileInfo throws.
     */
    public int getImagesLength(UserData mProfileInfo){
        int mMaxSize = 0;
        if (!TextUtils.isEmpty(mProfileInfo.user_photo6)){
            mMaxSize = 6;
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo5)) {
            mMaxSize = 5;
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo4)) {
            mMaxSize = 4;
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo3)) {
            mMaxSize = 3;
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo2)) {
            mMaxSize = 2;
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo1)) {
            mMaxSize = 1;
        }
        return mMaxSize;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED gives true. A read-only mount sets available but not writeable, so
        // the final AND still returns false, as does every other state.
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable, mExternalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Read/Write
            mExternalStorageAvailable = mExternalStorageWriteable = true;

        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Only Read
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;

        } else {
            // Ni Read Ni Write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        return (mExternalStorageAvailable && mExternalStorageWriteable);
    }

    /**
     * The FAB and the view slide the same way, each with its own animation: 1000 ms for the FAB
     * and 750 ms for the view.
     */
    public void animTransitionView(final View view, final FloatingActionButton mFabButton, boolean mIsAppBarExpanded){
        // With the app bar expanded the animation runs from the view's height to 0, sliding the
        // view up into place. Collapsed, it runs from 0 to the height, sliding it down out of
        // place. If the view has not been laid out yet, getHeight is 0 and nothing moves.
        int mFromY = 0;
        int mToY = view.getHeight();

        if (!mIsAppBarExpanded) {
            mFromY = view.getHeight();
            mToY = 0;
        }

        // TranslateAnimation takes fromX, toX, fromY, toY, so passing mToY before mFromY makes the
        // motion start at mToY and end at mFromY.
        TranslateAnimation anim = new TranslateAnimation(0, 0, mToY, mFromY);
        anim.setDuration(1000);
        // Fill-after keeps the translated position once the animation finishes instead of snapping
        // back.
        anim.setFillAfter(true);

        // The FAB and the view get separate animation objects so each can run with its own
        // duration.
        mFabButton.startAnimation(anim);
        TranslateAnimation viewAnim = new TranslateAnimation(0, 0, mToY, mFromY);
        viewAnim.setDuration(750);
        viewAnim.setFillAfter(true);
        view.startAnimation(viewAnim);
        // The view is hidden while the photo is expanded and shown again when it collapses.
        view.setVisibility(mIsAppBarExpanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades the index row in over 300 ms or out over 150 ms. Visibility is set only in
     * onAnimationEnd, so the row keeps its old visibility while the fade runs.
     */
    public void animFadeIndexView(boolean isToShow, final LinearLayout mIndexParent){
        if (isToShow) {
            mAlphaAnim = new AlphaAnimation(0.0f, 1.0f);
            mAlphaAnim.setDuration(300);
            mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIndexParent.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            mAlphaAnim = new AlphaAnimation(1.0f, 0.0f);
            mAlphaAnim.setDuration(150);
            mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the row's layout space, so the content
                    // around it does not shift when the dots hide.
                    mIndexParent.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Keeps the final alpha, fully opaque or fully transparent, after the fade finishes.
        mAlphaAnim.setFillAfter(true);

        mIndexParent.startAnimation(mAlphaAnim);

    }

    /**
     * Fades the view in when the app bar is expanded and out when it is collapsed. Both directions
     * take 750 ms, and the new visibility is applied only at the end of the fade.
     */
    public void animFadeView(final View view, boolean mIsAppBarExpanded){
        if (mIsAppBarExpanded) {
            mAlphaAnim = new AlphaAnimation(0.0f, 1.0f);
            mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            mAlphaAnim = new AlphaAnimation(1.0f, 0.0f);
            mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE, unlike INVISIBLE in animFadeIndexView, releases the view's layout
                    // space after it fades out.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        mAlphaAnim.setDuration(750);
        mAlphaAnim.setFillAfter(true);

        view.startAnimation(mAlphaAnim);
    }

    /**
     * mMaxSize is the value from getImagesLength. Values 1 to 6 need a list of at least six views,
     * or get throws. Value 0, or anything outside 0 to 6, leaves every dot as it was.
     */
    public void setVisibilityIndex(ViewPager mPhotoPager, List<ImageView> views, int mMaxSize){
        // Lets the pager keep up to mMaxSize pages beside the current one, so with n photos all of
        // them can stay loaded while swiping.
        mPhotoPager.setOffscreenPageLimit(mMaxSize);

        switch (mMaxSize) {
            case 0:
                break;

            // A single photo needs no index, so every dot is hidden, including the first.
            case 1:
                views.get(0).setVisibility(View.GONE);
                views.get(1).setVisibility(View.GONE);
                views.get(2).setVisibility(View.GONE);
                views.get(3).setVisibility(View.GONE);
                views.get(4).setVisibility(View.GONE);
                views.get(5).setVisibility(View.GONE);
                break;

            // From two photos on, the first mMaxSize dots are shown and the rest hidden; for
            // example, 4 shows dots 0 to 3 and hides 4 and 5.
            case 2:
                views.get(0).setVisibility(View.VISIBLE);
                views.get(1).setVisibility(View.VISIBLE);
                views.get(2).setVisibility(View.GONE);
                views.get(3).setVisibility(View.GONE);
                views.get(4).setVisibility(View.GONE);
                views.get(5).setVisibility(View.GONE);
                break;

            case 3:
                views.get(0).setVisibility(View.VISIBLE);
                views.get(1).setVisibility(View.VISIBLE);
                views.get(2).setVisibility(View.VISIBLE);
                views.get(3).setVisibility(View.GONE);
                views.get(4).setVisibility(View.GONE);
                views.get(5).setVisibility(View.GONE);
                break;

            case 4:
                views.get(0).setVisibility(View.VISIBLE);
                views.get(1).setVisibility(View.VISIBLE);
                views.get(2).setVisibility(View.VISIBLE);
                views.get(3).setVisibility(View.VISIBLE);
                views.get(4).setVisibility(View.GONE);
                views.get(5).setVisibility(View.GONE);
                break;

            case 5:
                views.get(0).setVisibility(View.VISIBLE);
                views.get(1).setVisibility(View.VISIBLE);
                views.get(2).setVisibility(View.VISIBLE);
                views.get(3).setVisibility(View.VISIBLE);
                views.get(4).setVisibility(View.VISIBLE);
                views.get(5).setVisibility(View.GONE);
                break;

            case 6:
                views.get(0).setVisibility(View.VISIBLE);
                views.get(1).setVisibility(View.VISIBLE);
                views.get(2).setVisibility(View.VISIBLE);
                views.get(3).setVisibility(View.VISIBLE);
                views.get(4).setVisibility(View.VISIBLE);
                views.get(5).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Gives the dot at position, 0 to 5, the light drawable and every other dot the plain one, so
     * exactly one dot is highlighted. Any other position leaves all drawables unchanged. The list
     * must hold at least six views.
     */
    public void setColorIndexPosition(List<ImageView> views, int position){
        switch (position) {
            case 0:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle_light);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle);
                break;

            case 1:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle_light);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle);
                break;

            case 2:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle_light);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle);
                break;

            case 3:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle_light);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle);
                break;

            case 4:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle_light);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle);
                break;

            case 5:
                views.get(0).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(1).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(2).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(3).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(4).setImageResource(R.drawable.profile_photo_index_circle);
                views.get(5).setImageResource(R.drawable.profile_photo_index_circle_light);
                break;
        }
    }
}
