/*
 * Holds a version code, version name and CRC value for one Context, with setters used before
 * update(). update() fills any value still empty from SDKUtils, then persists all three, sets
 * UN_ZIP_KEY to true and resets the Hotfix queue. Values set explicitly win over the ones derived
 * from the app.
 */
package com.zenmerel.boan.pub;

import android.content.Context;
import android.text.TextUtils;

public class VersionInfo {

	private Context ctx;

	private String versionCode;

	private String versionName;

	private String crcValue;

	public VersionInfo( Context ctx ) {

		this.ctx = ctx;
	}

	public void setCrcValue( String crcValue ) {

		this.crcValue = crcValue;
	}

	public void setVersionCode( String versionCode ) {

		this.versionCode = versionCode;
	}

	public void setVersionName( String versionName ) {

		this.versionName = versionName;
	}

	public Context getCtx() {

		return ctx;
	}

	public void update() {

		if (TextUtils.isEmpty(versionCode)) {
			setVersionCode(SDKUtils.getVersionCode(ctx));
		}
		if (TextUtils.isEmpty(versionName)) {
			setVersionName(SDKUtils.getVersionName(ctx));
		}
		if (TextUtils.isEmpty(crcValue)) {
			setCrcValue(SDKUtils.getCrcValue(ctx));
		}
		// These keys are the same ones UnityActivity clears on a cover install, so calling
		// update() restores them.
		SDCard.putString("VersionName", versionName, ctx);
		SDCard.putString("VersionCode", versionCode, ctx);
		SDCard.putString("CURRENT_CRC32_KEY", crcValue, ctx);
		SDCard.putBoolean("UN_ZIP_KEY", true, ctx);
		Hotfix.getInstance().resetQueue();
	}
}
