/*
 * Runs extension commands identified by an integer: the manifest meta-data maps the command
 * number, as text, to an ExtInterface class name, which is instantiated by reflection through its
 * no-argument constructor on first use and cached in a shared map for later calls. Two entry
 * points exist, one returning a string result and one delivering it through a UnityCallBack.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenmerel.boan.pub.ExtInterface;
import com.zenmerel.boan.pub.UnityCallBack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtDispatcher {
	/**
	 * Shared by both entry points and all threads; an instance, once cached, serves every later
	 * call with that number.
	 */
	static Map<Integer, ExtInterface> extInterfaces = new ConcurrentHashMap<Integer, ExtInterface>();
	
	public static String execute(int cmd, Map<String, Object> params, Context ctx){				
		
		String result = null;
		try {
			if(extInterfaces.containsKey(cmd)){
				result = extInterfaces.get(cmd).execute(params);
			}else{
				PackageManager pm = ctx.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				
				if(ai == null || ai.metaData == null)
					return "ApplicationInfo or metaData is null";				
				
				// For cmd 7 the meta-data key is "7"; a missing or empty entry gives the text
				// "cmd=7,not config" instead of an error.
				String clazz = ai.metaData.getString(String.valueOf(cmd));
				
				if(TextUtils.isEmpty(clazz)){
					result = String.format("cmd=%d,not config",cmd);
					Log.w("IFactory", result);			
				}else{				
					ExtInterface extInterface = (ExtInterface)Class.forName(clazz).newInstance();
					extInterfaces.put(cmd, extInterface);
					result = extInterface.execute(params);
				}							
			} 
		} catch (Exception e) {
			result = "Exception";
			e.printStackTrace();
		} 
		return result;
	}	

	/**
	 * Missing meta-data or an unconfigured command returns without invoking the callback; only a
	 * thrown exception reports "Exception" to it.
	 */
	public static void executeWithCallback(int cmd, Map<String, Object> params, Context ctx,UnityCallBack callBack){
		try {
			if(extInterfaces.containsKey(cmd)){
				extInterfaces.get(cmd).execute(params,callBack);
			}else{
				PackageManager pm = ctx.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				
				if(ai == null || ai.metaData == null)
					return;				
				
				String clazz = ai.metaData.getString(String.valueOf(cmd));
				
				if(TextUtils.isEmpty(clazz)){
					Log.w("IFactory", String.format("cmd=%d,not config",cmd));			
				}else{				
					ExtInterface extInterface = (ExtInterface)Class.forName(clazz).newInstance();
					extInterfaces.put(cmd, extInterface);
					extInterface.execute(params,callBack);
				}							
			} 
		} catch (Exception e) {
			e.printStackTrace();
			callBack.onResult("Exception");
		} 		
	}
}
