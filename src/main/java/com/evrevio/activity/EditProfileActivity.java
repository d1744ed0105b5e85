/*
 * Edits the signed-in user's profile: name, birth date, sex, languages, a hobbies/description
 * block inflated on demand, and a three-column grid of up to six photos. EditProfilePresenter
 * holds the profile as loaded (mProfileInfo) and a working copy (auxUserProf). Listeners and
 * callbacks here write edits into auxUserProf and set mIsProfileInfoChange, which shows an accept
 * item in the toolbar. Photos are picked through EasyImage and named by the hash of their upload
 * URL, then rotated, scaled down to the screen and saved along with a 200-pixel thumbnail; the
 * grid's list entries name those thumbnail files. A local broadcast receiver reloads the profile
 * and the photo list, and it is registered only between onResume and onPause.
 */
package com.evrevio.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.evrevio.R;
import com.evrevio.adapters.PhotoGridAdapter;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.mediachooser.DefaultCallback;
import com.evrevio.mediachooser.EasyImage;
import com.evrevio.model.UserData;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.presenters.EditProfilePresenter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Also receives the grid adapter's clicks: onImgClicked opens the image chooser for the tapped
 * slot.
 */
public class EditProfileActivity extends AppCompatActivity implements PhotoGridAdapter.PhotoClickedInterface {

    private Toolbar mToolbar = null;          // Toolbar
    public View mMoreInfoParent = null;             // MoreInfo Parent view
    public View mMoreInfoItems = null;              // MoreInfo items view

    public EditText mNameText = null;
    public EditText mAgeText = null;
    public TextView mMaleText = null;
    public TextView mFemaleText = null;
    public ImageView mMaleIcon = null;
    public ImageView mFemaileIcon = null;
    public EditText mIdiomsText = null;
    public TextView mHobbysText = null;
    public TextView mDescriptionText = null;

    public boolean mIsAcceptShow = false;                       // Si está en pantalla el botón de aceptar
    public EditProfilePresenter mEditProfilePresenter = null;       // Presenter de la vista
    private Menu mMenu;
    private RecyclerView recyclerView;
    private PhotoGridAdapter adapter;

    /**
     * Screen size in pixels, cached by getDimensions. A value of 0 means it has not been read yet,
     * so each method that uses it checks and fills it first.
     */
    private int width = 0;
    private int height = 0;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * True from openChooser until onActivityResult, so the pause caused by the chooser itself does
     * not reset imgPosChanging.
     */
    private boolean isGettingImg = false;
    /**
     * Sex chosen in the view: 0 is unset, 1 female and 2 male, as switchSexView draws them.
     * validateData reads this value.
     */
    public int auxSex = 0;
    /**
     * Zero-based photo slot that the current pick will fill, or -1 for none. It is static, so its
     * value outlives a single activity instance, and onPhotoReturned leaves the profile alone
     * while it is -1.
     */
    private static int imgPosChanging = -1;


