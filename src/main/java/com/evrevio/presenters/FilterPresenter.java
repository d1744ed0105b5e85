/*
 * Builds and runs the age and sex search filter, either as a dialog over a search screen or
 * embedded in a settings screen, plus a separate channel-name dialog. The constructors load the
 * stored Filter into mFilterData and replace -1 values with defaults. The show methods inflate a
 * layout, look up its views, apply the stored values and wire clicks to a FilterEventPresenter.
 * Taps on the sex rows and moves of the age range seek bar write straight into mFilterData, which
 * reaches storage only when saveSettings is called.
 */
package com.evrevio.presenters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevio.R;
import com.evrevio.activity.SearchActivity;
import com.evrevio.activity.SettingsActivity;
import com.evrevio.model.Filter;
import com.evrevio.sharedprefs.SharedPrefManager;

public class FilterPresenter {

    /**
     * Root of the most recently inflated layout. Every show call replaces it, and all view lookups
     * search from it.
     */
    public View mFilterParent= null;
    private View mViewParent= null;
    /**
     * Views of the first sex choice group. switchSexViews recolours them and sets mSexMode.
     */
    private TextView mMaleSextText= null;
    private TextView mFemaleSextText= null;
    private TextView mBothSextText= null;
    private ImageView mMaleSextIcon = null;
    private ImageView mFemaleSextIcon = null;
    private ImageView mBothSextIcon = null;
    /**
     * Views of the second sex choice group, tracked by mHeyMode.
     */
    private TextView mMaleHeySextText= null;
    private TextView mFemaleHeySextText= null;
    private TextView mBothHeySextText= null;
    private ImageView mMaleHeySextIcon = null;
    private ImageView mFemaleHeySextIcon = null;
    private ImageView mBothHeySextIcon = null;
    /**
     * Row containers of the second group. In dialog mode showSexAgeFilter uses them to hide that
     * group.
     */
    private View mTextHeyParent=null;
    private View mMaleHeyParent=null;
    private View mFemaleHeyParent=null;
    private View mBothHeyParent=null;
    private TextView mMinAgeText= null;
    private TextView mMaxAgeText= null;
    public CheckBox mSaveCheckBox = null;
    private TextView mCancelText= null;
    private TextView mFilterText= null;
    /**
     * Dialog from the last dialog-mode show call. It stays null in settings mode.
     */
    public AlertDialog mAlertFilter = null;
    public EditText mEditChannel= null;
    public Activity mAuxActivity= null;
    private FilterEventPresenter mFilterEventPresenter = null;
    /**
     * Working copy of the filter, shared by the views, the seek bar listener and saveSettings.
     * Both sex groups use 0 for both, 1 for female and 2 for male, as switchSexViews sets them.
     */
    public Filter mFilterData= null;
    /**
     * Created anew in each prepareSexAgeView call with a fixed range of 14 to 99.
     */
    private FilterRangeSeekBar<Integer> mRangeSeekBar;
    private SharedPrefManager mSharedPrefMan = null;
    /**
     * True when the host activity is a SettingsActivity. It selects embedded mode instead of
     * dialogs and makes the seek bar listener flag changed settings on the host.
     */
    public boolean mIsSettingActivity;


    /**
     * Leaves mViewParent null. The settings-mode branch of showSexAgeFilter inflates into
     * mViewParent, so that branch needs the two-argument constructor.
     */
    public FilterPresenter(Activity mActivity){
        mIsSettingActivity = mActivity instanceof SettingsActivity;
        mAuxActivity =  mActivity;
        mSharedPrefMan = new SharedPrefManager(mAuxActivity);
        // Loads the filter at construction, so mFilterData is non-null before any view or listener
        // touches it.
        readSavedSettings();
    }

    /**
     * Also keeps the container that the settings-mode layout is inflated into.
     */
    public FilterPresenter(Activity mActivity,View mViewParent){
        mIsSettingActivity = mActivity instanceof SettingsActivity;
        mAuxActivity =  mActivity;
        mSharedPrefMan = new SharedPrefManager(mAuxActivity);
        this.mViewParent = mViewParent;
        readSavedSettings();
    }

