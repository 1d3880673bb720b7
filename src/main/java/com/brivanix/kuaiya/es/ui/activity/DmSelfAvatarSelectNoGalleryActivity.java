/*
 * Bottom-sheet screen that lets the user take a photo or pick one, sends it through the system
 * crop activity into a cache file, then saves, uploads and records it as the profile avatar.
 * Clicks start the camera (request 1) or the picker (request 2), and both results lead to
 * cropImage. The crop result (request 3) is decoded from cache temp2.jpg and handed to
 * uploadAvatar. saveAndUpload rewrites temp2.jpg on a background executor and uploads it; the
 * callback updates the session profile on the UI thread, and updateProfile posts it to the server.
 * Upload success and failure end in finishWithResult, cancelOnUiThread or, after an exception from
 * the uploader call, a jump to MainActivity.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.BaseFragmentActivity;
import com.brivanix.kuaiya.ui.activity.main.MainActivity;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.kuaiya.util.JsonUtils;
import com.brivanix.kuaiya.util.ThumbnailLoader;
import com.brivanix.kuaiya.util.ToastUtils;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.upload.AvatarUploader;
import com.brivanix.library.thread.ExecutorHolder;
import com.brivanix.library.log.Logger;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.FileStreams;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.LoginUser;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DmSelfAvatarSelectNoGalleryActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Holds this activity; it is used for toasts and for the upload call made from background
	 * callbacks.
	 */
	Context context;

	/**
	 * 相册
	 */
	View galleryView;

	/**
	 * 拍照
	 */
	View takePhotoView;

	/**
	 * 取消
	 */
	View cancelView;

	/**
	 * Created lazily by showLoading and reused for the whole save-and-upload sequence.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Snapshot of the session profile taken in onCreate; the upload callback reads the profile
	 * again from the session instead of using this field.
	 */
	private UserProfile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dm_avatar_select_no_gallery_activity);

		context = this;

		// Anchors the window to the bottom edge at full width and content height, with the decor
		// padding removed so the sheet reaches both screen edges.
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

		findViews();
		setListeners();
		profile = UserSession.getInstance().getProfile();
	}

	private void findViews() {
		galleryView = findViewById(R.id.tv_gallery);
		takePhotoView = findViewById(R.id.tv_take_photo);
		cancelView = findViewById(R.id.tv_cancel);
	}

	private void setListeners() {
		galleryView.setOnClickListener(this);
		takePhotoView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

	}

	/**
	 * Only sets the message; callers must show the dialog themselves, as uploadAvatar does.
	 */
	public LoadingDialog showLoading(String msg) {
		if (loadingDialog == null)
			loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(msg);
		return loadingDialog;
	}

	/**
	 * Asks an external crop activity for a 1:1, 500x500 JPEG written to cache temp2.jpg; the
	 * result comes back in onActivityResult with request code 3.
	 */
	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", true);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance()
						.getCacheDir(), "temp2.jpg")));
		// This later put replaces the true set above, so the cropper writes to the output file
		// instead of returning bitmap data.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		// When no activity can handle the crop action, the screen ends as cancelled, which shows
		// the failure toast.
		if (intent.resolveActivity(getPackageManager()) == null) {
			finishWithResult(RESULT_CANCELED);
		} else {
			startActivityForResult(intent, 3);
		}
	}

	private void finishWithResult(int result) {
		// A RESULT_CANCELED result also shows the avatar-upload failure toast; any other result
		// finishes silently.
		if (result == RESULT_CANCELED) {
			Toast.makeText(context, R.string.upload_avatar_fail, Toast.LENGTH_SHORT).show();
		}
		setResult(result);
		finish();
	}

	/**
	 * Finishes as cancelled on the UI thread, dismissing the loading dialog, unless the activity
	 * is already finishing.
	 */
	private void cancelOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				finishWithResult(RESULT_CANCELED);
			}
		});
	}

	private void uploadAvatar(Bitmap photo) {
		// When no user is logged in, nothing is uploaded and the screen finishes with RESULT_OK.
		LoginUser loginUser = UserSession.getInstance().loadCurrentUser();
		if (loginUser != null) {
			// Without a network connection it only shows a toast and stays open, so the user can
			// retry.
			if (!NetworkHelper.isConnected(this)) {
				ToastUtils.showToast(this, R.string.easemod_net_error_conn_and_retry);
				return;
			}
			String userId = loginUser.userId;
			// The dialog is shown before the background work starts, because the later outcomes
			// dismiss it.
			showLoading(getString(R.string.new_profile_saving));
			loadingDialog.show();
			saveAndUpload(userId, photo);
		} else {
			finishWithResult(RESULT_OK);
		}
	}

	private String toThumbnailUrl(String url) {
		String[] ss = url.split("/");
		if (ss.length >= 4) {
			String[] query = ss[3].split("[?]");
			String bucket = query[0] + "/tbnl";
			url = "http://" + ss[2] + "/" + bucket + (query.length > 1 ? "?" + query[1] : "");
			Logger.logInfo("xf", "newUrl " + url);
		}
		return url;
	}

	/**
	 * Posts the full profile as server JSON. On success it dismisses the dialog, calls
	 * UserApi.updateAvatar(false) and finishes with RESULT_OK; on error it finishes as cancelled,
	 * which shows the failure toast.
	 */
	private void updateProfile(final String userId, UserProfile profile) {
		Logger.logInfo("xf", "update profile " + profile.toString());
		UserApi.postProfile(context, profile.toServerJson(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
						UserApi.updateAvatar(false);
						finishWithResult(RESULT_OK);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.dismiss();
						finishWithResult(RESULT_CANCELED);
					}
				});
	}


	/**
	 * Runs on a background executor. It replaces any earlier temp2.jpg with the photo at JPEG
	 * quality 100, then uploads that file. A write error is logged and the screen finishes as
	 * cancelled without any upload.
	 */
	private void saveAndUpload(final String userId, final Bitmap photo) {
		ExecutorHolder.TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String filename = "temp2.jpg";
				File saveFile = StorageFiles.fromParentPath(PathManager.getInstance()
						.getCacheDir(), filename);
				// This is the same file the cropper wrote; it is replaced with the downsampled
				// bitmap decoded from it.
				if (saveFile.exists()) {
					saveFile.delete();
				}

				OutputStream os = null;
				try {
					saveFile.createNewFile();
					os = FileStreams.openForWrite(saveFile);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, os);
				} catch (Exception e) {
					Logger.logError("DmSelfAvatarSelectActivity", e.toString());
					cancelOnUiThread();
					return;
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
				try {
					// Work in the callbacks that touches views or the dialog is posted to the UI
					// thread.
					AvatarUploader.uploadAvatar(context, saveFile.getAbsolutePath(), new AvatarUploader.UploadCallback() {
						@Override
						public void onSuccess(final String url) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(url)) {
										UserSession session = UserSession.getInstance();
										UserProfile profile = session.getProfile();
										JSONArray avatars = profile.getAvatars();
										// Trims the stored avatar list from the end to at most
										// five, drops empty entries, then puts the new URL first,
										// so the list holds at most six. Example: seven stored
										// URLs become five, and the new one makes six.
										while (avatars.length() >= 6) {
											avatars.remove(avatars.length() - 1);
										}
										List<String> list = JsonUtils.parseStringList(avatars.toString());

										Iterator<String> it = list.iterator();
										while (it.hasNext()) {
											if(TextUtils.isEmpty(it.next())){
												it.remove();
											}
										}

										list.add(0, url);
										// If rebuilding the array fails, the trimmed array without
										// the new URL is kept.
										try {
											avatars = new JSONArray(JsonUtils.toJsonString(list));
										} catch (JSONException e) {
											e.printStackTrace();
										}
										profile.setAvatars(avatars);
										// The small avatar points at the thumbnail form of the URL
										// and the big avatar at the full URL; the profile is saved
										// locally before it is posted.
										profile.setAvatar(toThumbnailUrl(url));
										profile.setBigAvatar(url);
										session.saveProfile(profile);
										updateProfile(userId, profile);
									} else if (loadingDialog != null) {
										loadingDialog.dismiss();
									}
								}
							});
						}

						@Override
						public void onFailure(String error) {
							Logger.logError("DmSelfAvatarSelectActivity", "updateload error");
							// An upload failure ends the screen as cancelled, switching to the UI
							// thread first.
							cancelOnUiThread();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// An exception thrown by the upload call itself sends the user to MainActivity
					// instead of returning a result; the sync-failure toast appears only while the
					// dialog is still showing.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							if (loadingDialog != null && loadingDialog.isShowing()) {
								loadingDialog.dismiss();
								Toast.makeText(context,
										R.string.easemod_dev_synchro_personal_profile_fail, Toast.LENGTH_LONG)
										.show();
							}
							startActivity(new Intent(context, MainActivity.class));
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * Acts only on successful results. Request 1 (camera) crops cache temp.jpg, request 2 (picker)
	 * crops the picked URI, and request 3 (crop) decodes the cropped cache temp2.jpg and uploads
	 * it. Request 2 needs data, while request 3 goes ahead without it because the crop output is
	 * read from the file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Uri uri = Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance()
						.getCacheDir(), "temp.jpg"));
				cropImage(uri);
			}
			if (data != null || requestCode == 3) {
				if (requestCode == 2) {
					Uri uri = data.getData();
					cropImage(uri);
				}
				if (requestCode == 3) {
					Uri uri = data != null ? data.getData() : null;
					// Grants this package read access to the URI returned by the cropper, when one
					// is returned.
					if (uri != null) {
						grantUriPermission(getPackageName(), uri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(PathManager.getInstance().getCacheDir()
								+ "/temp2.jpg");

						FileDescriptor fileDescriptor = fis.getFD();
						// Decode image size
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inSampleSize = 1;
						o.inJustDecodeBounds = true;
						BitmapFactory.decodeFileDescriptor(fileDescriptor, null, o);

						// A failed bounds decode leaves the width or height at -1; then nothing is
						// uploaded and the screen stays open.
						if (o.mCancel || o.outWidth == -1 || o.outHeight == -1) {
							return;
						}
						// Asks ThumbnailLoader for a power-of-two sample size against the avatar
						// dimension in both directions, then decodes in RGB_565, which uses two
						// bytes per pixel.
						o.inSampleSize = ThumbnailLoader.computePowerOfTwoSample(o,
								getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size),
								getResources().getDimensionPixelSize(R.dimen.dm_user_center_avator_size));
						o.inJustDecodeBounds = false;
						o.inDither = false;
						o.inPreferredConfig = Bitmap.Config.RGB_565;

						Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
								o);
						uploadAvatar(bitmap);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (null != fis) {
							try {
								fis.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == galleryView) {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// Starts the picker with request 2 only if some activity can handle it; otherwise the
			// click does nothing.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, 2);
			}
		} else if (v == takePhotoView) { // 拍照
			// The camera writes its full-size photo to cache temp.jpg, which request 1 then sends
			// to the cropper; the two extras ask for the front camera.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra("camerasensortype", 2); // 调用前置摄像头
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(StorageFiles.fromParentPath(PathManager.getInstance()
							.getCacheDir(), "temp.jpg")));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, 1);
			}
		} else if (v == cancelView) {
			// Finishing without setResult returns RESULT_CANCELED and shows no toast.
			finish();
		}
	}

}
