// Replacement for library RxFFmpeg (commands, running Debian's ffmpeg): collects the command arguments.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

public class RxFFmpegCommandList {

    private final List<String> mArgs = new ArrayList<>();

    public RxFFmpegCommandList append(String arg) {
        mArgs.add(arg);
        return this;
    }

    public String[] build() {
        return mArgs.toArray(new String[0]);
    }
}
