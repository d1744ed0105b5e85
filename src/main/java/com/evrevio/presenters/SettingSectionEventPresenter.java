package com.evrevio.presenters;

import android.view.View;
import android.widget.Toast;

import com.evrevio.R;
import com.evrevio.activity.SettingsActivity;
import com.evrevio.managers.BlockListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Blocks;
import com.evrevio.model.NotifPrefs;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.sharedprefs.SharedPrefManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles clicks on the settings headers and opens or closes sections through the animator
 * presenter, which this class creates and owns. It also holds the notification preferences that
 * are being edited.
 */
public class SettingSectionEventPresenter implements View.OnClickListener {
  //region --> Instance Global Vars
  // --> Refers to activity
  private SettingsActivity mSettingsAct = null;
  // --> Blocked User list
  public ArrayList<String> mUserBlock = new ArrayList<>();
  // --> Animator Presenter
  public SettingSectionAnimatorPresenter mSettingsSectionAnim = null;
  // --> Settings control vars
  public boolean mIsChangeConf = false;
  // --> Notification presets object
  public NotifPrefs mNotifPrefs = null;
  private SharedPrefManager mSharedPrefMan;
  // --> Privacity section vars
  public int mUserRecyclerTotalHeight;                            // Hold blocked user recycler height
  // --> Event objects
  public NotificationOnClick mNotifEvents;
  public PrivacidadOnClick mPrivEvents;
  public CuentaOnClick mCuentaEvents;
  public SearchPrefonOnClick mSearchPrefEvents;
  // endregion

  //region --> Constructors
  public SettingSectionEventPresenter(SettingsActivity settingsActivity) {
    mSettingsAct = settingsActivity;
    mSharedPrefMan = new SharedPrefManager(mSettingsAct);
    mNotifEvents = new NotificationOnClick();
    mPrivEvents = new PrivacidadOnClick();
    mCuentaEvents = new CuentaOnClick();
    mSearchPrefEvents = new SearchPrefonOnClick();
    mSettingsSectionAnim = new SettingSectionAnimatorPresenter(mSettingsAct);
    // The preferences are loaded once at construction. Later edits replace mNotifPrefs only in
    // memory.
    readSettings(); //Read the shared pref file.
  }
  //endregion

  // region --> Instance Methods

  /***
   * Read default settings
   */
  public void readSettings() {
    mNotifPrefs = mSharedPrefMan.getNotifPrefs();
  }

  /**
   * Set different conf to the views elements
   */
  public void setSettings() {
    // --> Set first selected item of notifications section
    mSettingsAct.setFirstCheckNotif();
  }

