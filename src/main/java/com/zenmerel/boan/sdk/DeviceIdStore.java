/*
 * Returns a stable device identifier, trying three sources in order: a value saved through SDCard
 * under one key, then a text file at the root of external storage, then a freshly generated hash.
 * A value found in the file is copied back to SDCard, and a generated one is written to both
 * places, so later calls stop at the first lookup. The file is read or written only when external
 * storage is mounted or not removable; I/O errors are printed and treated as no value.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class DeviceIdStore {
	
	/**
	 * Key under which the id is saved through SDCard.
	 */
	private final String keyDeviceId = "KEY_DEVICE_ID";
	/**
	 * Appended directly to the external storage directory path, so the leading slash supplies the
	 * separator.
	 */
	private final String fileName = "/device_info.lyn";	
    
    private Context context;
    public DeviceIdStore(Context context){
    	this.context=context;
    }
    
    public String getDeviceId(){
    	String deviceId = SDCard.getString(this.keyDeviceId,context);
		
    	if(!TextUtils.isEmpty(deviceId))
    		return deviceId;
    	
    	// Passing an empty default means an empty result signals that the file was absent,
    	// unreadable or storage was unavailable.
    	String deviceIdInRootDir = readDeviceIdFromFile("");   	
    	if(!TextUtils.isEmpty(deviceIdInRootDir)){
    		SDCard.putString(this.keyDeviceId, deviceIdInRootDir,context);
    		return deviceIdInRootDir;
    	}
    	   	
    	deviceId = this.generateDeviceId();
    	
    	SDCard.putString(this.keyDeviceId, deviceId,context);
    	saveDeviceIdToFile(deviceId);
    	return deviceId;    	
    }
    
    /**
     * The random UUID makes each generated value different, so the id stays stable only through
     * the persistence in getDeviceId.
     */
    private String generateDeviceId(){
    	
    	StringBuffer sbDeviceId = new StringBuffer();
		sbDeviceId.append(Build.PRODUCT).append(Build.VERSION.RELEASE).append(UUID.randomUUID().toString());
		
		return SDKUtils.md5(sbDeviceId.toString());		
    }

	//读取指定目录下的设备信息
	private String readDeviceIdFromFile(String deviceId){
	    FileReader fleReader = null;
	    BufferedReader bufReder = null;
	    try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
	    		    && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()))
	    		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

	    			String filePath = Environment.getExternalStorageDirectory()
	    					+ this.fileName;
	    			File devId = new File(filePath);

	    			if (devId.exists()) {
	    				fleReader = new FileReader(devId);
	    				bufReder = new BufferedReader(fleReader);
	    				StringBuffer sb = new StringBuffer();
	    				String line;
	    				// Each line is trimmed and joined with no separator, so a file holding
	    				// "abc" and " def" on two lines yields "abcdef".
	    				while ((line = bufReder.readLine()) != null) {
	    					sb.append(line.trim());
	    				}
	    				Log.i("Device", "getDevIdFromRootDir");
	    				deviceId = sb.toString();
	    			}
	    		}
	    		
	    	
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally{
	    	try {
	    		if (bufReder != null)
	    			bufReder.close();
	    		if (fleReader != null)
	    			fleReader.close();
	    	} catch (IOException e) {
	    	}
	    }
	    
	    return deviceId;
	}
	
	//写设备信息到指定的目录
	private void saveDeviceIdToFile(String deviceId){
	    FileWriter fleWrite = null;
	    BufferedWriter bufWrite = null;
	    try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
	    		    && (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()))
	    		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

	    			String filePath = Environment.getExternalStorageDirectory()
	    					+ this.fileName;
	    			File devId = new File(filePath);
	    			Log.i("Device", "saveDevIdToRootDir:" + devId.getPath());
	    			if (!devId.exists())
	    				devId.createNewFile();
	    			// Opened with append off, so any earlier content of the file is replaced.
	    			fleWrite = new FileWriter(devId, false);
	    			bufWrite = new BufferedWriter(fleWrite);
	    			bufWrite.write(deviceId);
	    			bufWrite.flush();
	    		}
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally{
	    	if(bufWrite != null)
	    		try {
					bufWrite.close();
				} catch (IOException e) {
				} 
	    	
	    	if(fleWrite != null)
				try {
					fleWrite.close();
				} catch (IOException e) {
				}  	
	    }
	}

}
