/*
 * Drives the modules from a script file named by the script system property, echoing each line and
 * printing every event and callback answer. The first word of a line picks an action: wait
 * advances the main looper; clipboard, referrer and focus feed system inputs; destroy ends the
 * host; any other word is read as Module.method followed by space-separated arguments. Before a
 * playFromUrl call, load registers how that URL behaves, and the create listener keeps the newest
 * player in device so a failed file can be reported on it.
 */
package com.seldedex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** The README's example: React Native's and the system's part for the script named by -Dscript. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private ShadowMediaPlayer device;

    @Test public void run() throws Exception {
        Host host = new Host() {
            @Override public void emit(String eventName, Object data) {
                System.out.println("event " + eventName + " " + data);
            }
        };
        Context context = host.context;
        // EMULATE makes calls made in a wrong state behave as on a real player instead of passing
        // silently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> (device = shadow).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Splitting at the first space only keeps the arguments together. For example,
            // RNAudioPlayer.skip 2 gives the command RNAudioPlayer.skip and rest 2, and a blank
            // line gives an empty command.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + line);
            switch (words[0]) {
                case "":
                    break;
                case "wait":
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                    break;
                case "clipboard":
                    ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, rest));
                    break;
                case "referrer":
                    context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", rest));
                    shadowOf(getMainLooper()).idle();
                    break;
                case "focus":
                    shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                            .getLastAudioFocusRequest().listener.onAudioFocusChange(Integer.parseInt(rest));
                    break;
                case "destroy":
                    host.context.onHostDestroy();
                    break;
                default:
                    call(host.modules.get(words[0].split("\\.")[0]), words[0], rest.isEmpty() ? new String[0] : rest.split(" "));
            }
        }
    }

    /** Calls the @ReactMethod as JS would, with a callback that prints what comes back. */
    private void call(NativeModule module, String name, String[] args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            // Matching on the dot plus the method name ignores the module prefix, and every
            // annotated method with that name is invoked.
            if (name.endsWith("." + method.getName()) && method.isAnnotationPresent(ReactMethod.class)) {
                Object[] values = new Object[args.length + 1];
                for (int i = 0; i < args.length; i++) {
                    // Parameters of type int are parsed, and all others get the raw string; the
                    // last slot holds the printing callback.
                    values[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(args[i]) : args[i];
                }
                values[args.length] = (Callback) answer -> System.out.println(name + " -> " + Arrays.toString(answer));
                // load must run before the invoke so that the player finds the registered media
                // info or exception when the URL is set; calls other than playFromUrl never touch
                // it.
                boolean audio = !name.endsWith(".playFromUrl") || load(args[0]);
                method.invoke(module, values);
                if (!audio) {
                    // Only a file that exists but is not audio reaches here, and the error is
                    // raised on the newest player after playFromUrl has created it.
                    device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                }
            }
        }
    }

    /** The device: a WAV file plays for its real length, a file that is not audio fails, a missing one is refused. */
    private boolean load(String url) throws Exception {
        File file = new File(Uri.parse(url).getPath());
        DataSource source = DataSource.toDataSource(url);
        if (!file.exists()) {
            // A missing file still returns true, so only the registered exception reports it.
            ShadowMediaPlayer.addException(source, new FileNotFoundException(url));
            return true;
        }
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(file)) {
            // The length in ms is frames times 1000 over the frame rate, e.g. 88200 frames at
            // 44100 Hz give 2000; preparation then takes 50 ms.
            int ms = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 50));
            return true;
        } catch (UnsupportedAudioFileException e) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(0, -1));
            return false;
        }
    }
}
