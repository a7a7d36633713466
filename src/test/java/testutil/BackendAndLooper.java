package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AlleyBackend;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The replacement backend on a free loopback port that the app's AlleyApi is pointed at
 * (system property alley.api.baseUrl, set before AlleyApplication starts), and a main-looper
 * wait for answers that HttpCall delivers there.
 */
public final class BackendAndLooper {

    public final int port;
    private AlleyBackend backend;

    /** Picks the port and points the app at it; call before the application is created. */
    public BackendAndLooper() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("alley.api.baseUrl", "http://127.0.0.1:" + port + "/");
    }

    public BackendAndLooper start() throws IOException {
        backend = new AlleyBackend();
        backend.start(port);
        return this;
    }

    public void stop() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /** Idles the main looper until the condition holds, or fails after timeoutMs of real time. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting on the main looper");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
