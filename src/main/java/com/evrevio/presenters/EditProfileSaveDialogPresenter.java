/*
 * Builds and shows, from its constructor, the confirmation dialog for leaving the profile editor
 * with changes. Either button cancels the dialog, clears the editor's change flag and finishes the
 * activity; the save button first runs the editor presenter's saveEditProfile.
 */
package com.evrevio.presenters;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evrevio.R;
import com.evrevio.activity.EditProfileActivity;
import com.evrevio.sharedprefs.SharedPrefManager;

public class EditProfileSaveDialogPresenter {
	public View mFilterParent = null;

	TextView mCancelText = null;
	TextView mSaveText = null;
	TextView mText1 = null;
	AlertDialog mAlertSave = null;

	EditProfileActivity mSettingsAct = null;
	SharedPrefManager mSharedPrefMan = null;

	/**
	 * Views and listeners are wired before show(). mAlertSave is set by show() before any click
	 * can reach it.
	 */
	public EditProfileSaveDialogPresenter(EditProfileActivity mActivity) {
		mSettingsAct = mActivity;
		mSharedPrefMan = new SharedPrefManager(mSettingsAct);
		mFilterParent = mSettingsAct.getLayoutInflater().inflate(R.layout.item_settings_save_dialog, null);
		prepareViews();
		AlertDialog.Builder mOpiniondialog = new AlertDialog.Builder(mSettingsAct);
		mOpiniondialog.setView(mFilterParent);
		mAlertSave = mOpiniondialog.show();
	}

	public void prepareViews() {
		mCancelText = (TextView) mFilterParent.findViewById(R.id.item_settings_save_cancel_text);
		mSaveText = (TextView) mFilterParent.findViewById(R.id.item_settings_save_text);
		mText1 = (TextView) mFilterParent.findViewById(R.id.item_settings_save_text_view1);
		mText1.setText(R.string.cambios_perfil);
		
		View.OnClickListener mOnClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertSave.cancel();
				// Only the save button saves; the cancel button goes straight to finishing, which
				// drops the edits.
				switch (v.getId()) {
				case R.id.item_settings_save_text:
					saveSettings();
					break;
				}
				mSettingsAct.mEditProfilePresenter.mIsProfileInfoChange = false;
				mSettingsAct.finish();
			}
		};

		mCancelText.setOnClickListener(mOnClick);
		mSaveText.setOnClickListener(mOnClick);
	}

	public void saveSettings() {
		mSettingsAct.mEditProfilePresenter.saveEditProfile();
		mSettingsAct.mEditProfilePresenter.mIsProfileInfoChange = false;
	}
}
