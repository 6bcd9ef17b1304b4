package host;

import com.galratix.games.oshirore.gpcommon.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.welletro.ALSurfaceView;

/**
 * Starts the app on this machine under Robolectric: the game's server stand-in, then MainActivity
 * as Android launches it, with a surface for its engine view; after a few seconds it prints what
 * the engine stand-in got. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        GameServer server = GameServer.atAppEndpoint();
        try {
            Device.start(MainActivity.class);
            Device.giveSurface(Device.view(ALSurfaceView.class), 1280, 720);
            Device.await(() -> ALSurfaceView._InitComplete);
            Thread.sleep(3000);
        } finally {
            server.stop();
        }
        System.out.println("engine log (" + Device.ENGINE_LOG + "):");
        Device.engineLog().forEach(System.out::println);
    }
}
