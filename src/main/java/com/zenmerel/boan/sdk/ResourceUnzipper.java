/*
 * Unpacks a RESOURCE patch archive into the assetbundles_android folder under the files directory,
 * overwriting files with the same relative path. Each entry's target is checked to stay inside
 * that folder before it is written. Failures, including a target outside the folder, stop the
 * unpack and go to the Hotfix error callback instead of being thrown. Files written before the
 * failure stay in place.
 */
package com.zenmerel.boan.sdk;

import android.app.Activity;
import android.os.Build;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ResourceUnzipper {

    private Activity activity;
    PatchTask task;
    /**
     * 8 KB copy buffer reused for every entry of one unzip call.
     */
    byte[] buffer = new byte[1024 * 8];

    public ResourceUnzipper(Activity activity, PatchTask task) {
        this.activity = activity;
        this.task = task;
    }

    public void unzip() {
        long beginTimer = System.currentTimeMillis();
        ZipFile zipFile = null;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            // Entry names are read as GBK where the charset overload exists, from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                zipFile = new ZipFile(task.getPath(), Charset.forName("GBK"));
            } else {
                zipFile = new ZipFile(task.getPath());
            }
            String assetsBundlesDir = SDKUtils.getFilesDir(activity, "assetbundles_android") + File.separator;
            String bundlesDirPrefix = new File(assetsBundlesDir).getCanonicalPath() + File.separator;
            Enumeration<?> enumeration = zipFile.entries();
            // Directory entries count toward the total and the index, so the final call after the
            // loop is what reports the full total.
            int totalProgress = zipFile.size();
            ZipEntry zipEntry = null;
            String zipEntryName = "";
            int currentIndex = 0;
            while (enumeration.hasMoreElements()) {
                zipEntry = (ZipEntry) enumeration.nextElement();
                currentIndex += 1;
                if (zipEntry.isDirectory()) {
                    continue;
                }
                inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                File file = new File(assetsBundlesDir + zipEntry.getName());
                // The trailing separator on both sides makes a sibling such as
                // assetbundles_android2 fail the prefix test.
                if (!(file.getCanonicalPath() + File.separator).startsWith(bundlesDirPrefix)) {
                    throw new IOException("zip entry outside the bundle dir: " + zipEntry.getName());
                }
                // Parent folders are created only for new files; an existing file is overwritten
                // in place.
                if (!file.exists()) file.getParentFile().mkdirs();
                zipEntryName = zipEntry.getName();
                if (task.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.RESOURCE_UN_ZIP, zipEntryName, currentIndex, totalProgress);
                }
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                int readLen = 0;
                while ((readLen = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readLen);
                }
                // Streams are closed per entry; after a failure the finally block closes the last
                // ones.
                inputStream.close();
                outputStream.close();
            }
            zipFile.close();
            if (task.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.RESOURCE_UN_ZIP, zipEntryName, totalProgress, totalProgress);
            }
            LogUtil.i(String.format("UnPatchZip 耗时=%.4f (S)", ((System.currentTimeMillis() - beginTimer) / 1000f)));
        } catch (Throwable t) {
            Hotfix.getInstance().hotfixCallBack.error(t);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
            }
        }
    }
}
