/*
 * Keeps the user's stored location in step with the device, and hosts the drawer, floating menu
 * and tabbed pager that subclasses share. Subclasses set isSearchActivity or isCreateMomAct first,
 * then call setToolbar, setDrawerLayout, setupViewPager and prepareFab before the first onResume.
 * The drawer toggle reads mToolbar, and onResume, onBackPressed and the page callbacks use the
 * header, drawer, menu and pager those calls create. A fix from the fused provider arrives through
 * onConnected or onLocationChanged and reaches handleLocation, which saves it and starts
 * RegistrationIntentService. That service's local broadcasts come back through mBcastReceiver,
 * which is registered only between onResume and onPause, to refresh the locality text and friend
 * list.
 */
package com.evrevio.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.evrevio.R;
import com.evrevio.EvrevioApplication;
import com.evrevio.adapters.TabsAdapter;
import com.evrevio.fragments.ConversationFragment;
import com.evrevio.fragments.FriendFragment;
import com.evrevio.fragments.SearchChannelFragment;
import com.evrevio.fragments.SearchMomentFragment;
import com.evrevio.fragments.SearchPeopleFragment;
import com.evrevio.interactors.MessureScreenInteractor;
import com.evrevio.managers.ChannelListManager;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.UserListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Channels;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.presenters.FilterPresenter;
import com.evrevio.presenters.HintPresenter;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.evrevio.transformations.CircleTransformation;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives its own page-change, click, Play services connection and location callbacks, so every
 * listener registration in this class passes this.
 */
