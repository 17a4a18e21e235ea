/*
 * Applies two kinds of patch archive. mergeApk builds a new code zip from a patch archive and a
 * base zip, switching between two output files in the files directory. It records the chosen file
 * under BASE_CODE_DIR so the next merge uses it as its base. readDeleteList reads a text list,
 * deletes the bundle files it names and returns the asset paths to leave out of a merge. Progress
 * goes to the Hotfix callback only for tasks marked to show it.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenmerel.boan.pub.Hotfix;
import com.zenmerel.boan.pub.LogUtil;
import com.zenmerel.boan.pub.SDCard;
import com.zenmerel.boan.pub.SDKUtils;
import com.zenmerel.boan.pub.hotfix.HotfixCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class PatchUtil {

    private final static int BUFFER_SIZE = 2048;
    /**
     * One 2 KB buffer reused by every copyStream call.
     */
    private final static byte[] copyBuffer = new byte[BUFFER_SIZE];

    /**
     * Writes the patch entries first, each moved under assets/bin/Data/. It then copies base
     * entries under assets, leaving out directories, asset-bundle paths, paths in dellst and paths
     * already written from the patch. Progress counts the entries of both archives, so it ends at
     * totalProgress.
     */
    public static void mergeApk(PatchTask task, Context ctx, List<String> dellst) throws IOException {// 合并apk
        LogUtil.i("mergeApk start");
        ZipFile baseZip = null, patchZip = null;
        ZipOutputStream output = null;
        String oldPath = "";
        String newPath = "";
        // With no recorded base, the installed package file is the base and a.zip the output.
        // After that, base and output swap between a.zip and b.zip, so the current base is never
        // the file being written. If the stored value names neither, both paths stay empty.
        String baseCodeDir = SDCard.getString("BASE_CODE_DIR", ctx);
        if (TextUtils.isEmpty(baseCodeDir)) {
            oldPath = ctx.getPackageCodePath();
            newPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
        } else {
            if (baseCodeDir.contains("b.zip")) {
                oldPath = ctx.getFilesDir().getPath() + File.separator + "b.zip";
                newPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
            } else if (baseCodeDir.contains("a.zip")) {
                oldPath = ctx.getFilesDir().getPath() + File.separator + "a.zip";
                newPath = ctx.getFilesDir().getPath() + File.separator + "b.zip";
            }
        }
        LogUtil.d(String.format("oldPath=%s", oldPath));
        LogUtil.d(String.format("newPath=%s", newPath));
        try {
            // The charset overload exists only from API 24, where entry names are read as GBK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(oldPath)) {
                baseZip = new ZipFile(oldPath, Charset.forName("GBK"));
            } else {
                baseZip = new ZipFile(oldPath);
            }
            patchZip = new ZipFile(task.getPath());
            int totalProgress = baseZip.size() + patchZip.size();
            output = new ZipOutputStream(new FileOutputStream(newPath));
            Enumeration<? extends ZipEntry> patchEntries = patchZip.entries();
            ZipEntry patchEntry = null;
            int process = 0;
            List<String> inzip = new ArrayList<String>();
            while (patchEntries.hasMoreElements()) {
                patchEntry = patchEntries.nextElement();
                process += 1;
                if (!patchEntry.isDirectory()) {
                    // Patch entry names are relative to assets/bin/Data/, so a.bin becomes
                    // assets/bin/Data/a.bin. The full path is recorded so the base copy skips it.
                    String path = "assets/bin/Data/" + patchEntry.getName();
                    ZipEntry nextEntry = new ZipEntry(path);
                    output.putNextEntry(nextEntry);
                    copyStream(patchZip.getInputStream(patchEntry), output);
                    output.closeEntry();
                    inzip.add(path);
                }
                if (task.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, patchEntry.getName(), process, totalProgress);
                }
            }
            String zipName = "";
            Enumeration<? extends ZipEntry> enumeration = baseZip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                zipName = zipEntry.getName();
                process += 1;
                if (task.isShowProgress()) {
                    Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, zipName, process, totalProgress);
                }
                // Only assets are kept from the base; other base entries, and any whose name
                // contains assetbundles_android, are left out of the new zip.
                if (zipName.startsWith("assets") && !zipName.contains("assetbundles_android") && !zipEntry.isDirectory()) {
                    // A dellst entry must be a full zip path to match; readDeleteList collects
                    // exactly the lines containing assets/bin/Data.
                    if (dellst != null && dellst.contains(zipName)) continue;
                    if (inzip.contains(zipName)) continue;
                    ZipEntry nextEntry = new ZipEntry(zipName);
                    output.putNextEntry(nextEntry);
                    copyStream(baseZip.getInputStream(zipEntry), output);
                    output.closeEntry();
                }
            }
            // Closed before BASE_CODE_DIR changes, so the record only points at a fully written
            // zip.
            patchZip.close();
            baseZip.close();
            output.close();
            if (task.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.MERGE_APK, zipName, totalProgress, totalProgress);
            }
            // Skipped when an exception is thrown, leaving the previous base recorded.
            SDCard.putString("BASE_CODE_DIR", newPath, ctx);
            LogUtil.i("mergeApk finish");
        } finally {
            try {
                if (baseZip != null) baseZip.close();
                if (output != null) output.close();
                if (patchZip != null) patchZip.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies until the end of input and closes the input whenever it is non-null. The output stays
     * open because the caller writes further entries. A null input returns at once.
     */
    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            if (input == null) return;
            int len;
            while ((len = input.read(copyBuffer)) != -1) {
                output.write(copyBuffer, 0, len);
            }
        } finally {
            if (input != null) input.close();
        }
    }

    /**
     * The first line holds a count. Later lines containing assets/bin/Data are collected, and the
     * rest are deleted relative to the bundle folder. Errors go to the callback and the list read
     * so far is returned, so a missing file yields an empty list.
     */
    public static List<String> readDeleteList(PatchTask task) {
        List<String> lst = new ArrayList<String>();
        BufferedReader br = null;
        String line = "";
        String assetbundlesDir = SDKUtils.getFilesDir(Hotfix.getInstance().ctx, "assetbundles_android") + File.separator;
        try {
            if (!new File(task.getPath()).exists()) {
                return lst;
            }
            String bundlesDirPrefix = new File(assetbundlesDir).getCanonicalPath() + File.separator;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(task.getPath()), "UTF-8"));
            int index = 0;
            int totalProgress = 0;
            String readLine;
            while ((readLine = br.readLine()) != null) {
                if (index == 0) {
                    // The count plus one matches the header line plus the entries: with 5 entries,
                    // index runs 2 to 6 and totalProgress is 6.
                    totalProgress = Integer.parseInt(readLine.trim()) + 1;
                    index += 1;
                    continue;
                }
                index += 1;
                line = readLine.trim();
                if (line.contains("assets/bin/Data")) {
                    lst.add(line);
                } else {
                    if (task.isShowProgress()) {
                        Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DEL_RESOURCE, line, index, totalProgress);
                    }
                    // Comparing canonical paths with a trailing separator rejects lines like ../x
                    // or a sibling folder sharing the prefix. Such a line stops the rest of the
                    // list.
                    if (!(new File(assetbundlesDir + line).getCanonicalPath() + File.separator).startsWith(bundlesDirPrefix)) {
                        throw new IOException("delete entry outside the bundle dir: " + line);
                    }
                    SDKUtils.delFile(assetbundlesDir + line);
                }
            }
            br.close();
            if (task.isShowProgress()) {
                Hotfix.getInstance().hotfixCallBack.progress(HotfixCallBack.Type.DEL_RESOURCE, line, totalProgress, totalProgress);
            }
        } catch (Exception e) {
            Hotfix.getInstance().hotfixCallBack.error(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lst;
    }
}
