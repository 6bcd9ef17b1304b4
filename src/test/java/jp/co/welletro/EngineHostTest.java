package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galratix.games.oshirore.gpcommon.MainActivity;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineHostTest {
    @Test
    public void startRunsTheEngineOnTheSurface() {
        int from = Device.engineLog().size();
        MainActivity activity = Device.start(MainActivity.class).get();
        Device.giveSurface(Device.view(ALSurfaceView.class), 1280, 720);
        Device.awaitEngine(from, "ALSetScreenSize 1280 720");
        Device.await(() -> ALSurfaceView._InitComplete);
        System.err.println(Device.engineLog());
    }
}
