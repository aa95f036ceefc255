/*
 * Stand-in for the phone's microphone, used by every Robolectric run (robolectric.properties
 * registers it). Robolectric's MediaRecorder keeps its settings and states but writes no file; this
 * one, at stop, writes into the output file the bytes of the sound file that the system property
 * "mic" names, as what the microphone heard. With no such property it writes nothing.
 */
package stubs;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String heard = System.getProperty("mic");
        if (heard == null) return;
        try {
            Files.copy(Path.of(heard), Path.of(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
