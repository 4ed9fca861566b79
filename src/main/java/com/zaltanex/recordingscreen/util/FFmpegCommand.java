/*
 * Builds FFmpeg argument arrays for blurring, speed changes, trimming and cover frames. Only speed
 * touches FFmpeg directly: it probes the input's media info to decide whether an audio stream
 * needs filtering and mapping. Output paths come from MyFileUtils or from the caller.
 */
package com.zaltanex.recordingscreen.util;

import com.zaltanex.recordingscreen.App;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

public class FFmpegCommand {

    /**
     * Applies a box blur of radius 5 in one pass and writes it to App.PATH_SAVE under a new
     * BJ-prefixed timestamp name.
     */
    public static String[] getBoxblur(String input) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(input);
        cmdlist.append("-vf");
        cmdlist.append("boxblur=5:1");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(App.PATH_SAVE + File.separator + MyFileUtils.getBjFileName());
        return cmdlist.build();
    }


    public static String[] speed(String path, String out, float speed) {
        String mediaInfo = RxFFmpegInvoke.getInstance().getMediaInfo(path);
        // Any occurrence of "audio" in the probe text counts as an audio track.
        boolean isAudio = mediaInfo.contains("audio");
        String filter;
        // atempo 只支持 0.5~2.0，超出范围时串联两个 atempo
        if (isAudio) {
            if (speed < 0.5) {
                // For speed 0.25 the chain is atempo=0.5,atempo=0.5, and for speed 3 it is
                // atempo=2.0,atempo=1.5, so the product of the stages equals speed.
                filter = "[0:v]setpts=PTS/" + speed + "[v];[0:a]atempo=0.5,atempo=" + (speed * 2) + "[a]";
            } else if (speed <= 2) {
                filter = "[0:v]setpts=PTS/" + speed + "[v];[0:a]atempo=" + speed + "[a]";
            } else {
                filter = "[0:v]setpts=PTS/" + speed + "[v];[0:a]atempo=2.0,atempo=" + (speed / 2) + "[a]";
            }
        } else {
            if (speed < 0.5) {
                // Video-only input needs just setpts; for speed 2 the timestamps are divided by
                // 2.0, which halves the playing time.
                filter = "[0:v]setpts=PTS/" + speed + "[v]";
            } else if (speed <= 2) {
                filter = "[0:v]setpts=PTS/" + speed + "[v]";
            } else {
                filter = "[0:v]setpts=PTS/" + speed + "[v]";
            }
        }
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-y");
        cmdlist.append("-i");
        cmdlist.append(path);
        cmdlist.append("-filter_complex");
        cmdlist.append(filter);
        cmdlist.append("-map");
        cmdlist.append("[v]");
        // [a] is mapped only when the filter defines it, because mapping an undefined label would
        // make FFmpeg fail.
        if (isAudio) {
            cmdlist.append("-map");
            cmdlist.append("[a]");
        }
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(out);
        return cmdlist.build();
    }


    public static String[] cut(String inPath, String outPath, float start, float end) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-ss");
        // "" + start renders the float Java-style, and -t is the length. For example, 2.5 to 7.5
        // gives -ss 2.5 and -t 5.0, both placed before -i so they seek the input.
        cmdlist.append("" + start);
        cmdlist.append("-t");
        cmdlist.append("" + (end - start));
        cmdlist.append("-i");
        cmdlist.append(inPath);
        cmdlist.append("-c:v");
        cmdlist.append("libx264");
        cmdlist.append("-c:a");
        cmdlist.append("aac");
        cmdlist.append("-strict");
        cmdlist.append("experimental");
        cmdlist.append("-b:a");
        cmdlist.append("98k");
        cmdlist.append(outPath);
        return cmdlist.build();
    }

    public static String[] image(String path, float t) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-y");
        cmdlist.append("-i");
        cmdlist.append(path);
        cmdlist.append("-f");
        cmdlist.append("image2");
        cmdlist.append("-ss");
        // Placed after -i, -ss decodes up to time t, and the single frame there becomes the cover
        // JPEG.
        cmdlist.append("" + t);
        cmdlist.append("-vframes");
        cmdlist.append("1");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(MyFileUtils.getCoverFileName(path));
        return cmdlist.build();
    }


}
