/*
 * Runs the engine host through MainActivity in Robolectric and reads what reaches the engine from
 * Device.engineLog. run() starts the activity, gives its engine view a 1280x720 surface, and waits
 * for the engine's startup lines. Each test then drives lifecycle, touch, key, back-button and
 * window calls and waits for the matching log lines. The back-button and navigation settings are
 * static, so the @After method restores them for the next test.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galratix.games.oshirore.gpcommon.MainActivity;

import host.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The engine host, through MainActivity as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class EngineHostTest {
    /**
     * Log size before the engine started, so waits only match lines written during the current
     * test.
     */
    private int from;

    /** Starts MainActivity and gives its engine view a surface; the engine then runs frames. */
    private ActivityController<MainActivity> run() {
        from = Device.engineLog().size();
        ActivityController<MainActivity> controller = Device.start(MainActivity.class);
        // The engine does not initialize until its view has a surface; ALSetPadEnable marks the
        // end of startup.
        Device.giveSurface(Device.view(ALSurfaceView.class), 1280, 720);
        Device.awaitEngine(from, "ALSetPadEnable");
        return controller;
    }

    private static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @After
    public void restoreBackButton() {
        // These settings are static and would otherwise carry over into later tests.
        ALActivity.SetEnableBackButton(false);
        ALActivity.UseBackConfirm(true);
        ALActivity.SetDispNavigation(false);
    }

    @Test
    public void startInitializesTheEngineOnceAndRunsFrames() {
        run();
        Device.awaitEngine(from, "ALSetScreenSize");
        assertTrue(Device.engineLog().contains("ALInit activity surface 0"));
        assertTrue(Device.engineLog().contains("ALProcess activity 0"));
        assertTrue(ALSurfaceView._InitComplete);
        // Initialization runs once per start, however many frames follow.
        assertEquals(1, Device.engineLog().stream().filter(line -> line.startsWith("ALInit")).count());
    }

    @Test
    public void pauseStopsTheEngineAndResumeRestartsIt() {
        ActivityController<MainActivity> controller = run();
        // A native text input is focusable in touch mode while the engine runs.
        int edit = ALNativeEdit.CreateTextInput(controller.get(), 0, 0, 100, 20, "", 0, 12);
        Device.await(() -> ALNativeEdit.GetEditText(edit) != null);
        assertTrue(ALNativeEdit.GetEditText(edit).isFocusableInTouchMode());

        // Pausing stops the engine and its sound; the log size is recorded so the resume lines are
        // matched only after it.
        controller.pause();
        Device.awaitEngine(from, "ALOnDestroy");
        Device.awaitEngine(from, "ALOnSoundPause");
        int paused = Device.engineLog().size();
        controller.resume();
        Device.awaitEngine(paused, "ALOnRestart surface");
        Device.awaitEngine(paused, "ALOnSoundResume");
        // After pause and resume the input is no longer focusable in touch mode.
        assertFalse(ALNativeEdit.GetEditText(edit).isFocusableInTouchMode());
        ALNativeEdit.ReleaseTextInput(edit);
    }

    @Test
    public void touchesReachTheEngineForEachPointer() {
        MainActivity activity = run().get();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15, 25, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 15, 25, 0));
        // Each ALSetTouch line holds pointer id, x, y, and 1 while the pointer is down or 0 once
        // it is up.
        Device.awaitEngine(from, "ALSetTouch 0 10 20 1");
        Device.awaitEngine(from, "ALSetTouch 0 15 25 1");
        Device.awaitEngine(from, "ALSetTouch 0 15 25 0");

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 31;
        at[0].y = 41;
        at[1].x = 51;
        at[1].y = 61;
        // A pointer-up for index 1 reports pointer 1 at 51,61 as lifted, while pointer 0 at 31,41
        // is still reported down.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 12, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Device.awaitEngine(from, "ALSetTouch 1 51 61 0");
        assertTrue(Device.engineLog().contains("ALSetTouch 0 31 41 1"));
    }

    @Test
    public void keysAndGamepadReachTheEngine() {
        InputManager inputManager = (InputManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_SERVICE);
        // A device with gamepad and joystick sources makes the engine see a pad, shown by
        // ALSetPadEnable 1.
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        MainActivity activity = run().get();
        Device.awaitEngine(from, "ALSetPadEnable 1");

        press(activity, KeyEvent.KEYCODE_MENU);
        // Pad keys are consumed by the activity; the log records the values 8 and 262144 with 1
        // for down and 0 for up.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE)));
        Device.awaitEngine(from, "ALSetButton 1 1");
        Device.awaitEngine(from, "ALSetButton 1 0");
        Device.awaitEngine(from, "ALSetPad 8 1");
        Device.awaitEngine(from, "ALSetPad 262144 0");
    }

    @Test
    public void backAsksBeforeFinishingWhenConfirmIsOn() {
        MainActivity activity = run().get();
        // Back is off by default; once enabled, a press reaches the engine as button 2 and shows a
        // confirm dialog.
        ALActivity.SetEnableBackButton(true);

        press(activity, KeyEvent.KEYCODE_BACK);
        Device.awaitEngine(from, "ALSetButton 2 0");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining keeps the activity open; a second press shows a new dialog, and confirming
        // finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.await(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        press(activity, KeyEvent.KEYCODE_BACK);
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(activity::isFinishing);
    }

    @Test
    public void backFinishesWithoutConfirmAndDoesNothingWhenOff() {
        MainActivity activity = run().get();
        press(activity, KeyEvent.KEYCODE_BACK);
        // With back off, the press neither finishes the activity nor shows a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        ALActivity.SetEnableBackButton(true);
        // With confirmation off, back finishes the activity at once.
        ALActivity.UseBackConfirm(false);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appInfoComesFromThePackage() throws Exception {
        MainActivity activity = Device.start(MainActivity.class).get();
        // Version code, name and last update time are read from the installed package.
        assertEquals(1, activity.GetVersionCode());
        assertEquals("1.0", activity.GetVersionName());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime,
                activity.GetBuildDateTime());
    }

    @Test
    public void extraViewAndNavigationSettings() {
        MainActivity activity = Device.start(MainActivity.class).get();
        // Showing the extra view sets its static flag and hides the navigation bar.
        activity.SetDispExtraView(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ALActivity._ExtraViewDisp);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // With navigation display on, the next start leaves the navigation bar visible.
        ALActivity.SetDispNavigation(true);
        MainActivity withNavigation = Device.start(MainActivity.class).get();
        assertEquals(0, withNavigation.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void terminateFinishesTheActivity() {
        MainActivity activity = run().get();
        // Terminating the engine finishes the host activity.
        ALSurfaceView.ALTerminate();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idStringsServeTheAppsStringsAndErrForOthers() {
        MainActivity activity = Device.start(MainActivity.class).get();
        assertEquals("YOUR_ACHIEVEMENT_3_ID", activity.getIDString("achievement_3"));
        assertEquals("YOUR_APP_ID", activity.getIDString("app_id"));
        // An id without a mapping returns the error value.
        assertEquals("error-id", activity.getIDString("app_name"));
    }
}
