/*
 * Sends an error report to the server: a throwable becomes its printed stack trace, which is
 * bundled with app version, channel, device, user and build fields, signed, and posted to the
 * reportException endpoint. The caller's runnable runs once the post finishes, whether it
 * succeeded or failed.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.os.Build;

import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionReporter {
	private static String stackTraceOf(Throwable ex){  
	     StringWriter sw = new StringWriter();  
	     PrintWriter pw = new PrintWriter(sw);  
	     try {
	    	 // A null throwable yields a fixed marker text instead of a trace; the finally block
	    	 // still closes both writers on that early return.
	    	 if (ex == null)
	    		 return "ex==NullPointerException"; 
	    	 ex.printStackTrace(pw); 
	    	 return sw.toString();
	     }finally{
	    	 try {
				sw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	 pw.close();
	     }	     
	 }
	
	public static void report(
			final Throwable ex,final Context context, final Runnable runnable){
		reportException(stackTraceOf(ex),context,runnable);
	}

	public static void reportException(
			final String content,final Context context, final Runnable runnable){
		DeviceIdStore deviceIdStore = new DeviceIdStore(context);					
		// May create and persist a new device id if none was stored yet.
		String deviceNo = deviceIdStore.getDeviceId();
		
		int sourceID = SDKUtils.getMetaDataInt(context, "SDK_CHANNEL_ID");		
			
		Map<String, Object> params = new HashMap<String, Object>();
		
		params.put("versionCode", SDKUtils.getVersionCode(context));
		params.put("versionName", SDKUtils.getVersionName(context));
		
		params.put("Times",""+System.currentTimeMillis());
		
		params.put("GameID",SDKUtils.getGameID(context));
		params.put("SourceID",sourceID);
		params.put("DeviceNo",deviceNo);
		
		params.put("PUserID", SDCard.getString("PUserID", context));
		params.put("UserID", SDCard.getString("UserID", context));
		
		params.put("V", 2018);
		
		params.put("pkg", context.getPackageName());
		params.put("sdk", Build.VERSION.SDK);
		params.put("product", Build.PRODUCT);
        params.put("model", Build.MODEL);
        params.put("release", Build.VERSION.RELEASE);
        params.put("cpu",Build.CPU_ABI);
        params.put("content",content);
        // Signed last so every field above goes into the signature; reading the debug flag needs
        // SdkManager.init to have loaded its source.
        params.put("Sign", SDKUtils.sign(params, SdkManager.getInstance().isDebug()));
        
		SDKUtils.CallBack callBack = new SDKUtils.CallBack(){
			@Override
			public void success(String result,Map<String, List<String>> headers) {
				if(runnable != null)
					runnable.run();
			}

			@Override
			public void fail(IOException ex) {
				// The runnable runs on failure too, so the caller's next step never depends on the
				// report being delivered.
				if(ex != null)
					ex.printStackTrace();
				if(runnable != null)
					runnable.run();				
			}			
		};
		
		SDKUtils.httpPostFrom(String.format("%s/reportException", SDKUtils.getUri()), 
				params, callBack);				
		
	}
	
}
