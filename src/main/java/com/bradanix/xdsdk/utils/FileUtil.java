/*
 * Saves images or raw bytes to a file and loads a bitmap from assets. The Bitmap overloads
 * compress to JPEG through bitmapToBytes and funnel into the byte[] saveFile, which alone picks
 * the directory, creates it and writes. An empty return string marks any failure.
 * getBitmapFromAssets stands apart and returns null when the asset cannot be opened or decoded.
 */
package com.bradanix.xdsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件操作工具类
 */
public class FileUtil {

    /**
     * 把图片以JPEG格式存入外部存储下当前日期的文件夹 Txwy/yyyyMMdd，已存在的同名文件会被覆盖。
     *
     * @param context  上下文
     * @param fileName 文件名
     * @param data     图片
     * @return 文件路径，失败时为空串
     */
    public static String saveFile(Context context, String fileName, Bitmap data) {
        return saveFile(context, "", fileName, data);
    }

    public static String saveFile(Context context, String path, String fileName, Bitmap data) {
        return saveFile(context, path, fileName, bitmapToBytes(data));
    }

    public static byte[] bitmapToBytes(Bitmap data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the maximum; the bitmap must not be null, or compress throws
        // NullPointerException.
        data.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 把byte数据写入path目录下的fileName文件；path为空时使用外部存储下当前日期的文件夹 Txwy/yyyyMMdd，已存在的同名文件会被覆盖。
     *
     * @param context  上下文
     * @param path     目录
     * @param fileName 文件名
     * @param data     要写入的byte数组
     * @return 文件路径，失败时为空串
     */
    public static String saveFile(Context context, String path, String fileName, byte[] data) {
        FileOutputStream outputStream = null;
        String fileSavePath = "";
        String time = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());

        try {
            // Blank means null, empty or only whitespace because of trim; saves on different days
            // land in different folders.
            if (path == null || path.trim().length() == 0) {
                path = Environment.getExternalStorageDirectory() + "/Txwy/" + time + "/";
            }
            File destDir = new File(path);
            if (!destDir.exists()) {
                // If mkdirs fails, the FileOutputStream below throws and the method returns "".
                destDir.mkdirs();
            }
            // The path is recorded before writing, so the catch must reset it; fileName + "" turns
            // a null name into a file literally called "null".
            fileSavePath = new File(path, fileName + "").getPath();
            outputStream = new FileOutputStream(new File(path, fileName + ""));
            outputStream.write(data);
        } catch (Exception e) {
            fileSavePath = "";
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // A failed close also reports failure, even though the bytes may have been
                    // written.
                    fileSavePath = "";
                }
            }
        }
        return fileSavePath;
    }

    public static Bitmap getBitmapFromAssets(Activity context, String filePath) {
        LogUtil.d("FileUtil", "--getBitmapFromAssets--");
        Bitmap image = null;
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(filePath);
            // decodeStream returns null for data it cannot decode, so callers must check the
            // result.
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null)
            LogUtil.d("FileUtil", "--getBitmapFromAssets--is not null");
        return image;
    }
}
