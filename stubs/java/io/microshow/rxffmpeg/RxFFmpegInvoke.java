// Replacement for library RxFFmpeg (commands, running Debian's ffmpeg / ffprobe from PATH).
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final File DEV_NULL = new File("/dev/null");
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final int ERROR_LINES = 5;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** A prepared ffmpeg run; subscribe starts it. */
    public static class Run {
        private final String[] mArgs;

        Run(String[] args) {
            mArgs = args;
        }

        public void subscribe(final RxFFmpegSubscriber subscriber) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute(mArgs, subscriber);
                }
            }, "ffmpeg").start();
        }
    }

    /**
     * Unlike RxFFmpeg, where this call returns a Flowable, here it returns a Run that does nothing
     * until subscribe, and each subscribe call starts its own new thread.
     */
    public Run runCommandRxJava(String[] command) {
        return new Run(command);
    }

    /** Streams of the file as ffprobe lists them, one per line (e.g. "stream|codec_name=aac|codec_type=audio"). */
    public String getMediaInfo(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,codec_name,width,height:format=duration", "-of", "compact", path)
                    .redirectInput(DEV_NULL).redirectError(DEV_NULL).start();
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
            p.waitFor();
            return sb.toString();
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    private static void execute(String[] args, RxFFmpegSubscriber subscriber) {
        if (subscriber.isDisposed()) {
            return;
        }
        // RxFFmpeg's command arrays begin with the program name "ffmpeg" themselves. This stub
        // puts the program name and its progress flags in front on its own, so it hands every
        // element of args to the process as an ffmpeg argument.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-progress", "pipe:1", "-nostats"));
        cmd.addAll(Arrays.asList(args));
        final Process p;
        try {
            p = new ProcessBuilder(cmd).redirectInput(DEV_NULL).start();
        } catch (IOException e) {
            subscriber.postEnd(e.getMessage());
            return;
        }
        subscriber.setProcess(p);
        // stderr: input duration and the last lines for onError.
        final AtomicLong durationUs = new AtomicLong();
        final LinkedList<String> lastLines = new LinkedList<>();
        Thread err = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
                    String line;
                    while ((line = r.readLine()) != null) {
                        Matcher m = DURATION.matcher(line);
                        if (m.find() && durationUs.get() == 0) {
                            durationUs.set((long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                                    + Double.parseDouble(m.group(3))) * 1000000));
                        }
                        synchronized (lastLines) {
                            lastLines.add(line);
                            if (lastLines.size() > ERROR_LINES) {
                                lastLines.removeFirst();
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }, "ffmpeg-stderr");
        err.start();
        // stdout: -progress key=value blocks, each ending with progress=continue|end.
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String line;
            long timeUs = 0;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("out_time_us=")) {
                    try {
                        timeUs = Long.parseLong(line.substring(12).trim());
                    } catch (NumberFormatException ignored) {
                        // "N/A" before the first frame
                    }
                } else if (line.startsWith("progress=")) {
                    long total = durationUs.get();
                    int percent = total > 0 ? (int) Math.max(0, Math.min(100, timeUs * 100 / total)) : 0;
                    subscriber.postProgress(percent, timeUs);
                }
            }
        } catch (IOException ignored) {
        }
        int code;
        try {
            code = p.waitFor();
            err.join();
        } catch (InterruptedException e) {
            p.destroy();
            code = -1;
        }
        if (code == 0) {
            subscriber.postEnd(null);
        } else {
            StringBuilder sb = new StringBuilder("ffmpeg exit code " + code);
            synchronized (lastLines) {
                for (String l : lastLines) {
                    sb.append('\n').append(l);
                }
            }
            subscriber.postEnd(sb.toString());
        }
    }
}
