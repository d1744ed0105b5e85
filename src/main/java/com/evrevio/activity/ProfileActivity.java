/*
 * Shows a user profile, either the signed-in user's or another user's passed in the launching
 * Intent, with a photo pager, info cards, a map and a floating action button. onCreate fixes the
 * own-or-other choice from the extras, binds views, builds the UserData through
 * ProfileInfoInteractor, fills the text views and picks the FAB icon from mViewType. onStart
 * rebuilds the pager adapter every time and sets up the map when external storage is available,
 * and onStop tears both down. For another user's profile, a local broadcast receiver registered
 * between onResume and onPause moves mViewType and the FAB icon as a hey request succeeds or
 * fails. App bar offset changes fade the index dots, recolour the scrim and feed
 * EvrevioFabBehavior, and onFragmentDoubleClick toggles a separate expanded mode.
 */
package com.evrevio.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.evrevio.R;
import com.evrevio.EvrevioApplication;
import com.evrevio.adapters.TabsAdapter;
import com.evrevio.fragments.ProfileImageFragment;
import com.evrevio.interactors.ProfileInfoInteractor;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.presenters.ProfileMapPresenter;
import com.evrevio.presenters.ProfilePresenter;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile screen for either the signed-in user or another user. It listens to its own app bar
 * offset, photo pager pages and FAB clicks. Several views are held in fields that the inner
 * EvrevioFabBehavior reads; they are bound each time prepareViews runs.
 */
