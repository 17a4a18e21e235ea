/*
 * Extracts each named zip from the app's assets, in list order, into the assetbundles_android
 * folder under the files directory and reports progress to an UnZipProgress callback. Progress is
 * the count of compressed bytes read from the assets so far, kept by an inner stream wrapper,
 * against a total the caller supplies. After every archive is extracted it calls
 * versionInfo.update and then finish with the seconds taken; any failure instead calls error with
 * the archive or entry name last handled, and the remaining archives are skipped.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;

import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压 assets 中自带的 assetbundles_android*.zip 到 files/assetbundles_android
 */
public class UnZipTask implements Runnable {

    /**
     * Expected total of compressed bytes across all the zips; reported progress is clamped to it.
     */
    private int totalSize;
    private SDKUtils.UnZipProgress unZipProgress;
    private List<String> zipNames;
    private VersionInfo versionInfo;
    /**
     * Compressed bytes read so far across every archive, updated only by CountingInputStream on
     * the thread running run.
     */
    private int bytesDone = 0;

    public UnZipTask(int totalSize, SDKUtils.UnZipProgress unZipProgress, List<String> zipNames, VersionInfo versionInfo) {
        this.totalSize = totalSize;
        this.unZipProgress = unZipProgress;
        this.zipNames = zipNames;
        this.versionInfo = versionInfo;
    }

    @Override
    public void run() {
        long beginTimer = System.currentTimeMillis();
        Context ctx = versionInfo.getCtx();
        // Tracks the archive or entry in progress so error and the final progress call can name
        // it.
        String fileName = "";
        byte[] buffer = new byte[1024 * 8];
        try {
            String outDir = SDKUtils.getFilesDir(ctx, "assetbundles_android") + File.separator;
            for (String zipName : zipNames) {
                fileName = zipName;
                // The counter sits beneath ZipInputStream, so it measures compressed bytes read
                // from the asset, not bytes written out.
                ZipInputStream zis = new ZipInputStream(new CountingInputStream(ctx.getAssets().open(zipName)));
                try {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        fileName = entry.getName();
                        // Entry names are joined to outDir as they stand, so an entry inside
                        // subfolders lands in matching subfolders.
                        File file = new File(outDir + fileName);
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        file.getParentFile().mkdirs();
                        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                            int len;
                            // zis.read gives -1 at the end of the current entry, not of the whole
                            // archive.
                            while ((len = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                        // min keeps the reported value from passing totalSize when the given total
                        // is smaller than the real archive sizes.
                        unZipProgress.progress(Math.min(bytesDone, totalSize), totalSize, fileName);
                    }
                } finally {
                    zis.close();
                }
            }
            // A final call at exactly totalSize marks completion even when the counted bytes fell
            // short.
            unZipProgress.progress(totalSize, totalSize, fileName);
            versionInfo.update();
            float cost = (System.currentTimeMillis() - beginTimer) / 1000f;
            LogUtil.i(String.format("UnZip 耗时=%.4f (S)", cost));
            unZipProgress.finish(cost);
        } catch (Throwable t) {
            unZipProgress.error(t, fileName);
        }
    }

    /** 统计已读取的压缩包字节数, 作为解压进度 */
    private class CountingInputStream extends FilterInputStream {

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 end marker is not a byte and is not counted.
            if (b != -1) bytesDone++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // n is -1 at end of stream or 0 for an empty read; neither changes the count.
            if (n > 0) bytesDone += n;
            return n;
        }
    }
}
