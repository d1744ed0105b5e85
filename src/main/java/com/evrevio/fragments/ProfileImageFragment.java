/*
 * Shows one of up to six profile photos, chosen by the position that init stores in the arguments.
 * Photo names come from the attached ProfileActivity's profile info. On the user's own profile a
 * local copy is tried first; otherwise the image is fetched by URL with the screen size appended.
 * Glide requests pause and resume with the fragment, and a double tap is passed up to the
 * activity.
 */
package com.evrevio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.evrevio.R;
import com.evrevio.activity.ProfileActivity;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.presenters.ProfileDoubleTapPresenter;

import java.io.File;

public class ProfileImageFragment extends Fragment {

	private ProfileActivity activity;

	private String fileName;

	private Bundle bundle;

	private ImageView mFriendImg;

	/**
	 * For a 1080 by 1920 pixel screen this returns "&res=1080x1920", which is appended to the
	 * photo name when the URL is built.
	 */
	private String getDimensions() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return "&res=" + dm.widthPixels + "x" + dm.heightPixels;
	}

	@Override
	public void onResume() {
		super.onResume();
		Glide.with(this).resumeRequests();
	}

	@Override
	public void onPause() {
		super.onPause();
		Glide.with(this).pauseRequests();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the view so that no pending load is delivered once the view is gone.
		Glide.clear(mFriendImg);
	}

	public static ProfileImageFragment init(int val) {
		ProfileImageFragment truitonFrag = new ProfileImageFragment();

		Bundle args = new Bundle();
		args.putInt("position", val);
		truitonFrag.setArguments(args);

		return truitonFrag;
	}

	public ProfileImageFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A saved state is kept only when it holds a positive position. In that case onCreateView
		// reads the position from it instead of from the arguments set by init.
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("position", 0) > 0)
				bundle = savedInstanceState;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof ProfileActivity) {
			activity = (ProfileActivity) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup mRootView = (ViewGroup) inflater.inflate(
				R.layout.frag_profile_image, container, false);
		mFriendImg = (ImageView) mRootView
				.findViewById(R.id.frag_profile_imageview);

		mRootView.setOnClickListener(new ProfileDoubleTapPresenter() {

			@Override
			public void onSingleClick(View v) {

			}

			@Override
			public void onDoubleClick(View v) {
				activity.onFragmentDoubleClick();

			}
		});

		int val = 0;
		if (bundle == null) {
			val = getArguments().getInt("position");
		} else {
			val = bundle.getInt("position");
		}

		getFileName(val);
		File mPhotoFile = null;
		GlideUrl imageUrl = null;

		// Positions outside 1 to 6 leave fileName null, so no Glide load starts and the image view
		// keeps whatever the layout gives it.
		if (fileName != null) {

			// The local copy is looked up in the app's own image directory under the decimal
			// hashCode of the photo name.
			if (activity.mIsOwnProfile) {
				mPhotoFile = new File(EvrevioUtils.getInstance()
						.getOwnImgPath(getContext()),
						String.valueOf(fileName.hashCode()));
			}

			getDimensions();
			imageUrl = EvrevioUtils.getInstance().buildImageUrl(
					fileName + getDimensions());
		}

		// The local file is used only when it exists and is non-empty, and it is loaded without
		// disk caching. The remote image caches its source data instead.
		if (mPhotoFile != null && mPhotoFile.exists() && mPhotoFile.length() > 0) {
			Glide.with(this)
					.load(mPhotoFile)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.placeholder(R.drawable.nophoto_icon).centerCrop()
					.into(mFriendImg);

		} else if (imageUrl != null) {
			Glide.with(this).load(imageUrl)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.placeholder(R.drawable.nophoto_icon).centerCrop()
					.into(mFriendImg);
		}

		return mRootView;
	}

	private void getFileName(int val) {

		switch (val) {
		default:
			break;
		case 1:
			fileName = activity.mProfileInfo.user_photo1;
			break;
		case 2:
			fileName = activity.mProfileInfo.user_photo2;
			break;
		case 3:
			fileName = activity.mProfileInfo.user_photo3;
			break;
		case 4:
			fileName = activity.mProfileInfo.user_photo4;
			break;
		case 5:
			fileName = activity.mProfileInfo.user_photo5;
			break;
		case 6:
			fileName = activity.mProfileInfo.user_photo6;
			break;
		}

	}
}
