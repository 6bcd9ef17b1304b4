/*
 * Drives the services that the engine calls (ALAndroid, ALNativeBrowser, ALNativeEdit and
 * ALNativeMovie) on a started MainActivity and checks two things: what Android receives, through
 * Robolectric shadows, and which lines the engine log records. Each test starts its own activity
 * with Device.start and first notes the log's length, so that log checks look only at lines
 * written after setup. The HTTP and WebSocket tests run servers on localhost at port 0. The view
 * tests run the main looper through Device.await until a view has been added or removed.
 */
package jp.co.welletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.galratix.games.oshirore.gpcommon.MainActivity;
import com.sun.net.httpserver.HttpServer;

import host.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The services that the engine calls once the app runs, and what the engine gets back. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Number of engine log lines present before this test. Device deletes the log only once per
     * run, so lines from earlier tests stay in it, and skipping them keeps an earlier test's line
     * from ending a wait early.
     */
    private int from;

    @Before
    public void start() {
        controller = Device.start(MainActivity.class);
        activity = controller.get();
        from = Device.engineLog().size();
    }

    /**
     * Device.awaitEngine matches by prefix, so "ALReadBody 0 " would also match the data chunk
     * "ALReadBody 0 68656c6c6f". This helper needs a whole line equal to the given one, which is
     * how the tests detect the empty final chunk.
     */
    private void awaitExactly(String line) {
        Device.await(() -> {
            List<String> lines = Device.engineLog();
            return lines.subList(from, lines.size()).contains(line);
        });
    }

    /**
     * Binding port 0 lets the OS pick a free port, which the tests read back through getAddress.
     * "/echo" answers with the X-Token header, a colon, then the request body; every other path
     * answers "hello".
     */
    private static HttpServer httpServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/echo")
                    ? (exchange.getRequestHeaders().getFirst("X-Token") + ":" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
                    : "hello".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/short")) {
                // The header announces 10 bytes while the body is only the 5 bytes of "hello", so
                // a reader that trusts it finds the body short.
                exchange.getResponseHeaders().set("x-amz-meta-dragondisk-content-length", "10");
            }
            // "/created" is the only path with a non-200 status. The body length is known in
            // advance, so the response goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(path.equals("/created") ? 201 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void httpGetAndPostReachTheEngineInChunks() throws Exception {
        HttpServer server = httpServer();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // "hello" is 5 bytes, giving ALGetSize 0 5 and hex 68 65 6c 6c 6f. An empty ALReadBody
            // follows and ends the body.
            ALAndroid.GetHttp(base + "/file", 0);
            Device.awaitEngine(from, "ALSetStatusCode 0 200");
            Device.awaitEngine(from, "ALGetSize 0 5");
            Device.awaitEngine(from, "ALReadBody 0 68656c6c6f");
            awaitExactly("ALReadBody 0 ");

            // The header block is CRLF-separated "Name: value" lines. The echo body "t1:ab"
            // arrives as hex 74 31 3a 61 62.
            ALAndroid.PostHttp(base + "/echo", "X-Token: t1\r\nContent-Type: text/plain".getBytes(StandardCharsets.UTF_8),
                    "ab".getBytes(StandardCharsets.UTF_8), 1);
            Device.awaitEngine(from, "ALReadBody 1 74313a6162");
            awaitExactly("ALReadBody 1 ");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpFailuresRaiseErrors() throws Exception {
        HttpServer server = httpServer();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            ALAndroid.GetHttp(base + "/short", 2);
            // The size still comes from the header (10). Because only 5 bytes arrive, the request
            // ends in error -1 rather than a final empty chunk.
            Device.awaitEngine(from, "ALGetSize 2 10");
            Device.awaitEngine(from, "ALRaiseError 2 -1");

            ALAndroid.GetHttp(base + "/created", 3);
            Device.awaitEngine(from, "ALSetStatusCode 3 201");
            // The 201 status is passed on first and then raised as an error code, so in these
            // cases only 200 leads to a clean read.
            Device.awaitEngine(from, "ALRaiseError 3 201");

            // Once the server has stopped, the connection cannot be made, and the engine gets -10
            // for that request id.
            server.stop(0);
            ALAndroid.GetHttp(base + "/file", 4);
            Device.awaitEngine(from, "ALRaiseError 4 -10");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webSocketEventsReachTheEngineWithTheSocketsIndex() throws Exception {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // On open the server sends one text frame and then one binary frame, so the client
                // sees both message kinds in order.
                conn.send("hi");
                conn.send(ByteBuffer.wrap(new byte[] {1, 2, 3}));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                // Any text from the client makes the server close the connection, which is how
                // "bye" later triggers OnClose.
                conn.close();
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        server.start();
        try {
            // getPort stays 0 until the server has bound, so the URL is built only after that.
            Device.await(() -> server.getPort() > 0);
            ALWebSocketClient socket = ALAndroid.CreateWebSocket("ws://localhost:" + server.getPort());
            int index = socket.GetIndex();
            // CreateWebSocket registers the client under its index, and GetWebSocket looks it up
            // there.
            assertSame(socket, ALAndroid.GetWebSocket(index));
            assertTrue(socket.connectBlocking());
            Device.awaitEngine(from, "ALWebSocketOnOpen " + index);
            Device.awaitEngine(from, "ALWebSocketOnStringMessage " + index + " hi");
            // The bytes 1, 2, 3 reach the engine as the hex text 010203.
            awaitExactly("ALWebSocketOnByteMessage " + index + " 010203");

            socket.send("bye");
            Device.awaitEngine(from, "ALWebSocketOnClose " + index);
            // After closing, the index is free again, and the next CreateWebSocket receives the
            // same one.
            assertNull(ALAndroid.GetWebSocket(index));
            // Nothing listens on port 1, so the connect below fails and the error is reported
            // under the reused index.
            assertEquals(index, ALAndroid.CreateWebSocket("ws://localhost:1").GetIndex());
            ALWebSocketClient refused = ALAndroid.GetWebSocket(index);
            refused.connect();
            Device.awaitEngine(from, "ALWebSocketOnError " + index);
        } finally {
            server.stop();
        }
    }

    @Test
    public void systemPathsAndWakeLock() {
        assertEquals(activity.getCacheDir().getPath(), ALAndroid.GetSystemPath(activity, 0));
        assertEquals(activity.getFilesDir().getPath(), ALAndroid.GetSystemPath(activity, 1));
        assertEquals(Environment.getDownloadCacheDirectory().getPath(), ALAndroid.GetSystemPath(activity, 2));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ALAndroid.GetSystemPath(activity, 3));
        assertEquals(activity.getExternalCacheDir().getPath(), ALAndroid.GetSystemPath(activity, 4));
        // Index 5 gives an empty string and index 6 gives null, so callers must tell "no path"
        // apart from "unknown index".
        assertEquals("", ALAndroid.GetSystemPath(activity, 5));
        assertNull(ALAndroid.GetSystemPath(activity, 6));

        ALAndroid.WakeLock(activity, true);
        // Two enabling calls followed by one disabling call leave the lock released, so repeated
        // enabling needs no matching releases.
        ALAndroid.WakeLock(activity, true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ALAndroid.WakeLock(activity, false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void deviceInfo() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            assertEquals("ja", ALAndroid.GetLanguage());
            assertEquals("JP", ALAndroid.GetCountry());
        } finally {
            // The default locale is restored in finally so that later tests in the same JVM are
            // not run under Japan's locale.
            Locale.setDefault(before);
        }
        assertEquals(Build.VERSION.RELEASE, ALAndroid.GetOSVersion());
        assertEquals(Build.MANUFACTURER, ALAndroid.GetManufacturer());
        assertEquals(Build.MODEL, ALAndroid.GetModel());
        // Matches the fixed 48 kHz that host.OutputSampleRate gives for the primary output.
        assertEquals(48000, ALAndroid.GetDefaultSampleRate(activity));
    }

    @Test
    public void browserAndMailerOpen() {
        ALAndroid.OpenBrowser(activity, "https://example.com/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        assertTrue(ALAndroid.OpenMailer(activity, "Hello", "to@example.com", "Body", "a@example.com,b@example.com", ""));
        // The mail intent is wrapped in a chooser, so the SEND intent sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"to@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertFalse(mail.hasExtra(Intent.EXTRA_BCC));
        // A mailto: selector limits the choice to mail apps while the intent itself stays
        // ACTION_SEND.
        assertEquals("mailto:", mail.getSelector().getDataString());
    }

    @Test
    public void vibrateConvertsFramesToMilliseconds() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        ALAndroid.Vibrate(30);
        // 30 frames become 500 ms, which is 30 / 60 * 1000 at 60 frames per second.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        ALAndroid.Vibrate(0);
        // Zero frames still give 1 ms instead of 0.
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void embeddedBrowserAppearsAndGoes() {
        ALNativeBrowser.CreateBrowser(activity, 10, 20, 300, 400, "https://example.com/board");
        // The WebView is added through the main looper, so it appears only once that looper has
        // run.
        Device.await(() -> Device.view(WebView.class) != null);
        WebView webView = Device.view(WebView.class);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) webView.getLayoutParams();
        // The x and y arguments become the AbsoluteLayout position; the width and height are not
        // checked here.
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals("https://example.com/board", shadowOf(webView).getLastLoadedUrl());
        ALNativeBrowser.ReleaseBrowser();
        Device.await(() -> Device.view(WebView.class) == null);
    }

    @Test
    public void textInputKeepsItsRules() {
        int id = ALNativeEdit.CreateTextInput(activity, 0, 0, 200, 40, "name", 0xff000000, 16);
        Device.await(() -> ALNativeEdit.GetEditText(id) != null);
        EditText edit = ALNativeEdit.GetEditText(id);
        assertSame(edit, Device.view(EditText.class));

        edit.setText("abc");
        assertEquals("abc", ALNativeEdit.GetTextInput(id));
        // An emoji (a surrogate pair), the euro sign and the pound sign are each rejected: the
        // field reverts to "abc", and so does the value the engine reads.
        for (String refused : new String[] {"abc\uD83D\uDE00", "abc\u20AC", "abc\u00A3"}) {
            edit.setText(refused);
            assertEquals("abc", edit.getText().toString());
            assertEquals("abc", ALNativeEdit.GetTextInput(id));
        }
        edit.setText("ab");
        assertEquals("ab", ALNativeEdit.GetTextInput(id));

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        // A newline is refused as well, and it ends the input: the text reverts to the previous
        // "ab" and the soft keyboard is hidden.
        edit.setText("abd\n");
        assertEquals("ab", edit.getText().toString());
        assertEquals("ab", ALNativeEdit.GetTextInput(id));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        ALNativeEdit.ReleaseTextInput(id);
        Device.await(() -> Device.view(EditText.class) == null);
        // A released id is handed out again, and the new field starts empty, not with the old
        // text.
        assertEquals(id, ALNativeEdit.CreateTextInput(activity, 0, 0, 200, 40, "", 0, 16));
        Device.await(() -> ALNativeEdit.GetEditText(id) != null);
        assertEquals("", ALNativeEdit.GetTextInput(id));
        ALNativeEdit.ReleaseTextInput(id);

        // Released before the UI thread built it: no view is left behind.
        int early = ALNativeEdit.CreateTextInput(activity, 0, 0, 200, 40, "", 0, 16);
        ALNativeEdit.ReleaseTextInput(early);
        // Runs the UI work that CreateTextInput posted, to show that it builds nothing for an id
        // already released.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.view(EditText.class));
        assertNull(ALNativeEdit.GetEditText(early));
    }

    @Test
    public void moviePlaysPausesStopsAndSeeks() {
        String url = "https://example.com/opening.mp4";
        // Registers a 60 s duration for the URL with no preparation delay, so the shadow player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ALNativeMovie.OpenUrl(url);
        // Play is requested before there is a view or surface. It is held until the surface
        // exists, which is why IsReady stays false until giveSurface.
        ALNativeMovie.PlayMovie();
        ALNativeMovie.ShowMovie(activity, 0, 0, 640, 360);
        Device.await(() -> Device.view(ALNativeMovie.class) != null);
        assertFalse(ALNativeMovie.IsReady());
        Device.giveSurface(Device.view(ALNativeMovie.class), 640, 360);

        assertTrue(ALNativeMovie.IsReady());
        assertTrue(ALNativeMovie.IsPlayMovie());
        // From here the player refuses a call in a wrong state, as a device's does.
        shadowOf(ALNativeMovie.GetMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(60000, ALNativeMovie.GetLengthMilliSecond());
        // Advances the shadow clock by 2 s while playing, so the position reads 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, ALNativeMovie.GetCurrentMilliSecond());

        controller.pause();
        // Pausing the activity pauses the movie.
        assertTrue(ALNativeMovie.IsPauseMovie());
        controller.resume();
        // After resume the surface is handed over again, and the movie leaves the paused state and
        // is ready again.
        Device.giveSurface(Device.view(ALNativeMovie.class), 640, 360);
        assertFalse(ALNativeMovie.IsPauseMovie());
        assertTrue(ALNativeMovie.IsReady());

        ALNativeMovie.Seek(30000);
        // The seek completes through the main looper, so the position reads 30000 ms only after it
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, ALNativeMovie.GetCurrentMilliSecond());
        ALNativeMovie.SetVolume(1);
        assertEquals(1f, shadowOf(ALNativeMovie.GetMediaPlayer()).getLeftVolume(), 0f);
        ALNativeMovie.StopMovie();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping rewinds to 0 and reports the movie as paused.
        assertEquals(0, ALNativeMovie.GetCurrentMilliSecond());
        assertTrue(ALNativeMovie.IsPauseMovie());

        ALNativeMovie.HideMovie();
        Device.await(() -> Device.view(ALNativeMovie.class) == null);
        // HideMovie releases the player, after which the length reads 0.
        assertNull(ALNativeMovie.GetMediaPlayer());
        assertEquals(0, ALNativeMovie.GetLengthMilliSecond());

        // A movie that cannot be opened is never ready, and a play request waits.
        String missing = "https://example.com/missing.mp4";
        // setDataSource on this URL throws, so the player never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ALNativeMovie.OpenUrl(missing);
        ALNativeMovie.ShowMovie(activity, 0, 0, 640, 360);
        Device.await(() -> Device.view(ALNativeMovie.class) != null);
        Device.giveSurface(Device.view(ALNativeMovie.class), 640, 360);
        assertFalse(ALNativeMovie.IsReady());
        ALNativeMovie.PlayMovie();
        assertFalse(ALNativeMovie.GetMediaPlayer().isPlaying());
        ALNativeMovie.HideMovie();
        Device.await(() -> Device.view(ALNativeMovie.class) == null);
    }
}
