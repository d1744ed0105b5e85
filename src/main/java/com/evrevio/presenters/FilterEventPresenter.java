/*
 * Handles clicks inside the filter dialogs that FilterPresenter shows, reading and writing that
 * presenter's dialog, views and filter data. Cancel buttons just close the dialog, and the channel
 * button runs a get_channels search. The sex options switch the selected views. The filter button
 * saves if asked, then searches again. mIsSettingActivity decides whether mAuxActivity is cast to
 * SettingsActivity or SearchActivity.
 */
package com.evrevio.presenters;

import android.text.TextUtils;
import android.view.View;

import com.evrevio.R;
import com.evrevio.activity.SearchActivity;
import com.evrevio.activity.SettingsActivity;

public class FilterEventPresenter implements View.OnClickListener {
	public FilterPresenter mFilterPresenter = null;
	
	public FilterEventPresenter(FilterPresenter mFilterPresent) {
		mFilterPresenter = mFilterPresent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_search_channel_filter_cancel_text:
		case R.id.item_settings_searchpref_cancel_text:
			mFilterPresenter.mAlertFilter.cancel();
			break;
		case R.id.item_search_channel_filter_search_text:
			mFilterPresenter.mFilterData.mChannelName = mFilterPresenter.mEditChannel.getText().toString();
			// Trimming runs before the emptiness check, so a name of only spaces starts no search,
			// though the dialog still closes.
			if(mFilterPresenter.mFilterData.mChannelName.length() > 0 ){
				mFilterPresenter.mFilterData.mChannelName = mFilterPresenter.mFilterData.mChannelName.trim();
			}
			if(!TextUtils.isEmpty(mFilterPresenter.mFilterData.mChannelName)){//no search for an empty channel name
				mFilterPresenter.newFilteredSearch("get_channels",mFilterPresenter.mFilterData.mChannelName );
			}
			mFilterPresenter.mAlertFilter.cancel();
			break;
		case R.id.item_settings_searchpref_hey_sex_male_parent:
		case R.id.item_settings_searchpref_hey_sex_female_parent:
		case R.id.item_settings_searchpref_hey_sex_both_parent:
		case R.id.item_settings_searchpref_sex_male_parent:
		case R.id.item_settings_searchpref_sex_female_parent:
		case R.id.item_settings_searchpref_sex_both_parent:
			mFilterPresenter.switchSexViews(v.getId());
			// In the settings screen a sex change also marks the configuration changed and shows
			// its accept button.
			if(mFilterPresenter.mIsSettingActivity){
				((SettingsActivity)mFilterPresenter.mAuxActivity).mSettingEventPresenter.mIsChangeConf = true;
				((SettingsActivity)mFilterPresenter.mAuxActivity).showAcceptChangeButton();
			}
			break;
		case R.id.item_settings_searchpref_filter_text:
			// Settings are saved only when the checkbox is ticked; the dialog closes either way.
			if(mFilterPresenter.mSaveCheckBox.isChecked()){
				mFilterPresenter.saveSettings();
			}
			mFilterPresenter.mAlertFilter.cancel();
			//outside the settings activity, rerun the search for the current tab
			if(!mFilterPresenter.mIsSettingActivity){
				// Tab 0 searches people and tab 1 moments; any other tab runs no search.
				switch (((SearchActivity)mFilterPresenter.mAuxActivity).viewPager.getCurrentItem()) {
					case 0:
						mFilterPresenter.newFilteredSearch("get_people",null );
						break;
					case 1:
						mFilterPresenter.newFilteredSearch("get_moments",null );
						break;
				}
			}
			break;
		}
	}

}
