/*
 * Runs account sign-in, registration, guest binding and session upkeep against a remote passport
 * API, and keeps all state in SP key-value storage. setAppInfo stores the app credentials first,
 * then fetches the advertising id on a worker thread and calls init, which reads update and
 * payment settings from the server. Each sign-in request builds a form body, passes it through
 * CometUtility.setPost, and appends a sig made with the stored app key. The request is posted off
 * the UI thread, and the JSON reply comes back on the UI thread to processSignin. processSignin
 * checks the reply's signature, then either saves the session and finishes login through
 * alertDialog, loginCallback and loginSuccess, or shows an error or retries through
 * autoSigninAgain. One lazily created instance, held in m_obj, is shared through model().
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.bradanix.GCUserInfo;
import com.bradanix.GameCaffSDK;
import com.bradanix.MainActivity;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.pull.JobSchedulerManager;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;
import com.bradanix.xdsdk.wight.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CometPassport {
	/**
	 * Reply handlers in the sign-in methods call processSignin through this static field, not
	 * through the instance that sent the request. Instances should therefore come from model(), so
	 * that m_obj is set before any reply arrives.
	 */
	private static CometPassport m_obj;
	/**
	 * Set by setAppInfo and showSignIn. loginSuccess reads it only to decide where the
	 * store-review alert is shown.
	 */
	private Activity mBaseAct;
	/**
	 * Only written to the log by setAppInfo.
	 */
	public static String SDK_Ver = "2018-6-19 12:00:00";

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CometPassport model() {
		if (m_obj != null)
			return m_obj;
		m_obj = new CometPassport();
		return m_obj;
	}

	private static final String TAG = "SDK CometPassport";

	/**
	 * saveInit runs first because every later step reads the appid, appkey, fuid and device id it
	 * stores. IS_SIGN is reset to false, so getPassportInfo returns null until loginCallback sets
	 * it again.
	 */
	public void setAppInfo(final Activity ctx, String appid, String appkey, String fuid) {
		LogUtil.d(TAG, "sdk date:" + SDK_Ver);
		LogUtil.d(TAG, "sdk appid:" + appid);
		mBaseAct = ctx;
		saveInit(ctx, appid, appkey, fuid);
		// Traditional Chinese becomes the default only when no language has been stored yet. An
		// earlier choice is kept, and setDefaultLanguage then applies whichever is in effect.
		if (SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
			CometOptions.lang = Locale.TRADITIONAL_CHINESE;
		}

		CometUtility.setDefaultLanguage(ctx);
		// Overwrites the FACKBOOK_APP_ID that saveInit just took from the string resource with the
		// value from XDHelper.getThirdParty. The later write wins.
		SP.putString(ctx, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));
		SP.putBoolean(ctx, Constants.IS_SIGN, false);
		LogUtil.d(TAG, "IS_SIGN_SET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));
		// Runs on a worker thread because getAdvertisingIdInfo blocks and must not be called on
		// the main thread, and because init makes a blocking HTTP post. The id is fetched only
		// while none is cached in SP.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (SP.getString(ctx, Constants.ADVERTISING_ID, "").isEmpty()) {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(ctx.getApplicationContext());
						if (adInfo != null) {
							LogUtil.d(TAG, "adInfo.getId(): " + adInfo.getId());
							SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
						} else {
							LogUtil.e(TAG, "Warning：AdvertisingIdClient.Info getId is null !!!!!!");
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				}
				// init is called here, on the worker thread, so its network call stays off the UI
				// thread. It posts its dialogs back to the UI thread itself.
				init(ctx);
			}
		}).start();

		LogUtil.d(TAG, "Facebook Hash Key:" + CometUtility.getHashKey(ctx));
		FacebookHelper.model().onCreate(ctx);
		ThirdParty.startUp(ctx, fuid);
		// The job is built only on API 21 and above. Any exception is swallowed so that the rest
		// of setAppInfo still runs.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				JobSchedulerManager mJobSchedulerManager = JobSchedulerManager.getInstance(ctx);
				mJobSchedulerManager.buildJob();
			}
		} catch (Exception e) {
		}

		CustomDeviceIdHelper.saveCustomDeviceId(ctx);

		LogUtil.d(TAG, "setAppInfo over");

	}

	/**
	 * Resumes a session by sending the stored uid and token to the auth endpoint, with no
	 * credentials. The loading dialog is shown before the worker thread starts and is dismissed on
	 * the UI thread before the reply is processed. inType goes to processSignin, so saveSP records
	 * it and a retry with code 8898 uses it.
	 */
	public void autoSignin(final Activity ctx, final String inType) {
		final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
				ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
		if (!mDialog.isShowing()) {
			mDialog.show();
		}

		new Thread() {
			@Override
			public void run() {
				// When nothing is stored, uid is 0 and token is empty, and the request is still
				// sent with those values.
				int uid = SP.getInt(ctx, Constants.UID, 0);
				String token = SP.getString(ctx, Constants.TOKEN, "");
				String appkey = SP.getString(ctx, Constants.APPKEY, "");
				String m_appid = SP.getString(ctx, Constants.APPID, "");
				String m_fuid = SP.getString(ctx, Constants.FUID, "");
				String m_dev_id = SP.getString(ctx, Constants.DEVICEID, "");

				// Seconds since the epoch. The same value is sent to the server and later fed into
				// processSignin's auth string, so the reply's signature is checked against this
				// request's time.
				long timestamp = System.currentTimeMillis() / 1000;
				String httpBody = String.format(Locale.CHINESE,
						"appid=%s&ver=%d&time=%d&uid=%s&token=%s&fuid=%s&device_id=%s&binding=1&l=%s", m_appid,
						CometOptions.version, timestamp, uid, token, CometUtility.urlencode(m_fuid),
						CometUtility.urlencode(m_dev_id),
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

				// setPost runs before signing so the sig covers anything it adds. The sig is
				// appended last, so it is not part of its own input.
				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, appkey);
				httpBody += "&sig=" + sig;

				String apiURL = String.format(Locale.CHINESE, "https://%s/%s/auth", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				LogUtil.d_permission(TAG, String.format("%s\r\n%s", apiURL, json.toString()));

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(mDialog);
						// Goes through m_obj, the shared instance, rather than the enclosing
						// instance.
						m_obj.processSignin(ctx, json, timestamp, inType, "");
					}
				});
			}
		}.start();
	}

	/**
	 * Called by processSignin when the reply code is 8898, to repeat the last login of the given
	 * type using values saveSP stored. An unknown type does nothing.
	 */
	public void autoSigninAgain(Activity ctx, String type) {
		switch (type) {
		case "guest":
			model().signWithGuest(ctx);
			break;
		case "google":
			// 自動重新google登入
			String email = SP.getString(ctx, Constants.EMAIL, "");
			model().signWithGoogle(ctx, email);
			break;
		case "facebook":
			// 自動重新fb登入
			String facebook_userid = SP.getString(ctx, Constants.FACEBOOK_ID, "");
			model().signWithFb(ctx, facebook_userid, "");
			break;
		case "txwy":
			// 自動重新帳號登入
			if (CometUtility.verifyPassword(ctx)) {
				String username = SP.getString(ctx, Constants.LOGIN_UNAME, "");
				String password = SP.getString(ctx, Constants.LOGIN_PASSWORD_TEXT, "");
				if (!TextUtils.isEmpty(password) && password.length() < 32) {
					String appid = SP.getString(ctx, Constants.APPID, "");
					if (TextUtils.isEmpty(appid)) {
						return;
					}
					password = CometUtility.md5(appid + password);
				}
				if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
					// signIn is called with an empty code and register set to 0.
					String code = "";
					model().signIn(ctx, username, password, code, 0);
				}
			}
			break;
		}

	}

	/**
	 * Copies the root view's drawing cache into a PNG in the app's files directory, named with the
	 * current milliseconds, and returns the file URI as a string. The result is null if
	 * createNewFile throws, because the URI is assigned after it. If only the write fails, the URI
	 * is still returned. The drawing cache is turned off again afterwards.
	 */
	private static String screenshot(Activity activity) {
		String photoFile = null;

		View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		View v1 = view.getRootView();
		v1.setDrawingCacheEnabled(true);
		v1.buildDrawingCache(true);
		Bitmap bitmap = v1.getDrawingCache(true);

		String photoName = "screenshot" + System.currentTimeMillis() + ".png";
		try {
			File report_photo = new File(activity.getFilesDir(), photoName);
			report_photo.createNewFile();
			photoFile = report_photo.toURI().toString();

			OutputStream out = new FileOutputStream(report_photo);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		v1.setDrawingCacheEnabled(false);

		return photoFile;
	}

	/**
	 * Stores the delegate in CometOptions so loginCallback can reach it. If a sid is stored and
	 * the last saved sign-in time is no more than 84600 seconds old, the session is reused with no
	 * network call. For example, a saved 1000 with a current 50000 gives 49000, which passes.
	 * Otherwise MainActivity is started with request code 1.
	 */
	public void showSignIn(Activity activity, GameCaffSDK.SignInDelegete siDelegate, boolean reviewMode) {
		mBaseAct = activity;
		String sid = SP.getString(activity, Constants.SID, "");
		String loginMsg = SP.getString(activity, Constants.LOGIN_MSG, "");
		CometOptions.m_signin_delegete = siDelegate;
		Long timestamp = System.currentTimeMillis() / 1000;
		
		LogUtil.d(TAG, "sdk IS_SIGN_SHOW:" + SP.getBoolean(activity, Constants.IS_SIGN, false));
		// When no TIMESTAMP is stored, the default of 100 makes the difference far larger than
		// 84600, so the MainActivity branch is taken.
		if (!TextUtils.isEmpty(sid) && (timestamp - SP.getLong(activity, Constants.TIMESTAMP, 100L)) <= 84600d) {
			XDHelper.showToast(activity, loginMsg);
			model().loginCallback(activity);
		} else {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("autologin", "true");
			intent.putExtra("reviewMode", reviewMode);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Posts a username and password to the signin endpoint, and processSignin handles the reply as
	 * type "txwy". The password is URL-encoded as given; autoSigninAgain passes an MD5 form of it.
	 */
	public void signIn(final Activity ctx, final String terminal, final String password, final String code,
			final int register) {

		final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
				ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
		mDialog.show();

		new Thread() {
			@Override
			public void run() {

				String appkey = SP.getString(ctx, Constants.APPKEY, "");
				String m_appid = SP.getString(ctx, Constants.APPID, "");
				String m_fuid = SP.getString(ctx, Constants.FUID, "");
				String m_dev_id = SP.getString(ctx, Constants.DEVICEID, "");

				long timestamp = System.currentTimeMillis() / 1000;
				// A leading "@" is removed from terminal before encoding, so "@alice" is sent as
				// "alice". An "@" anywhere else is kept.
				String httpBody = String.format(Locale.CHINESE,
						"appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&l=%s", m_appid,
						CometOptions.version, timestamp, CometUtility.urlencode(terminal.indexOf("@") == 0
								? terminal.substring(1, terminal.length()) : terminal), CometUtility.urlencode(password),
						CometUtility.urlencode(m_fuid), CometUtility.urlencode(m_dev_id),
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, appkey);
				httpBody += "&sig=" + sig;

				String apiURL = String.format(Locale.CHINESE, "https://%s/%s/signin", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				LogUtil.d_permission(TAG, String.format("%s\r\n%s", apiURL, json.toString()));

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(mDialog);
						m_obj.processSignin(ctx, json, timestamp, "txwy", "");
					}
				});
			}
		}.start();
	}

	/**
	 * Sends the same body as signIn but to the reg endpoint. Because the reply also goes through
	 * processSignin as "txwy", a successful registration signs the user in and saves the login
	 * name for automatic retries.
	 */
	public void registSubmit(final Activity ctx, final String terminal, final String password, final String code) {

		final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
				ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
		mDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String appkey = SP.getString(ctx, Constants.APPKEY, "");
				String m_appid = SP.getString(ctx, Constants.APPID, "");
				String m_fuid = SP.getString(ctx, Constants.FUID, "");
				String m_dev_id = SP.getString(ctx, Constants.DEVICEID, "");

				long timestamp = System.currentTimeMillis() / 1000;
				String httpBody = String.format(Locale.CHINESE,
						"appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s&binding=1&l=%s", m_appid,
						CometOptions.version, timestamp, CometUtility.urlencode(terminal.indexOf("@") == 0
								? terminal.substring(1, terminal.length()) : terminal), CometUtility.urlencode(password),
						CometUtility.urlencode(m_fuid), CometUtility.urlencode(m_dev_id),
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, appkey);
				httpBody += "&sig=" + sig;

				String apiURL = String.format(Locale.CHINESE, "https://%s/%s/reg", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				LogUtil.d_permission(TAG, String.format("%s\r\n%s", apiURL, json.toString()));

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(mDialog);
						m_obj.processSignin(ctx, json, timestamp, "txwy", "");
					}
				});
			}
		}).start();
	}

	/**
	 * appid, fuid and device id are read on the calling thread before the worker starts. uid is
	 * read inside the worker, and 0 when none is stored.
	 */
	public void signWithGuest(final Activity ctx) {
		final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
				ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
		mDialog.show();

		final String appid = SP.getString(ctx, Constants.APPID, "");
		final String fuid = SP.getString(ctx, Constants.FUID, "");
		final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
		new Thread() {
			@Override
			public void run() {
				long timestamp = System.currentTimeMillis() / 1000;
				int uid = SP.getInt(ctx, Constants.UID, 0);
				String httpBody = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&uid=%d&l=%s",
						appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
						CometUtility.urlencode(device_id), uid,
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
				String apiURL;
				String customDeviceIdSetting = XDHelper.getThirdParty(ctx, "custom_device_id");
				// The guest2 endpoint is used only when the third-party setting custom_device_id
				// is exactly "true". An empty setting or any other value selects guest.
				if (TextUtils.isEmpty(customDeviceIdSetting) ? false : TextUtils.equals(customDeviceIdSetting, "true")) {
					apiURL = String.format(Locale.CHINESE, "https://%s/%s/guest2", CometOptions.getHost(ctx),
							CometOptions.getApi(ctx));
				} else {
					apiURL = String.format(Locale.CHINESE, "https://%s/%s/guest", CometOptions.getHost(ctx),
							CometOptions.getApi(ctx));
				}
				httpBody = CometUtility.setPost(ctx, httpBody);
				httpBody += "&sig=" + CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				// Unlike the other sign-in methods, this log line also includes the signed request
				// body.
				LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", apiURL, httpBody, json.toString()));

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(mDialog);
						m_obj.processSignin(ctx, json, timestamp, "guest", "");
					}
				});
			}
		}.start();
	}

	/**
	 * Signs in with the stored Google openid and sends the stored LOGIN_TYPE as the isguest field.
	 * No loading dialog is shown here. mEmail is passed to processSignin as the value that saveSP
	 * stores under EMAIL for automatic retries.
	 */
	public void signWithGoogle(final Activity ctx, final String mEmail) {
		final String googleId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
		final String appid = SP.getString(ctx, Constants.APPID, "");
		final String fuid = SP.getString(ctx, Constants.FUID, "");
		final String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
		final String is_guest = SP.getString(ctx, Constants.LOGIN_TYPE, "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				long timestamp = System.currentTimeMillis() / 1000;

				String httpBody = String.format(Locale.CHINESE,
						"id=%s&appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&binding=1&l=%s&isguest=%s", googleId, appid,
						CometOptions.version, timestamp, CometUtility.urlencode(fuid), CometUtility.urlencode(dev_id),
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")), is_guest);
				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));

				httpBody += "&sig=" + sig;
				String apiURL;
				// The URL template comes from GoogleHelper.getGoogleApi, and host and API path are
				// filled in by format. The template therefore needs two %s slots.
				apiURL = String.format(Locale.CHINESE, GoogleHelper.getGoogleApi(ctx), CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				LogUtil.d_permission(TAG, String.format("%s%s\r\n%s", apiURL, httpBody, json.toString()));
				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_obj.processSignin(ctx, json, timestamp, "google", mEmail);
					}
				});
			}
		}).start();
	}

	/**
	 * id is passed to processSignin as the value that saveSP stores under FACEBOOK_ID.
	 * autoSigninAgain later replays it with an empty access token.
	 */
	public void signWithFb(final Activity ctx, final String id, final String accesstoken) {
		final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx,
				ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
		mDialog.show();

		final String fbAppId = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
		final String appid = SP.getString(ctx, Constants.APPID, "");
		final String fuid = SP.getString(ctx, Constants.FUID, "");
		final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
		new Thread(new Runnable() {

			@Override
			public void run() {
				long timestamp = System.currentTimeMillis() / 1000;

				// Only fuid, device id, access token and language are URL-encoded. fbid and
				// fbappid are inserted as they are.
				String httpBody = String.format(Locale.CHINESE,
						"appid=%s&ver=%d&time=%d&fbid=%s&fuid=%s&device_id=%s&binding=1&accesstoken=%s&fbappid=%s&l=%s",
						appid, CometOptions.version, timestamp, id, CometUtility.urlencode(fuid),
						CometUtility.urlencode(device_id), CometUtility.urlencode(accesstoken), fbAppId,
						CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));

				httpBody += "&sig=" + sig;
				String apiURL;

				apiURL = String.format(Locale.CHINESE, "https://%s/%s/fb", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				LogUtil.d_permission(TAG, String.format("%s\r\n%s", apiURL, json.toString()));

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(mDialog);
						m_obj.processSignin(ctx, json, timestamp, "facebook", id);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts binding the current guest account by type: Google through GoogleHelper.geteEmail,
	 * Facebook through FacebookHelper.me followed by guestbindingwithFB when that reports
	 * completion. Other types are ignored. type must be non-null because equals is called on it.
	 */
	public static void guestbinding(final Activity ctx, String type) {
		LogUtil.d(TAG, "sdk:guestbinding" + type);

		if (type.equals("google")) {
			GoogleHelper.geteEmail(ctx);
		} else if (type.equals("facebook")) {
			FacebookHelper.model().me(ctx, new FacebookHelper.FacebookInviteListener() {
				@Override
				public void onFinish(boolean complete) {
					if (complete) {
						model().guestbindingwithFB(ctx);
					}
				}
			});
		}
	}

	/**
	 * Posts the stored uid, Google openid and the given email to the guestbindgoogle2 endpoint.
	 * The device id comes fresh from DeviceHelper, not from the stored DEVICEID. The reply only
	 * shows its msg as a toast and changes nothing in SP. A reply without msg prints the exception
	 * and shows nothing.
	 */
	public void guestbindingwithGoogle(final Activity ctx, final String inEmail) {
		final String m_appid = SP.getString(ctx, Constants.APPID, "");
		final String googleId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
		final String m_fuid = SP.getString(ctx, Constants.FUID, "");
		final int m_uid = SP.getInt(ctx, Constants.UID, 0);
		final int ver = CometOptions.version;
		new Thread() {
			@Override
			public void run() {

				long timestamp = System.currentTimeMillis() / 1000;
				String uuid = DeviceHelper.getDeviceID(ctx);

				String httpBody = String.format(Locale.CHINESE,
						"appid=%s&ver=%d&time=%d&openid=%s&uid=%s&fuid=%s&device_id=%s&email=%s",
						m_appid, ver, timestamp, "" + googleId, m_uid, m_fuid, CometUtility.urlencode(uuid),
						CometUtility.urlencode(inEmail));

				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));

				httpBody += "&sig=" + sig;
				String apiURL;
				apiURL = String.format(Locale.CHINESE, "https://%s/%s/guestbindgoogle2", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));

				LogUtil.d_permission(TAG, "guestbindgoogle:" + apiURL + "?" + httpBody);
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String msg = json.getString("msg");
							XDHelper.showToast(ctx, msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Like guestbindingwithGoogle, but sends the stored Facebook id as fid to the guestbinding
	 * endpoint, with no email. Only the reply's msg is shown, and a reply without msg shows
	 * nothing.
	 */
	public void guestbindingwithFB(final Activity ctx) {
		final String m_appid = SP.getString(ctx, Constants.APPID, "");
		final String m_facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
		final String m_fuid = SP.getString(ctx, Constants.FUID, "");
		final int m_uid = SP.getInt(ctx, Constants.UID, 0);

		final int ver = CometOptions.version;
		new Thread() {
			@Override
			public void run() {

				long timestamp = System.currentTimeMillis() / 1000;
				String uuid = DeviceHelper.getDeviceID(ctx);

				String httpBody = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fid=%s&uid=%s&fuid=%s&device_id=%s",
						m_appid, ver, timestamp, "" + m_facebook_id, m_uid, m_fuid, CometUtility.urlencode(uuid));

				httpBody = CometUtility.setPost(ctx, httpBody);
				String sig = CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));

				httpBody += "&sig=" + sig;
				String apiURL;

				apiURL = String.format(Locale.CHINESE, "https://%s/%s/guestbinding", CometOptions.getHost(ctx),
						CometOptions.getApi(ctx));
				LogUtil.d_permission(TAG, "guestbindingwithFB:" + apiURL + "?"
						+ httpBody);
				final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);

				ctx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							String msg = json.getString("msg");
							XDHelper.showToast(ctx, msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 客服中心
	 * 
	 * @param sid
	 *            角色所在的服务器
	 * @param nickname
	 *            角色名稱
	 */
	public void bugReport(final FragmentActivity activity, String sid, String nickname, String powerCode) {
		// Builds the service-centre URL with a signature from getBugReportSig over sid, nickname,
		// time, appid, uid and uname, and opens it through CometUtility.webView. No request is
		// sent from this method itself.
		long ts = System.currentTimeMillis() / 1000;
		String appid = SP.getString(activity, Constants.APPID, "");
		String uid = SP.getInt(activity, Constants.UID, 0) + "";
		String uname = SP.getString(activity, Constants.USERNAME, "");
		SP.getString(activity, Constants.FUID, "");
		String l = SP.getString(activity, Constants.LANGUAGE, "");

		String sig = CometUtility.getBugReportSig(activity, sid, nickname, ts, appid, uid, uname);

		String bugReportHost = CometOptions.getServiceCenterHost(activity);
		String url = String.format(Locale.CHINESE, "%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&l=%s",
				bugReportHost, appid, sid, uid, CometUtility.urlencode(uname), CometUtility.urlencode(nickname),
				CometUtility.urlencode(sig), ts, l);
		Bundle b = new Bundle();
		b.putString("url", url);

		CometUtility.webView(activity, b);

	}

	/**
	 * Saves sid as SERVER_ID, gathers account, version and device details, and opens the
	 * user-centre page with them. sysLang from the caller is sent in the info string's ver field,
	 * and the device locale is sent as sysln, for example "zh_TW".
	 */
	public void userCenter(final FragmentActivity ctx, String sid, String nickname, final String sysLang) {
		SP.putString(ctx, Constants.SERVER_ID, sid);
		final long ts = System.currentTimeMillis() / 1000;
		String appid = SP.getString(ctx, Constants.APPID, "");
		final String uid = SP.getInt(ctx, Constants.UID, 0) + "";
		String uname = SP.getString(ctx, Constants.USERNAME, "");
		final String fuid = SP.getString(ctx, Constants.FUID, "");
		String l = SP.getString(ctx, Constants.LANGUAGE, "");
		String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
		final String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";

		final String sig = CometUtility.getBugReportSig(ctx, sid, nickname, ts, appid, uid, uname);
		final String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
		final String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");

		final String appver = String.format(Locale.CHINESE, "%s", CometUtility.getVersion(ctx));
		final String buildnumber = String.format(Locale.CHINESE, "%s", CometUtility.getVersionCode(ctx));

		DisplayMetrics metric = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(metric);

		// Screen size as width_height, for example "1080_1920".
		String fbl = String.format(Locale.CHINESE, "%d_%d", metric.widthPixels, metric.heightPixels);
		String deviceID = DeviceHelper.getDeviceID(ctx);
		String osVer = String.format(Locale.CHINESE, "%s %s(%s)", android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.CODENAME);
		String cpuVer = String.format(Locale.CHINESE, "%s", android.os.Build.CPU_ABI);
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mem);
		int memvl = 0;

		Locale locale = ctx.getResources().getConfiguration().locale;
		String sysLnlm = locale.getLanguage() + "_" + locale.getCountry();

		// Fields are joined with "|" into one string, which becomes the i parameter.
		String info = String.format(Locale.CHINESE,
				"system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s|sysln=%s", fbl, deviceID, fuid, osVer, cpuVer, memvl, sysLang, sysLnlm);
		String m_info = "";
		try {
			// The info string is URL-encoded here and again by CometUtility.urlencode when the URL
			// is built, so it is percent-encoded twice. If UTF-8 encoding fails, an empty string
			// is sent.
			m_info = URLEncoder.encode(info, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String m_info1 = m_info;
		// The host lookup, the URL formatting and the webView call run on a new thread. All values
		// the thread uses were captured above.
		new Thread() {
			@Override
			public void run() {
				String userCenterHost = CometOptions.getUserCenterHost(ctx);

				String url = String.format(Locale.CHINESE,
						"http://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s",
						userCenterHost, appid, sid, uid, CometUtility.urlencode(uname), CometUtility.urlencode(nickname),
						CometUtility.urlencode(sig), ts, CometUtility.urlencode(m_info1), l,
						CometUtility.urlencode(xd_uname), CometUtility.urlencode(xd_uid),
						CometUtility.urlencode(platform_uid), CometUtility.urlencode(platform_uname),
						CometUtility.urlencode(appver), CometUtility.urlencode(buildnumber));

				Bundle b = new Bundle();
				b.putString("url", url);
				CometUtility.webView(ctx, b);
			}
		}.start();

	}

	/**
	 * Opens a page in the external browser. The sign is md5 of appid, uid, seconds and a fixed
	 * suffix joined as strings; for example, appid "100", uid 5 and ts 1234 give "10051234" plus
	 * the suffix. If formatting throws, the URL stays empty.
	 */
	public void iLikeWithSvrID(Activity ctx, String svrid, String svrName) {
		String appid = SP.getString(ctx, Constants.APPID, "");
		String l = SP.getString(ctx, Constants.LANGUAGE, "");
		int uid = SP.getInt(ctx, Constants.UID, 0);
		long ts = System.currentTimeMillis() / 1000;
		String sig = CometUtility.md5(appid + uid + ts + "Jefsbgd");

		String url = "";
		try {
			url = String.format(Locale.CHINESE,
					"https://apps.gameportal.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s&time=%d&uid=%d&sign=%s", appid, svrid,
					CometUtility.urlencode(svrName), l, ts, uid, sig);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogUtil.d_permission(TAG, "url:" + url);
		Uri uri = Uri.parse(url);
		CometUtility.startBrower(ctx, uri);
	}

	/**
	 * Blocking: makes an HTTP post on the calling thread, which is why setAppInfo calls it from a
	 * worker. The stored sid is sent, and fields from the reply are copied into SP. An update
	 * prompt is then shown on the UI thread according to the stored UPDATE_CODE.
	 */
	public void init(final Activity ctx) {
		ctx.getPackageManager();
		long timestamp = System.currentTimeMillis() / 1000;

		String m_sid = SP.getString(ctx, Constants.SID, "");
		// ver is formatted with %s here, where the sign-in methods use %d. Both produce the plain
		// number.
		String httpBody = String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&sid=%s&l=%s",
				SP.getString(ctx, Constants.APPID, ""), CometOptions.version, timestamp,
				SP.getString(ctx, Constants.FUID, ""), SP.getString(ctx, Constants.DEVICEID, ""), m_sid,
				CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

		httpBody = CometUtility.setPost(ctx, httpBody);

		String apiURL = String.format(Locale.CHINESE, "https://%s/%s/init", CometOptions.getHost(ctx), CometOptions.getApi(ctx));
		final String sig = CometUtility.getSig(httpBody, SP.getString(ctx, Constants.APPKEY, ""));
		httpBody += "&sig=" + sig;
		final JSONObject json = HttpHelper.post(apiURL, httpBody, ctx);
		try {
			// getString throws if ret or sid is missing. The catch then skips all storage and the
			// update prompt below, but the log line at the end still runs. An empty ret together
			// with an empty sid clears the local session.
			if (json.getString("ret").equals("") && TextUtils.isEmpty(json.getString("sid"))) {
				SP.remove(ctx, Constants.SID);
				clearSP(ctx);
			}

			// Each value is written only when the reply contains it, so a value from an earlier
			// init stays in SP when the key is absent.
			if (json.has("update_code")) {
				SP.putInt(ctx, Constants.UPDATE_CODE, Integer.parseInt(json.get("update_code").toString()));
			}
			if (json.has("update_url")) {
				SP.putString(ctx, Constants.UPDATE_URL, json.get("update_url").toString());
			}
			if (json.has("update_msg")) {
				SP.putString(ctx, Constants.UPDATE_MSG, json.get("update_msg").toString());
			}
			if (json.has("pubkey")) {
				SP.putString(ctx, Constants.PUBKEY, json.get("pubkey").toString());
			}
			if (json.has("thirdpay")) {
				SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
			}
			if (json.has("thirdpaylevel")) {
				SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
			}
			if (json.has("xd_uid")) {
				SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
			}
			
			if (json.has("web_payment_level")) {
				SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
			}
			
			// Dialogs must be built on the UI thread because init runs on a worker. The choice
			// reads UPDATE_CODE from SP, not from this reply, so a code stored earlier still
			// applies when this reply omitted it.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 0, or any value other than 1 and 2, shows nothing. 1 offers update and
					// cancel. 2 offers only the update button, which opens UPDATE_URL in the
					// browser.
					if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 0) {
						return;
					} else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
								.setMessage(SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true)
								.setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Uri uri_update = Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, ""));
												CometUtility.startBrower(ctx, uri_update);
											}
										})
								.setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {

											}
										});
						AlertDialog alert = builder.create();
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					} else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
								.setMessage(SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true)
								.setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												Uri uri_update = Uri.parse(SP.getString(ctx, Constants.UPDATE_URL, ""));
												CometUtility.startBrower(ctx, uri_update);
											}
										});
						AlertDialog alert = builder.create();
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogUtil.d_permission(TAG, String.format("%s?%s\r\n%s", apiURL, httpBody, json.toString()));
	}

	/**
	 * Copies the session fields found in a sign-in reply into SP, and always records the login
	 * type and the request's timestamp. showSignIn uses that timestamp for its 84600-second reuse
	 * window. Any exception is only printed, so keys written before the failure stay written.
	 */
	private void saveSP(Activity ctx, JSONObject json, String intype, Long timestamp, String value) {
		try {
			if (json.has("uid")) {
				SP.putInt(ctx, Constants.UID, json.getInt("uid"));
			}
			if (json.has("thirdpay")) {
				SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
			}
			if (json.has("thirdpaylevel")) {
				SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
			}
			if (json.has("username")) {
				SP.putString(ctx, Constants.USERNAME, json.getString("username"));
			}
			if (json.has("sid")) {
				SP.putString(ctx, Constants.SID, json.getString("sid"));
			}
			if (json.has("nickname")) {
				SP.putString(ctx, Constants.USERNAME, json.getString("username"));
			}
			if (json.has("isBindPhoneNum")) {
				SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
			}
			if (json.has("pubkey")) {
				SP.putString(ctx, Constants.PUBKEY, json.getString("pubkey"));
			}
			if (json.has("msg")) {
				SP.putString(ctx, Constants.LOGIN_MSG, json.getString("msg"));
			}
			if (json.has("storeReview")) {
				SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
			}
			if (json.has("platform_uid")) {
				SP.putString(ctx, Constants.WEGAMES_PLATFORM_UID, json.getString("platform_uid"));
			}
			if (json.has("platform_uname")) {
				SP.putString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, json.getString("platform_uname"));
			}
			if (json.has("token")) {
				SP.putString(ctx, Constants.TOKEN, json.getString("token"));
			}

			SP.putString(ctx, Constants.INTYPE, intype);
			SP.putLong(ctx, Constants.TIMESTAMP, timestamp);

			// Stores the value autoSigninAgain needs for each login type: the email for Google and
			// the Facebook id for Facebook.
			if (intype.equals("google")) {
				// 指定google 自動重新登入
				SP.putString(ctx, Constants.EMAIL, value);
			}
			if (intype.equals("facebook")) {
				// 指定 fb 自動重新登入
				SP.putString(ctx, Constants.FACEBOOK_ID, value);
			}

			// For account logins, the returned username becomes both the retry name and the last
			// login name. LOGIN_PASSWORD is derived from the sid with calcBind only when a sid is
			// present.
			if (intype.equals("txwy")) {
				if (json.has("username")) {
					// 指定帳號自動重新登入
					SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("username"));
					SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("username"));
					if (json.has("sid")) {
						SP.putString(ctx, Constants.LOGIN_PASSWORD, CometUtility.calcBind(json.getString("sid")));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the session keys and the login type, then logs out of Facebook and Google. IS_SIGN is
	 * not touched, but getPassportInfo still returns null afterwards because UID is removed and
	 * reads back as 0.
	 */
	public void signOut(Activity ctx) {
		clearSP(ctx);
		SP.remove(ctx, Constants.INTYPE);
		FacebookHelper.model().logout();
		GoogleHelper.logout(ctx);
		LogUtil.d(TAG, "SIGN_OUT");
	}

	/**
	 * Used by signOut and by init when the server reports an empty session. TOKEN, TIMESTAMP,
	 * INTYPE and the stored email, Facebook id and login name are not removed, while the
	 * plain-text password is.
	 */
	private void clearSP(Activity ctx) {
		SP.remove(ctx, Constants.NOTFIRST);
		SP.remove(ctx, Constants.THIRD_PAY);
		SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
		SP.remove(ctx, Constants.GOOGLE_THIRDPAY);
		SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
		SP.remove(ctx, Constants.SID);
		SP.remove(ctx, Constants.USERNAME);
		SP.remove(ctx, Constants.UID);
		SP.remove(ctx, Constants.PASSPORT);
		SP.remove(ctx, Constants.IS_BINDPHONENUM);
		SP.remove(ctx, Constants.XD_UID);
		SP.remove(ctx, Constants.XD_UNAME);
		SP.remove(ctx, Constants.INVITER_UID);
		SP.remove(ctx, Constants.STORE_REVIEW);
		SP.remove(ctx, Constants.IS_GUEST_LOGIN);
		SP.remove(ctx, Constants.WEGAMES_PLATFORM_UID);
		SP.remove(ctx, Constants.WEGAMES_PLATFORM_USERNAME);
		SP.remove(ctx, Constants.LOGIN_PASSWORD_TEXT);
	}

	/**
	 * Returns null unless a nonzero UID is stored and IS_SIGN is true. IS_SIGN is set by
	 * loginCallback and reset by setAppInfo, so user info is available only after a login
	 * completes following setAppInfo. A null ctx is only logged and is still passed to SP.
	 */
	public GCUserInfo getPassportInfo(Activity ctx) {
		GCUserInfo gcUser = null;

		if (ctx == null) {
			LogUtil.d(TAG, "ctx == null");
		}

		int uid = SP.getInt(ctx, Constants.UID, 0);

		if (uid == 0)
			return gcUser;

		LogUtil.d(TAG, "sdk IS_SIGN_GET:" + SP.getBoolean(ctx, Constants.IS_SIGN, false));
		if (SP.getBoolean(ctx, Constants.IS_SIGN, false) == false)
			return gcUser;

		gcUser = new GCUserInfo();
		gcUser.sid = SP.getString(ctx, Constants.SID, "");
		gcUser.uid = SP.getInt(ctx, Constants.UID, 0);
		gcUser.uname = SP.getString(ctx, Constants.USERNAME, "");
		gcUser.isGuest = SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false);
		return gcUser;
	}

	/**
	 * getIdentifier returns 0 when no string named facebook_app_id exists, and getString(0) then
	 * throws Resources.NotFoundException, so that resource is required. The device id is computed
	 * once here and stored as DEVICEID.
	 */
	private void saveInit(final Activity ctx, String appid, String appkey, String fuid) {
		String facebook = ctx.getString(getIdentifier(ctx, "facebook_app_id", "string"));
		String deviceid = DeviceHelper.getDeviceID(ctx);

		SP.putString(ctx, Constants.APPID, appid);
		SP.putString(ctx, Constants.APPKEY, appkey);
		SP.putString(ctx, Constants.FUID, fuid);
		SP.putString(ctx, Constants.DEVICEID, deviceid);
		SP.putString(ctx, Constants.FACKBOOK_APP_ID, facebook);
	}

	/**
	 * Looks up a resource id by name and type in the app's own package. The result is 0 when no
	 * such resource exists.
	 */
	public static int getIdentifier(Activity ctx, String name, String defType) {
		return ctx.getApplicationContext().getResources().getIdentifier(name, defType, ctx.getPackageName());
	}

	// 校驗伺服器回傳的登入結果簽名，再依 ret 處理
	private void processSignin(final Activity ctx, final JSONObject json, final long timestamp, final String intype,
			final String value) {
		// Fields that are absent from the reply keep these defaults, so they enter the auth string
		// below as empty strings. httpaction defaults to "false".
		String ret_json = "", msg = "", sign = "", uid = "", time = "", username = "", pid = "", passport = "", httpaction = "false";
		int ret = 0;
		try {

			// An empty ret counts as 0 (success), and for guest logins also sets
			// IS_ALERT_GUEST_LOGIN. A non-numeric ret throws NumberFormatException and ends in the
			// network-failure toast.
			ret_json = json.get("ret").toString();
			if (ret_json.length() == 0) {
				ret = 0;
				if(TextUtils.equals(intype, "guest")) {
					SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
				}
			} else {
				ret = Integer.parseInt(ret_json);
			}
			// msg is required. A reply without it throws JSONException and ends in the
			// network-failure toast.
			msg = json.get("msg").toString();
			if (json.has("sign")) {
				sign = json.get("sign").toString();
			}
			if (json.has("time")) {
				time = json.get("time").toString();
			}
			if (json.has("httpaction")) {
				httpaction = json.get("httpaction").toString();
			}

			// For codes 0, 92001 and 32203, uid, username, pid and passport must all be present,
			// or the JSONException path is taken. An empty pid marks the login as a guest login.
			if (ret == 0 || ret == 92001 || ret == 32203) {
				uid = json.get("uid").toString();
				username = json.get("username").toString();
				pid = json.get("pid").toString();
				passport = json.get("passport").toString();

				if (TextUtils.isEmpty(pid)) {
					SP.putBoolean(ctx, Constants.IS_GUEST_LOGIN, true);
				}
			} else if (ret >= 32204 && ret <= 32300) {
				if (ctx instanceof FragmentActivity) {
					FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					WebViewsShow fg = new WebViewsShow(true);
					String httpBody = CometUtility.setPost(ctx, String.format(Locale.CHINESE, "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&l=%s",
							SP.getString(ctx, Constants.APPID, ""), CometOptions.version, timestamp,
							SP.getString(ctx, Constants.FUID, ""), SP.getString(ctx, Constants.DEVICEID, ""),
							CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, ""))));

					Bundle b = new Bundle();
					b.putString("url", "http://p-q.gameportal.example/r/sdk/" + ret + "?" + httpBody);

					fg.setArguments(b);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.add(XDHelper.getIdentifier(ctx, "fl_content", "id"), fg);
					ft.addToBackStack(null);
					ft.commit();

					saveSP(ctx, json, intype, timestamp, value);
					return;
				}
			}
		} catch (NumberFormatException e) {
			XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
			e.printStackTrace();
			return;
		} catch (JSONException e) {
			XDHelper.showToast(ctx, ctx.getResources().getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
			e.printStackTrace();
			return;
		}
		// The fields are concatenated with no separators. For example, timestamp 1234, time
		// "1235", ret "0", uid "7", username "bob", empty pid and passport "p" give
		// "1234123507bobp". auth is then md5 of the md5 of that string followed by a fixed suffix.
		// For other codes the identity fields stay empty.
		String authstr = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp, time, ret_json, uid, username, pid, passport);
		String auth = String.format(Locale.CHINESE, "%s%s", CometUtility.md5(authstr), "ghjEfdgs");
		auth = CometUtility.md5(auth);
		// 只有 HttpHelper 自己的網路失敗結果 (ret 1, httpaction help) 沒有簽名
		if (!auth.equals(sign) && (ret != 1 || httpaction.equals("help") == false)) {
			XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
			return;
		}
		// Only code 0 saves the session and completes login. 92001 shows a dialog whose button
		// ends the process with System.exit(0). 32203 shows msg and saves nothing. 8898 replays
		// the login through autoSigninAgain with the same type, so each 8898 reply triggers
		// another attempt. Any other code shows msg as a toast.
		if (ret == 0) {
			saveSP(ctx, json, intype, timestamp, value);
			alertDialog(ctx, msg);
		} else if (ret == 92001) {
			new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string")))
					.setPositiveButton(ctx.getString(getIdentifier(ctx, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					}).create().show();
		} else if (ret == 32203) {
			new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(msg)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
		} else if (ret == 8898) {
			autoSigninAgain(ctx, intype);
		} else {
			try {
				XDHelper.showToast(ctx, json.get("msg").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Completes a successful login, gated by the UPDATE_CODE that init stored. With code 0, login
	 * completes at once. With code 1, either button completes it, and confirm also opens the
	 * update URL. With code 2, only the update button exists and it does not complete login. Any
	 * other code does nothing.
	 */
	private void alertDialog(final Activity ctx, final String inMsg) {
		int updateCode = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
		final String updateUrl = SP.getString(ctx, Constants.UPDATE_URL, "");
		String updateMsg = SP.getString(ctx, Constants.UPDATE_MSG, "");

		if (updateCode == 0) {
			model().loginCallback(ctx);
			model().loginSuccess(ctx, inMsg);
		} else if (updateCode == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(updateMsg).setCancelable(true)
					.setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Uri uri_update = Uri.parse(updateUrl);
							CometUtility.startBrower(ctx, uri_update);
							model().loginCallback(ctx);
							model().loginSuccess(ctx, inMsg);
						}
					}).setNegativeButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							model().loginCallback(ctx);
							model().loginSuccess(ctx, inMsg);
						}
					});
			AlertDialog alert = builder.create();
			// setCancelable(true) still lets the back key dismiss the dialog, and that path calls
			// neither loginCallback nor loginSuccess.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} else if (updateCode == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string"))).setMessage(updateMsg).setCancelable(true)
					.setPositiveButton(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Uri uri_update = Uri.parse(updateUrl);
							CometUtility.startBrower(ctx, uri_update);
						}
					});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}

	/**
	 * Notifies ThirdParty and sets IS_SIGN, which getPassportInfo requires, then calls the
	 * delegate that showSignIn registered. If no delegate is registered, an error toast is shown
	 * instead.
	 */
	public void loginCallback(final Activity ctx) {
		ThirdParty.didSignIn(ctx);
		SP.putBoolean(ctx, Constants.IS_SIGN, true);
		LogUtil.d(TAG, "sdk didPassport start");
		if (CometOptions.m_signin_delegete != null) {
			CometOptions.m_signin_delegete.didPassport();
		} else {
			XDHelper.showToast(ctx, ctx.getString(CometPassport.getIdentifier(ctx, "ERROR_QUIT_INFO", "string")));
		}
		LogUtil.d(TAG, "sdk didPassport end");
	}

	/**
	 * The store-review alert is shown on mBaseAct only when saveSP stored storeReview 1. In both
	 * branches ctx, the sign-in activity, is finished and msg is shown as a toast, so mBaseAct
	 * only gates the alert.
	 */
	public void loginSuccess(final Activity ctx, String msg) {
		if (mBaseAct != null) {
			if (SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0) == 1) {
				XDHelper.showReviewAlert(mBaseAct, false);
			}
			if (ctx != null)
				ctx.finish();
			XDHelper.showToast(ctx, msg);
		} else {
			if (ctx != null)
				ctx.finish();
			XDHelper.showToast(ctx, msg);
		}
	}

	/**
	 * Dismisses only a dialog that is still showing. dismiss can throw once the dialog's window is
	 * no longer attached, and such exceptions are ignored so that the reply is still processed
	 * afterwards.
	 */
	private void dismissDialog(Dialog inDialog) {
		if ((inDialog != null) && inDialog.isShowing()) {
			try {
				inDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
}