public class LocationBaseActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Stays null until initGoogleClient runs, which happens only after location permission is
     * confirmed or granted, so every use outside that path checks for null first.
     */
    protected GoogleApiClient mGoogleApiClient = null;
    //location fields
    protected Location mLastLocation;
    /**
     * Records that updates are wanted even while the client is still disconnected, so onConnected
     * can start them once the connection completes.
     */
    private boolean mRequestingLocationUpdates;
    /**
     * Set by showUpdateDialog and cancelled by either of its two buttons in onClick.
     */
    private AlertDialog updateDialog;
    /**
     * Created lazily on the first refresh tap and then reused, so repeated taps restart one
     * animator instead of stacking several.
     */
    private ObjectAnimator mObjectAnimator;
    private View mNavigationHeader;
    public DrawerLayout mDrawerLayout;
    private FloatingActionMenu mMenuFab;
    private LocationRequest mLocationRequest;
    private Menu mMenu;
    /**
     * Cloud kinds passed to ZigZagAnimation; each picks a different horizontal path.
     */
    private final int BIG_CLOUD = 1;
    private final int MIDLE_CLOUD = 2;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult matches on it.
     */
    private static final int REQUEST_CHECK_SETTINGS = 2877;
    private final int LITTLE_CLOUD = 3;
    private Toolbar mToolbar;
    private TextView localityTxt;
    /**
     * Captured in onCreate from the saved profile; the broadcast receiver compares incoming
     * localities against this value.
     */
    private String mLocality;
    /**
     * Guards animateClouds so drawer slide events, which fire many times per drag, start the cloud
     * animation only once.
     */
    private boolean isAnimated;
    /**
     * Chooses the search tab set, menu, title and paging behaviour throughout the class;
     * subclasses must set it before setupViewPager and setToolbar run.
     */
    public boolean isSearchActivity = false;
    /**
     * When set, onResume and onStop skip the drawer header, and the back button always goes
     * straight back.
     */
    public boolean isCreateMomAct = false;
    private BroadcastReceiver mBcastReceiver;
    /**
     * mAction and mPage are saved by setPageAndAction when a permission request interrupts a
     * search refresh, and the grant callback replays them.
     */
    private String mAction;
    private int mPage;
    private UserData mProfileInfo;
    public ViewPager viewPager;
    private NavigationView navigationView;
    /**
     * Wall-clock time of the last fix from onLocationChanged; it stays 0 until then, so
     * shouldUpdateLocation is false before any fix.
     */
    private long mLastLocationTime = 0;

    /**
     * Reads the cached profile once, sets the initial locality label, and builds the broadcast
     * receiver that onResume registers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE
                    , WindowManager.LayoutParams.FLAG_SECURE);
        }
        mProfileInfo = UserDataManager.getInstance().getUserData(this);
        // An empty saved locality falls back to the localized "unknown location" string so the
        // header never shows blank text.
        if (!TextUtils.isEmpty(mProfileInfo.locality)) {
            mLocality = mProfileInfo.locality;
        } else {
            mLocality = getString(R.string.localizacion_desconocida);
        }

        mBcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can still arrive while the activity is finishing, so they are ignored
                // then.
                if (!isFinishing()) {
                    if ("update_user_location".equals(intent.getAction())) {
                        UserData data = UserDataManager.getInstance().getUserData(context);
                        if (!TextUtils.isEmpty(data.locality)) {
                            // The label changes only when the new locality differs from the one
                            // shown.
                            if (!mLocality.equals(data.locality)) {
                                mLocality = data.locality;
                                if (localityTxt != null) {
                                    localityTxt.setText(data.locality);
                                }
                                // Search screens show the locality as the action bar title, as
                                // setToolbar does, so the title is kept in sync too.
                                if (isSearchActivity) {
                                    ActionBar ab = getSupportActionBar();
                                    if (ab != null) {
                                        ab.setTitle(data.locality);
                                    }
                                }
                            }
                        }
                    } else if ("update_friends".equals(intent.getAction())) {
                        // Only tab 1 holds the friend list, and it is refreshed only while that
                        // tab is showing; otherwise doConvFriendAction refreshes it on selection.
                        if (viewPager.getCurrentItem() == 1) {
                            // Casts the adapter to TabsAdapter, which holds only when
                            // setupViewPager installed it; on search screens tab 1 is not a
                            // FriendFragment, so the instanceof check skips it.
                            Fragment fragment = ((TabsAdapter) viewPager.getAdapter()).getItem(1);
                            if (fragment != null) {
                                if (fragment instanceof FriendFragment) {
                                    ((FriendFragment) fragment).updateFriendList(context);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    protected String getUserName() {
        return mProfileInfo.user_name;
    }

    protected String getUserLangs() {
        return mProfileInfo.user_languages;
    }

    /**
     * Order matters: createLocationRequest runs the settings check against mGoogleApiClient, so
     * the client must be built first.
     */
    public void startGoogleApi() {
        initGoogleClient();
        createLocationRequest();
    }

    /**
     * Builds the client only once; later calls keep the existing instance and its connection
     * state.
     */
    protected synchronized void initGoogleClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
        }
    }

    public void setContentViewCustom(int layoutId) {
        setContentView(layoutId);
    }
    
    /**
     * Must run after setToolbar, because the drawer toggle is bound to mToolbar, and before
     * onResume, which reads the avatar from mNavigationHeader.
     */
    public void setDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.include_list_viewpager_main);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbar, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu whenever the drawer opens or closes.
                invalidateOptionsMenu();
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of 0 means the drawer is fully closed, so the refresh arrow and the
                // clouds stop; any other offset starts the clouds once, guarded by isAnimated.
                if (slideOffset == 0) {
                    stopArrowRotation();
                    stopCloudAnimation();
                } else if (!isAnimated) {
                    animateClouds();
                }
            }
        };
        mDrawerLayout.setDrawerListener(drawerToggle);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The header is inflated by hand rather than from the layout, so its top padding can be
        // set to the measured status bar height and it can sit under the status bar.
        mNavigationHeader = getLayoutInflater().inflate(R.layout.nav_header, mDrawerLayout, false);
        MessureScreenInteractor interactor = new MessureScreenInteractor();
        int mStatusBarHeigh = interactor.getStatusBarHeight(this);
        mNavigationHeader.findViewById(R.id.nav_head_parent).setPadding(0, mStatusBarHeigh, 0, 4);
        navigationView.addHeaderView(mNavigationHeader);
        localityTxt = (TextView)mNavigationHeader.findViewById(R.id.nav_head_location_text);
        localityTxt.setText(mLocality);
        TextView userNameTxt = (TextView)mNavigationHeader.findViewById(R.id.nav_head_user_name);
        if (!TextUtils.isEmpty(mProfileInfo.user_name)) {
            userNameTxt.setText(mProfileInfo.user_name);
        }
        ImageButton updateLocBtn = (ImageButton) mNavigationHeader.findViewById(
                R.id.nav_head_location_update_button);
        // The location refresh button is handled in onClick, which calls doUpdateLocation.
        updateLocBtn.setOnClickListener(this);
    }

    public void goToEditProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("isOwnProfile", true);
        startActivity(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes memory pressure on to Glide so it can shrink its caches at the same level.
        Glide.with(this).onTrimMemory(level);
    }

    public void goToConfiguration() {
        // Asks the service to refresh the block list before the settings screen opens.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.setAction("update_blocks");
        startService(intent);
        Intent intent2 = new Intent(this, SettingsActivity.class);
        startActivity(intent2);
    }

    /**
     * Checks the current page first, so re-selecting the same page fires no page-change callback
     * and no reload.
     */
    public void updateViewPager(int page) {
        if (viewPager.getCurrentItem() != page) {
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * Installs the tab adapter, wires the tabs and selects the starting tab; tab indexes follow
     * the order used in requestAdpater.
     */
    public void setupViewPager(int tab) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(requestAdpater());
        viewPager.addOnPageChangeListener(this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        if (isSearchActivity) {
            // The offscreen limit is at least the tab count minus one (3 for three search tabs, 2
            // for two tabs), so no tab's fragment is destroyed while the user swipes.
            viewPager.setOffscreenPageLimit(3);
        } else {
            viewPager.setOffscreenPageLimit(2);
            // Only non-search screens use the tab name as title; search screens show the locality
            // from setToolbar.
            setTitle(viewPager.getAdapter().getPageTitle(tab));
        }
        viewPager.setCurrentItem(tab);
    }

    private void startArrowRotation() {
        if (mObjectAnimator == null) {
            // Spins the header's refresh button a full 360 degrees every 700 ms until
            // stopArrowRotation cancels it on a fix, a settings result, a connection suspension or
            // drawer close.
            mObjectAnimator = ObjectAnimator.ofFloat(mNavigationHeader
                    .findViewById(R.id.nav_head_location_update_button), "rotation", 0, 360);
            mObjectAnimator.setDuration(700);
            mObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        mObjectAnimator.start();
    }

    private void stopArrowRotation() {
        if (mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
    }

    /**
     * Tab order sets the indexes used elsewhere: search screens have people 0, moments 1 and
     * channels 2; other screens have conversations 0 and friends 1.
     */
    private TabsAdapter requestAdpater() {
        TabsAdapter mTabSearchAdapter = new TabsAdapter(getSupportFragmentManager());
        if (isSearchActivity) {
            mTabSearchAdapter.addFragment(SearchPeopleFragment.newInstance(),
                    getString(R.string.personas));
            mTabSearchAdapter.addFragment(SearchMomentFragment.newInstance(),
                    getString(R.string.moments));
            mTabSearchAdapter.addFragment(SearchChannelFragment.newInstance(),
                    getString(R.string.canales));
        } else {
            mTabSearchAdapter.addFragment(ConversationFragment.newInstance(),
                    getString(R.string.mensajes));
            mTabSearchAdapter.addFragment(FriendFragment.newInstance(),
                    getString(R.string.amigos));
        }
        return mTabSearchAdapter;
    }

    public void addNavigationListener(NavigationView.OnNavigationItemSelectedListener back) {
        navigationView.setNavigationItemSelectedListener(back);
    }

    public void removeNavigationListener() {
        navigationView.setNavigationItemSelectedListener(null);
    }

    // Fab
    public void prepareFab() {
        mMenuFab = (FloatingActionMenu) findViewById(R.id.menu1);
        // Hides the menu button without animation and shows it with animation 400 ms later, so it
        // slides in after the screen appears.
        mMenuFab.hideMenuButton(false);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMenuFab.showMenuButton(true);
            }
        }, 400);
        mMenuFab.setClosedOnTouchOutside(true);

        // All five menu entries go to onClick: fab1 opens the camera, fab2 to fab4 open search
        // tabs, and fab5 opens conversations.
        findViewById(R.id.fab1).setOnClickListener(this);
        findViewById(R.id.fab2).setOnClickListener(this);
        findViewById(R.id.fab3).setOnClickListener(this);
        findViewById(R.id.fab4).setOnClickListener(this);
        findViewById(R.id.fab5).setOnClickListener(this);
    }

    /**
     * Requires user_photo1 to be non-null, because its hashCode names the cached thumbnail file.
     */
    public void setProfileHeaderAvatar(ImageView avatarImg) {
        File mAvatar = new File(EvrevioUtils.getInstance().getOwnImgThumbPath(this)
                , "" + mProfileInfo.user_photo1.hashCode());
        // A non-empty local thumbnail is loaded without disk caching since it is already on disk;
        // otherwise the remote photo is fetched and its transformed result cached. With neither,
        // the view is left unchanged.
        if (mAvatar.exists() && mAvatar.length() > 0) {
            Glide.with(this).load(mAvatar).diskCacheStrategy(DiskCacheStrategy.NONE).
                    bitmapTransform(new CircleTransformation(this)).
                            placeholder(R.drawable.nophoto_icon).into(avatarImg);
        } else if (!TextUtils.isEmpty(mProfileInfo.user_photo1)) {
            GlideUrl mUrlImg = EvrevioUtils.getInstance().buildImageUrl(mProfileInfo.user_photo1);
            Glide.with(this).load(mUrlImg).bitmapTransform(new CircleTransformation(this))
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .placeholder(R.drawable.nophoto_icon)
                            .into(avatarImg);
        }
    }

    /**
     * Does nothing until location permission is held; if a permission prompt is shown instead, the
     * grant callback calls this again with the saved action and page.
     */
    public void refreshSearch(String action, int page) {
        if (onLocationUpdateClicked()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.setAction(action);
            // Page 1 is the service default, so the extra is sent only for later pages.
            if (page > 1) {
                intent.putExtra("page", page);
            }
            startService(intent);
        }
    }

    /**
     * Handles grants for the two request codes used here: LOCATION_REQUEST for location and WRITE_REQUEST for storage
     * writes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case EvrevioConstants.LOCATION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permiso Concedido
                    startGoogleApi();
                    // Connects only if not already connecting or connected; startLocationUpdates
                    // then sets the flag so onConnected starts updates once the connection
                    // finishes.
                    if (!mGoogleApiClient.isConnecting()
                            && !mGoogleApiClient.isConnected()) {
                        mGoogleApiClient.connect();
                    }
                    startLocationUpdates();

                    // Replays the search refresh that was interrupted when onLocationUpdateClicked
                    // asked for permission.
                    if (isSearchActivity) {
                        refreshSearch(mAction, mPage);
                    }
                }
                break;
            case EvrevioConstants.WRITE_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permiso Concedido
                    goToCameraAct();
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Starts any updates requested before the connection existed, then uses the last known fix at
     * once instead of waiting for a new one.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            handleLocation(mLastLocation);
        }
    }

    /**
     * Doubles are compared exactly, so any change in latitude or longitude counts. Only then is
     * the profile saved and the service asked to push the new position; the same coordinates cause
     * no network call.
     */
    private void handleLocation(Location location) {
        mLastLocation = location;
        UserDataManager dataMgr = UserDataManager.getInstance();
        UserData data = dataMgr.getUserData(this);
        if (data.user_lat != location.getLatitude()
                || data.user_lon != location
                .getLongitude()) {
            data.user_lat = location
                    .getLatitude();
            data.user_lon = location
                    .getLongitude();
            dataMgr.updateUserLocation(data, this);
            Intent intent = new Intent(
                    this, RegistrationIntentService.class);
            intent.setAction("update_user_location");
            startService(intent);
        }
    }

    /**
     * Ends the refresh animation, since no fix will arrive while the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        stopArrowRotation();
    }

    /**
     * Takes one fix per request: it saves the fix, removes updates and records the time that
     * shouldUpdateLocation measures from.
     */
    @Override
    public void onLocationChanged(Location location) {
        stopArrowRotation();
        if (location != null) {
            // Compares references, so the same Location object delivered again is skipped; a new
            // object with equal coordinates still reaches handleLocation, which ignores it.
            if (mLastLocation != location) {
                handleLocation(location);
            }
            stopLocationUpdates();
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            mLastLocationTime = c.getTimeInMillis();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connectionResult.getErrorMessage();
        // No fix will arrive without a connection, so the refresh arrow stops.
        stopArrowRotation();
    }

    /**
     * Releases what onResume acquired: pauses Glide loads, stops location updates and unregisters
     * the receiver, so broadcasts sent while paused are not delivered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Glide.with(this).pauseRequests();
        stopLocationUpdates();
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mBcastReceiver);
    }

    /**
     * Clears the flag first, so a later onConnected does not restart updates even if the client is
     * not connected now.
     */
    protected void stopLocationUpdates() {
        mRequestingLocationUpdates = false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Reloads the profile, since other screens may have changed it, then re-registers the receiver
     * for both actions that onCreate's receiver handles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mProfileInfo = UserDataManager.getInstance().getUserData(this);
        if (!isCreateMomAct) {
            // Skipped on create-moment screens, which do not set up mNavigationHeader; all other
            // screens must have called setDrawerLayout by now.
            ImageView avatarImg = (ImageView) mNavigationHeader.findViewById(R.id.nav_head_avatar);
            avatarImg.setOnClickListener(this);
            setProfileHeaderAvatar(avatarImg);
        }
        Glide.with(this).resumeRequests();
        IntentFilter intFilt = new IntentFilter("update_friends");
        intFilt.addAction("update_user_location");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBcastReceiver, intFilt);
        // Restarts location updates only when the last fix is under three minutes old; see
        // shouldUpdateLocation.
        if (shouldUpdateLocation()) {
            startLocationUpdates();
        }
        // Shows the update prompt when the stored value from getLastVer differs from the literal
        // it is compared with.
        if (!new SharedPrefManager(this).getLastVer(
                "3.2.8").equals("3.2.8")) {
            showUpdateDialog();
        }
    }

    /**
     * Reuses the settings save-dialog layout; both buttons are routed to onClick, which cancels
     * the dialog and, for the update button, opens the store listing.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.item_settings_save_dialog, null);
        TextView title = (TextView) v.findViewById(R.id.item_settings_save_text_view1);
        TextView message = (TextView) v.findViewById(R.id.item_settings_save_text_view2);
        TextView notNow = (TextView) v.findViewById(R.id.item_settings_save_cancel_text);
        TextView update = (TextView) v.findViewById(R.id.item_settings_save_text);
        title.setText(R.string.update_available);
        message.setText(R.string.update_available_msg);
        notNow.setText(R.string.update_not_now);
        update.setText(R.string.update_update);

        notNow.setOnClickListener(this);
        update.setOnClickListener(this);

        builder.setView(v);
        updateDialog = builder.show();
    }

    /**
     * True while now is before the last fix time plus 3 * 60 * 1000 = 180000 ms. A fix at
     * T=1000000 gives true until 1180000; with no fix yet the time is 0 and the result is false.
     */
    protected boolean shouldUpdateLocation() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        return c.getTimeInMillis() < (mLastLocationTime + 3 * 60 * 1000);
    }

    @Override
    protected void onStart() {
        // Only search screens reconnect on start, and only after the client has been built; onStop
        // disconnects it again.
        if (isSearchActivity) {
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Clears the pending Glide load on whichever avatar view this screen shows, so no image is
        // delivered into a stopped activity.
        if (!isCreateMomAct) {
            Glide.clear((View) mNavigationHeader.findViewById(R.id.nav_head_avatar));
        } else {
            Glide.clear((View) findViewById(R.id.item_search_moment_people_avatar));
        }
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Sets the flag even when the client is not ready; with the client connected and a request
     * built, updates start now, otherwise onConnected starts them.
     */
    protected void startLocationUpdates() {
        mRequestingLocationUpdates = true;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && mLocationRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Each cloud gets its own animation with a different path; isAnimated is set so slide events
     * do not restart them.
     */
    private void animateClouds() {
        LocationBaseActivity.ZigZagAnimation anim = new ZigZagAnimation(BIG_CLOUD);
        mNavigationHeader.findViewById(R.id.nav_head_cloud_big).startAnimation(anim);
        ZigZagAnimation anim1 = new ZigZagAnimation(MIDLE_CLOUD);
        mNavigationHeader.findViewById(R.id.nav_head_cloud_midle).startAnimation(anim1);
        ZigZagAnimation anim2 = new ZigZagAnimation(LITTLE_CLOUD);
        mNavigationHeader.findViewById(R.id.nav_head_cloud_little).startAnimation(anim2);
        isAnimated = true;
    }

    /**
     * Clears the flag first so the next non-zero slide offset starts the clouds again.
     */
    private void stopCloudAnimation() {
        isAnimated = false;
        mNavigationHeader.findViewById(R.id.nav_head_cloud_big).clearAnimation();
        mNavigationHeader.findViewById(R.id.nav_head_cloud_midle).clearAnimation();
        mNavigationHeader.findViewById(R.id.nav_head_cloud_little).clearAnimation();
    }

    public void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            int homeIcon;
            // Create-moment screens get a close icon instead of the drawer icon.
            if (!isCreateMomAct) {
                homeIcon = R.drawable.ic_menu;
            } else {
                homeIcon = R.drawable.cwac_cam2_ic_close_white;
            }
            // From Lollipop the icon is set as the home-as-up indicator; older versions show it as
            // the action bar icon with the home button enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeAsUpIndicator(homeIcon);
            } else {
                ab.setIcon(homeIcon);
                ab.setDisplayShowHomeEnabled(true);
                ab.setHomeButtonEnabled(true);
            }
            if (isSearchActivity) {
                UserData data = UserDataManager.
                        getInstance().getUserData(this);
                if (!TextUtils.isEmpty(data.locality)) {
                    ab.setTitle(data.locality);
                } else {
                    ab.setTitle(R.string.descubre);
                }
            }
        }
    }

    /**
     * Moves a view along a horizontal out-and-back path by reading positions from a PathMeasure as
     * the animation time advances.
     */
    class ZigZagAnimation extends Animation {
        /**
         * Reused output buffer for getPosTan, so no array is allocated on each frame.
         */
        float[] pos = new float[2];
        float mAxisCenter = 0;
        float mAxisXMidRight = 400;
        /**
         * With Animation.INFINITE the clouds loop until cleared; each loop lasts
         * 28000 ms.
         */
        final int BUCLE_ANIM = Animation.INFINITE;
        final int ANIM_DURATION = 28000;
        float mAxisXRight = 600;
        float mAxisXLeft = -600;
        private PathMeasure pm;

        /**
         * Big clouds go 600 right and back, middle clouds 600 left and back, and little clouds 400
         * right and back. Any other type leaves the path empty, its length 0, and the view does
         * not move.
         */
        public ZigZagAnimation(int cloudType) {
            super();
            Path p = new Path();
            switch (cloudType) {
                case BIG_CLOUD:
                    p.moveTo(mAxisCenter, mAxisCenter);
                    p.lineTo(mAxisXRight, mAxisCenter);
                    p.lineTo(mAxisCenter, mAxisCenter);
                    break;
                case MIDLE_CLOUD:
                    p.moveTo(mAxisCenter, mAxisCenter);
                    p.lineTo(mAxisXLeft, mAxisCenter);
                    p.lineTo(mAxisCenter, mAxisCenter);
                    break;
                case LITTLE_CLOUD:
                    p.moveTo(mAxisCenter, mAxisCenter);
                    p.lineTo(mAxisXMidRight, mAxisCenter);
                    p.lineTo(mAxisCenter, mAxisCenter);
                    break;
            }
            setRepeatCount(BUCLE_ANIM);
            setDuration(ANIM_DURATION);
            pm = new PathMeasure(p, false);
        }

        /**
         * Maps animation progress to distance along the path. For the big cloud the length is
         * 1200, so time 0.25 gives 300 (x=300 going out), 0.5 gives 600 (the far end), and 0.75
         * gives 900 (x=300 coming back).
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            final float distance = pm.getLength() * interpolatedTime;
            pm.getPosTan(distance, pos, null);
            transformation.getMatrix().postTranslate(pos[0], pos[1]);
        }
    }

    /**
     * Create-moment screens go straight back; others first close the open drawer, then the open
     * floating menu, and leave only when neither is open. The isFinishing checks keep a second
     * back press during finishing from acting again.
     */
    @Override
    public void onBackPressed() {
        if (isCreateMomAct) {
            if (!isFinishing()) {
                super.onBackPressed();
            }
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mMenuFab.isOpened()) {
            mMenuFab.close(true);
        } else if (!isFinishing()) {
            super.onBackPressed();
        }
    }

    /**
     * Asks for a fix every 10 s, or as often as every 5 s, at high accuracy, and checks whether
     * device settings allow this.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // This part keeps the Dialog for showing every time.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices
                .SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                LocationSettingsStates state = result.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED is acted on, by showing the system dialog to turn
                // location on; its answer comes back in onActivityResult. Other status codes are
                // ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(LocationBaseActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    /**
     * After the settings dialog, starts updates if the user agreed. The refresh arrow stops either
     * way, so it does not spin while waiting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                stopArrowRotation();
                break;
        }
    }

    /**
     * Routes every click listener set in this class: menu entries, header refresh and avatar, and
     * the update dialog's buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab1:
                mMenuFab.close(true);
                // The camera opens at once only if storage permission is held; otherwise the WRITE_REQUEST
                // grant callback opens it.
                if (checkWritePermissions()) {
                    goToCameraAct();
                }
                break;
            case R.id.fab2:
                mMenuFab.close(true);
                // Search tab indexes: 1 is moments, 2 is channels and 0 is people.
                goToSearchPage(1);
                break;
            case R.id.fab3:
                mMenuFab.close(true);
                goToSearchPage(2);
                break;
            case R.id.fab4:
                mMenuFab.close(true);
                goToSearchPage(0);
                break;
            case R.id.fab5:
                mMenuFab.close(true);
                goToFriendsConvs(0);
                break;
            case R.id.nav_head_location_update_button:
                doUpdateLocation();
                break;
            case R.id.nav_head_avatar:
                mDrawerLayout.closeDrawers();
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("isOwnProfile", true);
                startActivity(intent);
                break;
            case R.id.item_settings_save_cancel_text:
                updateDialog.cancel();
                break;
            case R.id.item_settings_save_text:
                updateDialog.cancel();
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse("market://details?id=com.evrevio"));
                startActivity(in);
                break;
            default:
                break;
        }
    }

    /**
     * Needs location permission first; if it is missing, a prompt is shown and the LOCATION_REQUEST grant
     * callback does the same steps.
     */
    private void doUpdateLocation() {
        if (onLocationUpdateClicked()) {
            startArrowRotation();
            startGoogleApi();
            // Builds the client if needed and connects; startLocationUpdates then requests updates
            // now or leaves the flag for onConnected.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            startLocationUpdates();
        }
    }

    /**
     * Returns true when location can be used; API 22 and below grant permissions at install time.
     * Otherwise it saves the search page and action, asks for permission and returns false, so the
     * caller stops and the grant callback finishes the work.
     */
    public boolean onLocationUpdateClicked() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            //Permiso concedido
            return true;
        } else {
            if (isSearchActivity) {
                setPageAndAction();
            }
            // When the system gives no rationale hint, an explanation dialog is shown first and
            // its OK button makes the request; otherwise the request is made at once.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                EvrevioUtils.getInstance().
                        showMessageOKCancel(getString(R.string.location_permissions_needed),
                                new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        requestPermissions(
                                                EvrevioConstants.LOCATION_PERMS,
                                                EvrevioConstants.LOCATION_REQUEST);
                                    }
                                }, this);
            } else {
                requestPermissions(
                        EvrevioConstants.LOCATION_PERMS,
                        EvrevioConstants.LOCATION_REQUEST);
            }
            return false;
        }

    }

    /**
     * Same pattern as the location check, for storage writes with WRITE_REQUEST; it returns
     * false whenever a request is made, and the grant callback opens the camera.
     */
    public boolean checkWritePermissions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            //Permiso concedido
            return true;
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                EvrevioUtils.getInstance().showMessageOKCancel(getString(R.string.write_permissions_needed),
                        new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(EvrevioConstants.WRITE_PERMS, EvrevioConstants.WRITE_REQUEST);
                            }
                        }, this);
            } else {
                requestPermissions(EvrevioConstants.WRITE_PERMS, EvrevioConstants.WRITE_REQUEST);
            }
        }
        return false;
    }

    /**
     * Works out the next page from the number of items already loaded, at 25 per page. For 60
     * users, 60 / 25 = 2 and the page is 3; with none loaded the page is 1.
     */
    private void setPageAndAction() {
        switch (viewPager.getCurrentItem()) {
            case 0:
                Users users = UserListManager.getInstance().getUserList(this);
                mPage = (users.users.size() / 25) +1;
                mAction = "get_people";

                break;
            case 1:
                Moments moms = MomentListManager.getInstance().getMomentList(this);
                mPage = (moms.moments.size() / 25) + 1;
                mAction = "get_moments";
                break;
            case 2:
                Channels chans = ChannelListManager.getInstance().getChannelList(this);
                mPage = (chans.channels.size() / 25) + 1;
                mAction = "get_channels";
                break;
        }
    }

    public void goToCameraAct() {
        Intent i = new Intent(this, CreateMomentActivity.class);
        startActivity(i);
    }

    /**
     * On search screens this only switches tabs; elsewhere it starts a search screen in a new
     * cleared task at the chosen tab and finishes this one.
     */
    public void goToSearchPage(int mPageToGo) {
        if (isSearchActivity) {
            if (viewPager.getCurrentItem() != mPageToGo) {
                viewPager.setCurrentItem(mPageToGo);
            }
        } else {
            Intent in = new Intent(LocationBaseActivity.this, SearchActivity.class);
            in.putExtra("tab", mPageToGo);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }
    }

    /**
     * From search screens it asks the service to refresh friends and opens the conversation screen
     * at the given tab; elsewhere it just switches tabs.
     */
    public void goToFriendsConvs(int pos) {
        if (isSearchActivity) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.setAction("update_friends");
            startService(intent);

            Intent intent2 = new Intent(LocationBaseActivity.this,
                    ConversationFriendActivity.class);
            intent2.putExtra("tab", pos);
            startActivity(intent2);
        } else {
            if (viewPager.getCurrentItem() != pos) {
                viewPager.setCurrentItem(pos);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Search screens swap the menu and reload the selected tab; other screens retitle and refresh
     * theirs. Both then show any pending hint.
     */
    @Override
    public void onPageSelected(int position) {
        if (isSearchActivity) {
            updateMenu(position);
            reloadData(position);
        } else {
            doConvFriendAction(position);
        }
        prepareHint(position);
    }

    /**
     * Casts this to SearchActivity when isSearchActivity is set and to ConversationFriendActivity
     * otherwise, so only those subclasses can receive page selections here.
     */
    public void prepareHint(int position) {
        SharedPreferences mPrefs = getSharedPreferences
                ("hintsPreferences", Context.MODE_PRIVATE);
        HintPresenter hint = new HintPresenter(mPrefs);
        // Removes any hint still showing before deciding whether the new page has one.
        hint.cancelHintView();
        if (isSearchActivity) {
            if (hint.checkShowHintSearch(position)) {
                hint.prepareSearchHintView(((SearchActivity)this), position);
            }
        } else {
            if (hint.checkShowHintConvFriend(position)) {
                hint.prepareConvFriendHintView(((ConversationFriendActivity)this), position);
            }
        }
    }

    /**
     * Tab 0 is conversations and tab 1 is friends, matching requestAdpater. A fragment is
     * refreshed only while visible, since hidden ones have no view to update.
     */
    private void doConvFriendAction(int position) {
        setTitle(viewPager.getAdapter().getPageTitle(position));
        TabsAdapter adapter = (TabsAdapter) viewPager.getAdapter();
        Fragment frag = adapter.getItem(position);
        if (position == 0){
            ((EvrevioApplication) getApplication()).trackScreenView("Mensajes");
            ConversationFragment convFrag = (ConversationFragment) frag;
            if (convFrag != null && convFrag.isVisible()){
                convFrag.updateConvList();
            }
        } else if (position == 1) {
            ((EvrevioApplication) getApplication()).trackScreenView("Amigos");
            FriendFragment fragment = (FriendFragment) frag;
            if (fragment != null && fragment.isVisible()) {
                fragment.updateFriendList(this);
            }
        }
    }

    /**
     * The single menu item always has id 0, so it is removed and re-added: channel search on tab 2
     * and filters elsewhere. onOptionsItemSelected handles both through id 0.
     */
    private void updateMenu(int position) {
        if (mMenu != null) {
            if (position == 2) {
                mMenu.removeItem(0);
                mMenu.add(0, 0, 0, R.string.buscar_canal).setIcon(R.drawable.ic_white_search)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                mMenu.removeItem(0);
                mMenu.add(0, 0, 0, R.string.filtros).setIcon(R.drawable.ic_white_filter_list)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }

    /**
     * Tab 1, moments, is reached through the default branch. Each case casts the fragment to the
     * type requestAdpater placed at that index.
     */
    private void reloadData(int position) {
        TabsAdapter adapter = (TabsAdapter) viewPager.getAdapter();
        Fragment frag = adapter.getItem(position);
        switch (position) {
            case 0:
                ((EvrevioApplication) getApplication()).trackScreenView("Búsqueda personas");
                ((SearchPeopleFragment) frag).reloaData();
                break;
            case 2:
                ((EvrevioApplication) getApplication()).trackScreenView("Búsqueda canales");
                ((SearchChannelFragment) frag).reloaData();
                break;
            default:
                ((EvrevioApplication) getApplication()).trackScreenView("Búsqueda Moments");
                ((SearchMomentFragment) frag).reloaData();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Only search screens keep the menu and add the id 0 item that updateMenu swaps later; other
     * screens show an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (isSearchActivity) {
            mMenu = menu;
            mMenu.add(0, 0, 0, R.string.filtrar).setIcon(R.drawable.ic_white_filter_list)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    /**
     * The channels tab, index 2, gets the channel filter; the people and moments tabs share the
     * sex and age filter.
     */
    public void requestFilterDialog() {
        FilterPresenter filterPresenter = new FilterPresenter(this);
        if (viewPager.getCurrentItem() != 2) {
            filterPresenter.showSexAgeFilter();
        } else {
            filterPresenter.showChannelFilter();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                requestFilterDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
