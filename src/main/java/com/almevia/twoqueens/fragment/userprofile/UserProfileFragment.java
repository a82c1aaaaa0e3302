/*
 * Shows one user's profile: a round avatar, the first name (possibly shortened), an about-me text,
 * a back button and a button to write that user a private message. onCreateView reads the user
 * from the arguments, then finds the views, then wires listeners, then fills the views. That order
 * matters because the listeners and setupPage use the view fields. Tapping the avatar fades in a
 * zoomable full-size copy of the same photo, and that overlay's own back button fades it out. The
 * user, the photo views and the zoom attacher are fields that click and image-load callbacks read
 * after onCreateView returns.
 */
package com.almevia.twoqueens.fragment.userprofile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseFragment;
import com.almevia.twoqueens.customview.CircularImageView;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.photoview.PhotoViewAttacher;
import com.almevia.twoqueens.utilities.ImageDownloader;
import com.almevia.twoqueens.utilities.IntentManagerUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class UserProfileFragment extends BaseFragment {

	private TextView tvFullname, tvAboutMe, tvName;
	private View nameContainer, aboutMeContainer;
	private ImageButton btnBack, btnSendPrivateMessage;
	private CircularImageView civProfilePicture;
	/**
	 * The user shown. It is read from the arguments in onCreateView and used later by setupPage
	 * and by the message button.
	 */
	private UserInfo userInfo;

	private ImageButton btnImageBack;
	private TextView tvImageTitle;
	/**
	 * Zoom helper for the full-size image. Each image-load callback replaces it with a new one on
	 * imageview.
	 */
	private PhotoViewAttacher mAttacher;
	private ImageView imageview;
	/**
	 * Overlay that holds the full-size image, its title and its own back button. The avatar and
	 * back-button animations show and hide it.
	 */
	private LinearLayout imageLayout;

	/**
	 * userInfo is kept in the arguments, so a fragment the system recreates has it too. If it is
	 * null, setupPage leaves every view as inflated.
	 */
	public static UserProfileFragment newInstance(UserInfo userInfo) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("userInfo", userInfo);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_user_profile, container,
				false);
		// getArguments is used without a null check, so the fragment has to be created through
		// newInstance.
		userInfo = (UserInfo) getArguments().getSerializable("userInfo");

		// Get references to views
		getReferencesToViews(v);

		// Setup listener event
		setListener();

		// Setup page
		setupPage();

		return v;
	}

	/**
	 * Get references to views
	 * 
	 * @param v
	 */
	private void getReferencesToViews(View v) {
		civProfilePicture = (CircularImageView) v
				.findViewById(R.id.fragment_userprofile_civProfilePicture);
		tvFullname = (TextView) v.findViewById(R.id.fragment_userprofile_tvFullName);
		tvAboutMe = (TextView) v.findViewById(R.id.fragment_userprofile_tvAboutMe);
		nameContainer = v.findViewById(R.id.fragment_userprofile_nameInfomationContainer);
		aboutMeContainer = v.findViewById(R.id.fragment_userprofile_aboutmeInfomationContainer);
		tvName = (TextView) v.findViewById(R.id.fragment_userprofile_tvName);
		btnBack = (ImageButton) v.findViewById(R.id.fragment_userprofile_btnBack);
		btnSendPrivateMessage = (ImageButton) v
				.findViewById(R.id.fragment_userprofile_btnSendPrivateMessage);

		btnImageBack = (ImageButton) v.findViewById(R.id.fragment_userprofile_viewUserImage_btnBack);
		tvImageTitle = (TextView) v.findViewById(R.id.fragment_userprofile_viewUserImage_tvTopBarTitle);
		imageview = (ImageView) v.findViewById(R.id.fragment_userprofile_viewUserImage_imageView);
		imageLayout = (LinearLayout) v
				.findViewById(R.id.fragment_userprofile_viewUserImage_linearlayout);
	}

	/**
	 * Set Listener
	 */
	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button finishes the hosting activity, not only this fragment.
				getActivity().finish();
			}
		});

		btnSendPrivateMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The udid is parsed as an int for the message screen. userInfo must be non-null
				// and its udid numeric, or this click throws.
				Bundle bundle = new Bundle();
				bundle.putInt("user.id",
						Integer.parseInt(userInfo.getUdid()));
				IntentManagerUtils.goToPostMessageActivity(getActivity(),
						bundle);
				getActivity().finish();
			}
		});
		civProfilePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is set VISIBLE only in onAnimationEnd, after the fade-in has played.
				Animation fadein = AnimationUtils.loadAnimation(getActivity()
						.getApplicationContext(), R.anim.anim_fade_in_left_to_right);
				fadein.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						imageLayout.setVisibility(View.VISIBLE);
					}
				});
				imageLayout.startAnimation(fadein);
			}
		});
		btnImageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is set INVISIBLE rather than GONE once the fade-out ends, so it
				// keeps its space in the layout.
				Animation fadeout = AnimationUtils.loadAnimation(getActivity()
						.getApplicationContext(), R.anim.anim_fade_out_right_to_left);
				fadeout.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						imageLayout.setVisibility(View.INVISIBLE);
					}
				});
				imageLayout.startAnimation(fadeout);
			}
		});
	}
	
	/**
	 * Update current page with user information
	 */
	private void setupPage() {
		if (userInfo != null) {
			// Setup profile picture
			String imgURL = userInfo.getPhotoURL();
			// With a null or empty photo URL, neither image is loaded and the overlay title keeps
			// its inflated text.
			if (imgURL != null && imgURL.length() > 0) {
				ImageLoader loader = ImageDownloader.getImageLoader(getActivity());
				// This download fills the full-size view, and loadAvatar below the avatar: one view
				// each, so neither load cancels the other. On failure or cancel the full-size view
				// is loaded again in the background. Each path attaches a new PhotoViewAttacher for
				// zooming.
				loader.displayImage(imgURL, imageview, ImageDownloader
						.getDisplayImageOptionsForAvatar(true), new ImageDownloader.AnimateFirstDisplayListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						imageview.setImageBitmap(loadedImage);
						mAttacher = new PhotoViewAttacher(imageview);
						mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						ImageLoader imageLoader = ImageDownloader.getImageLoader(getActivity());
						imageLoader.displayImage(imageUri, imageview);
						mAttacher = new PhotoViewAttacher(imageview);
						mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						ImageLoader imageLoader = ImageDownloader.getImageLoader(getActivity());
						imageLoader.displayImage(imageUri, imageview);
						mAttacher = new PhotoViewAttacher(imageview);
						mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				});

				ImageDownloader.loadAvatar(getActivity(), civProfilePicture, imgURL, true);
				// Border drawing is turned off on the round avatar only when a photo URL is
				// present.
				civProfilePicture.setDrawBorder(false);

				// The title is the first and last name joined by a space and trimmed, with
				// getSafeString's empty fallback for each part. First name "Ann" and no last name
				// gives "Ann " and then "Ann".
				tvImageTitle.setText((StringUtils.getSafeString(userInfo.getFirstName(), "") + " "
						+ StringUtils.getSafeString(userInfo.getLastName(), "")).trim());
			}

			// Setup name
			String name = StringUtils.getSafeString(userInfo.getFirstName(), "");
			// Only the first name is used. If it is empty, the name row is hidden and neither name
			// view is set.
			if (StringUtils.isStringEmpty(name)) {
				nameContainer.setVisibility(View.GONE);
			} else {
				// A name over 14 characters is cut to its first 11 plus three dots, so the label
				// is at most 14 long. A 20-character name shows 11 + 3 = 14 characters, and a
				// 14-character name is shown whole. tvName always gets the full name.
				if (name.length() > 14) {
					tvFullname.setText(name.substring(0, 11) + "...");
				} else {
					tvFullname.setText(name);
				}
				tvName.setText(name);
			}

			// Setup about me
			String aboutMe = StringUtils.getSafeString(userInfo.getAbout(), "");
			// An empty about text hides its container; tvAboutMe is set only when there is text.
			if (StringUtils.isStringEmpty(aboutMe)) {
				aboutMeContainer.setVisibility(View.GONE);
			} else {
				tvAboutMe.setText(aboutMe);
			}
		}
	}
}
