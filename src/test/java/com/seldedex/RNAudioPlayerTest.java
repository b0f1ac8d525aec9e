/*
 * Exercises RNAudioPlayer through a Host under Robolectric, with ShadowMediaPlayer standing in for
 * the device and main-looper idling standing in for time. Each test gets a fresh host and player,
 * and the shared URL is registered as a 5000 ms track. The create listener keeps the newest player
 * in device so that state, volume and playback can be checked. Callback answers are read as an
 * error slot followed by a result.
 */
package com.seldedex;

import static android.os.Looper.getMainLooper;
import static com.seldedex.Host.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.seldedex.audio_player.RNAudioPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RNAudioPlayerTest {
    private static final String URL = "http://media.test/track.mp3";
    private final Host host = new Host();
    private final RNAudioPlayer player = (RNAudioPlayer) host.modules.get("RNAudioPlayer");
    private final ShadowAudioManager focus = shadowOf((AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE));
    /**
     * The track is 5000 ms long and ready 100 ms after preparing starts, which is why play waits
     * 100 ms.
     */
    private final ShadowMediaPlayer.MediaInfo track = new ShadowMediaPlayer.MediaInfo(5000, 100);
    private ShadowMediaPlayer device;

    @Before public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), track);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> (device = shadow).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private void play() {
        answers("preparing", cb -> player.playFromUrl(URL, cb));
        wait(100);
    }

    private static void answers(Object value, Consumer<Callback> call) {
        assertArrayEquals(new Object[] {null, value}, answer(call));
    }

    private static void wait(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void hostLoadsBothModules() {
        assertEquals("FingerprintHandler", host.modules.get("FingerprintHandler").getName());
        assertEquals("RNAudioPlayer", player.getName());
    }

    @Test public void playFromUrlStartsTheTrackOrAnswersWhyNot() {
        play();
        assertEquals("start", host.events.get("trackStart"));
        assertTrue(device.isReallyPlaying());
        answer(player::pause);
        play();
        assertTrue(device.isReallyPlaying());
        Object[] refused = answer(cb -> player.playFromUrl("http://media.test/unknown.mp3", cb));
        assertTrue(((WritableMap) refused[0]).toHashMap().containsKey("message"));
    }

    @Test public void durationAndCurrentTimeInWholeSeconds() {
        play();
        wait(2500);
        // After 100 ms of preparing and 2500 ms of play the position is 2.5 s, reported truncated
        // as 2; the 5000 ms length gives 5.
        answers(5, player::duration);
        answers(2, player::currentTime);
    }

    @Test public void skipMovesThePosition() {
        play();
        wait(1200);
        // Skip is relative: about 1.2 s plus 2 s lands near 3.2 s, which currentTime reports as 3
        // once the seek settles.
        answers(true, cb -> player.skip(2, cb));
        wait(10);
        answers(3, player::currentTime);
    }

    @Test public void pauseGivesUpFocusAndContinuePlayAsksAgain() {
        play();
        answer(player::pause);
        assertFalse(device.isReallyPlaying());
        // Pausing abandons focus for the module itself, and continuing makes a new focus request
        // rather than reusing the first.
        assertSame(player, focus.getLastAbandonedAudioFocusListener());
        ShadowAudioManager.AudioFocusRequest first = focus.getLastAudioFocusRequest();
        answers(true, player::continuePlay);
        assertTrue(device.isReallyPlaying());
        assertNotSame(first, focus.getLastAudioFocusRequest());
        assertSame(player, focus.getLastAudioFocusRequest().listener);
    }

    @Test public void isPlayingTellsPreparingPlayingAndPaused() {
        answer(cb -> player.playFromUrl(URL, cb));
        // Before the 100 ms preparation ends, isPlaying answers the string preparing rather than a
        // boolean.
        answers("preparing", player::isPlaying);
        wait(100);
        answers(true, player::isPlaying);
        answer(player::pause);
        answers(false, player::isPlaying);
    }

    @Test public void stopAndHostDestroyReleaseThePlayer() {
        play();
        answers(true, player::stop);
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        play();
        // Host destruction reaches the module as a lifecycle listener and releases the second
        // player just as stop did.
        host.context.onHostDestroy();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test public void theEndAndErrorsOfATrackAreSent() {
        play();
        wait(5000);
        // Reaching the 5000 ms end sends trackEnd and leaves the player released.
        assertEquals("stop", host.events.get("trackEnd"));
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        // The error is added to the shared track info, so the next play hits it 1000 ms in, with
        // what 100 and extra -1004 sent as a nested map.
        track.scheduleErrorAtOffset(1000, 100, -1004);
        play();
        wait(1000);
        assertEquals(Map.of("error", Map.of("what", 100, "extra", -1004)),
                ((WritableMap) host.events.get("audioError")).toHashMap());
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test public void audioFocusChanges() {
        answer(cb -> player.playFromUrl(URL, cb));
        // These two focus changes arrive while the track is still preparing.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        wait(100);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume without pausing. A transient loss then pauses without telling
        // JS, and regaining focus resumes at full volume.
        assertTrue(device.getLeftVolume() < 1.0f && device.getLeftVolume() > 0f);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(device.isReallyPlaying());
        assertNull(host.events.get("lostFocus"));
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(device.isReallyPlaying());
        assertEquals(1.0f, device.getLeftVolume(), 0f);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(device.isReallyPlaying());
        // Only a permanent loss tells JS, with lostFocus set to pause, and gives up the focus
        // request.
        assertEquals("pause", host.events.get("lostFocus"));
        assertSame(player, focus.getLastAbandonedAudioFocusListener());
    }

    @Test public void callsWithNoPlayer() {
        // With no player created, queries answer zero or false, and a focus loss sends no event.
        answers(0, player::duration);
        answers(0, player::currentTime);
        answers(false, cb -> player.skip(5, cb));
        answers(false, player::isPlaying);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(host.events.get("lostFocus"));
    }
}
