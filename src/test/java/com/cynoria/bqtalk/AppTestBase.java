/*
 * Gives each Robolectric test a running BQTalkServer in an empty temporary folder, reached only
 * through a loopback relay that delays each answer's body, and writes the relay's address into the
 * app's "config" preferences before the test body runs. Setup also marks external storage mounted
 * and installs a package named com.tencent.mm, so a test that needs the opposite changes it before
 * calling launch. Tests then call launch, drive button_record through touch, hold or record, and
 * call settle to let the app's background threads finish and their posted work run on the main
 * looper.
 */
package com.cynoria.bqtalk;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cynoria.bqtalk.wxapi.WXEntryActivity;

import org.robolectric.RuntimeEnvironment;

import bqtalkserver.BQTalkServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Title the server answers every well-formed config request with; tests compare the stored
     * sMsgTitle against it.
     */
    protected static final String TITLE = "served title";

    protected Context context = RuntimeEnvironment.getApplication();
    protected BQTalkServer server;
    protected File serverFolder;
    /**
     * The relay, not the server, is what the app connects to: its port goes into sServerUrl, and
     * share links are expected to carry it.
     */
    protected ServerSocket network;

    @Before
    public void startServer() throws Exception {
        // The server numbers uploads from the count of files already in its folder, so an empty
        // folder per test makes the first upload id 1, as ServerJobsTest expects.
        serverFolder = Files.createTempDirectory("bqtalk-server").toFile();
        // Port 0 lets the server bind any free loopback port, read back with getPort.
        server = new BQTalkServer(0, serverFolder, TITLE);
        network = slowNetworkTo(server.getPort());
        // commit writes synchronously, so the URL is in place before any launch reads the
        // preferences.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("sServerUrl", "http://127.0.0.1:" + network.getLocalPort()).commit();
        // Storage defaults to mounted; noStorageCardNoRecording sets MEDIA_REMOVED before
        // launching.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An installed com.tencent.mm package makes isWXAppInstalled in WXAPIFactory return true;
        // noWeChatSendsNothing removes it again.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(weChat);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        // Closing the relay makes its blocked accept throw, which quietly ends the accept loop
        // thread through inBackground.
        network.close();
    }

    /** A loopback relay to port that hands on each answer's body a moment after its headers, as a slow network may. */
    private static ServerSocket slowNetworkTo(int port) throws IOException {
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        inBackground(() -> {
            while (true) {
                // Each accepted connection is handled on its own thread, so the loop is back at
                // accept at once.
                Socket app = relay.accept();
                inBackground(() -> {
                    // Both sockets close once the answer is relayed; if the server is stopped the
                    // upstream connect throws, app is still closed, and the app sees its
                    // connection end with no answer.
                    try (app; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
                        // Copies the request upstream on a separate thread so the app can keep
                        // sending while the answer is read here; once the app's stream ends it
                        // closes the upstream socket, which also ends a read still blocked on it.
                        inBackground(() -> {
                            app.getInputStream().transferTo(server.getOutputStream());
                            server.close();
                        });
                        InputStream answer = server.getInputStream();
                        ByteArrayOutputStream headers = new ByteArrayOutputStream();
                        int b;
                        // Reads one byte at a time and stops after the blank line ending the
                        // headers, or at end of stream, leaving the body unread; ISO_8859_1 maps
                        // each byte to one char, so the CRLF check is exact. For an answer
                        // "HTTP/1.1 200 OK", CRLF, "Content-Length: 5", CRLF, CRLF, "hello" it
                        // stops before the h.
                        while (!headers.toString(ISO_8859_1).endsWith("\r\n\r\n") && (b = answer.read()) >= 0) {
                            headers.write(b);
                        }
                        // The headers are flushed on their own, so the app holds a complete header
                        // block while the body is held back for the 300 ms pause.
                        app.getOutputStream().write(headers.toByteArray());
                        app.getOutputStream().flush();
                        Thread.sleep(300);
                        answer.transferTo(app.getOutputStream());
                    }
                });
            }
        });
        return relay;
    }

    /**
     * Like Runnable but may throw checked exceptions, so the socket code needs no try blocks of
     * its own.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Runs job on a daemon thread named network: daemon so a blocked socket never keeps the JVM
     * alive, and named so settle, which waits on threads named Thread-N, ignores it. Any exception
     * ends the job silently.
     */
    private static void inBackground(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ended) {
                // a socket was closed
            }
        }, "network");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts the class the launch intent names, runs it through create, start, resume and visible
     * with setup, then settles; the controller is returned so a test can drive later lifecycle
     * steps such as destroy.
     */
    protected ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** The resource a view's background was made from, 0 for none. */
    protected static int resId(View view) {
        // Otherwise it is the id Robolectric recorded when the drawable was made, so a background
        // set from navitem_bg gives R.drawable.navitem_bg.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Holds button_record for holdMillis and waits until the recording has ended. */
    protected static String record(Activity activity, long holdMillis) throws Exception {
        String path = hold(activity, holdMillis);
        // Unlike hold, waits for the threads started by the release before returning.
        settle();
        return path;
    }

    /** Holds button_record for holdMillis; writes the clip where the recorder was told to, as a device would. */
    protected static String hold(Activity activity, long holdMillis) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN);
        // Read after ACTION_DOWN, when the test expects mFilePath to hold the new recording's
        // path.
        String path = ReflectionHelpers.getStaticField(WXEntryActivity.class, "mFilePath");
        Files.write(new File(path).toPath(), "clip".getBytes());
        // A real sleep: tests hold 1100 ms for a recording that counts and release at once for one
        // that is too short.
        Thread.sleep(holdMillis);
        touch(activity, MotionEvent.ACTION_UP);
        return path;
    }

    protected static void touch(Activity activity, int action) {
        // A bare event with zero times, coordinates and meta state, sent straight to button_record
        // wherever it sits on screen.
        activity.findViewById(R.id.button_record).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Waits for the app's own threads to end, running what they post to the main thread. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs what is queued on the main looper before each check, so results posted by
            // threads are handled while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+"));
            if (!busy) {
                // Idles once more for what the last thread posted just before ending.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app's threads did not end");
    }
}
