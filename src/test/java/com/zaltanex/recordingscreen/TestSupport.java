package com.zaltanex.recordingscreen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lzy.okgo.OkGo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;

/** Starts the stub server of stubs/server for this JVM and waits for the app's background work. */
public final class TestSupport {

    public static synchronized void startServer() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            return;
        } catch (Exception notRunning) {
            // start it below
        }
        Process server = new ProcessBuilder("java", "stubs/server/StubServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("stub server ready")) {
            System.out.println("[stub] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stub server did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keep the pipe open
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Runs the main looper until every request sent so far has been answered and its callback has run. */
    public static void waitForReplies() throws InterruptedException {
        Dispatcher dispatcher = OkGo.getInstance().getOkHttpClient().dispatcher();
        waitUntil(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts an interceptor in front of the app's HTTP client: the test plays the network's part. */
    public static void intercept(Interceptor interceptor) throws ReflectiveOperationException {
        Field client = OkGo.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(OkGo.getInstance(), OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(interceptor).build());
    }

    /** Changes a setting of the stub server, e.g. admin("set?version=2"). */
    public static String admin(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/admin/" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
