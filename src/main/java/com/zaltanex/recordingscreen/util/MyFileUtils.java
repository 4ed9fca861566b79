/*
 * Builds timestamped video file names and maps a video path to a JPEG cover path in a hidden
 * app-files directory.
 */
package com.zaltanex.recordingscreen.util;

import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;

public class MyFileUtils {

    private static String CoverFilePath = PathUtils.getExternalAppFilesPath() + "/.xiao" + "/cover";

    public static String getLzFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        // Names have one-second resolution, so two calls within the same second return the same
        // name.
        return "LZ" + TimeUtils.getNowString(format) + ".mp4";
    }

    public static String getBjFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return "BJ" + TimeUtils.getNowString(format) + ".mp4";
    }

    public static String getCoverFileName(String videoPath) {
        File file = new File(videoPath);
        String name = file.getName();
        // For clip.mp4 the cover is clip.jpg; a name without .mp4 gives -1, and substring throws.
        int i = name.lastIndexOf(".mp4");
        name = name.substring(0, i);
        // The directory is created on every call so the returned path can be written.
        new File(CoverFilePath).mkdirs();
        return CoverFilePath + File.separator + name + ".jpg";
    }

}