  /**
   * Checks values and update the settings
   */
  synchronized public void saveSettings(EvrevioNotifs  notifsGroup,EvrevioNotifs  notifspeople) {
    // The calls run in a fixed order: block changes first, then the group notification file, then
    // the people notification file. Each file sits under the app base directory.
    requestUserBlockedChange();                    // Update the user blocked.
    // The method is synchronized so that two concurrent saves cannot interleave their writes to
    // the same JSON files.
    File fileGroups = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mSettingsAct), "ChannelsNotifs.json");// create group notifs file
    EvrevioUtils.getInstance().updateFile(notifsGroup, fileGroups);
    File filePeople = new File(EvrevioUtils.getInstance().getFileBaseDirPath(mSettingsAct), "PeopleNotifs.json");// create people notifs file
    EvrevioUtils.getInstance().updateFile(notifspeople, filePeople);
  }

  // region --> User Block methods

  /***
   * Request user blocked list to be changed
   */
  public void requestUserBlockedChange() {
    // todo -> implement the method of change of blocks
  }
  // endregion

  // region --> User Block list reduce
  public void expandUserBlockList() {
    // --> Expand section
    mSettingsSectionAnim.expandColapseSection(R.id.act_settings_privacidad_header, mSettingsSectionAnim.DURATION_SORT);
    // --> Rotate arrow
    mSettingsSectionAnim.rotateArrow(R.id.act_settings_privacidad_button);
  }
  /***
   * Contract the user block recycler list
   */
  public void reduceUserBlockList() {
     // The call goes to the animator, which resizes the privacy section to the current recycler
     // height.
     mSettingsSectionAnim.reduceUserBlock();
  }
  // endregion

  // region --> Event Handlers

  /***
   * Event of the on click of all elements
   *
   * @param viewAux view where the event was triggered
   */
  @Override
  public void onClick(View viewAux) {
    switch (viewAux.getId()) {
      case R.id.act_settings_notification_header:
        // --> Prepare items
        mSettingsAct.prepareNotificationItems();
        setSettings();                                   // loading up the current values
        // --> Expand section
        mSettingsSectionAnim.expandColapseSection(viewAux.getId(), mSettingsSectionAnim.DURATION_LONG);
        // --> Rotate arrow
        mSettingsSectionAnim.rotateArrow(R.id.act_settings_notification_button);
        break;
      case R.id.act_settings_privacidad_header:
        // --> Prepare items
        mSettingsAct.preparePrivacidadItems();  // Loading up the blocked user list
        // The section opens only when the adapter has items. If it has none, a toast is shown and
        // no flag or arrow changes.
        if(mSettingsAct.mUserBlockRecycler.getAdapter().getItemCount()>0) {
          // --> Expand section
          mSettingsSectionAnim.expandColapseSection(R.id.act_settings_privacidad_header, mSettingsSectionAnim.DURATION_SORT);
          // --> Nothing to show: keep the section marked as collapsed
          if(mUserRecyclerTotalHeight==0){mSettingsSectionAnim.mIsPrivacidadExpanded=false;break;}
          // --> Rotate arrow
          mSettingsSectionAnim.rotateArrow(R.id.act_settings_privacidad_button);
        }else{
          // The collapse step and the expand step both use mUserRecyclerTotalHeight. When that
          // height is 0 the toggle still runs, but the expanded flag is forced back to false and
          // the arrow is not turned.
          Toast.makeText(mSettingsAct,"Aún sin bloqueados.\nAquí aparecerán las personas bloqueados",Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.act_settings_cuenta_header:
        // --> Prepare items
        mSettingsAct.prepareCuentaItems();
        // --> Expand section
        mSettingsSectionAnim.expandColapseSection(viewAux.getId(), mSettingsSectionAnim.DURATION_SORT);
        // --> Rotate arrow
        mSettingsSectionAnim.rotateArrow(R.id.act_settings_cuenta_button);
        break;
      case R.id.act_settings_searchpref_header:
        // --> Prepare items
        mSettingsAct.prepareSearchPrefItems();
        // --> Expand section
        mSettingsSectionAnim.expandColapseSection(viewAux.getId(), mSettingsSectionAnim.DURATION_SORT);
        // --> Rotate arrow
        mSettingsSectionAnim.rotateArrow(R.id.act_settings_searchpref_button);
        break;
      // An id of -1 is the id of a view that has no id set. Here it maps to back navigation.
      case View.NO_ID:
        mSettingsAct.onBackPressed();
        break;
    }
  }
  // endregion

  // region --> Nested event classes

  /***
   * --> Event class of the notification elements
   */
  public class NotificationOnClick implements View.OnClickListener {
    NotificationOnClick() {}

    @Override
    public void onClick(View viewAux) {
      mSettingsAct.checkNotificationItems(viewAux.getId());              // Calling function that control check values

      // The mode is rebuilt from the checkboxes on every click. Later checks override earlier
      // ones, so "all" beats "channel", and "channel" beats "unknown". Within each group, both
      // boxes checked gives its own combined code.
      mNotifPrefs = new NotifPrefs();
      mNotifPrefs.mNotifMode=NotifPrefs.ALL_ACTIVE;                                           // Resset the build of notif prefs.
      if(mSettingsAct.mUnknowSilentCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.UNKNOWN_SILENT;  }
      if(mSettingsAct.mUnknowCancelCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.UNKNOWN_CANCEL;  }
      if(mSettingsAct.mUnknowCancelCheck.isChecked() && mSettingsAct.mUnknowSilentCheck.isChecked()){mNotifPrefs.mNotifMode=NotifPrefs.UNKNOWN_CANCEL_SILENT;}
      if(mSettingsAct.mChannelSilentCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.CHANNEL_SILENT;  }
      if(mSettingsAct.mChannelCancelCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.CHANNEL_CANCEL;  }
      if(mSettingsAct.mChannelCancelCheck.isChecked() && mSettingsAct.mChannelSilentCheck.isChecked()){mNotifPrefs.mNotifMode=NotifPrefs.CHANNEL_CANCEL_SILENT;}
      if(mSettingsAct.mAllSilentCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.ALL_SILENT;  }
      if(mSettingsAct.mAllCancelCheck.isChecked()){mNotifPrefs.mNotifMode = NotifPrefs.ALL_CANCEL;  }
      if(mSettingsAct.mAllSilentCheck.isChecked() && mSettingsAct.mAllCancelCheck.isChecked()){mNotifPrefs.mNotifMode=NotifPrefs.ALL_CANCEL_SILENT;}
      // This only marks that there are pending changes and shows the accept button. Nothing is
      // saved until saveSettings is called.
      mIsChangeConf=true;                                                // Delivery info ready to changed or update;
      mSettingsAct.showAcceptChangeButton();
    }
  }
  class PrivacidadOnClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
  }
  class CuentaOnClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {

    }
  }
  class SearchPrefonOnClick implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }
  }
//endregion


  public Blocks getBlocks() {
    return BlockListManager.getInstance().getBlocks(mSettingsAct);
  }

  // endregion



}