public class ProfileActivity extends FragmentActivity implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    private AppBarLayout mAppBar;

    private Toolbar mToolbar;
    private FloatingActionButton mFabButton;

    /**
     * The information about the profile (user's information)
     */
    public UserData mProfileInfo;

    private ViewPager mPhotoPager;
    /**
     * Index dot images in page order, slots 0 to 5, filled by prepareImageViews; each call of
     * prepareViews appends six more entries, so it is meant to run once.
     */
    private List<ImageView> mViews = new ArrayList<>(6);
    private LinearLayout mIndexParent;

    private RelativeLayout mHobbysParent;
    private RelativeLayout mDescriptionParent;

    private SupportMapFragment mMapFragment;
    /**
     * Starts false and is flipped by expandColapseAppBar only after its helpers have read the old
     * value; while true, switchTouchNestedSroll's listener consumes touches on the nested scroll.
     */
    private boolean mIsAppBarExpanded;
    public boolean mIsOwnProfile = false;
    private NestedScrollView mNestedScroll = null;

    /**
     * Visible app bar height in pixels, written by onOffsetChanged and read by EvrevioFabBehavior.
     */
    private int heightAux;
    /**
     * True while the visible app bar height is at or below the collapse threshold in
     * onOffsetChanged.
     */
    private boolean isScrolligDown;
    /**
     * Latch so the fade and recolour in onOffsetChanged run once per threshold crossing rather
     * than on every offset event.
     */
    private boolean mIsModAnchorFab;

    /**
     * Last page chosen in onPageSelected; onOffsetChanged uses it to pick the palette colour when
     * the bar collapses.
     */
    private int mPagePosition = 0;
    public RelativeLayout mViewPagerInfoParent = null;
    private Users.User userProf;

    public ProfilePresenter mProfPhotoPresenter = null;
    /**
     * True only while collapsed past the threshold, so onPageSelected recolours the scrim only
     * then.
     */
    private boolean shouldChangeColor;
    /**
     * Created only for another user's profile and left null otherwise, so onResume and onPause
     * guard on the same flag before registering or unregistering it.
     */
    private BroadcastReceiver mSearchBcastReceiver;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE makes the system treat the window content as secure, blocking screenshots
        // and display on non-secure screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.act_profile2);
        // Order matters: isOwnProfile sets the flag and userProf that injectPresenters reads,
        // prepareViews binds the views injectPresenters uses, and prepareFabButton needs the
        // mProfileInfo that injectPresenters assigns.
        isOwnProfile(getIntent().getExtras());
        prepareViews();
        injectPresenters();
        prepareFabButton();
        if (!mIsOwnProfile) {
            // user_sex 2 selects the male constants and any other value the female ones.
            // no_more_heys and hey_error both return mViewType to HEY so a later tap sends again,
            // while hey_sended moves it to DONE, which onFabBtnClicked ignores.
            mSearchBcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("no_more_heys".equals(intent.getAction())) {
                        Toast.makeText(context, R.string.no_heys_disponibles, Toast.LENGTH_LONG).show();
                        mFabButton.setImageResource(R.drawable.ic_hey_white);
                        if (mProfileInfo.user_sex == 2) {
                            mProfileInfo.mViewType = EvrevioConstants.USER_MALE_HEY;
                        } else {
                            mProfileInfo.mViewType = EvrevioConstants.USER_FEMALE_HEY;
                        }
                    } else if ("hey_error".equals(intent.getAction())) {
                        if (mProfileInfo.user_sex == 2) {
                            mProfileInfo.mViewType = EvrevioConstants.USER_MALE_HEY;
                        } else {
                            mProfileInfo.mViewType = EvrevioConstants.USER_FEMALE_HEY;
                        }
                        Toast.makeText(context, R.string.error_ocurrido, Toast.LENGTH_LONG).show();
                        mFabButton.setImageResource(R.drawable.ic_hey_white);
                    } else if ("hey_sended".equals(intent.getAction())) {
                        mFabButton.setImageResource(R.drawable.ic_done_white);
                        if (mProfileInfo.user_sex == 2) {
                            mProfileInfo.mViewType = EvrevioConstants.USER_MALE_DONE;
                        } else {
                            mProfileInfo.mViewType = EvrevioConstants.USER_FEMALE_DONE;
                        }
                    }
                }
            };
        }
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Glide trims its caches for the given level, and the map fragment is told of low memory
        // at any trim level.
        Glide.with(this).onTrimMemory(level);
        if (mMapFragment != null) {
            mMapFragment.onLowMemory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Glide.with(this).resumeRequests();
        if (!mIsOwnProfile) {
            // The receiver only listens while the screen is resumed; broadcasts sent while paused
            // are not delivered to it.
            IntentFilter filter = new IntentFilter("no_more_heys");
            filter.addAction("hey_sended");
            filter.addAction("hey_error");
            LocalBroadcastManager.getInstance(this).registerReceiver(mSearchBcastReceiver, filter);
            ((EvrevioApplication) getApplication()).trackScreenView("Perfil ajeno");
        } else {
            ((EvrevioApplication) getApplication()).trackScreenView("Perfil propio");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(this).pauseRequests();
        if (!mIsOwnProfile) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mSearchBcastReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The own profile is reloaded on every start, replacing the value from injectPresenters;
        // only the pager and the map below use the new copy, since the text views are set once in
        // onCreate.
        if (mIsOwnProfile) {
            mProfileInfo = UserDataManager.getInstance().getUserData(this);
        }
        setupViewPager();
        // Without external storage the map fragment is never looked up or given its callback, and
        // only a toast is shown.
        if (mProfPhotoPresenter.isExternalStorageAvailable()) {
            prepareMapFragment();
            prepareMap();
        } else {
            Toast.makeText(this, R.string.memory_card_needed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapFragment = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pager's views and the map's drawing are dropped on stop. onStart rebuilds the
        // adapter through setupViewPager and draws the map again, so they return with the screen.
        mPhotoPager.removeAllViews();
        if (mMapFragment != null && mMapFragment.getMap() != null) {
            mMapFragment.getMap().clear();
        }
    }

    /**
     * With no extras at all the screen counts as the own profile. With extras, the flag defaults
     * to false and friendObject is read only then; if it is absent, userProf stays null and is
     * passed on to getProfileInfo.
     */
    public void isOwnProfile(final Bundle extras) {
        if (extras != null) {
            mIsOwnProfile = extras.getBoolean("isOwnProfile", false);
            if (!mIsOwnProfile) {
                userProf = (Users.User) extras.getSerializable("friendObject");
            }
        } else {
            mIsOwnProfile = true;
        }
    }

    public void prepareViews() {
        mAppBar = (AppBarLayout) findViewById(R.id.act_profile_appbar);
        mToolbar = (Toolbar) findViewById(R.id.act_profile_toolbar);
        mFabButton = (FloatingActionButton) findViewById(R.id.act_profile_fab);
        ((CoordinatorLayout.LayoutParams) mFabButton.getLayoutParams()).setBehavior(new EvrevioFabBehavior());
        mViewPagerInfoParent = (RelativeLayout) findViewById(R.id.act_profile_viewpager_info);
        mNestedScroll = (NestedScrollView) findViewById(R.id.act_profile_nested_scroll_parent);
        mPhotoPager = (ViewPager) findViewById(R.id.act_profile_viewpager);
        mAppBar.addOnOffsetChangedListener(this);
        // Runs once, because it removes itself before measuring, and sizes the toolbar to the
        // larger of the height left above the nested scroll and the info block. Example: display
        // 1920, nested scroll 1200, status bar 72 leave 648; with an info block of 700 the toolbar
        // gets 700. Returning true lets this draw go ahead.
        mPhotoPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Full display height in pixels, not the window's.
                int mTotalHeight = getResources().getDisplayMetrics().heightPixels;

                mPhotoPager.getViewTreeObserver().removeOnPreDrawListener(this);
                int mViewInfoHeight = mViewPagerInfoParent.getMeasuredHeight();
                int mNestedViewHeight = mNestedScroll.getMeasuredHeight();
                int mToolbarHeight = mTotalHeight - mNestedViewHeight - getStatusBarHeight();
                CollapsingToolbarLayout.LayoutParams mColapsingToolbarParams = (CollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams();
                if (mToolbarHeight < mViewInfoHeight) {
                    mColapsingToolbarParams.height = mViewInfoHeight;
                } else {
                    mColapsingToolbarParams.height = mToolbarHeight;
                }
                return true;
            }
        });
        mIndexParent = (LinearLayout) findViewById(R.id.act_profile_index_img);
        prepareImageViews();
        mHobbysParent = (RelativeLayout) findViewById(R.id.act_profile_nested_card_hobbys_parent);
        mDescriptionParent = (RelativeLayout) findViewById(R.id.act_profile_nested_card_descrip_parent);
        ((ImageButton) findViewById(R.id.options_button)).setVisibility(View.GONE);
    }

    /**
     * Order of adds fixes the slot each dot gets, matching pager positions 0 to 5 for
     * setVisibilityIndex and setColorIndexPosition.
     */
    private void prepareImageViews() {
        ImageView mIndex = (ImageView) findViewById(R.id.act_profile_index_1);
        mViews.add(mIndex);
        ImageView mIndex1 = (ImageView) findViewById(R.id.act_profile_index_2);
        mViews.add(mIndex1);
        ImageView mIndex2 = (ImageView) findViewById(R.id.act_profile_index_3);
        mViews.add(mIndex2);
        ImageView mIndex3 = (ImageView) findViewById(R.id.act_profile_index_4);
        mViews.add(mIndex3);
        ImageView mIndex4 = (ImageView) findViewById(R.id.act_profile_index_5);
        mViews.add(mIndex4);
        ImageView mIndex5 = (ImageView) findViewById(R.id.act_profile_index_6);
        mViews.add(mIndex5);
    }

    private void prepareMapFragment() {
        // Looked up only when not yet held; onDestroy drops the reference.
        if (mMapFragment == null) {
            mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.act_profile_nested_card_location_map);
        }
    }

    public void injectPresenters() {
        // An existing presenter is kept if this method runs again.
        if (mProfPhotoPresenter == null) {
            mProfPhotoPresenter = new ProfilePresenter();
        }
        ProfileInfoInteractor profInteractor = new ProfileInfoInteractor(this, mIsOwnProfile);
        mProfileInfo = profInteractor.getProfileInfo(userProf);
        profInteractor.requestPalleteColor(mProfileInfo);
        setProfileInfo(mProfileInfo);
        // The presenter's image count decides how many index dots are visible.
        int length = mProfPhotoPresenter.getImagesLength(mProfileInfo);
        mProfPhotoPresenter.setVisibilityIndex(mPhotoPager, mViews, length);
        mNestedScroll.setSmoothScrollingEnabled(true);
        mAppBar.setExpanded(true, true);
    }

    public void prepareFabButton() {
        if (mIsOwnProfile) {
            mFabButton.setImageResource(R.drawable.ic_white_edit);
        } else {
            // Only the four listed pairs of view types change the icon; any other value keeps the
            // layout's default. The HEY and SENDING cases also set the scale type so the animation
            // fits inside the button.
            switch (mProfileInfo.mViewType) {
                case EvrevioConstants.USER_FEMALE_HEY:
                case EvrevioConstants.USER_MALE_HEY:
                    mFabButton.setImageResource(R.drawable.ic_hey_white);
                    mFabButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case EvrevioConstants.USER_FEMALE_DONE:
                case EvrevioConstants.USER_MALE_DONE:
                    mFabButton.setImageResource(R.drawable.ic_done_white);
                    break;
                case EvrevioConstants.USER_FEMALE_MSG:
                case EvrevioConstants.USER_MALE_MSG:
                    mFabButton.setImageResource(R.drawable.ic_textsms_white);
                    break;
                case EvrevioConstants.USER_FEMALE_SENDING:
                case EvrevioConstants.USER_MALE_SENDING:
                    mFabButton.setImageResource(R.drawable.sending_hey_animation);
                    mFabButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
            }
        }
        // Set for both own and other profiles; onClick dispatches by view id.
        this.mFabButton.setOnClickListener(this);
    }

    private void prepareMap() {
        // The map presenter receives the profile's coordinates and is the callback for
        // getMapAsync.
        LatLng latLng = new LatLng(mProfileInfo.user_lat, mProfileInfo.user_lon);
        ProfileMapPresenter mProfMapPresenter = new ProfileMapPresenter(latLng);
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(mProfMapPresenter);
        }
    }

    private void setProfileInfo(UserData userData) {
        TextView mNameTextView = (TextView) findViewById(R.id.act_profile_people_name);
        TextView mAgeTextView = (TextView) findViewById(R.id.act_profile_people_age);
        TextView mIdiomsTextView = (TextView) findViewById(R.id.act_profile_people_idioms);
        TextView mDistanceTextView = (TextView) findViewById(R.id.act_profile_people_distance);
        ImageView mSexImgView = (ImageView) findViewById(R.id.act_profile_people_sex_img);
        TextView mFavoritesTextView = (TextView) findViewById(R.id.act_profile_nested_card_favorites_text);
        TextView mDescriptionView = (TextView) findViewById(R.id.act_profile_nested_card_descrip_text);
        TextView mHobbysTextView = (TextView) findViewById(R.id.act_profile_nested_card_hobbys_text);

        mNameTextView.setText(userData.user_name);
        mAgeTextView.setText(userData.user_bday);
        mIdiomsTextView.setText(userData.user_languages);
        mDistanceTextView.setText(userData.distance);
        // 2 shows the male icon, 1 the female icon, and any other value leaves the image
        // unchanged.
        if (2 == userData.user_sex) {
            mSexImgView.setImageResource(R.drawable.ic_white_male);
        } else if (1 == userData.user_sex) {
            mSexImgView.setImageResource(R.drawable.ic_white_female);
        }

        mFavoritesTextView.setText(String.format(getString(R.string.favoritos_variable), userData.user_likes));

        // Each card is hidden when its text is null or empty, so a profile without hobbies shows
        // no empty card.
        if (userData.user_afic == null || userData.user_afic.isEmpty()) {
            mHobbysParent.setVisibility(View.GONE);
        } else {

            mHobbysParent.setVisibility(View.VISIBLE);
            mHobbysTextView.setText(userData.user_afic);
        }

        if (userData.user_description == null || userData.user_description.isEmpty()) {
            mDescriptionParent.setVisibility(View.GONE);
        } else {
            mDescriptionParent.setVisibility(View.VISIBLE);
            mDescriptionView.setText(userData.user_description);
        }
    }

    /**
     * Adds one page per non-empty photo field, passing its slot number. Example: only photos 1 and
     * 3 set gives two pages, init(1) at position 0 and init(3) at position 1, so page position and
     * slot number differ once a gap exists.
     */
    private TabsAdapter requestAdpater() {
        TabsAdapter photoAdapter = new TabsAdapter(getSupportFragmentManager());

        if (!TextUtils.isEmpty(mProfileInfo.user_photo1)) {
            photoAdapter.addFragment(ProfileImageFragment.init(1), "");
        }
        if (!TextUtils.isEmpty(mProfileInfo.user_photo2)) {
            photoAdapter.addFragment(ProfileImageFragment.init(2), "");
        }
        if (!TextUtils.isEmpty(mProfileInfo.user_photo3)) {
            photoAdapter.addFragment(ProfileImageFragment.init(3), "");
        }
        if (!TextUtils.isEmpty(mProfileInfo.user_photo4)) {
            photoAdapter.addFragment(ProfileImageFragment.init(4), "");
        }
        if (!TextUtils.isEmpty(mProfileInfo.user_photo5)) {
            photoAdapter.addFragment(ProfileImageFragment.init(5), "");
        }
        if (!TextUtils.isEmpty(mProfileInfo.user_photo6)) {
            photoAdapter.addFragment(ProfileImageFragment.init(6), "");
        }
        return photoAdapter;
    }

    private void setupViewPager() {
        // A new adapter is built on every start because onStop removes the pager's views; the dots
        // are reset to position 0 to match the first page.
        mPhotoPager.setAdapter(requestAdpater());
        mPhotoPager.addOnPageChangeListener(this);
        mProfPhotoPresenter.setColorIndexPosition(mViews, 0);
    }

    public void changeAppBarColor(int colorId) {
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.act_profile_collapsing_toolbar);
        // The scrim colour shows when the collapsing toolbar is collapsed; the transparent value
        // used elsewhere clears it.
        collapsingToolbar.setContentScrimColor(colorId);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(color);
        }
    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 when that resource is
     * missing, so the toolbar sizing then uses the whole height above the nested scroll.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_profile_fab:
                onFabBtnClicked();
                break;
        }
    }

    /**
     * Shows the sending animation, starts RegistrationIntentService with the send_hey action, the
     * friend's id and jid and position 0, then sets the SENDING view type, which onFabBtnClicked
     * ignores until a broadcast moves it back to HEY or on to DONE.
     */
    private void sendHey() {
        mFabButton.setImageResource(R.drawable.sending_hey_animation);
        mFabButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Intent i = new Intent(this, RegistrationIntentService.class);
        i.putExtra("friendId", mProfileInfo.id_user);
        i.putExtra("userJid", mProfileInfo.user_jid);
        i.putExtra("position", 0);
        i.setAction("send_hey");
        startService(i);

        if (mProfileInfo.user_sex == 2) {
            mProfileInfo.mViewType = EvrevioConstants.USER_MALE_SENDING;
        } else {
            mProfileInfo.mViewType = EvrevioConstants.USER_FEMALE_SENDING;
        }
    }

    /**
     * The own profile opens the edit screen. For others only HEY sends a hey and only MSG opens
     * the conversation; DONE and SENDING taps do nothing.
     */
    private void onFabBtnClicked() {
        if (mIsOwnProfile) {
            Intent intent = new Intent(this, EditProfileActivity.class);
            startActivity(intent);
        } else {
            switch (mProfileInfo.mViewType) {
                case EvrevioConstants.USER_FEMALE_HEY:
                case EvrevioConstants.USER_MALE_HEY:
                    sendHey();
                    break;
                case EvrevioConstants.USER_FEMALE_MSG:
                case EvrevioConstants.USER_MALE_MSG:
                    goToConv();
                    break;
            }
        }
    }

    private void goToConv() {
        // The jid is stored as the open conversation before launching, and
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ConversationActivity forward instead
        // of stacking a new one; the first photo is passed as the avatar.
        SharedPrefManager manager = new SharedPrefManager(this);
        manager.setOpenConJid(mProfileInfo.user_jid);
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isChannel", true);
        intent.putExtra("roomJid", mProfileInfo.user_jid);
        intent.putExtra("roomName", mProfileInfo.user_name);
        intent.putExtra("avatar", mProfileInfo.user_photo1);
        startActivity(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * setNestedScrollingEnabled takes the value at call time, which is the pre-toggle value, while
     * the touch listener reads the field live. After a toggle to expanded mode, nested scrolling
     * is off and every touch is consumed, so the content cannot scroll.
     */
    private void switchTouchNestedSroll() {
        mNestedScroll.setNestedScrollingEnabled(mIsAppBarExpanded);
        mNestedScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mIsAppBarExpanded;
            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        mPagePosition = position;
        // Recolours only outside expanded mode, past the collapse threshold, and when the palette
        // has a non-empty entry for this page; Color.parseColor throws on a string it cannot
        // parse.
        if (!mIsAppBarExpanded && shouldChangeColor && mProfileInfo.mColorPallete != null &&
                mProfileInfo.mColorPallete.length > position) {
            if (!TextUtils.isEmpty(mProfileInfo.mColorPallete[position])) {
                changeAppBarColor(Color.parseColor(mProfileInfo.mColorPallete[position]));
            }
        }
        mProfPhotoPresenter.setColorIndexPosition(mViews, position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Subtracting the negated offset adds verticalOffset, which is 0 when fully expanded and
        // negative while collapsing. Example: height 900, offset -400 gives 500 visible pixels.
        int auxHeight = (appBarLayout.getHeight() - -verticalOffset);
        heightAux = auxHeight;

        // The threshold is toolbar height plus 24 pixels plus twice the index strip height.
        // Example: toolbar 168 and index strip 30 give 252, so the collapse side runs once 252 or
        // fewer pixels remain.
        if (auxHeight <= (mToolbar.getHeight() + (24) + (mIndexParent.getHeight() * 2))) {
            if (!mIsModAnchorFab) {
                isScrolligDown = true;
                mProfPhotoPresenter.animFadeIndexView(false, mIndexParent);
                mIsModAnchorFab = true;

                // The scrim takes the palette colour of the page on screen when the bar crosses
                // into collapse.
                if (mProfileInfo != null && mProfileInfo.mColorPallete != null &&
                        mProfileInfo.mColorPallete.length > 0 && mProfileInfo.mColorPallete[mPagePosition] != null) {
                    changeAppBarColor(Color.parseColor(mProfileInfo.mColorPallete[mPagePosition]));
                }
                shouldChangeColor = true;
            }
        } else {
            if (mIsModAnchorFab) {
                isScrolligDown = false;
                shouldChangeColor = false;
                // Crossing back above the threshold clears the scrim and shows the index dots
                // again.
                changeAppBarColor(Color.parseColor("#00000000"));
                mProfPhotoPresenter.animFadeIndexView(true, mIndexParent);
                mIsModAnchorFab = false;
            }
        }
    }

    public void onFragmentDoubleClick() {
        expandColapseAppBar();
    }

    /**
     * Both animations and both helpers get the pre-toggle value of mIsAppBarExpanded; the flip
     * comes last so they all act on the state being left.
     */
    public void expandColapseAppBar() {
        mProfPhotoPresenter.animTransitionView(mNestedScroll, mFabButton, mIsAppBarExpanded);
        mProfPhotoPresenter.animFadeView(mViewPagerInfoParent, mIsAppBarExpanded);
        addRemoveListener();
        switchTouchNestedSroll();

        mIsAppBarExpanded = !mIsAppBarExpanded;
    }

    /**
     * Leaving expanded mode clears the scrim, resets the latch, shows the dots, scrolls the
     * content to the top and re-adds the offset listener. Entering it expands the bar and removes
     * the listener so offsets during that mode skip the collapse logic.
     */
    private void addRemoveListener() {
        //Add
        if (mIsAppBarExpanded) {
            if (mProfileInfo.mColorPallete != null && mProfileInfo.mColorPallete.length > 0) {
                changeAppBarColor(Color.parseColor("#00000000"));
            }
            mIsModAnchorFab = false;
            mProfPhotoPresenter.animFadeIndexView(true, mIndexParent);
            mNestedScroll.fullScroll(View.FOCUS_UP);
            mAppBar.addOnOffsetChangedListener(this);
        } else {
            changeAppBarColor(Color.parseColor("#00000000"));

            mAppBar.setExpanded(true, true);
            //Remove
            mAppBar.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Keeps the FAB anchored vertically: at the bottom edge of the collapsing app bar
     * while scrolling down, otherwise just below the index dots over the nested scroll.
     */
    public class EvrevioFabBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
            // Any CardView in the CoordinatorLayout is a dependency, so each move of such a card
            // repositions the FAB.
            return dependency instanceof CardView;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton fab, View dependency) {
            modifyAvatarDependingDependencyState(fab);
            // Returning true tells the CoordinatorLayout that the FAB's position changed.
            return true;
        }

        private void modifyAvatarDependingDependencyState(FloatingActionButton fabBtn) {
            float appBarY = mNestedScroll.getY() + mIndexParent.getHeight();
            if (isScrolligDown) {
                // isScrolligDown and heightAux are this screen's values written by onOffsetChanged.
                // The FAB's centre sits on the visible bottom edge of the bar.
                fabBtn.setY(heightAux - (fabBtn.getMeasuredHeight() / 2));
            } else {
                fabBtn.setY(appBarY - (fabBtn.getMeasuredHeight() / 2));
            }
        }
    }
}
