/*
 * Shows a two-button save prompt over a SettingsActivity as soon as the presenter is constructed.
 * The constructor inflates the dialog layout, wires both buttons through prepareViews, then shows
 * the dialog. Either button closes it, clears the event presenter's mIsChangeConf flag and calls
 * the activity's onBackPressed. Only the save button first writes settings through the activity's
 * event and filter presenters.
 */
package com.evrevio.presenters;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evrevio.R;
import com.evrevio.activity.SettingsActivity;
import com.evrevio.model.EvrevioNotifs;

public class SettingsSaveDialogPresenter {

    public View mFilterParent = null;

    private AlertDialog mAlertSave = null;
    private SettingsActivity mSettingsAct = null;


    public SettingsSaveDialogPresenter(SettingsActivity mActivity) {
        mSettingsAct = mActivity;

        // Inflated with no parent because the AlertDialog, not a view tree, hosts it.
        mFilterParent = mSettingsAct.getLayoutInflater().inflate(R.layout.item_settings_save_dialog, null);
        prepareViews();
        AlertDialog.Builder builder = new AlertDialog.Builder(mSettingsAct);
        builder.setView(mFilterParent);
        // The listener reads mAlertSave only when clicked, which is after this assignment, so
        // wiring the buttons before the dialog exists works.
        mAlertSave = builder.show();

    }

    public void prepareViews() {
        final TextView mCancelText = (TextView) mFilterParent.findViewById(R.id.item_settings_save_cancel_text);
        final TextView mSaveText = (TextView) mFilterParent.findViewById(R.id.item_settings_save_text);

        // One listener serves both buttons and tells them apart by view id.
        View.OnClickListener mOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertSave.cancel();
                if (v.getId() == R.id.item_settings_save_text)
                    saveSettings(mSettingsAct.notifsGroup, mSettingsAct.notifsPeople);
                // Cleared on both paths, so a discarded change is no longer flagged once the
                // activity goes back.
                mSettingsAct.mSettingEventPresenter.mIsChangeConf = false;
                mSettingsAct.onBackPressed();
            }
        };

        mCancelText.setOnClickListener(mOnClick);
        mSaveText.setOnClickListener(mOnClick);
    }

    /**
     * Event settings are written before filter settings, then the change flag is reset.
     */
    public void saveSettings(EvrevioNotifs gNot, EvrevioNotifs pNot) {
        mSettingsAct.mSettingEventPresenter.saveSettings(gNot, pNot);
        mSettingsAct.mFilterPresenter.saveSettings();
        mSettingsAct.mSettingEventPresenter.mIsChangeConf = false;
    }
}
