/*
 * A plain data holder with two public mutable fields, both set by its single constructor.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

/**
 * 一张缩略图: 保存的图片路径和它在视频中的时间(毫秒)
 */
public class VideoEditInfo {

    public String path;
    public long time;

    public VideoEditInfo(String path, long time) {
        this.path = path;
        this.time = time;
    }
}
