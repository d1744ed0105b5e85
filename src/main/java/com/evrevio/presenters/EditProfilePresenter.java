/*
 * Backs the profile editing screen. It loads the stored profile through ProfileInfoInteractor and
 * keeps that loaded copy in mProfileInfo. It also keeps a field-by-field copy in auxUserProf, and
 * every edit goes to that copy only. setProfileInfoView must run before the text watcher, the
 * click handlers or saveEditProfile, since they all read or write auxUserProf. Name edits and
 * clicks set mIsProfileInfoChange and show the activity's accept button; a click from a view
 * without an id then opens the save dialog, which calls saveEditProfile. The same click handler
 * also drives the birth date picker, the language dialog and the expanding more-info section with
 * its rotating arrow.
 */
package com.evrevio.presenters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ScrollView;

import com.evrevio.R;
import com.evrevio.activity.EditProfileActivity;
import com.evrevio.adapters.LanguagesDialogListAdapter;
import com.evrevio.interactors.ProfileInfoInteractor;
import com.evrevio.model.UserData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditProfilePresenter implements TextWatcher, View.OnClickListener {
	private final EditProfileActivity mEditProfileAct;
    public final ProfileInfoInteractor mProfileInteractor;
    /**
     * Height of the more-info parent before any expansion; 0 means not captured yet, and
     * expandColapseSection fills it on its first call.
     */
    public int mMoreInfoOriginalHeight = 0;
    private boolean mIsMoreInfoExpanded = false;
    /**
     * Start angle of the next arrow rotation, which alternates between 0 and 180 degrees.
     */
    private int mExpandRotationAngle = 0;
	/**
	 * Durations in milliseconds: the long one for the arrow rotation, the short one for the
	 * section height animation.
	 */
	final int mDurationL = 500, mDurationS = 300;
	/**
	 * Profile as loaded or as returned by the last upload; the edit handlers never write to it.
	 */
	public UserData mProfileInfo = null;
	/**
	 * Edited copy that every handler writes to; saveEditProfile compares it with mProfileInfo.
	 */
	public UserData auxUserProf = null;
	/**
	 * Set by any edit, read by the no-id click to choose between the save dialog and leaving, and
	 * cleared by the save dialog.
	 */
	public boolean mIsProfileInfoChange = false;

	public EditProfilePresenter(EditProfileActivity editProfileActivity) {
		mEditProfileAct = editProfileActivity;
		mProfileInteractor = new ProfileInfoInteractor(mEditProfileAct, true);
	}

	/**
	 * Loads the profile with a null argument; when nothing comes back, auxUserProf stays null and
	 * the view is left unfilled.
	 */
	public void setProfileInfoView(){
		mProfileInfo = mProfileInteractor.getProfileInfo(null);
		if(mProfileInfo != null){
			createUserDataAux();
			mEditProfileAct.setProfileInfo(mProfileInfo.user_name, mProfileInfo.user_bday, mProfileInfo.user_sex, mProfileInfo.user_languages);
		}
	}
	
	/**
	 * Assigning each field gives independent primitives, but reference-typed fields point at the
	 * same objects in both profiles; the handlers here replace string fields rather than change
	 * them.
	 */
	private void createUserDataAux(){
		auxUserProf = new UserData();
		auxUserProf.id_user = mProfileInfo.id_user;
		auxUserProf.user_name = mProfileInfo.user_name;
		auxUserProf.user_pass = mProfileInfo.user_pass;
		auxUserProf.user_photo1 = mProfileInfo.user_photo1;
		auxUserProf.user_photo2 = mProfileInfo.user_photo2;
		auxUserProf.user_photo3 = mProfileInfo.user_photo3;
		auxUserProf.user_photo4 = mProfileInfo.user_photo4;
		auxUserProf.user_photo5 = mProfileInfo.user_photo5;
		auxUserProf.user_photo6 = mProfileInfo.user_photo6;
		auxUserProf.user_lat = mProfileInfo.user_lat;
		auxUserProf.user_lon = mProfileInfo.user_lon;
		auxUserProf.user_likes = mProfileInfo.user_likes;
		auxUserProf.user_sex = mProfileInfo.user_sex;
		auxUserProf.mColorPallete = mProfileInfo.mColorPallete;
		auxUserProf.acc_type = mProfileInfo.acc_type;
		auxUserProf.user_afic = mProfileInfo.user_afic;
		auxUserProf.isSended = mProfileInfo.isSended;
		auxUserProf.user_languages = mProfileInfo.user_languages;
		auxUserProf.user_jid = mProfileInfo.user_jid;
		auxUserProf.user_estado = mProfileInfo.user_estado;
		auxUserProf.user_description = mProfileInfo.user_description;
		auxUserProf.user_bday = mProfileInfo.user_bday;
		auxUserProf.social_id = mProfileInfo.social_id;
		auxUserProf.photosToupload = mProfileInfo.photosToupload;
		auxUserProf.mViewType = mProfileInfo.mViewType;
		auxUserProf.locality = mProfileInfo.locality;
		auxUserProf.distance = mProfileInfo.distance;
		auxUserProf.date_updated = mProfileInfo.date_updated;
	}
	
    /**
     * Fills hobbies and description only when the loaded values are non-empty, so an empty value
     * leaves whatever text the view already has.
     */
    public void setMoreInfo(){
    	if(mProfileInfo != null){
	    	if(!TextUtils.isEmpty(mProfileInfo.user_afic)){
	    		mEditProfileAct.mHobbysText.setText(mProfileInfo.user_afic);
	    	}
	    	if(!TextUtils.isEmpty(mProfileInfo.user_description)){
	    		mEditProfileAct.mDescriptionText.setText(mProfileInfo.user_description);
	    	}
    	}
    }
    
    /**
     * Returns exactly six entries: the hash codes of the edited copy's non-empty photo paths in
     * slot order, then zeros. With only photos 1 and 3 set the result is [hash1, hash3, 0, 0, 0,
     * 0]; with no profile loaded it is six zeros.
     */
    public List<Integer> getSublist(){
		ArrayList<Integer> mAuxPhotoList = new ArrayList<Integer>(6);
		if(auxUserProf != null){
			if(!TextUtils.isEmpty(auxUserProf.user_photo1)){
				mAuxPhotoList.add(auxUserProf.user_photo1.hashCode());
			}
			if(!TextUtils.isEmpty(auxUserProf.user_photo2)){
				mAuxPhotoList.add(auxUserProf.user_photo2.hashCode());
			}
			if(!TextUtils.isEmpty(auxUserProf.user_photo3)){
				mAuxPhotoList.add(auxUserProf.user_photo3.hashCode());
			}
			if(!TextUtils.isEmpty(auxUserProf.user_photo4)){
				mAuxPhotoList.add(auxUserProf.user_photo4.hashCode());
			}
			if(!TextUtils.isEmpty(auxUserProf.user_photo5)){
				mAuxPhotoList.add(auxUserProf.user_photo5.hashCode());
			}
			if(!TextUtils.isEmpty(auxUserProf.user_photo6)){
				mAuxPhotoList.add(auxUserProf.user_photo6.hashCode());
			}
		}
		if(mAuxPhotoList.size() < 6){
			for(int i = mAuxPhotoList.size(); i < 6;i++){
				mAuxPhotoList.add(0);
			}
		}
		
		return mAuxPhotoList;
	}
    
    /**
     * Uploads and sends only when the edited copy is not equal to the loaded one by
     * UserData.equals. The upload runs first and its returned profile replaces mProfileInfo, so
     * the profile sent is the one the interactor returned.
     */
    public void saveEditProfile(){
    	if(!auxUserProf.equals(mProfileInfo)){
	    	mProfileInfo = mProfileInteractor.uploadImages(auxUserProf, mProfileInfo);
	    	mProfileInteractor.sendProfile(mProfileInfo);
    	}
    }
    
    /**
     * The dialog presenter shows itself from its constructor, so the instance is not kept.
     */
    public void showSaveDialog(){
    	new EditProfileSaveDialogPresenter(mEditProfileAct);
    }
    
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A text that differs from the edited copy marks the profile changed and copies the new
		// name into it.
		if(!s.toString().equals(auxUserProf.user_name)){
			mIsProfileInfoChange = true;
			mEditProfileAct.showAcceptButton();
			auxUserProf.user_name = s.toString();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.act_edit_profile_age_edit:
				setDateTimeField();
				break;
			// Items are prepared before the height animation measures them. The arrow rotates
			// after expandColapseSection has flipped the expanded flag, which rotateArrow reads.
			case R.id.act_edit_profile_more_info_header:
				mEditProfileAct.prepareMoreInfoItems();
				expandColapseSection();
				rotateArrow();
				break;
			// The male-labelled view stores 2 and the female-labelled view 1, in the activity's
			// auxSex, in the edited copy and in the view's selection.
			case R.id.act_edit_profile_sex_male_parent:
				mEditProfileAct.switchSexView(2);
				mEditProfileAct.auxSex = 2;
				auxUserProf.user_sex = 2;
				mIsProfileInfoChange = true;
				mEditProfileAct.showAcceptButton();
				break;
			case R.id.act_edit_profile_sex_female_parent:
				mEditProfileAct.switchSexView(1);
				mEditProfileAct.auxSex = 1;
				auxUserProf.user_sex = 1;
				mIsProfileInfoChange = true;
				mEditProfileAct.showAcceptButton();
				break;
			case R.id.act_edit_profile_idioms_edit:
				setLanguages();
				break;
			// A click from a view without an id goes through the activity's validation. Valid data
			// with pending changes opens the save dialog, unchanged data just goes back, and
			// invalid data does nothing here.
			case View.NO_ID:
				if(mEditProfileAct.validateData()){
					if(mIsProfileInfoChange){
						showSaveDialog();
					}else{
						mEditProfileAct.onBackPressed();
					}
				}
				break;
			default:
				break;
		}
	}
	
	// Latest selectable birth date: 14 years ago, at the end of that day
	private long getMaxdate(){
		// Also the date the picker opens on when the stored birthday is missing or unreadable.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -14);
		c.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
		c.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));
		return c.getTimeInMillis();
	}
	
	// Earliest selectable birth date: 99 years ago, at the start of that day
	private long getMindate(){
		// Used only as the picker's lower bound.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -99);
		c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
    /**
     * Returns 0 when the text is not a number; setDateTimeField treats that 0 as a missing date
     * part.
     */
    private int getIntFromDate(String date){
    	int mIntDate = 0;
    	try {
			mIntDate = Integer.parseInt(date);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return mIntDate;
    }
    
    // Samsung models and API levels that get the Holo themed date picker
    private static boolean isBrokenSamsungDevice() {
        // The first model list is checked only on API level 21 and the second only on API level
        // 22; the manufacturer is compared ignoring case.
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && 
                ((modelEquals(Build.MODEL) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) || (specialModelEquals(Build.MODEL) && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)));
    }
    
    private static boolean specialModelEquals(final String model)
    {
        // Exact model names compared ignoring case; a model absent from the matching list gets the
        // default picker theme.
        return model.equalsIgnoreCase("sm-g530fz")
           || model.equalsIgnoreCase("sm-g900f")
           || model.equalsIgnoreCase("sm-g900h")
           || model.equalsIgnoreCase("GT-I9505")
           || model.equalsIgnoreCase("sm-j700m")
           || model.equalsIgnoreCase("sm-j110m")
           || model.equalsIgnoreCase("sm-g531h")
           || model.equalsIgnoreCase("sm-j500m")
           || model.equalsIgnoreCase("sm-g531m")
           || model.equalsIgnoreCase("sm-g531f")
           || model.equalsIgnoreCase("sm-j500h");
    }
    
    private static boolean modelEquals(final String model)
    {
        // List used with API level 21; some names, such as sm-g900f, also appear in the API level
        // 22 list and so qualify on either level.
        return model.equalsIgnoreCase("SM-J500FN")
            || model.equalsIgnoreCase("sm-g900p")
            || model.equalsIgnoreCase("GT-I9500")
            || model.equalsIgnoreCase("sch-i545")
            || model.equalsIgnoreCase("SM-N915T")
            || model.equalsIgnoreCase("sm-g900h")
            || model.equalsIgnoreCase("sm-g900m")
            || model.equalsIgnoreCase("sm-a300h")
            || model.equalsIgnoreCase("sm-g900t")
            || model.equalsIgnoreCase("sm-n900p")
            || model.equalsIgnoreCase("sm-n900")
            || model.equalsIgnoreCase("GT-I9515")
            || model.equalsIgnoreCase("sm-a500m")
            || model.equalsIgnoreCase("sm-a500y")
            || model.equalsIgnoreCase("SM-G360M")
            || model.equalsIgnoreCase("SM-P350")
            || model.equalsIgnoreCase("SM-N910C")
            || model.equalsIgnoreCase("sm-g900f")
            || model.equalsIgnoreCase("sm-g530fz")
        ;
    }

	/**
	 * Opens a date picker on the stored birthday, read as day/month/year. For "05/04/1990" that
	 * gives day 5, month index 3 (Calendar months start at 0) and year 1990.
	 */
	private void setDateTimeField() {
		int mDay = 0;
		int mMonth = 0;
		int mYear = 0;
		if(!TextUtils.isEmpty(auxUserProf.user_bday)){
			String[] mSplit = auxUserProf.user_bday.split("/");
			mDay = getIntFromDate(mSplit[0]);
			mMonth = getIntFromDate(mSplit[1]) - 1;
			mYear = getIntFromDate(mSplit[2]);
		}
		
		// An empty birthday, a part that does not parse, or a month of 0 in the text fails this
		// check, and the picker then starts at the latest allowed date.
		if(mDay <= 0 || mMonth < 0 || mYear <= 0){
			Calendar newCalendar = Calendar.getInstance();
			newCalendar.setTime(new Date(getMaxdate()));
			mDay = newCalendar.get(Calendar.DAY_OF_MONTH);
			mMonth = newCalendar.get(Calendar.MONTH);
			mYear = newCalendar.get(Calendar.YEAR);
		}
		
		// On the listed devices the dialog is built with a Holo light dialog theme; elsewhere it
		// uses the activity's own theme.
		DatePickerDialog fromDatePickerDialog = new DatePickerDialog(isBrokenSamsungDevice() ? new ContextThemeWrapper(mEditProfileAct, android.R.style.Theme_Holo_Light_Dialog) : mEditProfileAct, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				// Only the month is padded to two digits: 7 March 1990 arrives as monthOfYear 2
				// and is stored as "7/03/1990", which setDateTimeField can read back.
				String mMonth = "" + (monthOfYear + 1);
				if((monthOfYear + 1) < 10){
					mMonth = "0" + mMonth;
				}
				auxUserProf.user_bday = dayOfMonth + "/" + mMonth + "/" + year;
				mEditProfileAct.mAgeText.setText(auxUserProf.user_bday);
				mIsProfileInfoChange = true;
				mEditProfileAct.showAcceptButton();
			}
		},mYear, mMonth, mDay);
		// These bounds keep the selectable birth dates between 99 and 14 years before today.
		fromDatePickerDialog.getDatePicker().setMaxDate(getMaxdate());
		fromDatePickerDialog.getDatePicker().setMinDate(getMindate());
		fromDatePickerDialog.show();

	}
	
	/**
	 * Shows a list dialog of languages, seeded from the text currently in the languages field, or
	 * from null when that field is empty.
	 */
	private void setLanguages(){
		final Dialog builder = new Dialog(mEditProfileAct);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflating against the root view without attaching lets the layout's own parameters be
		// resolved before the dialog takes the view.
		View view = LayoutInflater.from(mEditProfileAct).inflate(R.layout.languages_dialog_layout, (ViewGroup) mEditProfileAct.mAgeText.getRootView(), false);
		RecyclerView lister = (RecyclerView) view.findViewById(R.id.langs_recyclerview);
	    lister.setLayoutManager(new LinearLayoutManager(mEditProfileAct));
		builder.setContentView(view);

		String arrayLanguages = null;
		if(!TextUtils.isEmpty(mEditProfileAct.mIdiomsText.getText())){
			arrayLanguages = mEditProfileAct.mIdiomsText.getText().toString();
        }
        final LanguagesDialogListAdapter langsAdapter = new LanguagesDialogListAdapter(mEditProfileAct, arrayLanguages);
        lister.setAdapter(langsAdapter);
        
        
        Button mAccLanguages = (Button) view.findViewById(R.id.aceptarLanguages);
        // Accept copies the adapter's selection into the edited copy and the languages field and
        // marks the profile changed; cancel only closes the dialog.
        mAccLanguages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsProfileInfoChange = true;
				CharSequence cs = langsAdapter.getLangs();
				auxUserProf.user_languages = cs.toString();
				mEditProfileAct.mIdiomsText.setText(cs);
				mEditProfileAct.showAcceptButton();
				builder.dismiss();
			}
		});
        
        Button mCancLanguages = (Button) view.findViewById(R.id.cancelarLanguages);
        mCancLanguages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
        
		builder.show();
		
		// Window size is set after show(), starting from a copy of the current attributes so that
		// only width, height and margins change.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(builder.getWindow().getAttributes());
	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.horizontalMargin = mEditProfileAct.getResources().getDimension(R.dimen.activity_horizontal_margin);
	    lp.verticalMargin = mEditProfileAct.getResources().getDimension(R.dimen.activity_vertical_margin);
	    builder.getWindow().setAttributes(lp);
		
	}
	
	/**
	 * Animates the more-info parent between its first captured height and that height plus the
	 * natural height of the section content. With an original height of 200 and content of 300, it
	 * opens from 200 to 500 and closes from 500 to 200 over 300 ms.
	 */
	public void expandColapseSection(){    			
		// Measuring with 0 specs (UNSPECIFIED) gives the content's full height regardless of the
		// parent's current size.
		mEditProfileAct.mMoreInfoItems.measure(0, 0);
		int heightExpand = mEditProfileAct.mMoreInfoItems.findViewById(R.id.item_more_info_main).getMeasuredHeight();
		
		// The original height is captured only once, so later toggles reuse the collapsed height
		// even while the parent is expanded.
		if (mMoreInfoOriginalHeight == 0 ){
			mMoreInfoOriginalHeight = mEditProfileAct.mMoreInfoParent.getHeight();
		}

		ValueAnimator valueAnimator;
		// The flag flips before the animation starts, so the update listener and rotateArrow see
		// the new state.
		if (!mIsMoreInfoExpanded) {
			mIsMoreInfoExpanded = true;
			valueAnimator = ValueAnimator.ofInt(mMoreInfoOriginalHeight, mMoreInfoOriginalHeight + heightExpand);
		} else {
			mIsMoreInfoExpanded = false;
			valueAnimator = ValueAnimator.ofInt(mMoreInfoOriginalHeight+heightExpand, mMoreInfoOriginalHeight);
		}
		valueAnimator.setDuration(mDurationS);
		valueAnimator.setInterpolator(new LinearInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				mEditProfileAct.mMoreInfoParent.getLayoutParams().height = value.intValue();
				mEditProfileAct.mMoreInfoParent.requestLayout();
				// While opening, each frame posts a scroll to the bottom so the growing section
				// stays in view; posting runs it after the requested layout.
				if(mIsMoreInfoExpanded){
					mEditProfileAct.findViewById(R.id.act_edit_profile_scroll).post(new Runnable() { 
					    public void run() { 
					    	((ScrollView)mEditProfileAct.findViewById(R.id.act_edit_profile_scroll)).fullScroll(View.FOCUS_DOWN); 
					    } 
					});
				}
			}
		});
		valueAnimator.start();
	}
	
	/**
	 * Rotates the arrow by -180 degrees after opening and +180 after closing, starting from the
	 * last start angle. Over two clicks, opening turns it from 0 to -180 and sets the start angle
	 * to 180; closing turns it from 180 to 360 and sets it back to 0.
	 */
	public void rotateArrow() {
		int mReverse = 180;
		if(mIsMoreInfoExpanded){
			mReverse = -180;
		}
		ObjectAnimator anim = ObjectAnimator.ofFloat(mEditProfileAct.mMoreInfoItems.findViewById(R.id.act_edit_profile_more_info_button), "rotation", mExpandRotationAngle, mExpandRotationAngle + mReverse);
		anim.setDuration(mDurationL);
		anim.start();
		mExpandRotationAngle += 180;
		// Keeps the start angle at 0 or 180.
		mExpandRotationAngle %= 360;
	}
	
}
