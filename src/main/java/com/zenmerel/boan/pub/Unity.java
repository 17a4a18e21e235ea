/*
 * Static entry points called from the Unity side with a string argument and returning strings,
 * forwarding to the SdkManager singleton. Most ignore their argument. U3dToSdk and asynU3dToSdk
 * parse a JSON request of the form {"cmd": n, "data": {...}}. Codes 1 to 4 go to SdkManager
 * methods, and higher codes go to ExtDispatcher, either with the result returned synchronously or
 * with the callback passed along.
 */
package com.zenmerel.boan.pub;

import android.util.Log;

import com.zenmerel.boan.sdk.ExtDispatcher;
import com.zenmerel.boan.sdk.ExceptionReporter;
import com.zenmerel.boan.sdk.SdkManager;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Unity {
    public static String GetChannelID(String fromU3d) {
        return SdkManager.getInstance().getChannelId();
    }

    public static String GetVersionName(String fromU3d) {
        return SdkManager.getInstance().getVersionName();
    }

    public static String GetVersionCode(String fromU3d) {
        return SdkManager.getInstance().getVersionCode();
    }

    public static String GetURL(String fromU3d) {
        return SdkManager.getInstance().getCheckUrl();
    }

    public static String Logout(String fromU3d) {
        SdkManager.getInstance().logout();
        return "success";
    }

    public static String GetResourceDir(String fromU3d) {
        // Same folder that SDKUtils.unZip checks for free space.
        return SDKUtils.getFilesDir(UnityPlayer.currentActivity,"assetbundles_android");
    }

    public static String ReportExcepton(String fromU3d) {
        // Passes the raw Unity string and the current activity, with null as the third argument.
        ExceptionReporter.reportException(fromU3d,UnityPlayer.currentActivity,null);
        return "success";
    }

    public static String GetGameID(String fromU3d){
        return SdkManager.getInstance().getGameId();
    }

    public static String Init(String fromU3d) {
        // Returns the debug flag as the text "true" or "false".
        SdkManager.getInstance().initSdk();
        return String.valueOf(SdkManager.getInstance().isDebug());
    }

    public static String ExitApp(String fromU3d){
        SdkManager.getInstance().exitApp();
        return "success";
    }

    public static String Sign(String fromU3d){
        try {
            // The argument must be a JSON object; it is flattened to a map before signing, and
            // malformed JSON returns "fail".
            return SdkManager.getInstance().sign(SDKUtils.JsonObjToMap(new JSONObject(fromU3d)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    public static void Login(UnityCallBack callBack, String fromU3d) {
        try {
            SdkManager.getInstance().login(callBack);
        } catch (Exception e) {
            e.printStackTrace();
            // If login throws, the callback is called with the original argument string.
            callBack.onResult(fromU3d);
        }
    }

    public static String U3dToSdk(String fromU3d){
        String result;
        if(SdkManager.getInstance().isDebug()){
            Log.d("Unity",String.format("U3dToSdk param=%s",fromU3d));
        }

        try{
            final JSONObject jsonObject = new JSONObject(fromU3d);
            int cmd = jsonObject.getInt("cmd");
            final Map<String,Object> data = SDKUtils.JsonObjToMap(jsonObject.getJSONObject("data"));
            switch (cmd){
                case SourceInterface.ENTER_GAME:
                    SdkManager.getInstance().enterGame(data);
                    break;
                case SourceInterface.LEVEL_UP:
                    SdkManager.getInstance().levelUp(data);
                    break;
                case SourceInterface.CALL_PAY:
                    SdkManager.getInstance().insertOrder(data);
                    break;
                case SourceInterface.CHECK_TOKEN_RESULT:
                    SdkManager.getInstance().handleLoginResult(data);
                    break;
                default:
                    // Reached only for codes of 0 or below, which return for example "error=0"
                    // without dispatching.
                    if(cmd <= 4){
                        return String.format("error=%d",cmd);
                    }
                    // Wraps the dispatcher result as {"cmd":n,"data":result}; for example cmd 7
                    // returns {"cmd":7,"data":"..."}.
                    result = ExtDispatcher.execute(cmd,data, UnityPlayer.currentActivity);
                    final JSONObject retJO = new JSONObject();
                    retJO.put("cmd",cmd);
                    retJO.put("data",result);
                    result = retJO.toString();
                    if(SdkManager.getInstance().isDebug()){
                        Log.d("Unity",String.format("U3dToSdk return=%s",result));
                    }
                    return result;
            }
            // Codes 1 to 4 always return "success" once their SdkManager call returns.
            return "success";
        }catch(Exception e){
            e.printStackTrace();
        }
        // Any exception, including a missing "cmd" or "data" key, returns "Exception".
        return "Exception";
    }

    public static void asynU3dToSdk(String fromU3d,UnityCallBack callBack){
        if(SdkManager.getInstance().isDebug()){
            Log.d("Unity",String.format("u3dToSdkCB param=%s",fromU3d));
        }
        try{
            JSONObject jsonObject = new JSONObject(fromU3d);
            int cmd = jsonObject.getInt("cmd");
            Map<String,Object> data = SDKUtils.JsonObjToMap(jsonObject.getJSONObject("data"));
            // For codes of 4 or below the callback is never called; codes 1 to 4 run synchronously
            // and codes of 0 or below return silently.
            if(cmd <= 4){
                Log.w("Unity","current interface is asyn");
                switch (cmd){
                    case SourceInterface.ENTER_GAME:
                        SdkManager.getInstance().enterGame(data);
                        break;
                    case SourceInterface.LEVEL_UP:
                        SdkManager.getInstance().levelUp(data);
                        break;
                    case SourceInterface.CALL_PAY:
                        SdkManager.getInstance().insertOrder(data);
                        break;
                    case SourceInterface.CHECK_TOKEN_RESULT:
                        SdkManager.getInstance().handleLoginResult(data);
                        break;
                    default:
                        return;
                }
                return;
            }
            // Only codes above 4 hand the callback on, and the dispatcher is left to answer it.
            ExtDispatcher.executeWithCallback(cmd,data, UnityPlayer.currentActivity,callBack);
        }catch(Exception e){
            e.printStackTrace();
            // Parse or dispatch failures answer a non-null callback with "Exception".
            if(callBack != null)callBack.onResult("Exception");
        }
    }
}
