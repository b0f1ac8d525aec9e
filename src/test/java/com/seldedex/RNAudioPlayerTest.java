package com.seldedex;

import static android.os.Looper.getMainLooper;
import static com.seldedex.Host.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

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

@RunWith(RobolectricTestRunner.class)
public class RNAudioPlayerTest {
    private static final String URL = "http://media.test/track.mp3";
    private final Host host = new Host();
    private final RNAudioPlayer player = (RNAudioPlayer) host.modules.get("RNAudioPlayer");
    private final ShadowAudioManager audioManager =
            shadowOf((AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE));
    private final ShadowMediaPlayer.MediaInfo track = new ShadowMediaPlayer.MediaInfo(5000, 100);
    private ShadowMediaPlayer device;

    @Before public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), track);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> device = shadow);
    }

    private void play() {
        assertArrayEquals(new Object[] {null, "preparing"}, answer(cb -> player.playFromUrl(URL, cb)));
        wait(100);
    }

    private static void wait(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void hostLoadsBothModules() {
        assertEquals("FingerprintHandler", host.modules.get("FingerprintHandler").getName());
        assertEquals("RNAudioPlayer", player.getName());
    }

    @Test public void playFromUrlPreparesThenStartsTheTrack() {
        play();
        assertEquals("start", host.events.get("trackStart"));
        assertTrue(device.isReallyPlaying());
    }

    @Test public void aRefusedSourceAnswersWithItsMessage() {
        Object[] answer = answer(cb -> player.playFromUrl("http://media.test/unknown.mp3", cb));
        assertEquals(1, answer.length);
        assertTrue(((WritableMap) answer[0]).toHashMap().containsKey("message"));
        assertNull(host.events.get("trackStart"));
    }

    @Test public void durationAndCurrentTimeInWholeSeconds() {
        play();
        wait(2500);
        assertArrayEquals(new Object[] {null, 5}, answer(player::duration));
        assertArrayEquals(new Object[] {null, 2}, answer(player::currentTime));
    }

    @Test public void skipMovesThePosition() {
        play();
        wait(1200);
        assertArrayEquals(new Object[] {null, true}, answer(cb -> player.skip(2, cb)));
        wait(10);
        assertArrayEquals(new Object[] {null, 3}, answer(player::currentTime));
    }

    @Test public void pauseGivesUpFocusAndContinuePlayAsksAgain() {
        play();
        answer(player::pause);
        assertFalse(device.isReallyPlaying());
        assertSame(player, audioManager.getLastAbandonedAudioFocusListener());
        ShadowAudioManager.AudioFocusRequest first = audioManager.getLastAudioFocusRequest();
        assertArrayEquals(new Object[] {null, true}, answer(player::continuePlay));
        assertTrue(device.isReallyPlaying());
        assertNotSame(first, audioManager.getLastAudioFocusRequest());
        assertSame(player, audioManager.getLastAudioFocusRequest().listener);
    }

    @Test public void isPlayingTellsPreparingPlayingAndPaused() {
        answer(cb -> player.playFromUrl(URL, cb));
        assertArrayEquals(new Object[] {null, "preparing"}, answer(player::isPlaying));
        wait(100);
        assertArrayEquals(new Object[] {null, true}, answer(player::isPlaying));
        answer(player::pause);
        assertArrayEquals(new Object[] {null, false}, answer(player::isPlaying));
    }

    @Test public void stopAndHostDestroyReleaseThePlayer() {
        play();
        assertArrayEquals(new Object[] {null, true}, answer(player::stop));
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        play();
        host.context.onHostDestroy();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        assertArrayEquals(new Object[] {null, 0}, answer(player::duration));
    }

    @Test public void theEndOfATrackIsSentAndReleasesThePlayer() {
        play();
        wait(5000);
        assertEquals("stop", host.events.get("trackEnd"));
        assertArrayEquals(new Object[] {null, false}, answer(player::isPlaying));
    }

    @Test public void aPlayerErrorIsSentWithWhatAndExtra() {
        track.scheduleErrorAtOffset(1000, 100, -1004);
        play();
        wait(1000);
        assertEquals(Map.of("error", Map.of("what", 100, "extra", -1004)),
                ((WritableMap) host.events.get("audioError")).toHashMap());
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test public void audioFocusChanges() {
        play();
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(device.getLeftVolume() < 1.0f && device.getLeftVolume() > 0f);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(device.isReallyPlaying());
        assertNull(host.events.get("lostFocus"));
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(device.isReallyPlaying());
        assertEquals(1.0f, device.getLeftVolume(), 0f);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(device.isReallyPlaying());
        assertEquals("pause", host.events.get("lostFocus"));
        assertSame(player, audioManager.getLastAbandonedAudioFocusListener());
    }

    @Test public void callsWithNoPlayer() {
        assertArrayEquals(new Object[] {null, 0}, answer(player::duration));
        assertArrayEquals(new Object[] {null, 0}, answer(player::currentTime));
        assertArrayEquals(new Object[] {null, false}, answer(cb -> player.skip(5, cb)));
        assertArrayEquals(new Object[] {null, false}, answer(player::isPlaying));
        assertArrayEquals(new Object[] {null, true}, answer(player::stop));
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(host.events.get("lostFocus"));
    }
}
