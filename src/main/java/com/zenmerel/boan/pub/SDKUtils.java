/*
 * Static helpers for the SDK layer. A native library supplies signing, hashing and built-in values
 * (URI, CRC, game ID), while the Java code here sorts and joins parameters before signing, reads
 * manifest meta-data, turns org.json trees into plain maps and lists, resolves version and
 * directory values, and checks network and service state. Values read through SDCard override the
 * built-in CRC and game ID and are weighed against the installed version code and name. Every HTTP
 * helper uses the one shared HttpClient and reports back through CallBack. unZip measures the
 * bundled assets on a worker thread, checks free space and passes an UnZipTask to
 * UnZipProgress.init instead of running it.
 */
package com.zenmerel.boan.pub;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenmerel.boan.pub.hotfix.HotfixCallBack;
import com.zenmerel.boan.sdk.ContentType;
import com.zenmerel.boan.sdk.DeviceIdStore;
import com.zenmerel.boan.sdk.FormContent;
import com.zenmerel.boan.sdk.HttpCall;
import com.zenmerel.boan.sdk.HttpCallback;
import com.zenmerel.boan.sdk.HttpClient;
import com.zenmerel.boan.sdk.HttpRequest;
import com.zenmerel.boan.sdk.HttpResponse;
import com.zenmerel.boan.sdk.RequestContent;
import com.zenmerel.boan.sdk.StorageUtil;
import com.zenmerel.boan.sdk.UnZipTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKUtils {
    static{
        // Runs once when the class is first used; each native method below needs this library, and
        // if loading fails the class cannot initialise.
        System.loadLibrary("SDKUtils");
    }

    /**
     * Log tag used when sign(Map, boolean) is asked to log.
     */
    static String TAG = "Unity";

    /**
     * Native signer that receives the joined "k=v&k=v" string built by sign(Map, boolean).
     */
    public static native String sign(String arg);

    /**
     * Returns a Base64 text that getUri decodes as UTF-8; it is private, so callers go through
     * getUri.
     */
    private static native String uri();

    /**
     * Built-in fallback for getCrcValue when no stored value exists.
     */
    private static native String crcValue();

    /**
     * Built-in fallback for getGameID when no stored value exists.
     */
    private static native String gameID();

    public static native String md5(String arg);

    public static native void init(AssetManager assetManager);

    /**
     * Result sink for the HTTP helpers: success gets the body text and the header multimap; fail
     * gets either the transport IOException or one built from a non-successful status code.
     */
    public interface CallBack {
        void success(String result, Map<String,List<String>> headers);

        void fail(IOException e);
    }

    /**
     * Listener for unZip: init gets the task to run and the total byte count, diskOutOfSpace gets
     * the required bytes, error gets the throwable and the asset being read, and finish(0) is
     * called when no unzip is needed.
     */
    public interface UnZipProgress {
        void init(Runnable runnable,int totalSize);

        void progress(int bytes, int totalSize,String fileName);

        void finish(float cost);

        void error(Throwable tr,String fileName);

        void diskOutOfSpace(int requireSpace);
    }

    /**
     * One client shared by every request method in this class.
     */
    private static HttpClient client = new HttpClient();

    /**
     * Sorts the keys through a TreeMap, joins them as key=value pairs and signs the result
     * natively. For example {b:2, a:1, c:null} becomes "a=1&b=2&c=", because a null value still
     * contributes its key with an empty value. A null key makes TreeMap.putAll throw.
     */
    public static String sign(Map<String,Object> param,boolean log){
        Map<String,Object> treeMap = new TreeMap<>();
        treeMap.putAll(param);
        StringBuilder stringBuilder = new StringBuilder();
        for(final Map.Entry<String,Object> entry:treeMap.entrySet()){
            stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            if(entry.getValue() != null){
                stringBuilder.append(entry.getValue().toString());
            }
        }
        final String originStr = stringBuilder.toString();
        // Drops the leading "&" that the loop puts before every pair; an empty map signs the empty
        // string.
        String param_ = originStr.isEmpty() ? "" : originStr.substring(1,stringBuilder.length());
        String result = sign(param_);
        if(log){
            Log.d(TAG,String.format("param-->%s,sign=%s",param_,result));
        }
        return result;
    }

    /**
     * Returns "" when the native value is empty, otherwise its Base64 text decoded as UTF-8.
     */
    public static String getUri(){
        final String uri = uri();
        if(TextUtils.isEmpty(uri))return "";
        try {
            return new String(Base64.decode(uri,Base64.NO_WRAP),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Callers get this literal text, not an exception, if UTF-8 is reported as
            // unsupported.
            return "UnsupportedEncodingException";
        }
    }

    /**
     * A missing key yields null from Bundle.getString. A failing lookup, including an app with no
     * meta-data bundle, returns the text "Exception" instead.
     */
    public static String getMetaDataString(Context ctx,String key){
        try {
            return ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "Exception";
        }
    }

    /**
     * A missing key and any failing lookup both give 0, so callers cannot tell them apart.
     */
    public static int getMetaDataInt(Context ctx,String key){
        try {
            return ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A missing key and any failing lookup both give false.
     */
    public static boolean getMetaDataBool(Context ctx,String key){
        try {
            return ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Converts recursively: nested objects become maps and arrays become lists. JSON null becomes
     * a Java null value under its key, and a key whose get throws is logged and left out.
     */
    public static Map<String,Object> JsonObjToMap(JSONObject jsonObject){
        final Map<String,Object> jsMap = new HashMap<>();
        final Iterator<String> iterator = jsonObject.keys();
        String key;
        while (iterator.hasNext()){
            key = iterator.next();
            if(jsonObject.isNull(key)){
                jsMap.put(key,null);
                continue;
            }
            try {
                Object obj = jsonObject.get(key);
                if(obj instanceof JSONArray){
                    obj = JsonArryToList((JSONArray)obj);
                }else if(obj instanceof JSONObject){
                    obj = JsonObjToMap((JSONObject)obj);
                }
                jsMap.put(key,obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsMap;
    }

    /**
     * Same recursion as JsonObjToMap, but with no isNull check, so a JSON null element is added as
     * whatever get returns; elements whose get throws are skipped, which shortens the list.
     */
    public static List JsonArryToList(JSONArray jsonArray){
        final List result = new ArrayList();
        for(int i=0;i<jsonArray.length();i++){
            try {
                Object obj = jsonArray.get(i);
                if(obj instanceof JSONArray){
                    obj = JsonArryToList((JSONArray)obj);
                }else if(obj instanceof JSONObject){
                    obj = JsonObjToMap((JSONObject)obj);
                }
                result.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Creates a new DeviceIdStore on each call and returns its id.
     */
    public static String getDeviceNo(Context context){
        final DeviceIdStore deviceUtil = new DeviceIdStore(context);
        return deviceUtil.getDeviceId();
    }

    /**
     * Returns the larger of the installed versionCode and the stored "VersionCode". For example,
     * installed 12 and stored "15" give "15". A missing or empty stored value counts as 0, and a
     * stored value that is not a number makes parseInt throw NumberFormatException out of this
     * method.
     */
    public static String getVersionCode(Context context){
        final PackageManager pm = context.getPackageManager();
        int codeLocal = 0,codeSDCard;

        String versionCodeSDCard = SDCard.getString("VersionCode",context);
        if(!TextUtils.isEmpty(versionCodeSDCard))codeSDCard = Integer.parseInt(versionCodeSDCard);
        else codeSDCard = 0;

        try {
            codeLocal = pm.getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, codeLocal stays 0 and only the stored code can win.
        int result = codeLocal > codeSDCard ? codeLocal : codeSDCard;
        LogUtil.i("getVersionCode",String.valueOf(result));
        return String.valueOf(result);
    }

    /**
     * True only when the installed versionCode is strictly greater than the stored one. Installed
     * 12 against stored "12" gives false; with nothing stored the stored side is 0, so the result
     * is true for any positive installed code.
     */
    public static boolean isCoverInstall(Context context){
        final PackageManager pm = context.getPackageManager();
        int codeLocal = 0,codeSDCard;

        String versionCodeSDCard = SDCard.getString("VersionCode",context);
        if(!TextUtils.isEmpty(versionCodeSDCard))codeSDCard = Integer.parseInt(versionCodeSDCard);
        else codeSDCard = 0;

        try {
            codeLocal = pm.getPackageInfo(context.getPackageName(),0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return codeLocal > codeSDCard;
    }

    /**
     * Prefers the stored "VersionName" only when compareVersionName finds it strictly newer. For
     * example, stored "1.10" beats installed "1.9.5", but an equal or older stored name loses.
     * "1.1.1" is used only if the package lookup fails.
     */
    public static String getVersionName(Context context){
        final PackageManager pm = context.getPackageManager();
        String verLocalStr = "1.1.1",verSDCardStr = SDCard.getString("VersionName",context);
        try {
            verLocalStr = pm.getPackageInfo(context.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String result = String.valueOf(!TextUtils.isEmpty(verSDCardStr) && compareVersionName(verSDCardStr, verLocalStr) > 0 ? verSDCardStr : verLocalStr);
        LogUtil.i("getVersionName",result);
        return result;
    }

    // 逐段比较版本号中的数字 ("1.10" > "1.9.5")；缺少的段与没有数字的版本名按 0 计
    private static int compareVersionName(String a, String b){
        // Leading non-digits are removed first, so "v1.10-beta" splits to ["1","10"]; the trailing
        // empty piece is dropped by split. A digit run too long for a long makes parseLong throw.
        String[] pa = String.valueOf(a).replaceAll("^[^0-9]+","").split("[^0-9]+");
        String[] pb = String.valueOf(b).replaceAll("^[^0-9]+","").split("[^0-9]+");
        for(int i = 0;i < Math.max(pa.length,pb.length);i++){
            long na = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            // The first segment that differs decides the result; later segments are not looked at.
            if(na != nb)return na > nb ? 1 : -1;
        }
        return 0;
    }

    /**
     * First scans every network for a connected one, then falls back to the active network; no
     * active network means false.
     */
    public static boolean isNetworkAvailable(Context context){
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
        for(NetworkInfo info1:info){
            if(info1 != null){
                if (info1.isConnected())return true;
            }
        }
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null)return false;
        if (activeNetworkInfo.isConnected())
            return true;
        return false;
    }

    /**
     * An empty or null path counts as already deleted and returns true without touching the file
     * system.
     */
    public static boolean delFile(String filePath){
        if(TextUtils.isEmpty(filePath))return true;
        return delFile(new File(filePath));
    }

    /**
     * Returns false for null, missing or directory paths. Otherwise it renames the file within its
     * folder to the part before the first dot plus the current milliseconds, then deletes that
     * renamed file. If the rename fails, it deletes the original directly.
     */
    public static boolean delFile(File file){
        if(file == null || !file.exists() || file.isDirectory())return false;
        final String[] split = file.getName().split("\\.");
        // "patch.v2.zip" becomes "patch" followed by the millis. ".hidden" splits to ["",
        // "hidden"], so the new name is only the millis. A name made only of dots splits to an
        // empty array, and the whole name is kept as the prefix.
        String newName = split.length > 0 ? new StringBuilder().append(split[0]).append(System.currentTimeMillis()).toString()
                                            : new StringBuilder().append(file.getName()).append(System.currentTimeMillis()).toString();
        final File renamed = new File(file.getParent(),newName);
        boolean delResult = file.renameTo(renamed) ? renamed.delete() : file.delete();
        LogUtil.d(String.format("delFile path=%s,delResult=%s",file.getAbsolutePath(),delResult));
        return delResult;
    }

    /**
     * Only an active Wi-Fi connection gives NETWORK_WIFI; every other type, and having no active
     * network at all, reports NETWORK_4G.
     */
    public static HotfixCallBack.Type networkType(Context context){
        final ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectionManager.getActiveNetworkInfo();

        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
            return HotfixCallBack.Type.NETWORK_WIFI;
        }else {
            return HotfixCallBack.Type.NETWORK_4G;
        }
    }

    /**
     * Reads the stored "ACTIVITY_RUN_IN_BACKGROUND" flag instead of asking the system.
     */
    public static boolean isBackgroundRun(Context ctx){
        return SDCard.getBoolean("ACTIVITY_RUN_IN_BACKGROUND",ctx);
    }

    /**
     * Matches on the exact class name, and only services running under this process's uid, so
     * same-named services from other apps are ignored.
     */
    public static boolean isServiceExist(final String service,final Context context){
        final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        final int myUid = android.os.Process.myUid();
        for(final ActivityManager.RunningServiceInfo servceInfo:runningServiceInfos){
            if(servceInfo.uid == myUid && servceInfo.service.getClassName().equals(service)){
                return true;
            }
        }
        return false;
    }

    /**
     * Sends params as a form POST; a null value is sent as an empty string. On a successful
     * response the callback gets the body text and headers. On any other status it gets an
     * IOException whose message is "code=" plus the status, for example "code=500".
     */
    public static void httpPostFrom(final String uri, Map<String,Object> params, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        final FormContent.Builder form = new FormContent.Builder();
        for(final Map.Entry<String,Object> entry:params.entrySet()){
            form.add(entry.getKey(),entry.getValue() == null ? "" : entry.getValue().toString());
        }
        final HttpRequest request = new HttpRequest.Builder().url(uri).post(form.build()).build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * Same as the form POST above, but also adds each entry of headers to the request; a null
     * headers map throws before anything is sent.
     */
    public static void httpPostFrom(final String uri, Map<String,Object> params, Map<String,String> headers, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        final FormContent.Builder form = new FormContent.Builder();

        for(final Map.Entry<String,Object> entry:params.entrySet()){
            form.add(entry.getKey(),entry.getValue() == null ? "" : entry.getValue().toString());
        }

        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder().url(uri).post(form.build());
        for(final Map.Entry<String,String> entry:headers.entrySet()){
            requestBuilder.addHeader(entry.getKey(),entry.getValue());
        }

        final HttpRequest request = requestBuilder.build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * POSTs jsonContent as-is with an application/json UTF-8 content type and adds each entry of
     * maps as a header; the body is logged in full before sending.
     */
    public static void httpPostJson(final String uri, String jsonContent, Map<String,String> maps, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        LogUtil.i(String.format("json=%s",jsonContent));
        final RequestContent requestBody = RequestContent.create(ContentType.parse("application/json; charset=utf-8"),jsonContent);
        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder().url(uri).post(requestBody);
        for(final Map.Entry<String,String> entry:maps.entrySet()){
            requestBuilder.addHeader(entry.getKey(),entry.getValue());
        }

        final HttpRequest request = requestBuilder.build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * JSON POST without extra headers; results are reported the same way as the other helpers.
     */
    public static void httpPostJson(final String uri, String jsonContent, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        LogUtil.i(String.format("json=%s",jsonContent));
        final RequestContent requestBody = RequestContent.create(ContentType.parse("application/json; charset=utf-8"),jsonContent);
        final HttpRequest request = new HttpRequest.Builder().post(requestBody).url(uri).build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * GET with caller-supplied headers added one by one; results are reported as for the POST
     * helpers.
     */
    public static void httpGet(final String uri,Map<String,String> headers, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        final HttpRequest.Builder requestBuilder = new HttpRequest.Builder().url(uri);
        for(final Map.Entry<String,String> entry:headers.entrySet()){
            requestBuilder.addHeader(entry.getKey(),entry.getValue());
        }

        final HttpRequest request = requestBuilder.build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * GET with no extra headers.
     */
    public static void httpGet(final String uri, final CallBack callBack){
        LogUtil.i(String.format("uri=%s",uri));
        final HttpRequest request = new HttpRequest.Builder().get().url(uri).build();
        client.newCall(request).enqueue(new HttpCallback() {
            @Override
            public void onFailure(HttpCall call, IOException e) {
                callBack.fail(e);
            }

            @Override
            public void onResponse(HttpCall call, HttpResponse response) {
                if(response.isSuccessful()){
                    callBack.success(response.body().string(),response.headers().toMultimap());
                }else{
                    callBack.fail(new IOException(String.format("code=%d",response.code())));
                }
            }
        });
    }

    /**
     * Removes everything up to and including the last "/" and keeps at most the last 20
     * characters. For example "x/abcdefghijklmnopqrstuvwxyz.zip" (30 characters after the slash)
     * gives "klmnopqrstuvwxyz.zip".
     */
    public static String getFileNameByPath(final String path){
        String filterPath = Pattern.compile("(.*)/").matcher(path).replaceAll("");
        if(TextUtils.isEmpty(filterPath))return "";
        final int length = filterPath.length();
        if(length >= 20){
            return filterPath.substring(length - 20,length);
        }else{
            return filterPath;
        }
    }

    /**
     * Nothing runs without both a context and a listener; that case is only logged.
     */
    public static void unZip(final Context ctx, final List<String> zipType, final UnZipProgress unZipProgress){
        if(ctx == null || unZipProgress == null){
            LogUtil.e("UnZipProgress is null or Context is null");
            return;
        }

        // A stored "UN_ZIP_KEY" of true, or an empty asset list, skips all work and reports
        // finish(0) on the calling thread.
        final boolean isUnZipNeededKey = SDCard.getBoolean("UN_ZIP_KEY",ctx);
        if(isUnZipNeededKey || zipType == null || zipType.size() < 1){
            unZipProgress.finish(0);
            return;
        }

        // From here on, every listener callback runs on this new thread, not on the caller's
        // thread.
        new Thread(){
            @Override
            public void run() {
                InputStream in = null;
                String fileName = "";
                try {
                    //计算zip一共占用多少空间
                    int totalSize = 0,size = 0;
                    for(String s: zipType){
                        // Recording the current asset name lets error() report which asset failed
                        // to open or measure.
                        fileName = s;
                        in = ctx.getAssets().open(s);
                        // The size comes from available() on each opened asset stream and is
                        // summed into an int.
                        size = in.available();
                        LogUtil.i(String.format("fileName=%s,fileTotal=%d",s,size));
                        totalSize += size;
                        size = 0;
                        in.close();
                    }

                    //缓存，下载，等下一级目录需要检测存储空间大小
                    final String updateDir = SDKUtils.getFilesDir(ctx, "assetbundles_android");
                    final long diskFreeSize = StorageUtil.getFreeSpace(updateDir);
                    // Compared against the free space of the same "assetbundles_android" folder
                    // that Unity.GetResourceDir returns.
                    if(diskFreeSize < totalSize){
                        unZipProgress.diskOutOfSpace(totalSize);
                        return;
                    }

                    final UnZipTask unZipTask = new UnZipTask(totalSize,unZipProgress,zipType,new VersionInfo(ctx));
                    // The task is only built and handed to the listener, which decides when to run
                    // it; this thread then ends.
                    unZipProgress.init(unZipTask,totalSize);
                } catch (Throwable throwable) {
                    // Any failure, including a Throwable from the listener's own init, is reported
                    // once through error().
                    unZipProgress.error(throwable,fileName);
                }finally {
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Same as the overload below with no subfolder.
     */
    public static String getFilesDir(final Context context) {
        return getFilesDir(context,"");
    }

    /**
     * Uses app-specific external storage when it is mounted or not removable, and internal files
     * storage otherwise. The subfolder is appended only when it is non-empty, and missing folders
     * are created. The mkdirs result is not checked, so the returned path may not exist.
     */
    public static String getFilesDir(final Context context,final String subDir) {
        String cachePath = "";
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            cachePath = context.getExternalFilesDir("").getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : File.separator+subDir);
        } else {
            cachePath = context.getFilesDir().getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : File.separator+subDir);
        }
        final File file = new File(cachePath);
        if(!file.exists()){
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getCacheDir(final Context context) {
        return getCacheDir(context,"");
    }

    /**
     * Mirrors getFilesDir, choosing between the external and internal cache folders instead.
     */
    public static String getCacheDir(final Context context,final String subDir) {
        String cachePath = "";
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())) {
            cachePath = context.getExternalCacheDir().getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : File.separator+subDir);
        } else {
            cachePath = context.getCacheDir().getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : File.separator+subDir);
        }
        final File file = new File(cachePath);
        if(!file.exists()){
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * A non-empty stored "CURRENT_CRC32_KEY" overrides the native built-in value.
     */
    public static String getCrcValue(Context context){
        String result = SDCard.getString("CURRENT_CRC32_KEY",context);
        if(TextUtils.isEmpty(result)){
            result = crcValue();
        }
        return result;
    }

    /**
     * A non-empty stored "CURRENT_GAME_ID_KEY" overrides the native built-in value.
     */
    public static String getGameID(Context context){
        String result = SDCard.getString("CURRENT_GAME_ID_KEY",context);
        if(TextUtils.isEmpty(result)){
            result = gameID();
        }
        return result;
    }
}