    /**
     * Order matters here. The views are found before the presenter is built. The presenter must
     * exist before setOnClicks registers it as a listener and before prepareRecycler asks it for
     * the photo list. The toolbar must be set before setOnClicks uses mToolbar. The receiver is
     * only created here; it is registered in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_profile);

        // Show the loading dialog if the caller asked for it
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("show_loading", false))
            showProgressDialog();

        setToolbar();
        prepareViews();
        injectPresenters();

        setStatusBarColor(getResources().getColor(R.color.purple_medium));
        setOnClicks();
        prepareRecycler();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "reg_user" reloads the profile: the cached data is reset, both copies are
                // read again and the fields are refilled, which also rewrites auxUserProf through
                // setProfileInfo.
                if ("reg_user".equals(intent.getAction())) {
                    hideProgressDialog();
                    UserDataManager dataMgr = UserDataManager.getInstance();
                    // The cached user data is cleared first so that getUserData reads it again.
                    // auxUserProf is a separate copy read from the file, so edits can be compared.
                    dataMgr.setDataNull();
                    mEditProfilePresenter.mProfileInfo = dataMgr.getUserData(context);
                    mEditProfilePresenter.auxUserProf = dataMgr.getUserDataFromFile(context);
                    setProfileInfo(mEditProfilePresenter.mProfileInfo.user_name, mEditProfilePresenter.mProfileInfo.user_bday, mEditProfilePresenter.mProfileInfo.user_sex, mEditProfilePresenter.mProfileInfo.user_languages);
                }
                // Both "reg_user" and "images_ready" end here and refresh the grid from the
                // presenter's current sublist.
                if (adapter == null)
                    adapter = new PhotoGridAdapter(context, mEditProfilePresenter.getSublist(), EditProfileActivity.this);
                else
                    adapter.updatePhotoList(mEditProfilePresenter.getSublist());
            }
        };
    }

    /***
     * Downloads the image
     *
     * @param url
     */
    public void downloadImgs(final String url) {
        if (!TextUtils.isEmpty(url)) {
            if (width == 0 || height == 0)
                getDimensions();

            // The screen size is appended to the URL; for example, url ".../p_" on a 1080x1920
            // screen requests ".../p_1080x1920". Glide's disk cache is skipped because the bitmap
            // is written to its own file, named by the hash of the bare url, and then passed
            // through createOwnImg to build the main image and the thumbnail.
            GlideUrl glideUrl = EvrevioUtils.getInstance().buildImageUrl(url + width + "x" + height);
            Glide.with(this).load(glideUrl).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<Bitmap>(width, height) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    File imageFile = new File(EvrevioUtils.getInstance().getFileBaseDirPath(EditProfileActivity.this), String.valueOf(url.hashCode()));
                    EvrevioUtils.getInstance().saveBitmapToFile(resource, imageFile, false);
                    createOwnImg(imageFile);
                }
            });
        }
    }

    private ProgressDialog mProgressDialog;

    /**
     * Creates the dialog once and reuses it on later calls.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.cargando_datos));
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    /**
     * Hides only a dialog that exists and is showing, so nothing happens when the activity was
     * opened without "show_loading".
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }


    /***
     * Obtains the display dimensions
     */
    private void getDimensions() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    @Override
    protected void onStop() {
        // Clears the Glide work tied to each visible grid cell when the activity leaves the
        // screen.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            Glide.clear(recyclerView.getChildAt(i));
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the requests paused in onPause and registers the receiver for both actions it
        // handles.
        Glide.with(recyclerView.getContext()).resumeRequests();

        IntentFilter intentFilter = new IntentFilter("reg_user");
        intentFilter.addAction("images_ready");
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, intentFilter);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level on so Glide can release cached memory.
        Glide.with(this).onTrimMemory(level);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen for any reason other than the photo chooser drops the pending slot,
        // so a late result cannot overwrite a photo.
        if (!isGettingImg)
            imgPosChanging = -1;
        Glide.with(recyclerView.getContext()).pauseRequests();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionReturned = true;
        switch (item.getItemId()) {
            case Menu.NONE:
                // Menu.NONE is the id that showAcceptButton gives the accept item. The save dialog
                // appears only when validation passes and something changed; if validation fails,
                // validateData has already shown its message.
                if (validateData() && mEditProfilePresenter.mIsProfileInfoChange)
                    mEditProfilePresenter.showSaveDialog();
                break;
            default:
                optionReturned = super.onOptionsItemSelected(item);
                break;
        }
        return optionReturned;
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while validation fails. With valid data it either asks to save or, when
        // nothing changed, leaves.
        if (validateData()) {
            if (mEditProfilePresenter.mIsProfileInfoChange)
                mEditProfilePresenter.showSaveDialog();
            else
                super.onBackPressed();
        }
    }

    // Prepara y muestra la toolbar
    public void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.include_toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_white_arrow_back);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Pone el color de la barra de estado
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {
        // The status bar color is set only on Lollipop and later; older versions keep the theme's
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
    }

    // Prepara los textview de la vista
    public void prepareViews() {
        mNameText = (EditText) findViewById(R.id.act_edit_profile_name_edit);
        mAgeText = (EditText) findViewById(R.id.act_edit_profile_age_edit);
        mMaleText = (TextView) findViewById(R.id.act_edit_profile_sex_male_text);
        mFemaleText = (TextView) findViewById(R.id.act_edit_profile_sex_female_text);
        mMaleIcon = (ImageView) findViewById(R.id.act_edit_profile_sex_male_icon);
        mFemaileIcon = (ImageView) findViewById(R.id.act_edit_profile_sex_female_icon);
        mIdiomsText = (EditText) findViewById(R.id.act_edit_profile_idioms_edit);
    }

    // Carga los presenters
    public void injectPresenters() {
        mEditProfilePresenter = new EditProfilePresenter(this);
        mEditProfilePresenter.setProfileInfoView();
    }

    // Asignamos los onclicks
    public void setOnClicks() {
        // Every click listener and the name text watcher is the presenter, so the presenter must
        // already exist.
        mToolbar.setNavigationOnClickListener(mEditProfilePresenter);
        findViewById(R.id.act_edit_profile_more_info_header).setOnClickListener(mEditProfilePresenter);
        findViewById(R.id.act_edit_profile_sex_male_parent).setOnClickListener(mEditProfilePresenter);
        findViewById(R.id.act_edit_profile_sex_female_parent).setOnClickListener(mEditProfilePresenter);
        mAgeText.setOnClickListener(mEditProfilePresenter);
        mIdiomsText.setOnClickListener(mEditProfilePresenter);
        mNameText.addTextChangedListener(mEditProfilePresenter);
    }

    public void prepareRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.act_edit_profile_photo_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        List<Integer> listSubset = mEditProfilePresenter.getSublist();
        adapter = new PhotoGridAdapter(this, listSubset, this);
        recyclerView.setAdapter(adapter);
        // checkImages runs after setAdapter so that its closing notifyDataSetChanged reaches an
        // attached adapter.
        checkImages(listSubset);
    }

    /**
     * Treats each list entry as a file name in the thumbnail directory. When the file is missing,
     * it downloads the URL for that index from the cached UserData, with indexes 0 to 5 mapping to
     * user_photo1 to user_photo6; later indexes are skipped. Downloads finish asynchronously, so
     * the closing notifyDataSetChanged reflects only files that were already present.
     */
    private void checkImages(List<Integer> imgList) {
        for (int i = 0; i < imgList.size(); i++) {
            File imgFile = new File(EvrevioUtils.getInstance().getOwnImgThumbPath(this), String.valueOf(imgList.get(i)));
            if (!imgFile.exists()) {
                UserData ud = UserDataManager.getInstance().userData;
                switch (i) {
                    case 0:
                        downloadImgs(ud.user_photo1);
                        break;
                    case 1:
                        downloadImgs(ud.user_photo2);
                        break;
                    case 2:
                        downloadImgs(ud.user_photo3);
                        break;
                    case 3:
                        downloadImgs(ud.user_photo4);
                        break;
                    case 4:
                        downloadImgs(ud.user_photo5);
                        break;
                    case 5:
                        downloadImgs(ud.user_photo6);
                        break;
                }

            }
        }
        adapter.notifyDataSetChanged();
    }

    // Muestra el ítem en el toolbar para aceptar los cambios
    public void showAcceptButton() {
        // mMenu stays null until onCreateOptionsMenu runs, so changes made before then add no
        // item. mIsAcceptShow stops a second item from being added.
        if (mMenu != null && !mIsAcceptShow) {
            mMenu.add(Menu.NONE, Menu.NONE, Menu.NONE, "Accept").setIcon(R.drawable.ic_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            mIsAcceptShow = true;
        }
    }

    // Retira el ítem de aceptar cambios del toolbar
    public void hideAcceptButton() {
        // Removes the item by the same id it was added with.
        mMenu.removeItem(Menu.NONE);
        mIsAcceptShow = false;
    }


    /**
     * Sets all info of the user into the fields
     *
     * @param name:  String with user's name
     * @param age:   String with user's birth date
     * @param sex:   int with user's sex
     * @param idoms: String with all user's languages
     */
    public void setProfileInfo(String name, String age, int sex, String idoms) {
        mNameText.setText(name);
        mAgeText.setText(age);
        mIdiomsText.setText(idoms);
        // The values are mirrored into the working copy so later edits are compared against what
        // the fields show.
        auxSex = sex;
        mEditProfilePresenter.auxUserProf.user_name = name;
        mEditProfilePresenter.auxUserProf.user_bday = age;
        mEditProfilePresenter.auxUserProf.user_languages = idoms;
        mEditProfilePresenter.auxUserProf.user_sex = sex;
        switchSexView(sex);
    }

    /***
     * Validates that all information is not empty
     *
     * @return boolean
     */
    public boolean validateData() {
        // The checks run in a fixed order, and only the first one that fails shows a toast. A
        // field counts as missing only when both the view and auxUserProf are empty, so a value
        // held in either one passes.
        boolean isDataValid = false;

        //First image must be set and must not be default one
        if (adapter.getValueAt(0) != 0 && !TextUtils.isEmpty(mEditProfilePresenter.auxUserProf.user_photo1)) {
            // The first photo is rejected when its hash equals the hash of the fixed URL literal,
            // which makes the user replace that image.
            if (mEditProfilePresenter.auxUserProf.user_photo1.hashCode() == "https://lh3.googleusercontent.com/-XdUIqdMkCWA/AAAAAAAAAAI/AAAAAAAAAAA/4252rscbv5M/photo.jpg?sz=50".hashCode())
                Toast.makeText(this, R.string.change_first_photo, Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(mNameText.getText()) && TextUtils.isEmpty(mEditProfilePresenter.auxUserProf.user_name))
                Toast.makeText(this, R.string.name_cant_be_empty, Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(mAgeText.getText()) && TextUtils.isEmpty(mEditProfilePresenter.auxUserProf.user_bday))
                Toast.makeText(this, R.string.select_birth_date, Toast.LENGTH_SHORT).show();
            else if (auxSex == 0 && mEditProfilePresenter.auxUserProf.user_sex == 0)
                Toast.makeText(this, R.string.choose_sex, Toast.LENGTH_SHORT).show();
            else if (TextUtils.isEmpty(mIdiomsText.getText()) && TextUtils.isEmpty(mEditProfilePresenter.auxUserProf.user_languages))
                Toast.makeText(this, R.string.choose_languages, Toast.LENGTH_SHORT).show();
            else
                isDataValid = true;
        } else
            Toast.makeText(this, R.string.choose_one_photo, Toast.LENGTH_SHORT).show();

        return isDataValid;
    }

    // Switch del genero entre masculino y femenino
    public void switchSexView(int sex) {
        // Values other than 0, 1 and 2 leave the views unchanged.
        switch (sex) {
            case 0: // valor por defecto
                mMaleText.setTextColor(getResources().getColor(R.color.grey_medium));
                mMaleIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleText.setTextColor(getResources().getColor(R.color.grey_medium));
                mFemaileIcon.setBackgroundResource(R.drawable.ic_grey_female);
                break;
            case 1:
                mMaleText.setTextColor(getResources().getColor(R.color.grey_medium));
                mMaleIcon.setBackgroundResource(R.drawable.ic_grey_male);
                mFemaleText.setTextColor(getResources().getColor(R.color.blue_medium));
                mFemaileIcon.setBackgroundResource(R.drawable.ic_plum_female);
                break;
            case 2:
                mMaleText.setTextColor(getResources().getColor(R.color.blue_medium));
                mMaleIcon.setBackgroundResource(R.drawable.ic_plum_male);
                mFemaleText.setTextColor(getResources().getColor(R.color.grey_medium));
                mFemaileIcon.setBackgroundResource(R.drawable.ic_grey_female);
                break;
        }
    }

    // Infla y prepara las vistas del more info
    public void prepareMoreInfoItems() {
        // Inflation happens once; later calls do nothing.
        if (mMoreInfoItems == null) {
            mMoreInfoParent = findViewById(R.id.act_edit_profile_more_info_parent);
            // With attachToRoot true, inflate returns the parent view itself, so the lookups below
            // search the whole parent.
            mMoreInfoItems = getLayoutInflater().inflate(R.layout.item_edit_profile_more_info, (ViewGroup) mMoreInfoParent, true);
            // These params place the inflated block below the header inside the RelativeLayout
            // parent.
            RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParms.addRule(RelativeLayout.BELOW, R.id.act_edit_profile_more_info_header);
            mMoreInfoItems.findViewById(R.id.item_more_info_main).setLayoutParams(layoutParms);
            mHobbysText = (TextView) mMoreInfoItems.findViewById(R.id.item_more_info_aficiones_edit);
            mHobbysText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // A text that differs from the edited copy marks the profile as changed and
                    // shows the accept button.
                    if (!charSequence.toString().equals(mEditProfilePresenter.auxUserProf.user_afic)) {
                        mEditProfilePresenter.mIsProfileInfoChange = true;
                        showAcceptButton();
                        mEditProfilePresenter.auxUserProf.user_afic = charSequence.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            mDescriptionText = (TextView) mMoreInfoItems.findViewById(R.id.item_more_info_description_edit);
            mDescriptionText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Works like the hobbies watcher: only text that differs from the working copy
                    // marks a change, so text equal to the stored description changes nothing.
                    if (!charSequence.toString().equals(mEditProfilePresenter.auxUserProf.user_description)) {
                        mEditProfilePresenter.mIsProfileInfoChange = true;
                        showAcceptButton();
                        mEditProfilePresenter.auxUserProf.user_description = charSequence.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // The watchers are attached before setMoreInfo fills the fields, so any filled text
            // that differs from the working copy already counts as a change.
            mEditProfilePresenter.setMoreInfo();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the result is handled, so the next onPause can reset the slot.
        isGettingImg = false;
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source) {
            }

            @Override
            public void onImagePicked(File imageFile, EasyImage.ImageSource source) {
                // Camera files take source 0 and are copied and then deleted. Gallery and document
                // files take source 1 and are moved by rename.
                if (source.equals(EasyImage.ImageSource.CAMERA)) {
                    onPhotoReturned(imageFile, 0);
                } else if (source.equals(EasyImage.ImageSource.GALLERY) || source.equals(EasyImage.ImageSource.DOCUMENTS)) {
                    onPhotoReturned(imageFile, 1);
                }
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source) {
                // Remove the taken photo if the camera was canceled
                if (source == EasyImage.ImageSource.CAMERA) {
                    File photoFile = EasyImage.lastlyTakenButCanceledPhoto(EditProfileActivity.this);
                    if (photoFile != null) photoFile.delete();
                }
            }

            @Override
            public void onImageDeleted(int position) {
                // Shifts the working copy's URLs, then reloads the grid, marks the profile changed
                // and shows the accept item.
                removeInmageFromList(position);
                adapter.updatePhotoList(mEditProfilePresenter.getSublist());
                mEditProfilePresenter.mIsProfileInfoChange = true;
                showAcceptButton();
            }
        });
    }

    /**
     * Slots are one-based here: case 1 is user_photo1, matching the position + 1 that openChooser
     * passes to EasyImage. Deleting a slot shifts every later URL down one and empties
     * user_photo6. For example, deleting 3 moves photo4 into 3, 5 into 4 and 6 into 5, then clears
     * 6. Slot 6 only clears itself, and positions outside 1 to 6 change nothing.
     */
    private void removeInmageFromList(int position) {
        switch (position) {
            case 1:

                // The first photo can be deleted only when a second one exists to take its place;
                // otherwise a toast explains why and nothing changes.
                if (!TextUtils.isEmpty(mEditProfilePresenter.auxUserProf.user_photo2)) {
                    mEditProfilePresenter.auxUserProf.user_photo1 = mEditProfilePresenter.auxUserProf.user_photo2;
                    mEditProfilePresenter.auxUserProf.user_photo2 = mEditProfilePresenter.auxUserProf.user_photo3;
                    mEditProfilePresenter.auxUserProf.user_photo3 = mEditProfilePresenter.auxUserProf.user_photo4;
                    mEditProfilePresenter.auxUserProf.user_photo4 = mEditProfilePresenter.auxUserProf.user_photo5;
                    mEditProfilePresenter.auxUserProf.user_photo5 = mEditProfilePresenter.auxUserProf.user_photo6;
                } else {
                    Toast.makeText(this, R.string.toast_first_profile_image, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case 2:
                mEditProfilePresenter.auxUserProf.user_photo2 = mEditProfilePresenter.auxUserProf.user_photo3;
                mEditProfilePresenter.auxUserProf.user_photo3 = mEditProfilePresenter.auxUserProf.user_photo4;
                mEditProfilePresenter.auxUserProf.user_photo4 = mEditProfilePresenter.auxUserProf.user_photo5;
                mEditProfilePresenter.auxUserProf.user_photo5 = mEditProfilePresenter.auxUserProf.user_photo6;
                break;
            case 3:
                mEditProfilePresenter.auxUserProf.user_photo3 = mEditProfilePresenter.auxUserProf.user_photo4;
                mEditProfilePresenter.auxUserProf.user_photo4 = mEditProfilePresenter.auxUserProf.user_photo5;
                mEditProfilePresenter.auxUserProf.user_photo5 = mEditProfilePresenter.auxUserProf.user_photo6;
                break;
            case 4:
                mEditProfilePresenter.auxUserProf.user_photo4 = mEditProfilePresenter.auxUserProf.user_photo5;
                mEditProfilePresenter.auxUserProf.user_photo5 = mEditProfilePresenter.auxUserProf.user_photo6;
                break;
            case 5:
                mEditProfilePresenter.auxUserProf.user_photo5 = mEditProfilePresenter.auxUserProf.user_photo6;
                break;
            case 6:
                break;
            default:
                return;
        }
        mEditProfilePresenter.auxUserProf.user_photo6 = "";
    }

    private void onPhotoReturned(File imageFile, int source) {
        //Obtenemos la imagen a mandar al servidor
        Calendar cal = Calendar.getInstance();
        // Builds the upload URL from the base URL, the year, the month and the hash of the picked
        // file's name. Calendar.MONTH counts from 0, so 1 is added; a MONTH of 3 gives base + year
        // + "/4/" + hash.
        String imgUrl = EvrevioConstants.USER_AVATAR_BASEURL.concat(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1)).concat(("/".concat(String.valueOf(imageFile.getName().hashCode()))));

        // The local copy is named by the hash of that URL, the same number later handed to the
        // adapter, so the grid finds the thumbnail that createOwnImg writes under this name.
        File uploadImgFile = new File(EvrevioUtils.getInstance().getFileBaseDirPath(this), String.valueOf(imgUrl.hashCode()));
        // The empty file gives copyFile a target. A failure to create it is only logged.
        if (!uploadImgFile.exists()) {
            try {
                uploadImgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        switch (source) {
            case 0:
                try {
                    EvrevioUtils.getInstance().copyFile(imageFile, uploadImgFile);
                    imageFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                imageFile.renameTo(uploadImgFile);
                break;
        }

        createOwnImg(uploadImgFile);

        // Slots 0 to 5 map to user_photo1 to user_photo6. With -1 the image is still processed and
        // saved, but the profile is not touched.
        switch (imgPosChanging) {
            case 0:
                mEditProfilePresenter.auxUserProf.user_photo1 = imgUrl;
                break;
            case 1:
                mEditProfilePresenter.auxUserProf.user_photo2 = imgUrl;
                break;
            case 2:
                mEditProfilePresenter.auxUserProf.user_photo3 = imgUrl;
                break;
            case 3:
                mEditProfilePresenter.auxUserProf.user_photo4 = imgUrl;
                break;
            case 4:
                mEditProfilePresenter.auxUserProf.user_photo5 = imgUrl;
                break;
            case 5:
                mEditProfilePresenter.auxUserProf.user_photo6 = imgUrl;
                break;
        }
        // The grid entry, the change flag, the update time and the accept item are touched only
        // when a slot was chosen.
        if (imgPosChanging != -1) {
            adapter.updateImageList(imgPosChanging, imgUrl.hashCode());
            mEditProfilePresenter.mIsProfileInfoChange = true;
            // The update time is formatted in the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            mEditProfilePresenter.auxUserProf.date_updated = df.format(cal.getTime());
            if (mMenu != null)
                showAcceptButton();
        }
    }

    /**
     * Writes two files named after the input: a screen-sized image in the own-image directory and
     * a thumbnail in the thumbnail directory. A first decode with inJustDecodeBounds reads only
     * the size, and landscape sources pass the screen size to getInsampleSize with width and
     * height swapped. RGB_565 uses two bytes per pixel instead of four. An OutOfMemoryError leaves
     * bMap null, and then nothing is written.
     */
    private void createOwnImg(File ownImgFile) {
        if (width == 0 || height == 0)
            getDimensions();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ownImgFile.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        if (options.outWidth > options.outHeight)
            options.inSampleSize = getInsampleSize(options, height, width);
        else
            options.inSampleSize = getInsampleSize(options, width, height);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bMap = null;
        try {
            bMap = BitmapFactory.decodeFile(ownImgFile.getAbsolutePath(), options);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }

        if (bMap != null) {
            Matrix matrix = new Matrix();
            // The bitmap is rotated by the orientation EvrevioUtils reads for the file before any
            // scaling is done.
            matrix.postRotate(EvrevioUtils.getInstance().getOrientation(ownImgFile, this));
            bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);

            float scaleFactorWidth;
            // Scaling fits the shorter side: portrait images match the screen width, others the
            // screen height. On a 1080x1920 screen, a 3000x4000 photo gets a factor of 0.36 and
            // becomes 1080x1440, while a 4000x3000 photo gets 0.64 and becomes 2560x1920.
            if (bMap.getHeight() > bMap.getWidth()) {
                scaleFactorWidth = (float) width / bMap.getWidth();
            } else {
                scaleFactorWidth = (float) height / bMap.getHeight();
            }
            int scaleImgWidth = Math.round(bMap.getWidth() * scaleFactorWidth);
            int scaleImgHeight = Math.round(bMap.getHeight() * scaleFactorWidth);
            // Only shrinks. A bitmap already at or below the target in either dimension is saved
            // at its current size.
            if (bMap.getWidth() > scaleImgWidth && bMap.getHeight() > scaleImgHeight)
                bMap = Bitmap.createScaledBitmap(bMap, scaleImgWidth, scaleImgHeight, true);

            File mainOwnImg = new File(EvrevioUtils.getInstance().getOwnImgPath(this), ownImgFile.getName());
            EvrevioUtils.getInstance().saveBitmapToFile(bMap, mainOwnImg, false);
            //Creating Thumb img
            BitmapFactory.Options thumbOpts = new BitmapFactory.Options();
            thumbOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mainOwnImg.getAbsolutePath(), thumbOpts);
            thumbOpts.inJustDecodeBounds = false;
            thumbOpts.inSampleSize = getInsampleSize(thumbOpts, 200, 200);
            thumbOpts.inDither = true;
            thumbOpts.inPreferredConfig = Bitmap.Config.RGB_565;
            bMap = BitmapFactory.decodeFile(mainOwnImg.getAbsolutePath(), thumbOpts);

            if (bMap != null) {
                bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight());
                float scaleFactorThumbWidth;
                // The thumbnail's shorter side is set to 200 pixels, scaling up when needed. For
                // example, 1080x1440 is scaled by about 0.185 to 200x267.
                if (bMap.getHeight() > bMap.getWidth()) {
                    scaleFactorThumbWidth = (float) 200 / bMap.getWidth();
                } else {
                    scaleFactorThumbWidth = (float) 200 / bMap.getHeight();
                }
                scaleImgWidth = Math.round(bMap.getWidth() * scaleFactorThumbWidth);
                scaleImgHeight = Math.round(bMap.getHeight() * scaleFactorThumbWidth);
                bMap = Bitmap.createScaledBitmap(bMap, scaleImgWidth, scaleImgHeight, true);

                File thumOwnImg = new File(EvrevioUtils.getInstance().getOwnImgThumbPath(this), ownImgFile.getName());
                EvrevioUtils.getInstance().saveBitmapToFile(bMap, thumOwnImg, false);
            }
        }
    }

    protected int getInsampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            final int outHeight = options.outHeight;
            final int outWidth = options.outWidth;
        }
        return inSampleSize;
    }

    /**
     * Records the zero-based slot before launching so onPhotoReturned knows where the result goes,
     * while EasyImage receives the one-based position.
     */
    public void openChooser(int position) {
        isGettingImg = true;
        imgPosChanging = position;
        EasyImage.openChooser(this, getString(R.string.choose_photo_from), false, (position + 1));
    }

    @Override
    public void onImgClicked(int position) {
        openChooser(position);
    }
}
