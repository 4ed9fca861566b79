/*
 * Stores edit thumbnails as jpg files in a cache subfolder and deletes files or whole folders
 * recursively.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 缩略图文件的保存和删除
 */
public class PictureUtils {

    private static final String TAG = PictureUtils.class.getSimpleName();
    static final String POSTFIX = ".jpg";
    private static final String EDIT_THUMBNAIL_DIR = "edit_thumbnail";

    /**
     * 缩略图目录(应用外部缓存目录下, 没有时用内部缓存), 不存在则创建
     */
    public static String getSaveEditThumbnailDir(Context context) {
        // The external cache dir is null when shared storage is unavailable, so the internal cache
        // is used instead.
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, EDIT_THUMBNAIL_DIR);
        // A failed mkdirs is only logged; the path is returned anyway and later saves fail
        // instead.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "mkdirs failed: " + dir);
        }
        return dir.getAbsolutePath();
    }

    /**
     * 把图片存成 jpg, 返回文件路径; 失败返回 null
     */
    public static String saveImageToSDForEdit(Bitmap bmp, String dirPath, String fileName) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // The folder is created again here, so a path from getSaveEditThumbnailDir still works
            // if the folder was deleted.
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Written as JPEG at quality 80.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "save failed: " + file, e);
            return null;
        } finally {
            // The stream is closed on both success and failure; close errors are ignored because
            // the result is already settled.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 删除文件或目录(递归)
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a non-empty folder cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