    /**
     * The order of calls matters. prepareSexAgeView creates the views and seek bar that
     * setSavedSettings writes into, and setSexAgeListener needs those views to exist before it
     * attaches clicks.
     */
    public void showSexAgeFilter(){

        if(!mIsSettingActivity) {
            // Inflated without a parent because the dialog hosts the view.
            mFilterParent = mAuxActivity.getLayoutInflater().inflate(R.layout.item_settings_searchpref, null);
            prepareSexAgeView();
            setSavedSettings();
            setSexAgeListener();
            AlertDialog.Builder filterAlertBuilder = new AlertDialog.Builder(mAuxActivity);
            filterAlertBuilder.setView(mFilterParent);
            // show() builds and displays the dialog and returns it, so it can be dismissed later.
            mAlertFilter = filterAlertBuilder.show();
            // Hidden after showing, so the dialog offers only the first sex group and the age
            // range.
            mTextHeyParent.setVisibility(View.GONE);
            mMaleHeyParent.setVisibility(View.GONE);
            mFemaleHeyParent.setVisibility(View.GONE);
            mBothHeyParent.setVisibility(View.GONE);
        }else {
            // With a non-null root and attachToRoot true, inflate returns mViewParent itself, so
            // later lookups search that whole parent.
            mFilterParent = mAuxActivity.getLayoutInflater().inflate(R.layout.item_settings_searchpref,(ViewGroup) mViewParent ,true);
            prepareSexAgeView();
            setSavedSettings();
            setSexAgeListener();
            // Hidden because the embedded form has no dialog to save, confirm or cancel.
            mSaveCheckBox.setVisibility(View.GONE);
            mFilterText.setVisibility(View.GONE);
            mCancelText.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes mFilterParent holds the item_settings_searchpref layout. An id that is absent gives
     * null here and a NullPointerException when the view is used later.
     */
    public void prepareSexAgeView(){

        mMaleSextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_male_text);
        mFemaleSextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_female_text);
        mBothSextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_both_text);
        mMaleSextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_male_icon);
        mFemaleSextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_female_icon);
        mBothSextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_sex_both_icon);

        mMaleHeySextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_male_text);
        mFemaleHeySextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_female_text);
        mBothHeySextText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_both_text);
        mMaleHeySextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_male_icon);
        mFemaleHeySextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_female_icon);
        mBothHeySextIcon = (ImageView) mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_both_icon);

        mTextHeyParent = mFilterParent.findViewById(R.id.item_settings_searchpref_filter_hey);
        mFemaleHeyParent = mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_female_parent);
        mMaleHeyParent = mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_male_parent);
        mBothHeyParent = mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_both_parent);

        mCancelText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_cancel_text);
        mFilterText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_filter_text);
        mSaveCheckBox = (CheckBox) mFilterParent.findViewById(R.id.item_settings_searchpref_save_checkbox);
        mMinAgeText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_min_age_seekbar_text);
        mMaxAgeText = (TextView) mFilterParent.findViewById(R.id.item_settings_searchpref_max_age_seekbar_text);

        // The range 14 to 99 matches the defaults that readSavedSettings gives unset ages.
        mRangeSeekBar =  new FilterRangeSeekBar<Integer>(14,99, mAuxActivity);

        mRangeSeekBar.setOnRangeSeekBarChangeListener(new FilterRangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(FilterRangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Writes into mFilterData immediately, but nothing is stored until saveSettings
                // runs. Example: dragging to 20 and 35 puts both numbers into the two labels
                // through the format strings.
                mFilterData.mMinAge = minValue;
                mFilterData.mMaxAge = maxValue;
                mMinAgeText.setText(String.format(mAuxActivity.getString(R.string.desde_variable),mFilterData.mMinAge));
                mMaxAgeText.setText(String.format(mAuxActivity.getString(R.string.hasta_variable),mFilterData.mMaxAge));
                // In settings mode the host is marked as changed and its accept button is shown.
                if(mIsSettingActivity){
                    ((SettingsActivity) mAuxActivity).mSettingEventPresenter.mIsChangeConf= true;
                    ((SettingsActivity) mAuxActivity).showAcceptChangeButton();
                }
            }
        });

        // The seek bar is added in code to this container, below the minimum-age label and filling
        // the parent. Margins and padding are in pixels.
        ViewGroup mRootView = (ViewGroup)mFilterParent.findViewById(R.id.item_settings_searchpref_searchpref_parent);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mParams.addRule(RelativeLayout.BELOW,R.id.item_settings_searchpref_min_age_seekbar_text);
        mParams.setMargins(16,8,16,0);
        mRootView.addView(mRangeSeekBar,mParams);
        mRangeSeekBar.setPadding(0,8,0,8);

    }

    /**
     * Does nothing in settings mode. In dialog mode it shows the channel-name dialog, whose two
     * buttons go to a new FilterEventPresenter.
     */
    public void showChannelFilter(){

        if(!mIsSettingActivity) {
            mFilterParent = mAuxActivity.getLayoutInflater().inflate(R.layout.item_search_channel_filter, null);
            prepareChannelView();
            setChannelListener();
            AlertDialog.Builder filterAlertBuilder = new AlertDialog.Builder(mAuxActivity);
            filterAlertBuilder.setView(mFilterParent);
            mAlertFilter = filterAlertBuilder.show();
        }
    }

    /**
     * The channel layout fills only the two button fields and the edit text. The sex and age
     * fields keep whatever the last prepareSexAgeView set.
     */
    public void prepareChannelView(){
        mFilterText = (TextView) mFilterParent.findViewById(R.id.item_search_channel_filter_search_text);
        mCancelText = (TextView) mFilterParent.findViewById(R.id.item_search_channel_filter_cancel_text);
        mEditChannel = (EditText) mFilterParent.findViewById(R.id.item_search_channel_filter_edit_text);
    }

    /**
     * Replaces -1 values from storage with defaults: ages 14 and 99, and mode 0 (both) for each
     * sex group. Example: a stored min of -1 and max of 40 becomes 14 to 40.
     */
    public void readSavedSettings(){
        mFilterData = mSharedPrefMan.getFilterData();
        if(mFilterData.mMinAge == -1){
            mFilterData.mMinAge = 14;
        }
        if(mFilterData.mMaxAge == -1){
            mFilterData.mMaxAge = 99;
        }
        if(mFilterData.mSexMode == -1){
            mFilterData.mSexMode = 0;
        }
        if(mFilterData.mHeyMode == -1){
            mFilterData.mHeyMode =0;
        }
    }

    /**
     * Pushes mFilterData into the views. Each mode goes through switchSexViews, which writes the
     * same mode back, so the data is unchanged. A mode outside 0 to 2 leaves the views as inflated
     * and keeps the value.
     */
    public void setSavedSettings(){
        switch (mFilterData.mSexMode){
            case 0:
                switchSexViews(R.id.item_settings_searchpref_sex_both_parent);
                break;
            case 1:
                switchSexViews(R.id.item_settings_searchpref_sex_female_parent);
                break;
            case 2:
                switchSexViews(R.id.item_settings_searchpref_sex_male_parent);
                break;
            default:
                break;
        }
        switch (mFilterData.mHeyMode){
            case 0:
                switchSexViews(R.id.item_settings_searchpref_hey_sex_both_parent);
                break;
            case 1:
                switchSexViews(R.id.item_settings_searchpref_hey_sex_female_parent);
                break;
            case 2:
                switchSexViews(R.id.item_settings_searchpref_hey_sex_male_parent);
                break;
            default:
                break;
        }
        // The labels are written directly, so they show the stored ages without depending on the
        // seek bar listener.
        mRangeSeekBar.setSelectedMinValue(mFilterData.mMinAge);
        mRangeSeekBar.setSelectedMaxValue(mFilterData.mMaxAge);
        mMinAgeText.setText(String.format(mAuxActivity.getString(R.string.desde_variable),mFilterData.mMinAge));
        mMaxAgeText.setText(String.format(mAuxActivity.getString(R.string.hasta_variable),mFilterData.mMaxAge));
    }

    /**
     * The only write to storage in this class. Choices made in the views are lost unless this is
     * called.
     */
    public void saveSettings(){
        mSharedPrefMan.saveFilterData(mFilterData);
    }

    /**
     * One FilterEventPresenter handles all six sex rows. The cancel and filter texts get it only
     * in dialog mode, because settings mode hides them.
     */
    public void setSexAgeListener(){

        mFilterEventPresenter = new FilterEventPresenter(this);
        mFilterParent.findViewById(R.id.item_settings_searchpref_sex_male_parent).setOnClickListener(mFilterEventPresenter);
        mFilterParent.findViewById(R.id.item_settings_searchpref_sex_female_parent).setOnClickListener(mFilterEventPresenter);
        mFilterParent.findViewById(R.id.item_settings_searchpref_sex_both_parent).setOnClickListener(mFilterEventPresenter);

        mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_male_parent).setOnClickListener(mFilterEventPresenter);
        mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_female_parent).setOnClickListener(mFilterEventPresenter);
        mFilterParent.findViewById(R.id.item_settings_searchpref_hey_sex_both_parent).setOnClickListener(mFilterEventPresenter);

        if (!mIsSettingActivity){
            mCancelText.setOnClickListener(mFilterEventPresenter);
            mFilterText.setOnClickListener(mFilterEventPresenter);
        }

    }

    /**
     * Creates a new FilterEventPresenter for the channel dialog's two buttons. In settings mode no
     * listener is attached.
     */
    public void setChannelListener(){

        mFilterEventPresenter = new FilterEventPresenter(this);
        if (!mIsSettingActivity){
            mCancelText.setOnClickListener(mFilterEventPresenter);
            mFilterText.setOnClickListener(mFilterEventPresenter);
        }
    }

    /**
     * Selecting an option recolours its group: the chosen text turns blue and its icon takes the
     * coloured variant, while the other two turn grey. The both icon is tinted with a MULTIPLY
     * colour filter, purple when chosen and grey otherwise, while the male and female icons swap
     * backgrounds. The matching mode is then stored: male 2, female 1, both 0. An id not listed
     * here changes nothing.
     */
    public void switchSexViews(int viewId){
        switch (viewId){
            case R.id.item_settings_searchpref_sex_male_parent:

                mMaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mMaleSextIcon.setBackgroundResource(R.drawable.ic_plum_male);
                mFemaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mFemaleSextIcon.setBackgroundResource(R.drawable.ic_grey_female);
                mBothSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mBothSextIcon.setImageResource(R.drawable.ic_white_both);
                mBothSextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.grey_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mSexMode = 2;
                break;
            case R.id.item_settings_searchpref_sex_female_parent:
                mMaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mMaleSextIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mFemaleSextIcon.setBackgroundResource(R.drawable.ic_plum_female);
                mBothSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mBothSextIcon.setImageResource(R.drawable.ic_white_both);
                mBothSextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.grey_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mSexMode = 1;
                break;
            case R.id.item_settings_searchpref_sex_both_parent:
                mMaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mMaleSextIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mFemaleSextIcon.setBackgroundResource(R.drawable.ic_grey_female);
                mBothSextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mBothSextIcon.setImageResource(R.drawable.ic_white_both);
                mBothSextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.purple_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mSexMode =0;
                break;
            // The same pattern for the second group, stored in mHeyMode with the same numbers.
            case R.id.item_settings_searchpref_hey_sex_male_parent:

                mMaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mMaleHeySextIcon.setBackgroundResource(R.drawable.ic_plum_male);
                mFemaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mFemaleHeySextIcon.setBackgroundResource(R.drawable.ic_grey_female);
                mBothHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mBothHeySextIcon.setImageResource(R.drawable.ic_white_both);
                mBothHeySextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.grey_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mHeyMode = 2;
                break;
            case R.id.item_settings_searchpref_hey_sex_female_parent:
                mMaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mMaleHeySextIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mFemaleHeySextIcon.setBackgroundResource(R.drawable.ic_plum_female);
                mBothHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mBothHeySextIcon.setImageResource(R.drawable.ic_white_both);
                mBothHeySextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.grey_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mHeyMode = 1;

                break;
            case R.id.item_settings_searchpref_hey_sex_both_parent:
                mMaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mMaleHeySextIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.grey_medium));
                mFemaleHeySextIcon.setBackgroundResource(R.drawable.ic_grey_female);
                mBothHeySextText.setTextColor(mAuxActivity.getResources().getColor(R.color.blue_medium));
                mBothHeySextIcon.setImageResource(R.drawable.ic_white_both);
                mBothHeySextIcon.setColorFilter(new PorterDuffColorFilter(mAuxActivity.getResources().getColor(R.color.purple_medium), PorterDuff.Mode.MULTIPLY));
                mFilterData.mHeyMode =0;
                break;
        }
    }

    /**
     * Precondition: the host activity must be a SearchActivity, otherwise the cast throws
     * ClassCastException.
     */
    public void newFilteredSearch(String action,String name){
        ((SearchActivity) mAuxActivity).doFilteredSearch(action,name);
    }

}
