/*
 * Builds a profile screen that shows a user's details, lets them be edited, and hands the edited
 * UserInfo, a local photo path and the typed password to the callback given to newInstance.
 * onCreateView finds the views, attaches listeners and fills the form, either from the UserInfo
 * passed in or, on the edit page, from the copy stored in preferences followed by a server fetch
 * whose result is stored and shown. A camera shot or gallery pick returns through onActivityResult
 * into setPic, which scales and reorients the image, rewrites the file and sets imagePath, the
 * photo value sent on Done. A child date picker writes the chosen birthday into the birthday text,
 * which Done parses back to milliseconds.
 */
package com.almevia.twoqueens.fragment.myprofile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevia.twoqueens.R;
import com.almevia.twoqueens.base.BaseFragment;
import com.almevia.twoqueens.customview.CircularImageView;
import com.almevia.twoqueens.fragment.datepicker.DatePickerFragment;
import com.almevia.twoqueens.model.UserInfo;
import com.almevia.twoqueens.utilities.CommonUtilities;
import com.almevia.twoqueens.utilities.ImageConvertUtil;
import com.almevia.twoqueens.utilities.PopupUtils;
import com.almevia.twoqueens.utilities.SharedPreferenceUtils;
import com.almevia.twoqueens.utilities.StringUtils;
import com.almevia.twoqueens.utilities.TransparentProgressDialog;
import com.almevia.twoqueens.utilities.WebServerConnection;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the back, done, photo and birthday views, and as the date-set
 * listener for the birthday picker.
 */
