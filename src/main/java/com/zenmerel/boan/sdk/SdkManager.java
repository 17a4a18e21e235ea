/*
 * Acts as a single shared bridge between the Unity game and a channel-specific SourceInterface
 * implementation loaded by reflection. init must run first to load that source and build the
 * client URL, and loadDeviceNo should run before any request so DeviceNo is filled. initSdk
 * registers the device with the server and, on success, stores the returned DeviceID and lets one
 * queued login run; login queues itself until then. The other actions add common fields, sign the
 * map and post it to the client URL, handing results back to the source, while values saved
 * through SDCard (PUserID, UserID, RoleID, DeviceID) carry state from one call to the next.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.zenmerel.boan.pub.CheckToken;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.SourceInterface;
import com.zenmerel.boan.pub.UnityCallBack;
import com.zenmerel.boan.pub.u3d.Splash;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkManager {
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built object.
	 */
	private static volatile SdkManager instance = null;
	private SdkManager(){ }

	/**
	 * Stays null until init loads it; every method that calls into source depends on that.
	 */
	SourceInterface source = null;
	public static SdkManager getInstance() {
	    if (instance == null) {
	        synchronized (SdkManager.class) {
	            if (instance == null) {
	            	instance = new SdkManager();
	            }
	        }
	    }
	    return instance;
	}

	public void init(Context context){
		SDKUtils.init(context.getAssets());

		// The manifest names the implementation class; if loading fails the trace is printed and
		// source keeps its previous value.
		String clazz = SDKUtils.getMetaDataString(context, "SOURCE_PKG_NAME");
		try {
			source = (SourceInterface) Class.forName(clazz).newInstance();
		} catch (Exception e ){e.printStackTrace();}		
		
		clientUrl = String.format("%s/client", SDKUtils.getUri());
	}
	/**
	 * Null until loadDeviceNo runs, in which case requests send a null DeviceNo.
	 */
	private String deviceNo;	
	public void loadDeviceNo(Context context){
		DeviceIdStore deviceIdStore = new DeviceIdStore(context);
		this.deviceNo = deviceIdStore.getDeviceId();
	}

    String clientUrl;
	/**
	 * Holds at most one waiting task: offer returns false when full, so only the first login
	 * queued before initialization is kept.
	 */
	ArrayBlockingQueue<Runnable> pendingTasks = new ArrayBlockingQueue<Runnable>(1);
	/**
	 * Set to true only by the thread started after a successful init, once it has taken a queued
	 * task.
	 */
	volatile Boolean initialized = false;
	ProgressDialog progressDialog = null;
	public void initSdk(){
		
		final Map<String, Object> params = new HashMap<>();
		source.initBefore(params);
		final Activity activity = UnityPlayer.currentActivity;
		params.put("Times",""+System.currentTimeMillis());		
		params.put("GameID", getGameId());
		params.put("SourceID", getChannelId());
		// DeviceID is the code saved by the previous successful init, if any.
		params.put("DeviceID", SDCard.getInt("DeviceID", activity));
		params.put("DeviceNo", this.deviceNo);
		params.put("act", "Init");
		params.put("V", 2018);
		
		final Resources resources = activity.getResources();
		// Resolved by name at run time; getIdentifier returns 0 if the style is absent.
		final Integer themeId = resources.getIdentifier("SdklibProgressDialogTheme","style",activity.getPackageName());
		
		// The dialog is posted to the UI thread and the request below is sent without waiting for
		// it to appear.
		activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                progressDialog = new ProgressDialog(activity,themeId);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				String msg = resources.getString(resources.getIdentifier("Sdklib_Progress_Init_Ing", "string", activity.getPackageName()));
				progressDialog.setMessage(msg);
                progressDialog.show();

                //以下隐藏黑色导航栏
                View decorView = progressDialog.getWindow().getDecorView();
                // On KitKat and later the dialog enters sticky immersive mode with navigation and
                // status bars hidden; older versions only clear the low-profile flag.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                    int uiOptions = 0;
                    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
                    uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);
                }else {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }			
		});
		// Signed after initBefore and the common fields are in, so the signature covers both.
		params.put("Sign", SDKUtils.sign(params, this.source.debugSDK()));
		SDKUtils.httpPostFrom(this.clientUrl, params, new SDKUtils.CallBack(){
			@Override
			public void success(String result,Map<String, List<String>> headers) {

				Splash.hide();				
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(progressDialog != null)
							progressDialog.dismiss();								
					}
				});

				// The reply is pipe-separated with a numeric code first; for "1234|a|b" the code
				// 1234 is positive, so it is saved as DeviceID and initAfter gets the full text.
				String[] datas = result.split("\\|");
				String code = datas[0];
				if(datas.length == 4){
					Log.w("initResult:", "用户中心提醒配制可以删除了");
				}
				// A code of zero or below goes to fail, which shows the retry dialog.
				if(Integer.parseInt(code) <= 0){
					fail(new IOException(result));
				} else {
					SDCard.putInt("DeviceID", Integer.parseInt(code),activity);
					source.initAfter(params,result);
					// Blocks until login queues a task, then marks initialization done and runs
					// that task on the UI thread; a login arriving after success but before this
					// thread takes a task still sees initialized false and lands in the queue,
					// where this thread picks it up.
					new Thread(){
						@Override
						public void run() {
							try {
								Runnable newTask = pendingTasks.take();	
								synchronized (initialized){
									initialized = true;
								}
								activity.runOnUiThread(newTask);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}}.start();					
				}				
			}
			@Override
			public void fail(IOException ex) {
				ex.printStackTrace();
				
				Splash.hide();										
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(progressDialog != null)
							progressDialog.dismiss();				
						final Integer alertDialogThemeId = resources.getIdentifier("SdklibAlertDialogTheme", "style", activity.getPackageName());
						Integer idOK = resources.getIdentifier("SDK_LIB_DIALOG_BTN_RETRY", "string", activity.getPackageName());

						// The dialog cannot be cancelled; its only button dismisses it and calls
						// initSdk again, which sends a new request with a new progress dialog.
						AlertDialog alert = new AlertDialog.Builder(activity,alertDialogThemeId).setTitle(resources.getIdentifier("SDKlib_Dialog_Init_Fail_Title", "string", activity.getPackageName())).setMessage(resources.getIdentifier("SDKlib_Dialog_Init_Fail_Message", "string", activity.getPackageName())).setPositiveButton(idOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								initSdk();									
							}
						}).setCancelable(false).show();

						//以下隐藏黑色导航栏
						View decorView = alert.getWindow().getDecorView();
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
							int uiOptions = 0;
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
							uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
							uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
                            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
                            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
							decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | uiOptions);
						}else {
							decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}						
					}				            	
				});				
			}
		});		
	}
	
	public void handleLoginResult(Map<String, Object> userInfo){
		
		// Result holds pipe-separated fields with the code first; for "1|p|x|y|u" PUserID becomes
		// "p" and UserID "u", so a success reply needs at least five fields.
		String userInfoStr = userInfo.get("Result").toString();
		String[] userInfoArr = userInfoStr.split("\\|");
		
		int code = Integer.parseInt(userInfoArr[0]);
		if(code < 1) {
			this.source.loginFail(userInfoStr);
			return;
		}
		
		Activity activity = UnityPlayer.currentActivity;
		
		SDCard.putString("PUserID", userInfoArr[1],activity);
		SDCard.putString("UserID",userInfoArr[4],activity);
		this.source.loginSuccess(userInfoStr);
	}
	
	public void login(final UnityCallBack callBack){
		
		final Activity activity = UnityPlayer.currentActivity;				
		// The same CheckToken is handed to source.login on either path.
		final CheckToken checkToken =  new CheckToken(callBack);
		// Once initialized, login runs straight away on the UI thread; before that it is queued
		// for the thread started by initSdk.
		synchronized (initialized){
			if(initialized){
				activity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {						
						source.login(checkToken);
					}
				});				
				return;
			}
		}		
		pendingTasks.offer(new Runnable(){
			@Override
			public void run() {
				source.login(checkToken);
			}				
		});				
	}
	public void logout(){
		this.source.logout();
	}
	public void exitApp(){
		this.source.exitApp();
	}
	
	
	public void levelUp(final Map<String, Object> params){
		
		final Activity activity = UnityPlayer.currentActivity;
		
		// The caller's map is saved through SDCard before the common fields are added to it.
		SDCard.putMapString(params, activity);
		
		params.put("Times",System.currentTimeMillis());
		
		params.put("GameID", this.getGameId());
		params.put("SourceID", this.getChannelId());
		params.put("DeviceID", SDCard.getInt("DeviceID", activity));
		params.put("DeviceNo", this.deviceNo);
		
		// RoleID comes from the value enterGame saved from its last successful reply.
		params.put("RoleID", SDCard.getString("RoleID", activity));
		params.put("ServerNo", SDCard.getString("ServerNo", activity));
		params.put("act", "LevelUp");
		params.put("V", 2018);
	
		params.put("Sign", SDKUtils.sign(params, this.source.debugSDK()));
		SDKUtils.httpPostFrom(this.clientUrl, params, new SDKUtils.CallBack(){
			@Override
			public void success(String result,Map<String, List<String>> headers) {
				SdkManager.this.source.upgradeSuccess(params, result);				
			}
			@Override
			public void fail(IOException ex) {
				ex.printStackTrace();
				SdkManager.this.source.upgradeFail(params);
			}
		});		
	}
	
	public void enterGame(final Map<String, Object> params){
		
		final Context context = UnityPlayer.currentActivity;
		SDCard.putMapString(params,context);
		params.put("PUserID", SDCard.getString("PUserID",context));
		params.put("UserID", SDCard.getString("UserID",context));
		params.put("Times",""+System.currentTimeMillis());
		
		params.put("GameID", this.getGameId());
		params.put("SourceID", this.getChannelId());
		params.put("DeviceID", SDCard.getInt("DeviceID", context));
		params.put("DeviceNo", this.deviceNo);
		
		params.put("act", "EnterGame");
		params.put("V", 2018);
		
		params.put("Sign", SDKUtils.sign(params,this.source.debugSDK()));		
		SDKUtils.httpPostFrom(this.clientUrl, params, new SDKUtils.CallBack(){
			@Override
			public void success(String result,Map<String, List<String>> headers) {
				
				// The whole reply text is saved as RoleID, which levelUp and insertOrder later
				// send.
				SDCard.putString("RoleID", result, context);
				SdkManager.this.source.enterGameSuccess(params, result);
			}
			@Override
			public void fail(IOException ex) {
				ex.printStackTrace();
				SdkManager.this.source.enterGameFail(params);
			}
		});		
	}
	
	public void insertOrder(final Map<String, Object> params){
		final Activity activity = UnityPlayer.currentActivity;
		
		params.put("Times",System.currentTimeMillis());
		
		params.put("GameID", this.getGameId());
		params.put("SourceID", this.getChannelId());
		params.put("DeviceID", SDCard.getInt("DeviceID", activity));
		params.put("DeviceNo", this.deviceNo);
		
		params.put("PUserID",SDCard.getString("PUserID",activity));
		params.put("UserID", SDCard.getString("UserID",activity));
		params.put("RoleID", SDCard.getString("RoleID", activity));
		params.put("Level",SDCard.getString("Level",activity));
		
		params.put("act", "InsertOrder");
		params.put("V", 2018);
		
		// The source may add or change fields here, before the map is signed.
		source.callPayBefore(params);
		params.put("Sign", SDKUtils.sign(params,this.source.debugSDK()));		
		SDKUtils.httpPostFrom(this.clientUrl, params, new SDKUtils.CallBack(){
			@Override
			public void success(final String result,Map<String, List<String>> headers) {
				// The reply is parsed on the UI thread: code 0 passes the order field to
				// callPaySuccess, -228 means callPayClose, any other code goes to callPayFail with
				// msg, and unparseable JSON reports code 0 with the parser message.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);
							int code = jsonObject.getInt("code");
							
							if(code == 0){
								SdkManager.this.source.callPaySuccess(params, jsonObject.getString("order"));
							}else if(code == -228){
								SdkManager.this.source.callPayClose(params);
							}else{
								SdkManager.this.source.callPayFail(params, code, jsonObject.getString("msg"));
							}							
						} catch (JSONException e) {
							e.printStackTrace();
							source.callPayFail(params, 0, e.getMessage());
						}						
					}					
				});												
			}
			@Override
			public void fail(IOException ex) {
				ex.printStackTrace();
				// Unlike a reply, a network failure reaches callPayFail with code 0 without moving
				// to the UI thread.
				SdkManager.this.source.callPayFail(params, 0, ex.getMessage());
			}
		});		
	}	
	
	public String getGameId(){
		return SDKUtils.getGameID(UnityPlayer.currentActivity);
	}	
	public String getChannelId(){
		// The channel id is read as an integer from manifest meta-data and returned as text.
		return String.valueOf(SDKUtils.getMetaDataInt(UnityPlayer.currentActivity, "SDK_CHANNEL_ID"));
	}
	public String getVersionName(){
		return SDKUtils.getVersionName(UnityPlayer.currentActivity);
	}
	public String getVersionCode(){
		return SDKUtils.getVersionCode(UnityPlayer.currentActivity);
	}
    public String sign(Map<String, Object> map){
    	// Writes V into the caller's map before signing, so the map is changed as a side effect.
    	map.put("V", 2018);
        return SDKUtils.sign(map, this.source.debugSDK());
    }	
	public String getUri(){
    	return SDKUtils.getUri();
	}
	/**
	 * Requires init to have loaded source.
	 */
	public boolean isDebug(){
		return  this.source.debugSDK();
	}	
	public String getCheckUrl(){
		return this.source.getCheckURL();
	}	
}
