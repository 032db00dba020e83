/*
 * Lets the current user view and edit a profile, and replace its avatar image. Rows on the screen
 * show the shared profile. Each row click stores an edit code in mEditType and opens a popup. The
 * shared OK listener switches on that code and writes the accepted value into a separate pending
 * profile, which submitUserProfile later sends. The avatar path runs from a context menu through
 * permission requests, capture or gallery pick, a crop step, and an upload via networkRequester or
 * the OSS client. All server replies go to one listener that dispatches on the request URL. A
 * successful edit triggers a refetch, and the refetch reply refreshes the views and pushes the
 * profile to the device when BLE is connected.
 */
package com.tortavia.cling.social.userhome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.VersionUtil;
import app.util.DateUtils;
import app.util.FileConstants;
import app.util.DeviceState;
import app.util.PermissionUtil;
import app.util.DisplayUtils;
import app.util.LogUtil;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tortavia.cling.R;
import com.tortavia.cling.baseview.NavigationBarView;
import com.tortavia.cling.social.SyncMobileActivity;
import com.tortavia.cling.util.WheelView;
import com.tortavia.cling.util.baseactivity.ClingBleBaseActivity;
import com.tortavia.cling.util.imagecache.RecyclingImageView;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import app.util2.ItemSourceImpl;
import app.util2.ClingCommonUtil;
import app.util2.ImageLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.model2.UserProfile;

import app.health.model.OssUploadParam;

import app.net.ServerRequest;
import app.net.ResponseListener;
import app.net.ImageUploader;

public class SocialMyProfileActivity extends ClingBleBaseActivity {
	
	private final String 							TAG = "SocialMyProfileActivity";
	/**
	 * Profile shown on screen. It is read again from DeviceState.getSharedHelper() in onCreate and
	 * on every refreshUserProfile call, and the row labels are filled from it.
	 */
	private UserProfile 							mUserProfileModel = null;
	/**
	 * Pending edits from DeviceState.getHelper(). The popup OK handlers and the avatar uploads
	 * write here, and submitUserProfile reads avatar, gender, birthday, sizes, location and
	 * industry from it.
	 */
	private UserProfile 							mPreWriteUserProfileModel = null;
	/**
	 * A field initializer runs while the activity is being built, so this refers to the activity
	 * itself. onCreate uses it to look up the layout inflater.
	 */
	private Context 								mContext = this;
	private LayoutInflater 							mInflater = null;
	private View 									mPopupView = null;
	private PopupWindow 							mPopupWindow = null;

	/**
	 * Display density, read in onCreate. Every popup sizes itself to 300 * mDensity pixels square:
	 * for example 300 px at density 1.0 and 900 px at density 3.0.
	 */
	private float 									mDensity;
	private float 									mScaledDensity;

	/**
	 * Set to the public object URL when an OSS upload succeeds.
	 */
	private String 									mOssImgUrl = null;

	/**
	 * Looked up again in each popup view by showWheel. Only mWheelCenter ever gets items or is
	 * read by the OK listener.
	 */
	private WheelView 								mWheelLeft = null;
	private WheelView 								mWheelCenter = null;
	private WheelView 								mWheelRight = null;

	/**
	 * Item strings of the wheel now open, reloaded from a resource array on every row click.
	 * Numeric items are a number followed by a unit string.
	 */
	private String[] 								mWheelItems;
	private String[] 								mCountryItems;
	/**
	 * Province names of the last country matched in loadCityItems or in the location row click.
	 * bindCountryItems reads element 0 as the default province.
	 */
	private String[] 								mProvinceItems;

	/**
	 * Seed date for the birthday picker. The month is held 1-based, because initDatePicker
	 * subtracts one before passing it to DatePicker; the default of 6 therefore opens June.
	 */
	private int mBirthYear;

	private int mBirthMonth;

	private int mBirthDay;

	private TableRow 								mNameRow = null;
	private TableRow 								mGenderRow = null;
	private ImageView 								mMaleImage = null;
	private ImageView 								mFemaleImage = null;

	private TableRow 								mBirthdayRow = null;
	private TableRow 								mHeightRow = null;
	private TableRow 								mWeightRow = null;
	private TableRow 								mLocationRow = null;
	private TableRow 								mIndustryRow = null;

	/**
	 * Bound from the birthday popup each time it opens, and read by case 4 of the OK listener.
	 */
	private DatePicker 								mDatePicker = null;

	private TextView 								mUserIdText = null;
	private TableRow 								mAvatarRow = null;
	private RecyclingImageView 						mAvatarImage = null;
	private EditText 								mNameEdit = null;
	private EditText 								mSignatureEdit = null;

	private RelativeLayout 							mSignatureLayout = null;
	private TextView 								mGenderText = null;

	private TextView 								mBirthdayLabel = null;
	private TextView 								mBirthdayText = null;
	private TextView 								mHeightText = null;
	private TextView 								mWeightText = null;

	private TextView 								mLocationText = null;

	private TextView 								mIndustryText = null;
	private ScrollView 								mCountryScroll = null;
	private ScrollView 								mProvinceScroll = null;
	private LinearLayout 							mPopupLayout = null;
	private LinearLayout 							mCountryContainer = null;
	private LinearLayout 							mProvinceContainer = null;
	private TextView 								mCountryText = null;
	private TextView 								mProvinceText = null;
	private View 									mStrideRow = null;
	private TextView 								mStrideText = null;
	private TextView 								mDeviceNameText = null;
	private LinearLayout 							mDeviceInfoLayout = null;
	private View 									mRunRow = null;
	private TextView 								mRunText = null;
	private Button 									mPopupOkButton = null;
	private Button 									mPopupCancelButton = null;

	private Button 									mSyncButton = null;

	/**
	 * Item ids given to menu.add in onCreateContextMenu and compared in onContextItemSelected. The
	 * cancel id has no branch of its own, so it only reaches the superclass call.
	 */
	private final int 								MENU_ITEM_CAMERA = 0;

	private final int 								MENU_ITEM_ALBUM = 1;

