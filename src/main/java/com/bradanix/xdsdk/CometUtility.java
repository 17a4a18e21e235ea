/*
 * Static helpers for the SDK client: URL encoding, request signatures built from MD5 and
 * HMAC-SHA1, device and package details appended to POST bodies, locale selection, opening a
 * browser or web-view fragment, and a dialog that routes a purchase to Google billing or a
 * third-party flow. The signature helpers share md5, which returns lowercase hex and is often
 * applied twice. setLanguage writes the chosen code to SP and to CometOptions.lang.
 * setDefaultLanguage reads CometOptions.lang, so a locale must be assigned there before it runs.
 * Many failures are caught and turned into an empty string or zero instead of being thrown.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bradanix.GameCaffSDK;
import com.bradanix.IabPayment;
import com.bradanix.MainActivity;
import com.bradanix.xdsdk.fragment.WebViewsShow;
import com.bradanix.xdsdk.utils.SP;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CometUtility {
    
    
    /**
     * 编码.
     *
     * @param str
     *            the str
     * @return the string
     */
    public static String urlencode(String str) {
    	String result = str;
    	try {
    		// Null and empty input both return "" before any encoding.
    		// UnsupportedEncodingException returns the input unchanged, and any other exception
    		// returns "". Encoding is form-style, so "a b&c" becomes "a+b%26c".
    		if (result == null || result.length() == 0)
    		{
    			return "";
    		}
        	
            result = URLEncoder.encode(str, "UTF-8");
    	}catch (UnsupportedEncodingException e) {
    		return str;
		}catch ( Exception e) {
			return "";
		} 
        return result;
    }

    /**
     * 解码.
     *
     * @param str
     *            the str
     * @return the string
     */
    public static String urldecode(String str) {
        
    	String result = str;
    	try{
    		// Mirrors urlencode: null or empty input gives "", and an unsupported charset gives
    		// the input back. Any other failure gives "", for example the IllegalArgumentException
    		// URLDecoder throws on a malformed escape such as "%zz". A "+" decodes to a space.
    		if (result == null || result.length() == 0)
    		{
    			return "";
    		}
        	
            result = URLDecoder.decode(str, "UTF-8");
    	}catch (UnsupportedEncodingException e) {
    		return str;
		}catch ( Exception e) {
			return "";
		} 
        return result;
    }
    
    /**
     * 產生BugReportSig.
     *
     * @param ctx context
     * @param sid 服务器ID
     * @param nickname 角色名稱
     * @param time 时间戳
     * @param appid 游戏ID
     * @param uid 用户ID
     * @param uname 用户名
     * @return BugReportSig
     */
    public static String getBugReportSig(Context ctx, String sid, String nickname,
    		final long time, String appid, String uid, String uname) {
    	
        
        
		// Joins appid|sid|uid|uname|nickname and then a fixed salt suffix. Any null part is
		// appended as the text "null" by StringBuffer. ctx is not read.
		StringBuffer sb = new StringBuffer();
		sb.append(appid).append("|");
		// 服务器ID
		sb.append(sid).append("|");
		sb.append(uid).append("|");
		sb.append(uname);

		sb = sb.append("|").append(nickname).append("|YOUR_BUG_REPORT_SALT");
        
        // Hashes twice: the 32-hex-character md5 of the joined string, followed by the decimal
        // time, is hashed again. For example, time 12345 makes the outer input 32 hex characters
        // then "12345".
        return CometUtility.md5(CometUtility.md5(sb.toString()) + time);
    }
		    
    /**
     * 產生Sig.
     *
     * @param time 時間
     * @param appid appid
     * @param key 密鑰
     * @return String
     */
    public static String getSig(final long time, final String appid, final String key) {
        // The body is appid=..&time=..&ver=.., with ver taken from CometOptions.version.
        // Locale.CHINESE only fixes how %d digits are formatted.
        String body = String.format(Locale.CHINESE,
                "appid=%s&time=%d&ver=%d",
                appid, time, CometOptions.version);

        try {
            // The whole body is URL-encoded before signing, so "=" and "&" become %3D and %26. The
            // MAC therefore covers the encoded form, not the raw body.
            String bodyEncoded = URLEncoder.encode(body, "UTF-8");
            // The HMAC key is the ASCII hex text of md5(md5(key) + salt), which is 32 bytes, not
            // the raw 16-byte digest.
            String secret = md5(md5(key) + "YOUR_SIG_SALT");
            SecretKeySpec stk = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(stk);
            // A SHA-1 MAC is 20 bytes, which gives 28 Base64 characters, so DEFAULT adds no inner
            // line break; trim removes only the trailing newline. URL encoding then escapes "+",
            // "/" and "=" so the value can sit in a query string.
            return URLEncoder.encode(Base64.encodeToString(mac.doFinal(bodyEncoded.getBytes("UTF-8")),
                    Base64.DEFAULT).trim(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions was logged. Callers then get an empty
        // signature instead of an exception.
        return "";
    }
    
    /**
     * Returns 32 lowercase hex characters. A null plain throws NullPointerException, which is not
     * caught here.
     */
    public static String md5(String plain) {
        byte[] digested;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digested = md.digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digested.length * 2);
            for (byte b : digested) {
                // "& 0xff" maps negative bytes into 0..255, so -1 becomes 255 and prints "ff". The
                // 0x10 check pads bytes below 16, so 0x0a prints "0a" rather than "a" and the
                // length stays fixed.
                int i = b & 0xff;
                if (i < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }
    
    /**
     * 由已編碼的body產生Sig
     *
     * @param body 已編碼的參數
     * @param key 密鑰
     * @return String
     */
    public static String getSig(final String body, final String key) {
        try {
            // Unlike the other overload, this decodes the already-encoded body first, so the MAC
            // covers the raw text: "a%3D1" is signed as "a=1". Key derivation and output encoding
            // match the other overload. An IllegalArgumentException from a malformed escape is not
            // among the caught types and propagates.
            String bodyDecoded = URLDecoder.decode(body, "UTF-8");
            String secret = md5(md5(key) + "YOUR_SIG_SALT");
            SecretKeySpec stk = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(stk);
            return URLEncoder.encode(Base64.encodeToString(mac.doFinal(bodyDecoded.getBytes("UTF-8")),
                    Base64.DEFAULT).trim(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 產生getWegamesSig.
     *
     * @param reqContentJson json字串
     * @param hashKey　hashKey
     * @return String
     */
    public static String getWegamesSig(final String reqContentJson, final String hashKey ){

        // The JSON and the hash key are joined before decoding, so any %xx or "+" in either is
        // decoded too. The md5 hex result has nothing for URL encoding to escape. "" is returned
        // only if UTF-8 is unsupported.
        String rawData = reqContentJson + hashKey;
        String sig = "";
        try {
            sig = URLEncoder.encode(md5(URLDecoder.decode(rawData, "UTF-8")).trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sig;
    }

    /**
     * 取得版本號
     *
     * @param ctx
     * @return String
     */
    public static String getVersion(Activity ctx){
        try {
            // Reads versionName of this app's own package. NameNotFoundException yields "".
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 取得版本碼
     *
     * @param ctx
     * @return Integer
     */
    public static int getVersionCode(Activity ctx){
        try {
            // Same lookup as getVersion, but returns versionCode, or 0 if the package is not
            // found.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 取得應用名稱
     *
     * @param ctx
     * @return String
     */
    public static String getApplicationLabel(Activity ctx){
        try {
            // Looks up the application label of this package and casts it to String. A lookup
            // failure yields "".
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
            return (String)ctx.getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * setPost.
     *
     * @param ctx
     * @param param
     * @return String
     */
    public static String setPost(Activity ctx,String param){

        // The screen size is read from the activity's default display in pixels.
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // fbl is width_height, for example "1080_1920". os is release(codename).
        String fbl = String.format(Locale.CHINESE, "%d_%d", dm.widthPixels, dm.heightPixels);
        String os = String.format(Locale.CHINESE, "%s(%s)",Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String dev = String.format(Locale.CHINESE, "%s",Build.MODEL);
        String cpu = String.format(Locale.CHINESE, "%s",Build.CPU_ABI);
        String men = String.format(Locale.CHINESE, "%d",0);
        String appver = String.format(Locale.CHINESE, "%s",getVersion(ctx));
        String buildnumber = String.format(Locale.CHINESE, "%s", getVersionCode(ctx));

        String adid = SP.getString(ctx, Constants.ADVERTISING_ID,"");
        String guid = SP.getString(ctx, Constants.CUSTOM_DEVICE_ID,"");

        // Appends device fields to param as query pairs, each starting with "&". param is inserted
        // unencoded, as is men, which is always "0". Every other value is URL-encoded, and adid
        // and guid are "" when SP holds nothing. For example, "uid=1" becomes
        // "uid=1&fbl=1080_1920&os=...&sys=android&adid=&guid=".
        String data = String.format(Locale.CHINESE,"%s" +
                "&fbl=%s" +
                "&os=%s" +
                "&dev=%s" +
                "&cpu=%s" +
                "&men=%s" +
                "&appver=%s" +
                "&buildnumber=%s" +
                "&sys=%s" +
                "&adid=%s"+
                "&guid=%s",
                param,
                CometUtility.urlencode(fbl),
                CometUtility.urlencode(os),
                CometUtility.urlencode(dev),
                CometUtility.urlencode(cpu),
                    men,
                CometUtility.urlencode(appver),
                CometUtility.urlencode(buildnumber),
                CometUtility.urlencode("android"),
                CometUtility.urlencode(adid),
                CometUtility.urlencode(guid));
        return data;
    }

    /**
     * 导向其它APP,如系统预设浏览器或Play商店
     *
     * @param ctx
     * @param uri
     */
    public static void startBrower(Activity ctx, Uri uri){
        // Opens uri in another app through ACTION_VIEW in a new task. Intent categories form a
        // set, so adding BROWSABLE twice on the non-file path keeps a single entry.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        intent.setData(uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String scheme = uri.getScheme();
        boolean isFile = scheme != null && scheme.startsWith("file");
        // A file: scheme is pinned to the stock browser component instead of letting the system
        // choose a handler.
        if (isFile) {
            String pkg = "com.android.browser";
            intent.setClassName(pkg, "com.android.browser.BrowserActivity");
        } else {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // The resolveActivity check keeps startActivity from throwing ActivityNotFoundException.
        // When no app matches, for example if the pinned browser is absent, the call silently does
        // nothing.
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
        }
    }
    
    /**
     * 得到 key hash
     * @param ctx
     * @return
     */
    public static final String getHashKey(Activity ctx) {
        try {
            Log.i("bundleID", ctx.getPackageName());
            // "SHA" resolves to SHA-1. The loop returns inside its first pass, so only the first
            // signing certificate is hashed. Base64 text with the trailing newline trimmed is
            // returned, or "" on a lookup failure or an empty signature array.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("facebook", e.getLocalizedMessage());

        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook", e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * get IAB's pubkey
     * @param ctx
     * @return pubkey
     */
    public static String getIABPubkey(Activity ctx) {
        // A key stored in SP under Constants.PUBKEY takes priority; otherwise the third-party
        // config value is used. SP.getString must not return null here, because isEmpty is called
        // on its result.
        String key = SP.getString(ctx, Constants.PUBKEY, "");
        if (!key.isEmpty())
            return key;
        return XDHelper.getThirdParty(ctx, "gamecaff_payment_pubkey");
    }

    /**
     * 開啟WebViews.
     *
     * @param apv the apv
     * @param bundle
     */
    public static void webView(FragmentActivity apv, Bundle bundle) {
        // Replaces whatever occupies the fl_content container with a new WebViewsShow that
        // receives bundle as its arguments. Adding to the back stack lets Back restore the
        // previous fragment. commit runs asynchronously and throws IllegalStateException if called
        // after the activity has saved its state.
        FragmentManager fragmentMgr = apv.getSupportFragmentManager();
        FragmentTransaction ft = fragmentMgr.beginTransaction();
        WebViewsShow webViews = new WebViewsShow();
        webViews.setArguments(bundle);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(XDHelper.getIdentifier(apv, "fl_content", "id"), webViews);
        ft.addToBackStack(null);
        ft.commit();
    }
  
    /**
     * 設定語言
     *
     * @param act the context
     * @param language "cn"或"tw"或"en" ,預設英文
     */
    public static void setLanguage(final Activity act, String language){
        Resources res = act.getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // The code is saved before it is mapped, so an unknown code is still stored as given while
        // English is applied. A null language throws NullPointerException at the first equals,
        // after this write.
        SP.putString(act, Constants.LANGUAGE, language);

    	Locale l = null;
        //设置繁体
        if (language.equals("tw")){
            l = Locale.TRADITIONAL_CHINESE;
        }
        else if ( language.equals("en") ){
            l = Locale.ENGLISH;
        }
        else if ( language.equals("jp") ){
            l = Locale.JAPAN;
        }
        else if ( language.equals("kr") ){
            l = Locale.KOREA;
        }
        else if ( language.equals("vi")){
        	l = new Locale("vi", "VN");
        }
        else if( language.equals("th")){
        	l = new Locale("th", "TH");
        }
        else if(language.equals("cn")){
        	l = Locale.CHINA;
        }
        else if(language.equals("es")){
        	l = new Locale("es", "ES");
        }
        else if(language.equals("ru")){
        	l = new Locale("ru", "RU");
        }
        else if(language.equals("tr")){
        	l = new Locale("tr", "TR");
        }
        else if(language.equals("de")){
        	l = new Locale("de", "DE");
        }
        else if(language.equals("fr")){
        	l = new Locale("fr", "FR");
        }
        else if(language.equals("pt")){
        	l = new Locale("pt", "PT");
        }
        else if(language.equals("id")){
        	// Maps "id" to the legacy Java language code "in", so the Locale prints as "in_ID",
        	// which setDefaultLanguage matches. "jp" and "kr" are this SDK's own codes, not ISO
        	// 639 codes.
        	l = new Locale("in", "ID");
        }
        else {
            l = Locale.ENGLISH;
        }

        // Applies the locale to the activity's resources, to the JVM default (which affects later
        // locale-less formatting), and to CometOptions.lang.
        config.setLocale(l);
        Locale.setDefault(l);
        res.updateConfiguration(config, dm);
        CometOptions.lang = l;
    }
    
    /**
     * 如偹語言為null先設定默認語言
     * @param ctx
     */
    public static void setDefaultLanguage(Activity ctx){
    	// Does nothing once a language is stored. Otherwise it maps CometOptions.lang back to a
    	// code, so lang must be non-null. It only writes SP and does not call setLanguage, so the
    	// resources keep their current locale.
    	String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (language == null || language.length() <= 0) {
        	// TRADITIONAL_CHINESE and TAIWAN are both zh_TW. The later branches compare toString
        	// ignoring case, so new Locale("vi","VN") prints "vi_VN" and matches. Anything
        	// unmatched, such as en_US or es_MX, stores "en".
        	if(CometOptions.lang.equals(Locale.TRADITIONAL_CHINESE) ||
        			CometOptions.lang.equals(Locale.TAIWAN)) {
        		// 如果使用者語系是台湾
        		SP.putString(ctx, Constants.LANGUAGE, "tw");
        	}
        	else if(CometOptions.lang.equals(Locale.JAPAN)) {
        		// 如果使用者語系是日本
        		SP.putString(ctx, Constants.LANGUAGE, "jp");
        	}
        	else if(CometOptions.lang.equals(Locale.KOREA)) {
        		// 如果使用者語系是韓国
        		SP.putString(ctx, Constants.LANGUAGE, "kr");
        	}
        	else if(CometOptions.lang.equals(Locale.CHINA)) {
        		// 如果使用者語系是中国
        		SP.putString(ctx, Constants.LANGUAGE, "cn");
        	}
            else if(CometOptions.lang.toString().equalsIgnoreCase("vi_vn")) {
                // 如果使用者語系是越南
                SP.putString(ctx, Constants.LANGUAGE, "vi");
            } else if(CometOptions.lang.toString().equalsIgnoreCase("th_th")){
                // 如果使用者語系是泰国
                SP.putString(ctx, Constants.LANGUAGE, "th");
            } else if(CometOptions.lang.toString().equalsIgnoreCase("es_es")){
            	SP.putString(ctx, Constants.LANGUAGE, "es");
            } else if(CometOptions.lang.toString().equalsIgnoreCase("ru_ru")){
            	SP.putString(ctx, Constants.LANGUAGE, "ru");
            } else if(CometOptions.lang.toString().equalsIgnoreCase("tr_tr")){
            	SP.putString(ctx, Constants.LANGUAGE, "tr");
            } else if(CometOptions.lang.toString().equalsIgnoreCase("de_de")){
            	SP.putString(ctx, Constants.LANGUAGE, "de");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("fr_fr")){
                SP.putString(ctx, Constants.LANGUAGE, "fr");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("pt_pt")){
                SP.putString(ctx, Constants.LANGUAGE, "pt");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("in_id")){
                SP.putString(ctx, Constants.LANGUAGE, "id");
            }
        	else {
        		// 預設為英文
        		SP.putString(ctx, Constants.LANGUAGE, "en");
        	}
        }
    }
    public static void passportShowPayOptions(final Activity ctx, final String productID, final String svrID, final String mark, final Integer level, final GameCaffSDK.PaymentListener delegete){
        // Formats with CometOptions.lang, which must be set, and passes no arguments, so the
        // resource text serves as the pattern.
        final String message = String.format(CometOptions.lang,
                ctx.getString(XDHelper.getIdentifier(ctx, "MSG_PAY_OPTIONS", "string")));
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        b.setMessage(message)
                .setPositiveButton(ctx.getString(XDHelper.getIdentifier(ctx, "MSG_PAY_GOOGLE", "string")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        // The Google button does nothing while IabPayment.getInstance() is
                        // non-null, and delegete receives no callback in that case. Only when the
                        // instance is null does payWithProductID start.
                        if (IabPayment.getInstance() != null){
                            return;
                        }
                        IabPayment.payWithProductID(ctx, productID, svrID, mark, level, delegete);
                    }
                }).setNeutralButton(ctx.getString(XDHelper.getIdentifier(ctx, "MSG_PAY_THIRD", "string")), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // The third-party button stores delegete in the static
                // CometOptions.m_payment_delegete, replacing any earlier one. It then starts
                // MainActivity for result with request code 1 and the order fields as extras.
                CometOptions.m_payment_delegete = delegete;
                Intent goMain = new Intent(ctx, MainActivity.class);
                goMain.putExtra("type", "thirdPay");
                goMain.putExtra("productid", productID);
                goMain.putExtra("svrId", svrID);
                goMain.putExtra("mark", mark);
                goMain.putExtra("level", level);
                ctx.startActivityForResult(goMain, 1);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Dismissing with Back or an outside touch reports onCancel. Button presses close
                // the dialog without triggering this listener.
                delegete.onCancel();
            }
        });
        b.create().show();
    }

    /**
     * 檢查登錄密碼
     *
     * @return 验证密码
     */
    public static boolean verifyPassword(Activity ctx) {
        // Checks only that a non-empty user name and a non-empty password are stored in SP. It
        // never compares the password to anything.
        int length = SP.getString(ctx, Constants.LOGIN_UNAME, "").length();
        if (length == 0) {
            return false;
        }

        length = SP.getString(ctx, Constants.LOGIN_PASSWORD, "").length();
        if (length == 0) {
            return false;
        }
        return true;
    }

    /**
     * 绑定计算
     * @param target
     * @return
     */
    public static String calcBind(String target) {
        // Appends a fixed salt to target, hashes it with md5 and keeps the hex characters at
        // indices 3 to 12, a 10-character token. For example, a digest starting "0123456789abc"
        // yields "3456789abc". A null target is formatted as "null".
        return md5(String.format(Locale.CHINESE,"%sYOUR_BIND_SALT", target)).substring(3, 13);
    }
    
}
