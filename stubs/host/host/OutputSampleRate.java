package host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's part that Robolectric leaves out: its audio output has no sample rate, so this
 * host gives the common 48 kHz.
 */
@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class OutputSampleRate extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        // This rate is fixed here; a device reports its own.
        return 48000;
    }
}
