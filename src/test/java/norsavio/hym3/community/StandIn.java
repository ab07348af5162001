package norsavio.hym3.community;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import norsavio.hym3.community.service.Service_Socket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting on the stand-in server, and the second chat member as a plain socket client. */
public class StandIn {

    /** Runs the main looper, its clock keeping pace, until the condition holds, for at most 20 seconds. */
    public static void until(String what, BooleanSupplier condition) {
        // A wall-clock deadline, since this loop advances the looper clock itself.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The looper clock moves 20 ms for each real 20 ms, so posted delays stay roughly in
            // step with the socket threads.
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A real sleep gives background threads, such as socket readers, time to run between
            // idles.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper for the given real time, e.g. for the socket handshake to go back and forth. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Uses until so that the main looper keeps running while the time passes.
        until("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Every service built by service(), kept so that stopServices can destroy them after each
     * test.
     */
    private static final java.util.List<Service> services = new java.util.ArrayList<>();

    /** Lets bindService reach a real service of the given class, as the platform does; returns it. */
    public static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Created only. onBind is called once here, and that one binder is returned to every
        // bindService for this class.
        T service = Robolectric.buildService(type).create().get();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Destroys the services a test started, as the platform does when the app goes, so their sockets close. */
    public static void stopServices() throws InterruptedException {
        // onDestroy is called directly. The list is cleared so a later test does not destroy the
        // same services again.
        for (Service service : services) service.onDestroy();
        services.clear();
        // Gives socket threads time to close before the next test connects again.
        Thread.sleep(300);
    }

    public static Service_Socket socketService() {
        return service(Service_Socket.class);
    }

    /** A chat member's other client, speaking the socket protocol directly. */
    public static class Client implements AutoCloseable {
        final Socket socket;
        final StringBuilder received = new StringBuilder();

        public Client(int memberNo, String memberId) throws Exception {
            // Retries every 200 ms for up to 60 seconds while nothing listens on port 18360, then
            // rethrows the connect error.
            long end = System.currentTimeMillis() + 60000;
            Socket s = null;
            while (s == null) {
                try { s = new Socket("127.0.0.1", 18360); } catch (java.io.IOException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(200);
                }
            }
            socket = s;
            // Replies are read on their own thread so that send never waits for them. The thread
            // ends when the socket closes.
            new Thread(() -> {
                try (InputStream in = socket.getInputStream()) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Guarded because text() reads the same buffer from the test thread.
                        synchronized (received) { received.append(new String(buf, 0, n, StandardCharsets.UTF_8)); }
                    }
                } catch (java.io.IOException ignored) { }
            }).start();
            // The constructor returns only after the server has answered the handshake with INIT.
            send("{\"code\":\"REQ_ANS\",\"mn\":" + memberNo + ",\"mi\":\"" + memberId + "\",\"key\":\"test\"}");
            awaitText("\"INIT\"");
        }

        public void send(String json) throws Exception {
            OutputStream out = socket.getOutputStream();
            // Each message is terminated by <EOF> followed by a newline.
            out.write((json + "<EOF>\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        public String text() {
            synchronized (received) { return received.toString(); }
        }

        public void awaitText(String part) {
            until(part, () -> text().contains(part));
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