public class MyProfileFragment extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

	/**
	 * May be null; both places that call it check first, so the page then does nothing on back or
	 * Done.
	 */
	MyProfileFragmentCallback myProfileFragmentCallback;

	/* Receives the back and edit-done actions of this page */
	public interface MyProfileFragmentCallback {
		public void onBackButtonClick();

		public void onEditDone(UserInfo userInfo, String userPhotoString, String password);
	}

	/**
	 * Spinner position written by the region listener and used on Done to index REGION; 0 matches
	 * the selection updateViewData resets to.
	 */
	private int currentRegionIndex = 0;
	/**
	 * Milliseconds of the last date chosen in the picker; only onDateSet sets it, and 0 makes the
	 * picker open at 1 January 1990.
	 */
	private long chooseBirthday = 0;
	/* UI */
	private EditText edtUserName, edtUserPhoneNumber, edtUserEmail, edtAbout, edtAddress, edtUserPassword,
	        edtConfirmPassword;
	private Spinner spinnerRegion;
	private TextView tvUserBirthday, tvFullName;
	private CircularImageView civProfilePicture;
	public View activityRootView;
	private ImageButton ibDone, ibBack;
	/**
	 * Holds the last reoriented bitmap that setPic showed and wrote to disk.
	 */
	private Bitmap chooseProfileImageBitmap;
	private TransparentProgressDialog progressDialog;

	private CheckBox cbShareLocation;

	/**
	 * Picks the setupPage branch and whether a password is required on Done.
	 */
	private boolean isEditPage;

	/* Variables From fragment create */
	/* user info */
	private UserInfo userInfo;

	/**
	 * Shown when the profile has no birthday; since Done parses the text, an untouched field is
	 * saved as this date.
	 */
	private String defaultBirthdayString = "01/01/1990";
	/**
	 * Stays empty until setPic succeeds, so Done sends an empty photo string when no new image was
	 * chosen.
	 */
	private String imagePath = "";
	/**
	 * The file the camera writes to or the gallery image is copied to; setPic reads and rewrites
	 * it.
	 */
	private String imageTempPath = "";

	private static final int imageExpectWidth = 250;
	private static final int imageExpectHeight = 250;

	/**
	 * Fixed spinner entries; the array position is the spinner position, and stored regions are
	 * matched by exact string equality.
	 */
	private static final String[] REGION = new String[] { "Central Region", "East Region", "North Region",
	        "North-East Region", "West Region", };

	private boolean aniFlag = true;
	private Animation slideUp, slideDown;

	private String userName;
	private ArrayAdapter<String> regionArrayAdapter;

	public MyProfileFragment() {

	}

	/**
	 * userInfo may be null; on the edit page it is replaced by the stored copy in setupPage
	 * anyway.
	 */
	public static MyProfileFragment newInstance(UserInfo userInfo, MyProfileFragmentCallback myProfileFragmentCallback,
	        boolean isEditPage) {
		MyProfileFragment fragment = new MyProfileFragment();
		fragment.userInfo = userInfo;
		fragment.myProfileFragmentCallback = myProfileFragmentCallback;
		fragment.isEditPage = isEditPage;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_profile, container, false);
		// Views must be found first because setListener and setupPage use them.
		getReferencesToViews(v);
		setListener();
		setupPage();
		return v;
	}

	/*
	 * Find and init all reference to Views e.g Buttons, ListView,Edittext....,etc
	 */
	private void getReferencesToViews(View v) {

		// reference to UI from Layout XML

		edtUserName = (EditText) v.findViewById(R.id.fragment_myprofile_edtName);
		edtAbout = (EditText) v.findViewById(R.id.fragment_myprofile_edtAboutMe);
		edtUserPassword = (EditText) v.findViewById(R.id.fragment_myprofile_edtPassword);
		edtConfirmPassword = (EditText) v.findViewById(R.id.fragment_myprofile_edtConfirmPassword);
		edtUserEmail = (EditText) v.findViewById(R.id.fragment_myprofile_edtEmail);
		edtUserPhoneNumber = (EditText) v.findViewById(R.id.fragment_myprofile_edtPhoneNumber);
		edtAddress = (EditText) v.findViewById(R.id.fragment_myprofile_edtAddress);
		cbShareLocation = (CheckBox) v.findViewById(R.id.cbIsShareLocation);

		spinnerRegion = (Spinner) v.findViewById(R.id.fragment_myprofile_spinnerRegion);
		tvUserBirthday = (TextView) v.findViewById(R.id.fragment_myprofile_tvBirthday);
		tvFullName = (TextView) v.findViewById(R.id.fragment_myprofile_tvFullName);
		civProfilePicture = (CircularImageView) v.findViewById(R.id.fragment_myprofile_civProfilePicture);
		civProfilePicture.setDrawBorder(false);
		ibDone = (ImageButton) v.findViewById(R.id.fragment_myprofile_ibDone);
		ibBack = (ImageButton) v.findViewById(R.id.fragment_myprofile_ibBack);

		// v is inflated without being attached, so it has no parent yet and getRootView returns v
		// itself.
		activityRootView = v.getRootView();

	}

	/*
	 * Make listener, set adapter if necessary
	 */
	private void setListener() {
		tvUserBirthday.setOnClickListener(this);
		ibDone.setOnClickListener(this);
		ibBack.setOnClickListener(this);
		civProfilePicture.setOnClickListener(this);
		// Keeps the header name in step with the name field, including when updateViewData fills
		// it.
		edtUserName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setFullName();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/*
	 * Init page variable
	 */
	private void setupPage() {
		regionArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, REGION);
		spinnerRegion.setAdapter(regionArrayAdapter);
		spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currentRegionIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Non-edit page with data shows the given profile; non-edit with null leaves the form
		// blank; the edit page ignores the given profile and loads its own.
		if (userInfo != null && !isEditPage) {
			updateViewData();
		}
		else if (isEditPage) {
			// Blank password fields with a hint: left empty, both match and the edit page accepts
			// them.
			edtUserPassword.setText("");
			edtUserPassword.setHint("unchanged");
			edtConfirmPassword.setText("");
			edtConfirmPassword.setHint("unchanged");

			// The stored copy is shown at once; the server fetch below still runs and overwrites
			// it when it returns.
			userInfo = SharedPreferenceUtils.getUserInfoFromPref(getActivity());

			if (userInfo != null) {
				updateViewData();
			}
			else {
				// The loading dialog appears only when nothing is cached; both onError and
				// onCompleted dismiss it.
				progressDialog = new TransparentProgressDialog(getActivity(), R.drawable.ic_custom_loading1);
				progressDialog.show();
			}

			// The reply may come after the page has gone, so it is cached through the screen it
			// started on and shown only while the page is there.
			final Context context = getActivity();
			WebServerConnection.getAccountProfile(context, new WebServerConnection.RequestProgressListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onError(String errorMsg, int errorCode) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					PopupUtils.showDebugLog("justtest", "error: " + errorMsg + " : " + errorCode);

				}

				@Override
				public void onCompleted(String jsonString) {
					// Assigned even when conversion yields null; then nothing is stored or shown,
					// and a later Done starts from a new UserInfo.
					userInfo = SharedPreferenceUtils.convertJSONStringToUserInfo(jsonString);

					PopupUtils.showDebugLog("justtest", "get profile from server: " + jsonString);

					if (userInfo != null) {
						SharedPreferenceUtils.storeUserInfoToPref(context, userInfo);
						if (isAdded()) {
							updateViewData();
						}
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

				}
			});
		}
	}

	private void updateViewData() {

		String firstName = userInfo.getFirstName();
		String lastName = userInfo.getLastName();

		// Joins with a space only when a last name exists: "Ann" and "Lee" give "Ann Lee", "Ann"
		// and "" give "Ann", and "" and "Lee" give " Lee", trimmed to "Lee".
		if (!StringUtils.isStringEmpty(lastName)) {
			lastName = " " + lastName;
		}
		else {
			lastName = "";
		}
		userName = getSafeString(firstName + lastName, "").trim();
		edtUserName.setText(getSafeString(userName, ""));

		edtAbout.setText(getSafeString(userInfo.getAbout(), ""));
		edtUserEmail.setText(getSafeString(userInfo.getEmail(), ""));
		edtAddress.setText(getSafeString(userInfo.getAddress(), ""));
		cbShareLocation.setChecked(userInfo.getShareLocation());

		// Reset first so an empty or unknown region falls back to the first entry, "Central
		// Region".
		spinnerRegion.setSelection(0);
		if (!StringUtils.isStringEmpty(userInfo.getRegion())) {
			for (int i = 0; i < REGION.length; i++) {
				if (REGION[i].equals(userInfo.getRegion())) {
					spinnerRegion.setSelection(i);
					break;
				}
			}
		}

		edtUserPhoneNumber.setText(getSafeString(userInfo.getPhoneNumber(), ""));

		setFullName();

		String photoURL = userInfo.getPhotoURL();

		if (!StringUtils.isStringEmpty(photoURL)) {
			// The placeholder shows while loading; with no URL the picture is left as it was.
			Picasso.with(getActivity()).load(photoURL).placeholder(R.drawable.ic_no_avatar).into(civProfilePicture);
		}

		// Only positive millisecond values count as a set birthday.
		if (userInfo.getBirthday() > 0) {
			tvUserBirthday.setText(CommonUtilities.getDateStringFromMillis(userInfo.getBirthday()));
		}
		else {
			tvUserBirthday.setText(defaultBirthdayString);
		}
	}

	private void setFullName() {
		String subName = getSafeString(edtUserName.getText().toString(), "");
		// Names over 14 characters are cut to 11 plus "...", 14 in all: "Alexandra Smithson" (18)
		// shows as "Alexandra S..."; a 14-character name is kept whole.
		if (subName.length() > 14) {
			subName = subName.substring(0, 11) + "...";
		}
		tvFullName.setText(subName);
	}

	private String getSafeString(String myString, String safeString) {
		return StringUtils.getSafeString(myString, safeString);
	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.fragment_myprofile_ibBack:
				if (myProfileFragmentCallback != null) {
					myProfileFragmentCallback.onBackButtonClick();
				}
				break;

			case R.id.fragment_myprofile_civProfilePicture:
				showChooseProfileImageDialog();
				break;

			case R.id.fragment_myprofile_tvBirthday:
				showBirthdatePicker();
				break;

			case R.id.fragment_myprofile_ibDone:
				// The form is handed on only when every check passes; otherwise a toast has
				// already been shown.
				if (checkFillInInfo()) {
					getFillInInfoAndMakeCallbackEditDone();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Stops at the first failing check, in order: name, email, password (only off the edit page),
	 * then password equals confirmation.
	 */
	private boolean checkFillInInfo() {
		boolean isAccept = true;

		if (StringUtils.isStringEmpty(edtUserName.getText().toString())) {
			PopupUtils.showToast(getActivity(), R.string.fragment_myprofile_alert_name_empty);
			isAccept = false;
		}

		else if (StringUtils.isStringEmpty(edtUserEmail.getText().toString())) {
			PopupUtils.showToast(getActivity(), R.string.fragment_myprofile_alert_email_empty);
			isAccept = false;
		}
		else if (!isEditPage && StringUtils.isStringEmpty(edtUserPassword.getText().toString())) {
			PopupUtils.showToast(getActivity(), R.string.fragment_myprofile_alert_password_empty);
			isAccept = false;
		}
		else if (!edtUserPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
			PopupUtils.showToast(getActivity(), R.string.fragment_myprofile_alert_password_empty);
			isAccept = false;
		}

		return isAccept;
	}

	private void getFillInInfoAndMakeCallbackEditDone() {

		// Empty unless setPic finished for a camera or gallery image on this page.
		String photo = StringUtils.getSafeString(imagePath, "");

		String name = StringUtils.getSafeString(edtUserName.getText().toString(), "");
		String about = StringUtils.getSafeString(edtAbout.getText().toString(), "");
		String email = StringUtils.getSafeString(edtUserEmail.getText().toString(), "");
		// May be empty on the edit page, where an empty password passes the checks.
		String password = StringUtils.getSafeString(edtUserPassword.getText().toString(), "");
		String phoneNumber = StringUtils.getSafeString(edtUserPhoneNumber.getText().toString(), "");
		String address = StringUtils.getSafeString(edtAddress.getText().toString(), "");
		boolean shareLocation = cbShareLocation.isChecked();

		String region = StringUtils.getSafeString(REGION[currentRegionIndex], "");

		String birthDayString = tvUserBirthday.getText().toString();
		// In milliseconds, as the profile is read back
		long birthDayMillis = CommonUtilities.parseDateToCalendar(birthDayString).getTimeInMillis();

		// Null when a non-edit page was opened without data, or when the server reply could not be
		// converted.
		if (userInfo == null) {
			userInfo = new UserInfo();
		}

		// The whole edited name goes into the first name, so the last name is emptied.
		userInfo.setFirstName(name);
		userInfo.setLastName("");
		userInfo.setAbout(about);
		userInfo.setEmail(email);
		userInfo.setPhoneNumber(phoneNumber);
		userInfo.setAddress(address);
		userInfo.setRegion(region);
		userInfo.setBirthday(birthDayMillis);
		userInfo.setShareLocation(shareLocation);

		if (myProfileFragmentCallback != null) {
			myProfileFragmentCallback.onEditDone(userInfo, photo, password);
		}
	}

	/**
	 * Each button launches its activity and dismisses the dialog; the result arrives in
	 * onActivityResult under the matching request code.
	 */
	private void showChooseProfileImageDialog() {
		final Dialog dialog = PopupUtils.createDialogTransparent(getActivity(), R.layout.dialog_choose_profile_image, false);

		Button btnTakeAPicture = (Button) dialog.findViewById(R.id.dialog_chooseprofileimage_btnTakeAPicture);
		Button btnPickFromGallery = (Button) dialog.findViewById(R.id.dialog_chooseprofileimage_btnPickFromGallery);

		btnTakeAPicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					// When getAlbumDir returns null, File.createTempFile uses the default
					// temporary-file directory.
					File photo = createImageFile();

					if (photo != null) {
						// Stored before launching because the camera writes to EXTRA_OUTPUT, and
						// onActivityResult finds the file through this field.
						imageTempPath = photo.getAbsolutePath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
						startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);
					}
				}
				catch (IOException e) {
					// No camera is launched on failure, but the dialog is still dismissed.
					e.printStackTrace();
				}

				dialog.dismiss();
			}
		});

		btnPickFromGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);

				startActivityForResult(Intent.createChooser(intent, "Pick image"), PICK_IMAGE_REQUEST_CODE);
				dialog.dismiss();

			}
		});

		dialog.show();

	}

	/**
	 * True when at least one activity resolves the bare action under MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Distinguish the gallery and camera results in onActivityResult.
	 */
	public static final int PICK_IMAGE_REQUEST_CODE = 1;
	public static final int TAKE_PICTURE_REQUEST_CODE = 2;

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The stamp runs from year to second; createTempFile adds a unique part between prefix and
		// ".jpg", so two shots in the same second still get separate files.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getAlbumDir();
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		return image;
	}

	private File getAlbumDir() {
		File storageDir = null;

		// Returns null when external storage is not mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = getAlbumStorageDir();

			if (storageDir != null) {
				// mkdirs returns false both on failure and when the folder already exists, so
				// exists() tells them apart; null is returned only when the folder is really
				// missing.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						PopupUtils.showDebugLog("justtest", "failed to create directory");
						return null;
					}
				}
			}

		}
		else {
			PopupUtils.showDebugLog("justtest", "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	public File getAlbumStorageDir() {
		// Album directory for captured photos on external storage
		return new File(Environment.getExternalStorageDirectory() + "/dcim/TwoQueens");
	}

	public File getTwoQueensStorageDir() {

		// mkdir creates one level and its result is not checked; the File is returned either way.
		File f = new File(Environment.getExternalStorageDirectory() + "/TwoQueens");

		if (!f.exists()) {
			f.mkdir();
		}
		return f;
	}

	/**
	 * Returns null only for a null uri; otherwise asks for the DATA column and, if that gives
	 * nothing, queries the column "_data".
	 */
	public String getPath(Uri uri) {

		if (uri == null) {
			return null;
		}

		String result = "";

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
			cursor.close();
		}

		if (StringUtils.isStringEmpty(result)) {
			cursor = getActivity().getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			cursor.moveToFirst();
			String selectedImagePath = cursor.getString(0);
			cursor.close();
			result = selectedImagePath;
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == PICK_IMAGE_REQUEST_CODE) {

				Uri pickedUri = data.getData();

				if (pickedUri != null) {

					try {
						InputStream is = getActivity().getContentResolver().openInputStream(pickedUri);
						// Every gallery pick overwrites the same photo.jpeg in the TwoQueens
						// folder.
						imageTempPath = getTwoQueensStorageDir() + "/" + "photo.jpeg";

						try {
							File file = new File(imageTempPath);
							OutputStream output = new FileOutputStream(file);

							try {
								try {
									byte[] buffer = new byte[1024]; // Adjust if you
									// want
									int bytesRead = 0;

									// Copies in 1024-byte chunks until read returns -1 at end of
									// stream.
									while ((bytesRead = is.read(buffer)) != -1) {

										output.write(buffer, 0, bytesRead);
									}

									output.flush();
								}
								finally {
									// Closing in finally releases the file even when a write
									// throws.
									output.close();
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								// a partial copy is not shown or sent
								throw e;
							}
						}
						finally {
							is.close();
						}

						// Reached only after the copy finished and both streams closed.
						setPic();
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
						PopupUtils.showToast(getActivity(), "Pick image fail!");
					}

				}
			}

			else if (requestCode == TAKE_PICTURE_REQUEST_CODE) {
				// imageTempPath was set when the camera was launched; the scanner is told after
				// setPic so it indexes the rewritten file.
				if (!StringUtils.isStringEmpty(imageTempPath)) {
					setPic();
					galleryAddPic();
				}

			}
		}
	}

	private void setPic() {
		// Get the dimensions of the View
		int targetW = civProfilePicture.getWidth();
		int targetH = civProfilePicture.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Reads only the image size, decoding no pixels.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageTempPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap scaledBitmap = BitmapFactory.decodeFile(imageTempPath, bmOptions);

		try {
			ExifInterface exif = new ExifInterface(imageTempPath);
			// Defaults to normal when the file has no orientation tag.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			chooseProfileImageBitmap = ImageConvertUtil.rotateBitmap(scaledBitmap, orientation);

			// The tag is written first; createImageFile then replaces the file at the same path
			// with the reoriented bitmap.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
			exif.saveAttributes();

			createImageFile(imageTempPath, chooseProfileImageBitmap);

			civProfilePicture.setImageBitmap(chooseProfileImageBitmap);

			// Set only when every step succeeded; on IOException the previous photo path stays.
			imagePath = imageTempPath;
		}
		catch (IOException e) {
			e.printStackTrace();
			PopupUtils.showToast(getActivity(), "Get image capture fail!");
		}

	}

	private void galleryAddPic() {
		// Asks the media scanner to index the camera file so it appears in the device gallery.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(imageTempPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		getActivity().sendBroadcast(mediaScanIntent);
	}

	private void createImageFile(String filePath, Bitmap image) throws IOException {
		try {

			File f = new File(filePath);

			// An existing file is deleted and recreated so the append-mode stream below starts
			// from an empty file.
			if (!f.exists()) {
				f.createNewFile();
			}
			else {
				f.delete();
				f.createNewFile();
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 100, encoded into memory before anything is written.
			image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] bitmapdata = bos.toByteArray();

			FileOutputStream fos = new FileOutputStream(f, true);

			try {
				fos.write(bitmapdata);

				bos.flush();
				bos.close();
				fos.flush();
			}
			finally {
				fos.close();
			}

			// Also set by setPic after this returns, to the same path.
			imagePath = f.getAbsolutePath();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			// setPic reports the failure and leaves the photo unset
			throw e;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Opens at the last chosen date or at 1 January 1990; Calendar months count from 0.
	 */
	public void showBirthdatePicker() {
		int year = 1990;
		int monthOfYear = Calendar.JANUARY;
		int dayOfMonth = 1;

		if (chooseBirthday != 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(chooseBirthday);

			year = calendar.get(Calendar.YEAR);
			monthOfYear = calendar.get(Calendar.MONTH);
			dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerFragment datePickerChooseDate = new DatePickerFragment(this, year, monthOfYear, dayOfMonth);
		// Shown as a child fragment, so its result returns to onDateSet here.
		datePickerChooseDate.show(getChildFragmentManager(), "month_picker");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		Calendar calendar = Calendar.getInstance();
		// set changes only the date fields, so the time of day is today's current time.
		calendar.set(year, monthOfYear, dayOfMonth);
		chooseBirthday = calendar.getTimeInMillis();

		// Month is shifted from Calendar's 0-based value to 1–12 before formatting.
		tvUserBirthday.setText(CommonUtilities.getDateString(year, monthOfYear + 1, dayOfMonth));
	}

}
