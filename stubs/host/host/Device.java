package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import jp.co.welletro.ALActivity;

/**
 * The device's part that Robolectric skips: it starts an activity as Android does, gives surface
 * views the surface that the window system would make, and reads the engine stand-in's log, which
 * it empties once a run.
 */
public final class Device {
    public static final Path ENGINE_LOG = Paths.get(System.getenv("WELLETRO_ENGINE_LOG"));

    static {
        try {
            Files.deleteIfExists(ENGINE_LOG);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Device() {
    }

    /** Builds the activity and waits until its 1 s timer has added the engine's surface view. */
    public static <T extends ALActivity> ActivityController<T> start(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        await(() -> ALActivity._AbsoluteLayout.getChildCount() > 0);
        return controller;
    }

    /** The first view of that type in the engine's layout. */
    public static <V extends View> V view(Class<V> viewClass) {
        for (int i = 0; i < ALActivity._AbsoluteLayout.getChildCount(); i++) {
            View child = ALActivity._AbsoluteLayout.getChildAt(i);
            if (viewClass.isInstance(child)) {
                return viewClass.cast(child);
            }
        }
        return null;
    }

    /** Creates the view's surface and reports its size, as the window system does. */
    public static void giveSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // The format is always RGBA_8888 here, while Android passes the format the view asked for.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The engine log's lines. */
    public static List<String> engineLog() {
        try {
            return Files.readAllLines(ENGINE_LOG);
        } catch (NoSuchFileException e) {
            return Collections.emptyList();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the engine to get a line that starts so, after the first {@code from} lines of its log. */
    public static void awaitEngine(int from, String line) {
        await(() -> {
            List<String> lines = engineLog();
            return lines.subList(Math.min(from, lines.size()), lines.size()).stream().anyMatch(l -> l.startsWith(line));
        });
    }
}