	private final int 								MENU_ITEM_CANCEL = 2;
	/**
	 * Single callback for every server request made by this screen. It tells requests apart only
	 * by the URL prefix, so a new request type needs its own branch here.
	 */
	private ResponseListener 						mResponseListener = new ResponseListener()
	{
		@SuppressWarnings("unchecked")
		@Override
		public boolean onResponse(ServerRequest request, HashMap map) {

			// Image upload reply: the returned URL becomes the pending avatar and is loaded into
			// the avatar view. When getDataText yields null, the pending avatar keeps its old
			// value.
			if (request.url.startsWith(ImageUploader.getServerUrl()))
			{
				dismissProgressAsync();
				String 								strURL = getDataText(map);
				LogUtil.logInfo(TAG, "map in upload image response is " + map.toString());
				if (strURL != null)
				{
					LogUtil.logInfo(TAG, "url is " + strURL);
					mPreWriteUserProfileModel.avatar = strURL;
					loadImage(mAvatarImage, strURL, mResponseListener);
				}
			}
			else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
				dismissProgressAsync();
				// The response map must contain "status_code". The profile is fetched again for this
				// listener only after a 200.
				if (map.get("status_code").equals("200")) {
					refetchUserProfile(mResponseListener);
				}
			}
			else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get"))
			{

				// Profile fetch reply: the profile is pushed to the device only when the
				// communicator service exists and reports a BLE connection. refreshUserProfile is
				// posted with runOnUiThread because it changes views. The toast is shown for every
				// reply to this URL.
				if (communicatorService != null && communicatorService.isBleConnected()) {
					communicatorService.updateUserProfile();
					communicatorService.setUserProfileDirectly();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshUserProfile();
					}
				});
				showToast(2131824410);
			}
			else if (request.url.startsWith(ClingNetWorkService.mServerBaseUrl + "file/oss/token"))
			{
				LogUtil.logInfo(TAG, "onResponse file/oss/token received");
				// The upload token reply is parsed into an OssUploadParam from the response map.
				mOssUploadParam = new OssUploadParam(map);
				LogUtil.logInfo(TAG, "OssUploadServerParam received");

			}

			// Returns true for every URL, matched or not.
			return true;
		}

		@Override
		public void onNetworkFailed(ServerRequest request, Object mapOrStatus)
		{
			// The progress shown by submit or upload is dismissed first, so a failed request does
			// not leave it on screen. A Map payload is logged, and both kinds of payload go to
			// showErrorMessage.
			dismissProgressAsync();
			if (mapOrStatus instanceof Map)
			{
				LogUtil.logInfo(TAG, "OnNetworkFailed Map is " + ((Map) mapOrStatus).toString());
			}
			showErrorMessage(mapOrStatus);
		}

		@Override
		public void onResponse(ServerRequest request, String file) {
		}

		@Override
		public boolean onSimpleResponse(ServerRequest request,
										HttpResponse response) {
			return false;
		}

		@Override
		public void onFileDownloadResponse(ServerRequest req, Object data) {
			// Downloaded data is handed, together with its request URL, to createImageView.
			LogUtil.logInfo(TAG, "request.url is " + req.url);
			createImageView(req.url, data);
		}
	};
	
	/**
	 * Which popup is open: 3 gender, 4 birthday, 5 height, 6 weight, 7 location, 8 industry, 9
	 * stride, 10 run. Each row click sets it before showEditPopup, and it must stay unchanged
	 * until OK, because mPopupOkListener switches on it.
	 */
	private int 									mEditType;
	/**
	 * Number of child text views to bind in the country and province containers. The bind loops
	 * call getChildAt up to these counts, so each count must match the children actually added.
	 */
	private int 									mCountryCount;
	private int 									mProvinceCount;

	/**
	 * Replaced by a new client from initOss on every uploadAvatar call.
	 */
	private OSS 									mOss = null;

	private OssUploadParam 							mOssUploadParam;

	/**
	 * Applies the open popup's value to the pending profile and its row label. Numeric wheel items
	 * are split on the unit string, and the first piece is parsed. For example, the item "170"
	 * followed by the unit splits to ["170"], which is stored as 170.0f and shown again as "170"
	 * plus the unit. Nothing is sent to the server until submit.
	 */
	private View.OnClickListener 					mPopupOkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (mEditType)
			{

				case 3:
				{

					// mSelectedGender holds the choice made by tapping the popup images. Value 0
					// picks one label and any other value picks the other.
					mPreWriteUserProfileModel.gender = mSelectedGender;
					mGenderText.setText(getString(mPreWriteUserProfileModel.gender == 0 ? 2131822489 : 2131822488));
					break;
				}
				case 4:
				{

					int					iYear = mDatePicker.getYear();
					int					iMonth = mDatePicker.getMonth();
					int					iDay = mDatePicker.getDayOfMonth();
					LogUtil.logInfo(TAG, "newBirthday  is %d - %d - %d ", iYear, iMonth, iDay);
					// DatePicker.getMonth and Calendar.set both use 0-based months, so the month
					// passes through unchanged. The time of day stays at the current time, which
					// shows up only in the format with time. For example, picker values 1990, 0, 5
					// give "1990-01-05".
					Calendar cCalendar = Calendar.getInstance();
					cCalendar.set(iYear, iMonth, iDay);
					DateFormat dFormat = null;
					dFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					if (ClingCommonUtil.isOemVersion())
					{
						dFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS", Locale.US);
					}
					String strDate = dFormat.format(cCalendar.getTime());
					mPreWriteUserProfileModel.birthday = strDate;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// formatBirthday reads the string stored just above, so the label
							// shows the age, or, when isOemVersion is true, the first ten
							// characters of the date.
							mBirthdayText.setText(formatBirthday());
						}
					});
					LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mBirthday  is " + mPreWriteUserProfileModel.birthday);
					break;
				}
				case 5:
				{
					String				strHeight = mWheelCenter.getCurrentItemValue();

					String[]			strArrSplit = strHeight.split(getString(2131824144));
					// Only the whole number in front of the unit is kept; it is cast to float for
					// the model and back to int for the label.
					mPreWriteUserProfileModel.height = (float) Integer.parseInt(strArrSplit[0]);
					mHeightText.setText(String.valueOf((int) mPreWriteUserProfileModel.height) + getString(2131824144));
					break;
				}
				case 6:
				{

					String 				strWeight = mWheelCenter.getCurrentItemValue();

					// In imperial mode the wheel lists imperial weights. The parsed number is
					// converted with toMetricWeight before it is stored, while the label keeps the
					// imperial number picked.
					if (!ClingCommonUtil.useImperialUnits())
					{
						String[] 		strArrSplit = strWeight.split(getString(2131824159));
						mPreWriteUserProfileModel.weight = (float) Integer.parseInt(strArrSplit[0]);
						mWeightText.setText(String.valueOf((int) mPreWriteUserProfileModel.weight) + getString(2131824159));
					}
					else
					{
						String[] 		strArrSplit = strWeight.split(getString(2131824173));
						float			fWeight = Integer.parseInt(strArrSplit[0]);
						mPreWriteUserProfileModel.weight = DisplayUtils.toMetricWeight(fWeight);
						mWeightText.setText((int) fWeight + getString(2131824173));
					}
					break;
				}
				case 7:
				{
					mPreWriteUserProfileModel.location = mCountryText.getText().toString();
					mPreWriteUserProfileModel.province = mProvinceText.getText().toString();
					LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mLocation is " + mPreWriteUserProfileModel.location);
					LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mProvince is " + mPreWriteUserProfileModel.province);
					// An empty province falls back to the country. The label therefore shows the
					// province when one was picked, and otherwise the country; the else branch is
					// reached only when both are empty.
					if (mPreWriteUserProfileModel.province == null || mPreWriteUserProfileModel.province.length() <= 0)
					{
						mPreWriteUserProfileModel.province = mPreWriteUserProfileModel.location;
					}
					if (mPreWriteUserProfileModel.province != null && mPreWriteUserProfileModel.province.length() > 0)
					{
						mLocationText.setText(mPreWriteUserProfileModel.province);
					}
					else
					{
						mLocationText.setText(mPreWriteUserProfileModel.location);
					}
					break;
				}
				case 8:
				{

					String				strText = mWheelCenter.getCurrentItemValue();
					// The industry is stored exactly as the wheel item text, with no unit split.
					mPreWriteUserProfileModel.industry = strText;
					mIndustryText.setText(mPreWriteUserProfileModel.industry);
					break;
				}
				case 9:
				{

					String				stretchLength = mWheelCenter.getCurrentItemValue();

					String[]			strArrSplit = stretchLength.split(getString(2131824144));
					// Parsed the same way as height; the stride wheel items carry the same unit
					// string.
					mPreWriteUserProfileModel.stepLength = (float) Integer.parseInt(strArrSplit[0]);
					mStrideText.setText(String.valueOf((int) mPreWriteUserProfileModel.stepLength) + getString(2131824144));
					break;
				}
				case 10:
				{

					String		 		runLength = mWheelCenter.getCurrentItemValue();

					String[] 			strArrSplit = runLength.split(getString(2131824144));
					// runLength is an int field, so the parsed value is stored without a float
					// cast.
					mPreWriteUserProfileModel.runLength = Integer.parseInt(strArrSplit[0]);
					mRunText.setText(mPreWriteUserProfileModel.runLength + getString(2131824144));
					break;
				}
			}

			// Runs for every edit code, so an unknown code just closes the popup.
			mPopupWindow.dismiss();
		}
	};
	private View.OnClickListener 					mPopupCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			mPopupWindow.dismiss();
		}
	};

	/**
	 * Temporary crop target path. It is set by both image result handlers before the crop starts,
	 * and read by onImageSelected once the crop returns.
	 */
	String 											mstrImageCropDstPath = null;

	private WheelView       findWheel(View popView, int iviewID)
	{
		LogUtil.logInfo(TAG, "getwheel is in");
		// The id must name a WheelView in the popup layout, or the cast throws.
		return (WheelView) popView.findViewById(iviewID);
	}

	/**
	 * Builds a new OSS client on each call. Credentials come from the token endpoint through
	 * OSSAuthCredentialsProvider. Connect and socket timeouts are 15 s, with at most 8 concurrent
	 * requests and 2 retries after an error.
	 */
	private void initOss()
	{
		LogUtil.logInfo(TAG, "initOss() is in");

		OSSAuthCredentialsProvider      cCredentialProvider = new OSSAuthCredentialsProvider(
				"https://api.sample.example:16000/file/oss/token");

		ClientConfiguration 			clientConfiguration = new ClientConfiguration();
		clientConfiguration.setConnectionTimeout(15 * 1000);
		clientConfiguration.setSocketTimeout(15 * 1000);
		clientConfiguration.setMaxConcurrentRequest(8);
		clientConfiguration.setMaxErrorRetry(2);

		mOss = new OSSClient(getApplicationContext(), "https://oss-cn-shanghai.aliyuncs.com",
				cCredentialProvider, clientConfiguration);
	}

	/**
	 * Only a count of 1 fills a wheel, and it fills only the center one, with strArr2 and
	 * laststrWheel2value; the left and right arguments are ignored. Counts of 2 and 3 change
	 * visibility only, and 0 hides all three. Every caller in this class passes 1.
	 */
	private void showWheel(View popView, int wheelCount, String[] strArr1, String[] strArr2,
						   String[] strArr3, String laststrWheel1Value, String laststrWheel2value, String laststrWheel3value,
						   int iEditType)
	{
		mWheelLeft = findWheel(popView, R.id.wheel_in_popup1);
		mWheelCenter = findWheel(popView, R.id.wheel_in_popup2);
		mWheelRight = findWheel(popView, R.id.wheel_in_popup3);
		switch (wheelCount)
		{
			case 3:
			{
				mWheelLeft.setVisibility(View.VISIBLE);
				mWheelCenter.setVisibility(View.VISIBLE);
				mWheelRight.setVisibility(View.VISIBLE);
				break;
			}
			case 2:
			{
				mWheelLeft.setVisibility(View.VISIBLE);
				mWheelCenter.setVisibility(View.GONE);
				mWheelRight.setVisibility(View.VISIBLE);
				break;
			}
			case 1:
			{
				mWheelLeft.setVisibility(View.GONE);
				mWheelCenter.setVisibility(View.VISIBLE);
				mWheelRight.setVisibility(View.GONE);

				LogUtil.logInfo(TAG, "centerlastsetValue is " + laststrWheel2value);
				setupWheel(strArr2, laststrWheel2value, iEditType);
				break;
			}
			case 0:
			{
				mWheelLeft.setVisibility(View.GONE);
				mWheelCenter.setVisibility(View.GONE);
				mWheelRight.setVisibility(View.GONE);
				break;
			}
		}

	}

	/**
	 * Choice made while the gender popup is open. It is copied into the pending profile only by
	 * OK, so cancel discards it.
	 */
	private int								mSelectedGender;

	/**
	 * The cropped image is decoded into memory first, so the temporary crop file can be deleted
	 * afterwards. The file is deleted even when decoding fails. Uploads go through networkRequester (the
	 * app's uploader, which the server setting points); OSS, whose token host is fixed, only without it.
	 */
	private void onImageSelected(Intent data, boolean bCrop)
	{
		LogUtil.logInfo(TAG, "onImageSelected mstrImageCropDstPath is " + mstrImageCropDstPath);
		if (mstrImageCropDstPath != null && mstrImageCropDstPath.length() > 0)
		{
			File						file = new File(mstrImageCropDstPath);
			// decodeFile returns null for a missing or unreadable file. No upload starts and no
			// progress is shown in that case.
			Bitmap 						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null)
			{
				showProgressMessage(getString(2131822575));
				// Resized before either upload path, so both send the same bitmap.
				Bitmap					bitmap1 = DisplayUtils.resizeBitmap(bitmap);

				// When isOemVersion is false and networkRequester is null, neither branch runs and
				// the decoded image is not uploaded.
				if (ClingCommonUtil.isOemVersion() && networkRequester == null)
				{
					uploadAvatar(bitmap1);
				}
				else if (networkRequester != null)
				{
					showDefaultProgress();
					LogUtil.logInfo(TAG, "uploadImage");

					networkRequester.uploadImage(bitmap1, 0, mResponseListener);
				}
			}

			file.delete();
		}
	}

	/**
	 * Explains the storage need in a non-cancelable custom dialog, so only its two text buttons
	 * close it. Confirm requests the media-images or the external-storage permission, whichever
	 * VersionUtil selects, under request code 1002. onRequestPermissionsResult then opens the
	 * gallery if the permission was granted.
	 */
	private void showStoragePermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SocialMyProfileActivity.this, 3);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(2131493240, null);

		final AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();

		// The height is set after show() so that the layout parameters apply to the window now on
		// screen. It is given as 300 dp through dipToPx.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.height = DisplayUtils.dipToPx(300);
		dialog.getWindow().setAttributes(lp);

		TextView confirmTextView = (TextView) layout.findViewById(2131301813);
		TextView cancelTextView = (TextView) layout.findViewById(2131301812);
		TextView dialogTextView = (TextView) layout.findViewById(2131301814);
		dialogTextView.setText(2131825112);
		confirmTextView.setText(2131822501);

		confirmTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String permission;
				if (VersionUtil.usesMediaImagesPermission())
				{
					permission = Manifest.permission.READ_MEDIA_IMAGES;
				}
				else
				{
					permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				}
				dialog.dismiss();
				PermissionUtil.requestPermissionIfNeeded(SocialMyProfileActivity.this, permission, 1002);
			}
		});

		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Same dialog layout as the storage dialog with different text. Confirm requests CAMERA under
	 * request code 0, which onRequestPermissionsResult handles in its camera branch.
	 */
	private void showCameraPermissionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SocialMyProfileActivity.this, 3);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(2131493240, null);

		final AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.height = DisplayUtils.dipToPx(300);
		dialog.getWindow().setAttributes(lp);

		TextView confirmTextView = (TextView) layout.findViewById(2131301813);
		TextView cancelTextView = (TextView) layout.findViewById(2131301812);
		TextView dialogTextView = (TextView) layout.findViewById(2131301814);
		dialogTextView.setText(2131825116);
		confirmTextView.setText(2131822501);

		confirmTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog.dismiss();
				PermissionUtil.requestPermissionIfNeeded(SocialMyProfileActivity.this, Manifest.permission.CAMERA, 0);
			}
		});

		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Text dialog with a single close control, shown together with the avatar context menu.
	 */
	private void showSimpleDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SocialMyProfileActivity.this, 3);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(2131493233, null);

		final AlertDialog dialog = builder.create();
		dialog.setView(layout, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.height = DisplayUtils.dipToPx(300);
		dialog.getWindow().setAttributes(lp);

		TextView cancelTextView = (TextView) layout.findViewById(2131302705);

		TextView dialogTextView = (TextView) layout.findViewById(2131301801);
		dialogTextView.setText(2131825114);

		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Picks a province array by comparing the country text with six localized country strings. It
	 * then rebuilds the province list views and binds their clicks. mProvinceContainer must
	 * already be bound from the location popup before this is called.
	 */
	private void loadCityItems(String strCountry) {
		if (strCountry.equals(getString(2131824145))) {
			mProvinceItems = getResources().getStringArray(R.array.china_province);
		} else if (strCountry.equals(getString(2131824192))) {
			mProvinceItems = getResources().getStringArray(R.array.japan_province);
		} else if (strCountry.equals(getString(2131824191))) {
			mProvinceItems = getResources().getStringArray(R.array.italy_province);
		} else if (strCountry.equals(getString(2131824153))) {
			mProvinceItems = getResources().getStringArray(R.array.korea_province);
		} else if (strCountry.equals(getString(2131824142))) {
			mProvinceItems = getResources().getStringArray(R.array.canada_province);
		} else if (strCountry.equals(getString(2131824186))) {
			mProvinceItems = getResources().getStringArray(R.array.england_province);
		}

		// the previously loaded list is reused when the country has no province list
		if (mProvinceItems != null && mProvinceItems.length > 0) {
			mProvinceCount = mProvinceItems.length;
			// Old rows are removed first, so switching country replaces the list instead of
			// appending to it.
			mProvinceContainer.removeAllViews();
			for (int i = 0; i < mProvinceItems.length; i++) {
				final TextView item = new TextView(this);
				item.setSingleLine(true);
				LinearLayout.LayoutParams innerParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				item.setLayoutParams(innerParameters);
				item.setTextColor(getResources().getColor(R.color.navtab_text));
				item.setGravity(Gravity.CENTER);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
				item.setText(mProvinceItems[i]);
				// Child index i matches mProvinceItems[i], which bindProvinceItems depends on when
				// it calls getChildAt.
				mProvinceContainer.addView(item, i);
			}

			bindProvinceItems();
		}
	}

	/**
	 * Writes the bitmap as a PNG under imgcache_cloud in the app's external files directory, then
	 * uploads it through OSS. The file name and the object key share one timestamp in seconds, and
	 * the key also holds the user id. For example, timestamp 1000 gives the file
	 * "sample_avatar_temp1000.png" and a key ending "_time1000.png".
	 */
	private void uploadAvatar(Bitmap originBitmap) {
		long lTimeStamp = DateUtils.getNowSeconds();
		String strImgName = "sample_avatar_temp" + lTimeStamp + ".png";

		File file = new File(getExternalFilesDir((String)null).getAbsolutePath() + File.separator + "imgcache_cloud");
		File imgFile = new File(file, strImgName);

		try {
			if (!file.exists()) {
				file.mkdirs();
			}

			// A file with the same name, written in the same second, is not rewritten; whatever it
			// holds is uploaded. PNG is lossless, so the quality value of 90 has no effect.
			if (!imgFile.exists()) {
				try {
					imgFile.createNewFile();
					BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(imgFile));
					originBitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
					os.flush();
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initOss();

		String strObjectKey = "sampleapp/avatar/userid_" + DeviceState.getInstance().getUserId() + "_time" + lTimeStamp + ".png";
		LogUtil.logInfo(TAG, "ObjectKey is " + strObjectKey);
		PutObjectRequest put = new PutObjectRequest("sampleoss", strObjectKey, imgFile.getPath());
		mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				dismissProgressAsync();
				LogUtil.logInfo(SocialMyProfileActivity.this.TAG, "UploadSuccess");
				LogUtil.logInfo(SocialMyProfileActivity.this.TAG, "ETag:" + result.getETag());
				LogUtil.logInfo(SocialMyProfileActivity.this.TAG, "RequestId:" + result.getRequestId());

				// The public URL is the bucket host plus the object key. The pending avatar
				// changes only on success; a failure dismisses the progress and shows an error.
				String strImgUrl = "http://sampleoss.oss.example/" + strObjectKey;
				SocialMyProfileActivity.this.mOssImgUrl = strImgUrl;
				LogUtil.logInfo(SocialMyProfileActivity.this.TAG, "strOssImgUrl:" + strImgUrl);
				SocialMyProfileActivity.this.mPreWriteUserProfileModel.avatar = strImgUrl;
				loadImage(mAvatarImage, strImgUrl, mResponseListener);
			}

			@Override
			public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
				if (clientExcepion != null) {
					clientExcepion.printStackTrace();
				}

				if (serviceException != null) {
					serviceException.printStackTrace();
				}

				showErrorMessage(clientExcepion != null ? clientExcepion : serviceException);
			}
		});
	}

	/**
	 * Sends the pending profile to the server, with the reply going to mResponseListener. Nickname
	 * and signature are read straight from the edit fields, not from the pending model, and each
	 * is added only when non-empty, so an emptied field leaves its key out rather than sending "".
	 * Nothing is queued when networkService is null.
	 */
	protected void submitUserProfile()
	{
		Map 								params = new HashMap<>();

		params.put("avatar", mPreWriteUserProfileModel.avatar);

		if (mNameEdit.getText().toString().length() > 0)
		{
			params.put("nickname", mNameEdit.getText().toString());
		}

		params.put("gender", mPreWriteUserProfileModel.gender);
		params.put("birthdate", mPreWriteUserProfileModel.birthday);
		params.put("height", mPreWriteUserProfileModel.height);
		params.put("weight", mPreWriteUserProfileModel.weight);
		params.put("location", mPreWriteUserProfileModel.location);
		params.put("province", mPreWriteUserProfileModel.province);
		params.put("industry", mPreWriteUserProfileModel.industry);
		params.put("stridelength", mPreWriteUserProfileModel.stepLength);
		params.put("runlength", mPreWriteUserProfileModel.runLength);
		if (mSignatureEdit.getText().toString().length() > 0)
		{
			params.put("signature", mSignatureEdit.getText().toString());
		}

		ServerRequest 						sRequest = new ServerRequest("setUserProfile", params, mResponseListener);

		try
		{
			if (networkService != null)
			{
				networkService.addRequest(sRequest);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected String formatBirthday()
	{
		String strBirthday = mPreWriteUserProfileModel.birthday;
		String									strBirthdayn = "";

		if (strBirthday != null)
		{
			// Shows the age computed by DateUtils.getAge; an unset birthday gives "". When
			// isOemVersion is true, the first ten characters are shown instead. The stored string
			// must then have at least ten characters: "1990-01-05 10:20:30:123" becomes
			// "1990-01-05".
			strBirthdayn = String.valueOf(DateUtils.getAge(strBirthday));
			if (ClingCommonUtil.isOemVersion())
			{
				strBirthdayn = mPreWriteUserProfileModel.birthday.substring(0,10);
			}
		}

		return strBirthdayn;
	}

	/**
	 * Each popup shower inflates a fresh view and replaces mPopupView and mPopupWindow. Callers
	 * look up child views through mPopupView only after the call. The window is focusable, and its
	 * size arguments are replaced by 300 * density on both sides. mBirthdayText is only the parent
	 * whose window the popup is shown over.
	 */
	protected void showBirthdayPopup()
	{

		mPopupView = mInflater.inflate(R.layout.social_profile_personal_info_birthday_popup, null);
		mPopupWindow = new PopupWindow(mPopupView, -2, -2, true);

		mPopupWindow.setHeight((int) (300.0F * mDensity));
		mPopupWindow.setWidth((int) (300.0F * mDensity));

		mPopupOkButton = (Button) mPopupView.findViewById(R.id.profile_info_popup_birthday_ok);
		mPopupOkButton.setOnClickListener(mPopupOkListener);
		mPopupCancelButton = (Button) mPopupView.findViewById(R.id.profile_info_popup_birthday_cancel);
		mPopupCancelButton.setOnClickListener(mPopupCancelListener);

		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.showAtLocation(mBirthdayText, 17, 0, 0);
	}

	/**
	 * Same steps as the birthday popup, with the gender layout and its OK and cancel ids.
	 */
	protected void showGenderPopup()
	{
		mPopupView = mInflater.inflate(R.layout.social_profile_personal_info_gender_popup, null);
		mPopupWindow = new PopupWindow(mPopupView, -2, -2, true);

		mPopupWindow.setHeight((int) (300.0F * mDensity));
		mPopupWindow.setWidth((int) (300.0F * mDensity));

		mPopupOkButton = (Button) mPopupView.findViewById(R.id.profile_info_gender_popup_ok);
		mPopupOkButton.setOnClickListener(mPopupOkListener);
		mPopupCancelButton = (Button) mPopupView.findViewById(R.id.profile_info_gender_popup_cancel);
		mPopupCancelButton.setOnClickListener(mPopupCancelListener);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.showAtLocation(mBirthdayText, 17, 0, 0);
	}

	/**
	 * Shared by height, weight, industry, stride and run; showWheel fills the wheel after this
	 * returns.
	 */
	protected void showNumberPopup()
	{

		mPopupView = mInflater.inflate(R.layout.social_profile_personal_info_number_popup, null);
		mPopupWindow = new PopupWindow(mPopupView, -2, -2, true);

		mPopupWindow.setHeight((int) (300.0F * mDensity));
		mPopupWindow.setWidth((int) (300.0F * mDensity));

		mPopupOkButton = (Button) mPopupView.findViewById(R.id.profile_info_number_popup_ok);
		mPopupOkButton.setOnClickListener(mPopupOkListener);
		mPopupCancelButton = (Button) mPopupView.findViewById(R.id.profile_info_number_popup_cancel);
		mPopupCancelButton.setOnClickListener(mPopupCancelListener);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.showAtLocation(mBirthdayText, 17, 0, 0);
	}

	/**
	 * The country and province views of this layout are looked up by the location row's click
	 * handler after this returns.
	 */
	protected void showLocationPopup()
	{
		mPopupView = mInflater.inflate(R.layout.social_profile_personal_info_location_popup, null);
		mPopupWindow = new PopupWindow(mPopupView, -2, -2, true);

		mPopupWindow.setHeight((int) (300.0F * mDensity));
		mPopupWindow.setWidth((int) (300.0F * mDensity));

		mPopupOkButton = (Button) mPopupView.findViewById(R.id.profile_info_location_ok);
		mPopupOkButton.setOnClickListener(mPopupOkListener);
		mPopupCancelButton = (Button) mPopupView.findViewById(R.id.profile_info_location_cancel);
		mPopupCancelButton.setOnClickListener(mPopupCancelListener);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.showAtLocation(mBirthdayText, 17, 0, 0);
	}

	/**
	 * Must run after the content layout is set and before refreshUserProfile, which writes into
	 * these views. The stride and run rows are hidden here, and nothing in this class makes them
	 * visible again.
	 */
	protected void bindViews()
	{
		mAvatarRow = (TableRow) findViewById(R.id.profile_info_tablerow_avatar);
		mUserIdText = (TextView) findViewById(R.id.profile_info_tv_user_id);
		mAvatarImage = (RecyclingImageView) findViewById(R.id.profile_info_img_head);
		mNameRow = (TableRow) findViewById(R.id.profile_info_tablerow_name);
		mNameEdit = (EditText) findViewById(R.id.profile_info_et_name);
		mSignatureEdit = (EditText) findViewById(R.id.profile_info_et_signature);
		mSignatureLayout = (RelativeLayout) findViewById(R.id.profile_info_rlayout_signature);
		mGenderRow = (TableRow) findViewById(R.id.profile_info_tablerow_gender);
		mGenderText = (TextView) findViewById(R.id.profile_info_tv_gendervalue);
		mBirthdayRow = (TableRow) findViewById(R.id.profile_info_birthday);
		mBirthdayLabel = (TextView) findViewById(R.id.profile_info_tv_birthday);
		mBirthdayText = (TextView) findViewById(R.id.profile_info_tv_birthdayvalue);
		mHeightRow = (TableRow) findViewById(R.id.profile_info_tablerow_height);
		mHeightText = (TextView) findViewById(R.id.profile_info_tv_heightvalue);
		mWeightRow = (TableRow) findViewById(R.id.profile_info_tablerow_weight);
		mWeightText = (TextView) findViewById(R.id.profile_info_tv_weightvalue);
		mLocationRow = (TableRow) findViewById(R.id.profile_info_tablerow_location);
		mLocationRow.setEnabled(true);
		mLocationText = (TextView) findViewById(R.id.profile_info_tv_locationvalue);
		mIndustryRow = (TableRow) findViewById(R.id.profile_info_tablerow_industry);

		mIndustryText = (TextView) findViewById(R.id.profile_info_tv_industryvalue);

		mSyncButton = (Button) findViewById(R.id.social_profile_personal_info_sync);
		mDeviceNameText = (TextView) findViewById(R.id.profile_show_device_name);
		mDeviceInfoLayout = (LinearLayout) findViewById(R.id.profile_deviceinfo_layout);
		mStrideRow = findViewById(R.id.profile_info_tablerow_stride);
		mStrideText = (TextView) findViewById(R.id.profile_info_tv_stridevalue);
		mRunRow = findViewById(R.id.profile_info_tablerow_run);
		mRunText = (TextView) findViewById(R.id.profile_info_tv_runvalue);
		mStrideRow.setVisibility(View.GONE);
		mRunRow.setVisibility(View.GONE);
	}

	protected void showEditPopup(int iEditType)
	{
		// Maps edit codes to popup layouts; codes 5, 6, 8, 9 and 10 share the wheel popup. Code 4
		// falls into default after showing its popup, which only breaks.
		switch (iEditType)
		{

			case 6:

			case 5:

			case 8:
			case 9:

			case 10:
				showNumberPopup();
				break;
			case 7:
				showLocationPopup();
				break;
			case 3:
				showGenderPopup();
				break;
			case 4:
				showBirthdayPopup();
			default:
				break;
		}
	}

	protected void initDatePicker(int iYear, int iMonth, int iDay)
	{
		// Converts the 1-based month to DatePicker's 0-based one. No change listener is set,
		// because the value is read only when OK is pressed.
		mDatePicker.init(iYear, iMonth - 1, iDay, null);

	}

	protected void updateGenderImages(int iGender)
	{
		// Value 1 shows the female-selected pair of images and any other value the male-selected
		// pair, the same pairs the popup's tap handlers set.
		if (iGender == 1)
		{
			mFemaleImage.setImageResource(2131231754);
			mMaleImage.setImageResource(2131231751);
		}
		else
		{
			mFemaleImage.setImageResource(2131231753);
			mMaleImage.setImageResource(2131231752);
		}
	}

	/**
	 * Fills the newly inflated location popup: the country text, one text view per country item,
	 * province picker visibility, then the province list. Country rows are added without clearing,
	 * which relies on the container being fresh from inflation.
	 */
	protected void initLocation(String[] strItems, int iCount)
	{
		String   strLocation = null;

		LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mLocation is " + mPreWriteUserProfileModel.location);
		// mLocation is null for an account with no country; it is shown as empty. Several spellings
		// of the same country are folded into one localized name so that the province check further down matches.
		if ("CN".equals(mPreWriteUserProfileModel.location) || "China(PRC)".equals(mPreWriteUserProfileModel.location)
				|| "\u4E2D\u56FD".equals(mPreWriteUserProfileModel.location) || "\u4E2D\u570B".equals(mPreWriteUserProfileModel.location))
		{
			strLocation = getString(R.string.china);
		}
		else
		{
			strLocation = mPreWriteUserProfileModel.location == null ? "" : mPreWriteUserProfileModel.location;
		}
		mCountryText.setText(strLocation);

		for (int i = 0; i < iCount; i++)
		{
			final TextView item = new TextView(this);
			item.setSingleLine(true);
			LinearLayout.LayoutParams innerParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			item.setLayoutParams(innerParameters);
			item.setTextColor(getResources().getColor(R.color.navtab_text));
			item.setGravity(Gravity.CENTER);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
			item.setText(strItems[i]);
			mCountryContainer.addView(item, i);
		}

		// Read back from the view so that the normalized country name is what gets compared.
		String  strCountry = mCountryText.getText().toString();

		if ((strCountry.equals(getString(2131824145))) || (strCountry.equals(getString(2131824192))) ||
				(strCountry.equals(getString(2131824191))) || (strCountry.equals(getString(2131824142))) ||
				(strCountry.equals(getString(2131824153))) || (strCountry.equals(getString(2131824186))))
		{
			mProvinceScroll.setEnabled(true);
			mProvinceScroll.setVisibility(View.VISIBLE);
			mProvinceText.setText(mPreWriteUserProfileModel.province);
			mProvinceText.setEnabled(true);
		}
		else
		{
			mProvinceScroll.setEnabled(false);
			mProvinceScroll.setVisibility(View.INVISIBLE);
			mProvinceText.setText("");
			mProvinceText.setEnabled(false);
		}

		// For a country with no province list, this keeps whatever mProvinceItems already held.
		loadCityItems(strLocation);

	}

	/**
	 * Linear search that returns the first index whose item equals strText. A null strText, or no
	 * match, gives -1, which setupWheel passes straight on to setCurrentItem.
	 */
	protected int indexOfItem(String[] strArr, String strText)
	{
		int						i;
		if (strText != null)
		{
			for (i = 0; i < strArr.length; i++)
			{
				if (strArr[i].equals(strText))
				{
					LogUtil.logInfo(TAG, "strArr member matched");
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Fills the center wheel and selects the item equal to laststrValue. For example, a height of
	 * 170 passes "170" plus the unit, which matches that item's index. The length is read before
	 * the null check, so arrayFaction must be non-null. With 2 items or fewer the wheel does not
	 * wrap around.
	 */
	protected void setupWheel(String[] arrayFaction, String laststrValue, int iEditType)
	{
		int										itemsLength;

		itemsLength = arrayFaction.length;
		LogUtil.logInfo(TAG, "centerlastsetValue is " + laststrValue);

		if (mWheelCenter == null)
		{
			return;
		}

		mWheelCenter.setAdapter(new ItemSourceImpl(arrayFaction));
		if ((iEditType == 5) || (iEditType == 6) || (iEditType == 8) ||
				(iEditType == 9) || (iEditType == 10))
		{
			mWheelCenter.setTextsize(DisplayUtils.scaleTextSize(22));
			mWheelCenter.setvalueTextsize(DisplayUtils.scaleTextSize(26));
			mWheelCenter.setVisibleItems(5);
		}

		int center = indexOfItem(arrayFaction, laststrValue);
		mWheelCenter.setCurrentItem(center);

		if (itemsLength <= 2) {
			mWheelCenter.setCyclic(false);
		} else {
			mWheelCenter.setCyclic(true);
		}

	}

	@Override
	protected void initNavBar() {
		navBar = (NavigationBarView) findViewById(R.id.nav_bar);
	}

	@Override
	protected void onServiceReady() {
	}

	/**
	 * A country tap sets the country text and hides the country list. For the six countries with
	 * province lists, it loads their provinces and preselects the first one. Any other country
	 * disables the province picker and clears its text.
	 */
	protected void bindCountryItems()
	{

		for (int i = 0; i < mCountryCount; i++)
		{
			final TextView item = (TextView) mCountryContainer.getChildAt(i);

			item.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					LogUtil.logInfo(TAG, "textview onclick is in ");
					mCountryText.setText(item.getText().toString());
					mCountryScroll.setVisibility(View.INVISIBLE);
					String currentCountry = mCountryText.getText().toString();

					if ((currentCountry.equals(getString(2131824145))) || (currentCountry.equals(getString(2131824192))) ||
							(currentCountry.equals(getString(2131824191))) || (currentCountry.equals(getString(2131824142))) ||
							(currentCountry.equals(getString(2131824153))) || (currentCountry.equals(getString(2131824186))))
					{
						mProvinceScroll.setEnabled(true);
						mProvinceScroll.setVisibility(View.VISIBLE);
						mProvinceText.setEnabled(true);
						loadCityItems(mCountryText.getText().toString());
						// Relies on loadCityItems having left a non-empty mProvinceItems for this
						// country.
						mProvinceText.setText(mProvinceItems[0]);
					}
					else
					{
						mProvinceScroll.setEnabled(false);
						mProvinceScroll.setVisibility(View.INVISIBLE);
						mProvinceText.setText("");
						mProvinceText.setEnabled(false);
					}
				}

			});
		}
	}

	@Override
	protected void onNavText2Clicked() {
		showDefaultProgress();
		submitUserProfile();
	}

	/**
	 * A province tap copies its text into the province label and hides the list. The OK listener
	 * later reads that label.
	 */
	protected void bindProvinceItems()
	{

		for (int i = 0; i < mProvinceCount; i++)
		{
			final TextView item = (TextView) mProvinceContainer.getChildAt(i);

			item.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					LogUtil.logInfo(TAG, "textview province onclick is in ");
					mProvinceText.setText(item.getText().toString());
					mProvinceScroll.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Gallery result: resolves the picked file's path and crops it to 1000 x 1000 into the
	 * temporary face file. Both URIs are wrapped through FileProvider when VersionUtil requires
	 * it. mstrImageCropDstPath is set here so that onImageSelected can find the cropped file.
	 */
	@Override
	protected void onResultOk1002(Intent data)
	{
		Uri 							srcUri = getImageUri(data);
		String 							strSrcPath = ImageLoader.getImagePathFromUri(this, srcUri);
		LogUtil.logInfo(TAG, "strSrcPath is " + strSrcPath);

		if (VersionUtil.usesFileProvider()) {
			srcUri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider",
					new File(strSrcPath).getAbsoluteFile());
		}

		mstrImageCropDstPath = FileConstants.tempFacePath;
		Uri 							dstUri = FileConstants.tempFaceUri;

		if (VersionUtil.usesFileProvider()) {
    		dstUri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider",
					new File(mstrImageCropDstPath).getAbsoluteFile());
    	}

		LogUtil.logInfo(TAG, "on album result srcuri is " + srcUri.toString());
    	LogUtil.logInfo(TAG, "on album result dsturi is " + dstUri.toString());
		cropImage(srcUri, dstUri, 1000, 1000);
	}

	/**
	 * Camera result: the captured image in the temporary face file is cropped in place, with the
	 * same URI as source and destination.
	 */
	@Override
	protected void onResultOk1000Data(Intent data)
	{

		mstrImageCropDstPath = FileConstants.tempFacePath;
		Uri 							dstUri = FileConstants.tempFaceUri;

		if (VersionUtil.usesFileProvider()) {
			dstUri = FileProvider.getUriForFile(this, this.getApplicationInfo().packageName + ".fileprovider",
					new File(mstrImageCropDstPath).getAbsoluteFile());
		}

		LogUtil.logInfo(TAG, "on camera result dsturi is " + dstUri.toString());

		cropImage(dstUri, dstUri, 1000, 1000);
	}

	/**
	 * Crop result; the data is passed on, but onImageSelected reads the image only from
	 * mstrImageCropDstPath.
	 */
	@Override
	protected void onResultOk1001(Intent data)
	{
		onImageSelected(data, true);
	}

	/**
	 * Fills every row from the shared profile. Called on create and, through runOnUiThread, after
	 * each profile fetch. When isOemVersion is true, the avatar row is hidden and the birthday
	 * shows as a date; otherwise it shows as an age.
	 */
	protected void refreshUserProfile()
	{
		mUserProfileModel = DeviceState.getInstance().getSharedHelper();

		mUserIdText.setText(String.valueOf(mUserProfileModel.status));

		if (ClingCommonUtil.isOemVersion())
		{
			mAvatarRow.setVisibility(View.GONE);
			LogUtil.logInfo(TAG, "mUserProfileModel.mAvatar is " + mUserProfileModel.avatar);

			// An empty avatar, or one that contains the placeholder host fragment, shows the
			// bundled image instead of being downloaded.
			if (mUserProfileModel.avatar == null || mUserProfileModel.avatar.length() <= 0 || mUserProfileModel.avatar.contains("files.example"))
			{
				mAvatarImage.setImageResource(2131232174);
			}
			else
			{
				loadImage(mAvatarImage, mUserProfileModel.avatar, mResponseListener);
			}
		}

		mNameEdit.setText(mUserProfileModel.nickname);

		mSignatureEdit.setText(mUserProfileModel.signature);

		mGenderText.setText(getString(mUserProfileModel.gender == 0 ? 2131822489 : 2131822488));

		// Set to the age first; the isOemVersion branch below overwrites it with a zero-padded
		// date, for example 1990, 1, 5 giving "1990-01-05".
		mBirthdayText.setText(String.valueOf(DateUtils.getAge(mUserProfileModel.birthday)));

		if (ClingCommonUtil.isOemVersion())
		{
			mBirthdayLabel.setText(2131822431);
			int[]		iBirthday = DateUtils.parseBirthdayWithTime(mUserProfileModel.birthday);
			mBirthdayText.setText(String.format("%d-%02d-%02d",iBirthday[0], iBirthday[1], iBirthday[2]));
		}

		mHeightText.setText((int) mUserProfileModel.height + getString(2131824144));

		if (ClingCommonUtil.useImperialUnits())
		{
			// Imperial weight is rounded to the nearest whole unit, which matches the rounded
			// value the weight row uses to preselect its wheel.
			mWeightText.setText("" + Math.round(DisplayUtils.toImperialWeight(mUserProfileModel.weight)) + getString(2131824173));
		}
		else
		{
			mWeightText.setText("" + (int) mUserProfileModel.weight + getString(2131824159));
		}

		mStrideText.setText(String.format("%.0f%s", mUserProfileModel.stepLength, getString(2131824144)));
		mRunText.setText(mUserProfileModel.runLength + getString(2131824144));

		// Province is preferred, then the country, with "CN" mapped to a localized string. When
		// both are empty, the label keeps its previous text.
		if (mUserProfileModel.province != null && mUserProfileModel.province.length() > 0)
		{
			mLocationText.setText(mUserProfileModel.province);
		}
		else if (mUserProfileModel.location != null && mUserProfileModel.location.length() > 0)
		{
			if (mUserProfileModel.location.equals("CN"))
			{
				mLocationText.setText(getString(2131824145));
			}
			else
			{
				mLocationText.setText(mUserProfileModel.location);
			}
		}

		mIndustryText.setText(mUserProfileModel.industry);

		if (ClingCommonUtil.isDeviceInfoHidden()) {
			mDeviceInfoLayout.setVisibility(View.GONE);
		}
		if (ClingCommonUtil.isOemVersion()){
			mDeviceInfoLayout.setVisibility(View.GONE);
			mSignatureLayout.setVisibility(View.GONE);
		}
		// With a bound device name, the sync button text appends that name; otherwise the device
		// label shows a formatted message instead.
		String strDeviceName = mUserProfileModel.mDeviceName;
		if (strDeviceName != null && strDeviceName.length() > 0)
		{
			mSyncButton.setText(getString(2131820629) + mUserProfileModel.mDeviceName);
			mDeviceNameText.setText(2131822682);
		}
		else
		{
			mDeviceNameText.setText(ClingCommonUtil.formatDisplayText(getString(2131822683)));
		}
	}

	@Override
	protected void onRefresh() {
	}

	@Override
	protected void onNetworkReady() {
		if (mUserProfileModel != null)
		{
			String strAvatar = mUserProfileModel.avatar;
			if (strAvatar != null && strAvatar.length() > 0)
			{

				if (ClingCommonUtil.isOemVersion() && mUserProfileModel.avatar.contains("files.example"))
				{
					return;
				}
				LogUtil.logInfo(TAG, "onNetworkServiceConnected strAvatar is " + strAvatar);

				loadImageCached(mAvatarImage, strAvatar, mResponseListener, true, true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// navBar is used right after super.onCreate, so it must be bound by then.
		super.onCreate(savedInstanceState);
		LogUtil.trace(TAG);
		needsNetwork = true;
		navBar.setNavTitle(2131824414);
		navBar.setNavRightText(2131824409);
		navBar.setNavRightTextColor(getResources().getColor(R.color.profile_title_right_text_color));

		if (ClingCommonUtil.isOemVersion())
		{
			navBar.setNavRightTextColor(getResources().getColor(R.color.navy));
		}

		if (listView != null) {
			listView.setPullLoadEnable(false);
			listView.setPullRefreshEnable(false);
		}

		// Both profiles must be loaded before bindViews and refreshUserProfile, and before any row
		// handler runs.
		mUserProfileModel = DeviceState.getInstance().getSharedHelper();
		mPreWriteUserProfileModel = DeviceState.getInstance().getHelper();
		LogUtil.logInfo(TAG, "onCreate mUserProfileModel.mAvatar is " + mUserProfileModel.avatar);
		LogUtil.logInfo(TAG, "onCreate mPreWriteUserProfileModel.mAvatar is " + mPreWriteUserProfileModel.avatar);

		bindViews();

		refreshUserProfile();

		// Density is read here, before any row can open a popup that sizes itself with it.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		mDensity = metric.density;
		mScaledDensity = metric.scaledDensity;
		LogUtil.logInfo(TAG, "Density is " + mDensity);
		LogUtil.logInfo(TAG, "scaledDensity is " + mScaledDensity);

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSyncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				openActivity(SyncMobileActivity.class);
			}
		});
		// Copies the text into the pending model on an IME action. Returning false leaves default
		// handling in place. submitUserProfile reads the edit fields directly in any case.
		mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mPreWriteUserProfileModel.nickname = mNameEdit.getText().toString();
				LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mMemberNickName is " + mPreWriteUserProfileModel.nickname);
				return false;
			}
		});
		mSignatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				mPreWriteUserProfileModel.signature = mSignatureEdit.getText().toString();
				LogUtil.logInfo(TAG, "mPreWriteUserProfileModel.mMemberSign is " + mPreWriteUserProfileModel.signature);
				return false;
			}
		});
		// The popup must be shown first, because the date picker is found inside the new
		// mPopupView. With no shared birthday, the picker starts at 1980-06-15. Otherwise it
		// starts from the pending birthday, parsed with time when isOemVersion is true. The max
		// date of now keeps future birthdays from being picked.
		mBirthdayRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 4;
				showEditPopup(mEditType);
				mDatePicker = (DatePicker) mPopupView.findViewById(R.id.dp_profile_info_birthday);
				mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

				if (mUserProfileModel.birthday == null) {
					mBirthYear = 1980;
					mBirthMonth = 6;
					mBirthDay = 15;
				} else {
					int[] iBirthday = DateUtils.parseBirthday(mPreWriteUserProfileModel.birthday);
					if (ClingCommonUtil.isOemVersion()) {
						iBirthday = DateUtils.parseBirthdayWithTime(mPreWriteUserProfileModel.birthday);
					}
					mBirthYear = iBirthday[0];
					mBirthMonth = iBirthday[1];
					mBirthDay = iBirthday[2];
				}
				initDatePicker(mBirthYear, mBirthMonth, mBirthDay);
				long max = DateUtils.getNowMillis();

				mDatePicker.setMaxDate(max);

			}
		});
		// Image taps only change mSelectedGender and the images; the pending gender changes on OK.
		mGenderRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 3;
				showEditPopup(mEditType);
				mMaleImage = (ImageView) mPopupView.findViewById(R.id.profile_info_male);
				mFemaleImage = (ImageView) mPopupView.findViewById(R.id.profile_info_female);
				mSelectedGender = mPreWriteUserProfileModel.gender;
				updateGenderImages(mPreWriteUserProfileModel.gender);
				mMaleImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.logInfo(TAG, "man clicked");
						mFemaleImage.setImageResource(2131231753);
						mMaleImage.setImageResource(2131231752);
						mSelectedGender = 0;
					}

				});
				mFemaleImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.logInfo(TAG, "woman clicked");
						mFemaleImage.setImageResource(2131231754);
						mMaleImage.setImageResource(2131231751);
						mSelectedGender = 1;
					}

				});
			}
		});
		// The current value is formatted as an int plus the unit so that it equals a wheel item.
		// For example, 170.6 becomes "170" plus the unit, which setupWheel can find.
		mHeightRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 5;
				showEditPopup(mEditType);
				String strVal = (int) mPreWriteUserProfileModel.height + getString(2131824144);
				mWheelItems = getResources().getStringArray(R.array.height);
				showWheel(mPopupView, 1, null, mWheelItems, null, null, strVal, null, mEditType);
			}
		});
		// In imperial mode both the preselected value and the item array switch to the imperial
		// ones, and the weight is rounded as in refreshUserProfile.
		mWeightRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 6;
				showEditPopup(mEditType);
				String strVal = (int) mPreWriteUserProfileModel.weight + getString(2131824159);
				mWheelItems = getResources().getStringArray(R.array.weight);
				if (ClingCommonUtil.useImperialUnits())
				{
					strVal = Math.round(DisplayUtils.toImperialWeight(mPreWriteUserProfileModel.weight)) + getString(2131824173);
					mWheelItems = getResources().getStringArray(R.array.weight_inch);
				}
				showWheel(mPopupView, 1, null, mWheelItems, null, null, strVal, null, mEditType);
			}
		});
		mStrideRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditType = 9;
				showEditPopup(mEditType);
				String strVal = (int) mPreWriteUserProfileModel.stepLength + getString(2131824144);
				mWheelItems = getResources().getStringArray(R.array.stride_length);
				showWheel(mPopupView, 1, null, mWheelItems, null, null, strVal, null, mEditType);
			}
		});

		mRunRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mEditType = 10;
				showEditPopup(mEditType);
				String strVal = mPreWriteUserProfileModel.runLength + getString(2131824144);
				mWheelItems = getResources().getStringArray(R.array.run_length);
				showWheel(mPopupView, 1, null, mWheelItems, null, null, strVal, null, mEditType);
			}
		});
		// Resolves the province list for the stored country, with "CN" mapped to a localized name.
		// It then binds the popup's views, which must happen before initLocation and
		// bindCountryItems use them. Tapping the country or province text reopens the matching
		// scroll list.
		mLocationRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 7;
				showEditPopup(mEditType);
				String strProvince = mPreWriteUserProfileModel.province;
				String strCountry = mPreWriteUserProfileModel.location == null ? "" : mPreWriteUserProfileModel.location;

				if (strCountry.equals("CN")) {
					strCountry = getString(2131824145);
				}

				mCountryItems = getResources().getStringArray(R.array.country_array);
				LogUtil.logInfo(TAG, "Province is " + strProvince);
				LogUtil.logInfo(TAG, "Country is " + strCountry);

				if (strCountry.equals(getString(2131824145))) {
					mProvinceItems = getResources().getStringArray(R.array.china_province);
				} else if (strCountry.equals(getString(2131824192))) {
					mProvinceItems = getResources().getStringArray(R.array.japan_province);
				} else if (strCountry.equals(getString(2131824191))) {
					mProvinceItems = getResources().getStringArray(R.array.italy_province);
				} else if (strCountry.equals(getString(2131824153))) {
					mProvinceItems = getResources().getStringArray(R.array.korea_province);
				} else if (strCountry.equals(getString(2131824142))) {
					mProvinceItems = getResources().getStringArray(R.array.canada_province);
				} else if (strCountry.equals(getString(2131824186))) {
					mProvinceItems = getResources().getStringArray(R.array.england_province);
				}

				mCountryScroll = (ScrollView) mPopupView.findViewById(R.id.country_scroll);
				mProvinceScroll = (ScrollView) mPopupView.findViewById(R.id.province_scroll);

				mCountryContainer = (LinearLayout) mPopupView.findViewById(R.id.countryLinearLayout);
				mProvinceContainer = (LinearLayout) mPopupView.findViewById(R.id.provinceLinearLayout);

				mCountryText = (TextView) mPopupView.findViewById(R.id.country_text);
				mProvinceText = (TextView) mPopupView.findViewById(R.id.province_text);

				mCountryCount = mCountryItems.length;

				initLocation(mCountryItems, mCountryCount);

				bindCountryItems();
				mCountryText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mCountryScroll.setVisibility(View.VISIBLE);
					}

				});
				mProvinceText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mProvinceScroll.setEnabled(true);
						mProvinceScroll.setVisibility(View.VISIBLE);
					}

				});
			}
		});
		mIndustryRow.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				mEditType = 8;
				showEditPopup(mEditType);
				String strIndustry = mPreWriteUserProfileModel.industry;

				// The industry is matched against the wheel items as stored text; a value not in
				// the list gives index -1.
				mWheelItems = getResources().getStringArray(R.array.industry_item);

				showWheel(mPopupView, 1, null, mWheelItems, null, null, strIndustry, null, mEditType);
			}
		});

		// A tap on the avatar opens this context menu and shows the simple dialog at the same
		// time.
		registerForContextMenu(mAvatarImage);

		mAvatarImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				openContextMenu(v);
				showSimpleDialog();
			}
		});

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Adds camera, album and cancel entries only for the avatar view.
		if (v.equals(mAvatarImage))
		{
			menu.add(0, MENU_ITEM_CAMERA, 0, getString(2131822585));
			menu.add(0, MENU_ITEM_ALBUM, 0, getString(2131822584));

			menu.add(0, MENU_ITEM_CANCEL, 0, getString(2131822873));
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Camera needs the CAMERA permission, and the album needs media-images or external-storage
		// access, depending on VersionUtil. When the permission is missing, a dialog explains it
		// and requests it; the flow then resumes in onRequestPermissionsResult.
		if (item.getItemId() == MENU_ITEM_CAMERA)
		{
			if (!PermissionUtil.hasPermission(SocialMyProfileActivity.this, Manifest.permission.CAMERA))
			{
				showCameraPermissionDialog();
			}
			else
			{
				LogUtil.logInfo(TAG, "camera clicked");
				captureImageToFile();
			}
		}
		else if (item.getItemId() == MENU_ITEM_ALBUM)
		{
			String permission;

			if (VersionUtil.usesMediaImagesPermission())
			{
				permission = Manifest.permission.READ_MEDIA_IMAGES;
			}
			else
			{
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			}

			if (!PermissionUtil.hasPermission(SocialMyProfileActivity.this, permission))
			{
				LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is not granted");
				showStoragePermissionDialog();
			}
			else
			{
				LogUtil.logInfo(TAG, "WRITE_EXTERNAL_STORAGE is also granted");
				pickImageFromGallery();
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		String permission;

		// Only the first permission is examined, and an empty result, as when a request is
		// interrupted, is ignored.
		if (permissions.length == 0)
		{
			return;
		}
		LogUtil.logInfo(TAG, "permission is " + permissions[0]);

		// After CAMERA is granted, capture starts at once on versions that use media-images
		// permissions. Otherwise it also needs external storage, which is requested under code
		// 1001 when missing. A denial does nothing.
		if ((requestCode == 0) && (permissions[0].contains("CAMERA")))
		{
			if (!PermissionUtil.hasPermission(SocialMyProfileActivity.this, Manifest.permission.CAMERA))
			{
				LogUtil.logInfo(TAG, "onRequestPermissionsResult CAMERA do nothing");
			}
			else if (VersionUtil.usesMediaImagesPermission())
			{
				captureImageToFile();
			}
			else if (PermissionUtil.hasPermission(SocialMyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				captureImageToFile();
			}
			else
			{
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

				PermissionUtil.requestPermissionIfNeeded(SocialMyProfileActivity.this, permission, 1001);
			}
		}
		else if (requestCode == 1001 && permissions[0].contains("WRITE_EXTERNAL_STORAGE"))
		{

			if (PermissionUtil.hasPermission(SocialMyProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				captureImageToFile();
			}
		}
		else if (requestCode == 1002)
		{
			// The gallery opens only if the version-appropriate permission is now held.
			if (permissions[0].contains("WRITE_EXTERNAL_STORAGE") || permissions[0].contains("READ_MEDIA_IMAGES"))
			{
				if (VersionUtil.usesMediaImagesPermission())
				{
					permission = Manifest.permission.READ_MEDIA_IMAGES;
				}
				else
				{
					permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				}

				if (PermissionUtil.hasPermission(SocialMyProfileActivity.this, permission))
				{
					pickImageFromGallery();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// The BLE service is bound only while the screen is in the foreground. The fetch branch
		// checks communicatorService for null before using it.
		unbindBleService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtil.logInfo(TAG, "OnResume is in");

		bindBleService();
		super.onResume();
	}

	@Override
	protected void setActivityContentLayout() {
		// Content layout that bindViews and initNavBar look their views up in.
		setContentView(R.layout.social_my_profile_activity);
	}

}
