/*
 * Plain holder for one downloaded patch archive: its saved path, kind, the version it belongs to,
 * a checksum value and how many archives make up the whole update.
 */
package com.zenmerel.boan.sdk;

public class PatchTask {

    /**
     * Picks how the worker applies the archive: unpacked into the bundle folder, merged into a
     * code zip, or read as a list of paths to delete.
     */
    public enum PatchType{
        RESOURCE, CODE, DEL_LIST;
    };
    private long crcValue;
    private int versionCode;
    private String path;
    private PatchType type;
    private String versionName;
    private int zipCount;
    /**
     * Set by the worker only for the last archive of an update, so only that one reports progress.
     */
    private boolean showProgress = false;

    public PatchTask(PatchType type) {
        this.type = type;
    }

    public long getCrcValue() {
        return crcValue;
    }

    public void setCrcValue(long crcValue) {
        this.crcValue = crcValue;
    }

    public PatchType getType() {
        return type;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
    public int getZipCount() {
		return zipCount;
	}

	public void setZipCount(int zipCount) {
		this.zipCount = zipCount;
	}
	
    public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
