/*
 * A settings screen with four collapsible sections: notifications, privacy, account and search
 * preferences. Each section's content is inflated into its parent view on the first prepare call
 * and reused after that, and SettingSectionEventPresenter handles the clicks. Two notification
 * preference objects are loaded from ChannelsNotifs.json and PeopleNotifs.json, and the
 * notification checkboxes both mirror and edit them. Any change adds an Accept menu item, and
 * leaving with unsaved changes opens a save dialog instead. A local broadcast receiver handles the
 * result of account deletion ("unregister") and refreshes of the block list ("update_blocks").
 */
package com.evrevio.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevio.R;
import com.evrevio.adapters.BlockAdapter;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.presenters.FilterPresenter;
import com.evrevio.presenters.SettingSectionEventPresenter;
import com.evrevio.presenters.SettingsSaveDialogPresenter;
import com.evrevio.services.gcm.RegistrationIntentService;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mMenu;
    /**
     * Preferences for channel (group) notifications, loaded in onCreate. checkNotificationItems
     * writes the checkbox state into it.
     */
    public EvrevioNotifs notifsGroup;
    public EvrevioNotifs notifsPeople;
    public FilterPresenter mFilterPresenter;

    public View mNotificationParent = null;
    public CheckBox mAllSilentCheck = null;
    public CheckBox mAllCancelCheck = null;
    public CheckBox mUnknowSilentCheck = null;
    public CheckBox mUnknowCancelCheck = null;
    public CheckBox mChannelSilentCheck = null;
    public CheckBox mChannelCancelCheck = null;
    public View mPrivacidadParent = null;
    public View mCuentaParent = null;
    public View mSearchPrefParent = null;
    public View mNotificationItems = null;
    public View mPrivacidadItems = null;
    public View mCuentaItems = null;
    public View mSearchPrefItems = null;
    public RecyclerView mUserBlockRecycler = null;
    public SettingSectionEventPresenter mSettingEventPresenter = null;
    /**
     * True while the Accept item with id 0 is in the menu, which keeps showAcceptChangeButton and
     * hideAcceptButton in step with the menu.
     */
    public boolean mIsAcceptButton = false;
    public View mCuentaDeleteParent = null;
    public AlertDialog mAlertCuentaDelete = null;
    private BroadcastReceiver mBroadcastReceiver;
    private BlockAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);
        // The order matters: setOnClicks uses both mToolbar from prepareToolbar and
        // mSettingEventPresenter from injectPresenters, so either call run later would register
        // null listeners or fail.
        prepareToolbar();
        injectPresenters();
        setOnClicks();
        setStatusBarColor(getResources().getColor(R.color.purple_medium));
        // Both files are read from the same base directory that the receiver below uses for
        // UserData.json.
        File fileGroup = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), "ChannelsNotifs.json");
        notifsGroup = EvrevioUtils.getInstance().getNotifications(fileGroup);
        File filePeople = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), "PeopleNotifs.json");
        notifsPeople = EvrevioUtils.getInstance().getNotifications(filePeople);
        mBroadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // On a successful unregister, the cached user data is cleared and its file
                // deleted. The splash screen is then started with CLEAR_TASK, so no older screen
                // stays on the back stack. A failed result only shows a toast, and an intent
                // without extras is ignored.
                if ("unregister".equals(intent.getAction())) {
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().getBoolean("success")) {
                            UserDataManager.getInstance().setDataNull();
                            File userManagerFile = new File(EvrevioUtils.getInstance().getFileBaseDirPath(context), "UserData.json");
                            userManagerFile.delete();
                            Intent splashActivityIntent = new Intent(SettingsActivity.this, SplashActivity.class);
                            splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            SettingsActivity.this.startActivity(splashActivityIntent);
                            SettingsActivity.this.finish();
                            Toast.makeText(context, R.string.toast_account_cancel_success, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(context, R.string.toast_error_canceling_account, Toast.LENGTH_SHORT).show();
                    }
                }else if ("update_blocks".equals(intent.getAction())){
                    // adapter stays null until the privacy section has been opened, so an earlier
                    // "update_blocks" broadcast has nothing to refresh.
                    if (adapter!=null) {
                        adapter.updateBlockList();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("unregister");
        filter.addAction("update_blocks");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Registered in onCreate and unregistered here, so a result that arrives while the screen
        // is paused or stopped is still handled.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public void prepareToolbar (){
        mToolbar = (Toolbar) findViewById(R.id.include_toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_white_arrow_back);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void injectPresenters () {
        mSettingEventPresenter = new SettingSectionEventPresenter(this);
        // prepareSearchPrefItems runs the same lookup, so the parent view is found only once.
        if (mSearchPrefParent == null)
            mSearchPrefParent = findViewById(R.id.act_settings_searchpref_parent);
        mFilterPresenter = new FilterPresenter(this, mSearchPrefParent);
    }

    public void setOnClicks () {
        // The toolbar, its navigation icon and all four section headers share one listener, which
        // tells them apart by view.
        mToolbar.setOnClickListener(mSettingEventPresenter);
        mToolbar.setNavigationOnClickListener(mSettingEventPresenter);
        findViewById(R.id.act_settings_notification_header).setOnClickListener(mSettingEventPresenter);
        findViewById(R.id.act_settings_privacidad_header).setOnClickListener(mSettingEventPresenter);
        findViewById(R.id.act_settings_cuenta_header).setOnClickListener(mSettingEventPresenter);
        findViewById(R.id.act_settings_searchpref_header).setOnClickListener(mSettingEventPresenter);
    }

    @Override
    public void onBackPressed () {
        // Pending changes consume the back press: the save dialog presenter is created and the
        // activity stays open. Without changes, the activity closes as usual.
        if (mSettingEventPresenter.mIsChangeConf) {
            new SettingsSaveDialogPresenter(this);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is only stored, not inflated. It starts empty, and showAcceptChangeButton adds
        // to it later.
        mMenu = menu;
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        switch (item.getItemId()) {
            // Id 0 is the Accept item added in showAcceptChangeButton. It opens the save dialog
            // only while changes are pending, and the event is reported as handled either way.
            case 0:
                if (mSettingEventPresenter.mIsChangeConf) {
                    new SettingsSaveDialogPresenter(this);
                }
                break;
            // The toolbar up arrow goes through onBackPressed, so it is subject to the same
            // unsaved-change check.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

    public void showAcceptChangeButton () {
        // The flag stops a second Accept item from being added. hideAcceptButton resets it, so
        // the next change shows the item again.
        if (! mIsAcceptButton) {
            // The group, item id and order are all 0. The Accept item is found by id 0 both in
            // onOptionsItemSelected and in removeItem in hideAcceptButton. mMenu must already be
            // set by onCreateOptionsMenu.
            mMenu.add(0, 0, 0, "Accept").setIcon(R.drawable.ic_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mSettingEventPresenter.mIsChangeConf = true;
            mIsAcceptButton = true;
        }
    }

    public void hideAcceptButton () {
        // Removing id 0 when the item is absent has no effect, so this can be called whether or
        // not the button is showing.
        mMenu.removeItem(0);
        mSettingEventPresenter.mIsChangeConf = false;
        mIsAcceptButton = false;
    }


    // Methods for Notification items
    public void prepareNotificationItems () {
        // The section is inflated only once, and the null check on mNotificationItems guards every
        // later call. The checkbox fields stay null until this runs, so setFirstCheckNotif and
        // checkNotificationItems depend on it.
        if (mNotificationItems == null) {
            mNotificationParent = findViewById(R.id.act_settings_notification_parent);
            mNotificationParent.setClickable(true);
            // With attachToRoot set to true, inflate returns the parent rather than the new
            // layout's root. mNotificationItems therefore refers to mNotificationParent itself,
            // and the lookups below search within it.
            mNotificationItems = getLayoutInflater().inflate(R.layout.item_settings_notificationes, (ViewGroup) mNotificationParent,true);
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, R.id.act_settings_notification_header);
            mNotificationItems.findViewById(R.id.sets_notifications_main).setLayoutParams(layoutParms);
            mAllSilentCheck = (CheckBox) mNotificationItems.findViewById(R.id.silenciar_todas_switch);
            mAllCancelCheck =(CheckBox) mNotificationItems.findViewById(R.id.cancelar_todas_switch);
            mUnknowSilentCheck =(CheckBox) mNotificationItems.findViewById(R.id.desconocidos_silenciar_switch);
            mUnknowCancelCheck =(CheckBox) mNotificationItems.findViewById(R.id.desconocidos_cancelar_switch);
            mChannelSilentCheck =(CheckBox) mNotificationItems.findViewById(R.id.notif_channel_silenciar_switch);
            mChannelCancelCheck =(CheckBox) mNotificationItems.findViewById(R.id.notif_channel_cancelar_switch);
            // All six boxes share the presenter's notification listener, which is expected to pass
            // the clicked view's id on to checkNotificationItems.
            mAllSilentCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
            mAllCancelCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
            mUnknowSilentCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
            mUnknowCancelCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
            mChannelSilentCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
            mChannelCancelCheck.setOnClickListener(mSettingEventPresenter.mNotifEvents);
        }
    }
    
    /**
     * Needs prepareNotificationItems first, or the checkbox fields are null. The two "all" boxes
     * are checked only when the matching flag is set in both preference objects.
     */
    public void setFirstCheckNotif () {

            // Each of the first four branches covers a shape the "all" boxes can show directly:
            // everything on, both silenced, both canceled, or everything off. Any other mix goes
            // to the final branch.
            if (notifsGroup.notifsCanceled && notifsGroup.notifsSilenced && notifsPeople.notifsSilenced && notifsPeople.notifsCanceled) {
                mAllSilentCheck.setChecked(true);
                mAllCancelCheck.setChecked(true);
                mUnknowSilentCheck.setChecked(true);
                mUnknowCancelCheck.setChecked(true);
                mChannelSilentCheck.setChecked(true);
                mChannelCancelCheck.setChecked(true);
            }else if (notifsGroup.notifsSilenced && notifsPeople.notifsSilenced) {
                mAllSilentCheck.setChecked(true);
                mUnknowSilentCheck.setChecked(true);
                mChannelSilentCheck.setChecked(true);
                mUnknowCancelCheck.setChecked(notifsPeople.notifsCanceled);
                mChannelCancelCheck.setChecked(notifsGroup.notifsCanceled);
            }else if (notifsGroup.notifsCanceled && notifsPeople.notifsCanceled) {
                mAllCancelCheck.setChecked(true);
                mUnknowCancelCheck.setChecked(true);
                mChannelCancelCheck.setChecked(true);
                mUnknowSilentCheck.setChecked(notifsPeople.notifsSilenced);
                mChannelSilentCheck.setChecked(notifsGroup.notifsSilenced);
            }else if (!notifsGroup.notifsCanceled && !notifsGroup.notifsSilenced && !notifsPeople.notifsCanceled && !notifsPeople.notifsSilenced){
                mAllSilentCheck.setChecked(false);
                mAllCancelCheck.setChecked(false);
                mUnknowSilentCheck.setChecked(false);
                mUnknowCancelCheck.setChecked(false);
                mChannelSilentCheck.setChecked(false);
                mChannelCancelCheck.setChecked(false);
            }else {
                // The final branch only ever checks boxes: it never unchecks them and never
                // touches the "all" boxes. For example, with group silenced but not canceled and
                // people canceled but not silenced, no earlier branch matches. Here channel-silent
                // and unknown-cancel become checked, and the rest keep their layout state.
                if (notifsGroup.notifsSilenced && !notifsGroup.notifsCanceled)
                    mChannelSilentCheck.setChecked(true);
                else if (notifsGroup.notifsCanceled && !notifsGroup.notifsSilenced)
                    mChannelCancelCheck.setChecked(true);
                else if (notifsGroup.notifsCanceled && notifsGroup.notifsSilenced){
                    mChannelSilentCheck.setChecked(true);
                    mChannelCancelCheck.setChecked(true);
                }
                if (notifsPeople.notifsSilenced)
                    mUnknowSilentCheck.setChecked(true);
                if (notifsPeople.notifsCanceled)
                    mUnknowCancelCheck.setChecked(true);
            }

    }

    public void checkNotificationItems (int index) {
        // index is the clicked checkbox's view id, and the box already holds its new state when
        // this runs. An "all" box copies its state to both sub-boxes and to both preference
        // objects. A sub-box updates only its own object.
        CheckBox checkAux = (CheckBox) mNotificationItems.findViewById(index);
        switch (index) {
            // Setting the "all" box from itself again has no effect, but it keeps the three boxes
            // written together.
            case R.id.silenciar_todas_switch:
                mAllSilentCheck.setChecked(checkAux.isChecked());
                mUnknowSilentCheck.setChecked(checkAux.isChecked());
                mChannelSilentCheck.setChecked(checkAux.isChecked());
                notifsGroup.notifsSilenced = checkAux.isChecked();
                notifsPeople.notifsSilenced = checkAux.isChecked();
                break;

            case R.id.cancelar_todas_switch:
                mAllCancelCheck.setChecked(checkAux.isChecked());
                mUnknowCancelCheck.setChecked(checkAux.isChecked());
                mChannelCancelCheck.setChecked(checkAux.isChecked());
                notifsGroup.notifsCanceled = checkAux.isChecked();
                notifsPeople.notifsCanceled = checkAux.isChecked();
                break;

            case R.id.desconocidos_silenciar_switch:
                // The matching "all" box shows checked only when both its sub-boxes are checked.
                // For example, if channel-silent is already checked and unknown-silent is now
                // checked, all-silent becomes checked and notifsPeople.notifsSilenced is set to
                // true. Unchecking either sub-box clears all-silent again.
                if (checkAux.isChecked() && mChannelSilentCheck.isChecked())
                    mAllSilentCheck.setChecked(true);
                else
                    mAllSilentCheck.setChecked(false);
                notifsPeople.notifsSilenced = checkAux.isChecked();
                break;

            case R.id.desconocidos_cancelar_switch:
                if (checkAux.isChecked() && mChannelCancelCheck.isChecked())
                    mAllCancelCheck.setChecked(true);
                else
                    mAllCancelCheck.setChecked(false);
                notifsPeople.notifsCanceled = checkAux.isChecked();
                break;

            case R.id.notif_channel_silenciar_switch:
                if (checkAux.isChecked() && mUnknowSilentCheck.isChecked())
                    mAllSilentCheck.setChecked(true);
                else
                    mAllSilentCheck.setChecked(false);
                notifsGroup.notifsSilenced = checkAux.isChecked();
                break;

            case R.id.notif_channel_cancelar_switch:
                if (checkAux.isChecked() && mUnknowCancelCheck.isChecked()) {
                    mAllCancelCheck.setChecked(true);
                }
                else
                    mAllCancelCheck.setChecked(false);
                notifsGroup.notifsCanceled = checkAux.isChecked();
                break;
        }
    }

    // Methods for Privacidad items
    public void preparePrivacidadItems () {
        if (mPrivacidadItems == null) {
            mPrivacidadParent = findViewById(R.id.item_settings_privacidad_parent);
            mPrivacidadItems = getLayoutInflater().inflate(R.layout.item_settings_privacidad, (ViewGroup) mPrivacidadParent, true);
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, R.id.act_settings_privacidad_header);
            final View mainLayout = mPrivacidadItems.findViewById(R.id.item_settings_privacidad_main);
            mainLayout.setLayoutParams(layoutParms);
            // The recycler and its adapter are created once. adapter is the field that the
            // "update_blocks" broadcast refreshes.
            if (mUserBlockRecycler == null) {
                mUserBlockRecycler = (RecyclerView) findViewById(R.id.item_settings_privacidad_user_block_recyclerview);
                mUserBlockRecycler.setLayoutManager(new LinearLayoutManager(mUserBlockRecycler.getContext()));
                adapter = new BlockAdapter(this, mSettingEventPresenter.getBlocks());
                mUserBlockRecycler.setAdapter(adapter);
            }
            // The list height is only known after layout, so the listener runs on each layout pass
            // until rows exist. The height is then the first row's measured height times the row
            // count, so 3 rows of 60 px give 180. The listener removes itself only once that value
            // is non-zero and then expands the list. An empty block list keeps it registered.
            mUserBlockRecycler.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mUserBlockRecycler.getChildCount() > 0) {
                                mSettingEventPresenter.mUserRecyclerTotalHeight = mUserBlockRecycler.getChildAt(0).getMeasuredHeight() * mUserBlockRecycler.getChildCount();
                                if (mSettingEventPresenter.mUserRecyclerTotalHeight != 0) {
                                    mUserBlockRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mSettingEventPresenter.expandUserBlockList();
                                }
                            }
                        }
                    });
        }
    }


    // Methods for Cuenta items
    public void prepareCuentaItems () {
        // The account section holds one clickable entry, the email text. Tapping it asks for
        // confirmation before the account is deleted.
        if (mCuentaItems == null) {
            mCuentaParent = findViewById(R.id.act_settings_cuenta_parent);
            mCuentaItems = getLayoutInflater().inflate(R.layout.item_settings_cuenta, (ViewGroup) mCuentaParent,true);
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, R.id.act_settings_cuenta_header);
            mCuentaItems.findViewById(R.id.item_settings_cuenta_main).setLayoutParams(layoutParms);
            mCuentaItems.findViewById(R.id.item_settings_cuenta_email_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap inflates a fresh dialog view from the save dialog layout and
                    // relabels its texts for account deletion. The view and the dialog are stored
                    // in fields so the button listener below can close the dialog.
                    mCuentaDeleteParent = getLayoutInflater().inflate(R.layout.item_settings_save_dialog, null);
                    ((TextView)mCuentaDeleteParent.findViewById(R.id.item_settings_save_text_view1)).setText(R.string.borrar_cuenta_dialog_title);
                    ((TextView) mCuentaDeleteParent.findViewById(R.id.item_settings_save_text_view2)).setText(R.string.borrar_cuenta_dialog_txt);
                    ((TextView) mCuentaDeleteParent.findViewById(R.id.item_settings_save_cancel_text)).setText(R.string.cancelar);
                    ((TextView) mCuentaDeleteParent.findViewById(R.id.item_settings_save_text)).setText(R.string.eliminar);
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setView(mCuentaDeleteParent);
                    mAlertCuentaDelete = builder.show();
                    View.OnClickListener mOnClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mAlertCuentaDelete.cancel();
                            // Both buttons close the dialog, but only the delete button starts the
                            // service with the "unregister" action. The outcome arrives later
                            // through the broadcast receiver registered in onCreate.
                            if (view.getId() == R.id.item_settings_save_text) {
                                Intent serviceIntent = new Intent(SettingsActivity.this, RegistrationIntentService.class);
                                serviceIntent.setAction("unregister");
                                startService(serviceIntent);
                            }
                        }
                    };
                    mCuentaDeleteParent.findViewById(R.id.item_settings_save_cancel_text).setOnClickListener(mOnClick);
                    mCuentaDeleteParent.findViewById(R.id.item_settings_save_text).setOnClickListener(mOnClick);
                }
            });
        }
    }

    public void prepareSearchPrefItems () {
        if (mSearchPrefItems == null) {
            // On first expansion this replaces the FilterPresenter created in injectPresenters
            // with a new one for the same parent. Its mFilterParent then becomes the section's
            // content view.
            mSearchPrefParent = findViewById(R.id.act_settings_searchpref_parent);
            mFilterPresenter = new FilterPresenter(SettingsActivity.this, mSearchPrefParent);
            mFilterPresenter.showSexAgeFilter();
            mSearchPrefItems = mFilterPresenter.mFilterParent;
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, R.id.act_settings_searchpref_header);
            final View mainLayout = mSearchPrefItems.findViewById(R.id.item_settings_searchpref_main);
            mainLayout.setLayoutParams(layoutParms);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor (int color) {
        // On versions before Lollipop the call does nothing and the status bar keeps its theme
        // color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }
}
