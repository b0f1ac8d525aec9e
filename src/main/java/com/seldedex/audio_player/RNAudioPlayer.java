/*
 * Wraps one Android MediaPlayer as the React Native module "RNAudioPlayer". JS calls playFromUrl
 * to load a URL and prepare it in the background; onPrepared then starts playback. Completion,
 * errors and focus changes are pushed to JS as device events. The mediaPlayer field is null
 * whenever no track is loaded, because stopPlayer releases the player and clears the field, and
 * isPrepared gates what focus changes and isPlaying may do. Audio focus is requested when a player
 * is created or playback continues, and abandoned on pause, stop or permanent focus loss; every
 * ReactMethod answers through its callback as (error, value).
 */
package com.seldedex.audio_player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.concurrent.TimeUnit;

public class RNAudioPlayer extends ReactContextBaseJavaModule implements LifecycleEventListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {
    static final String LOG_TAG = "AudioPlayer";
    private static final int MAX_VOLUME = 100;
    public static final String EVENT_PROP_WHAT="what";
    public static final String EVENT_PROP_EXTRA="extra";
    public static final String EVENT_PROP_ERROR="error";
    public static final String EVENT_PROP_AUDIO_ERROR="audioError";
    public static final String EVENT_PROP_TRACK_START="trackStart";
    public static final String EVENT_PROP_TRACK_END="trackEnd";
    public static final String EVENT_PROP_LOST_FOCUS="lostFocus";
    MediaPlayer mediaPlayer = null;
    AudioManager mAudioManager = null;
    ReactContext mReactContext = null;
    /**
     * False from each playFromUrl until onPrepared fires, and reset by stopPlayer; while false,
     * focus gain and transient loss leave the player alone and isPlaying answers "preparing".
     */
    Boolean isPrepared = false;

    /**
     * Registering as lifecycle listener lets onHostDestroy release the player; the AudioManager
     * comes from the application context and is used for every focus request.
     */
    public RNAudioPlayer(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
        this.mReactContext.addLifecycleEventListener(this);
        this.mAudioManager = (AudioManager) this.mReactContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Releases the player and gives up focus when the host is destroyed, so audio does not outlive
     * the React host.
     */
    @Override public void onHostDestroy() {
        stopPlayer();
    }
    @Override public void onAudioFocusChange(int focus) {
        String focuschange = "";
        switch (focus) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // log(50)/log(100) is about 0.849, so both channels drop to about 0.15 of full
                // volume; the volume is changed only while actually playing.
                final float duckVolume = (float) (1.0 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
                if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.setVolume(duckVolume, duckVolume);
                }
                focuschange = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (this.mediaPlayer != null && isPrepared) {
                    this.mediaPlayer.pause();
                }
                focuschange = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                if (this.mediaPlayer != null) {
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_PROP_LOST_FOCUS, "pause");
                    this.mediaPlayer.pause();
                    abandonFocus();
                }
                focuschange = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gain audio focus
                // Media play back
                if (this.mediaPlayer != null && isPrepared) {
                    if (!this.mediaPlayer.isPlaying())startPlayer();//恢复播放
                        this.mediaPlayer.setVolume(1.0f, 1.0f);//恢复音量
                    }
                focuschange = "AUDIOFOCUS_GAIN";
                break;
        }
        Log.d(LOG_TAG, "onAudioFocusChange: " + focuschange);
    }
    @Override public void onHostPause() {
    }

    /**
     * Only the current player counts; stopPlayer releases it and nulls the field, so trackEnd
     * arrives after the module already has no track.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        if(mp==this.mediaPlayer) {
            stopPlayer();
            // 此处向JS层发出事件
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_PROP_TRACK_END, "stop");
        }
    }
    /**
     * JS gets audioError with {error: {what, extra}} and the player is then released; returning
     * true marks the error handled so MediaPlayer does not also call onCompletion, while a stale
     * player gets false.
     */
    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        if(mp==this.mediaPlayer) {
            WritableMap error = Arguments.createMap();
            error.putInt(EVENT_PROP_WHAT,what);
            error.putInt(EVENT_PROP_EXTRA,extra);
            WritableMap map=Arguments.createMap();
            map.putMap(EVENT_PROP_ERROR, error);
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_PROP_AUDIO_ERROR, map);
            stopPlayer();
            return true;
        }
        return false;
    }
    @Override public void onHostResume() {
    }

    @Override public String getName() {
        return "RNAudioPlayer";
    }
    @Override public void onPrepared(MediaPlayer mp) {
        // startPlayer runs before the flag is set, so trackStart is emitted for the first start of
        // each track.
        if(mp==this.mediaPlayer) {
            startPlayer();
            isPrepared = true;
        }
    }

    @ReactMethod
    public void playFromUrl(String url, Callback callback) {
        try {
            // The first call builds a player and requests focus; later calls stop and reset the
            // same instance back to idle so it accepts a new data source, and focus is not
            // requested again on that path.
            if (this.mediaPlayer == null) {
                this.mediaPlayer = new MediaPlayer();
                this.requestFocus();
            } else {
                if (this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
                // Reset for reuse; a released player could not be used again
                this.mediaPlayer.reset();
            }

            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(url);
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            // prepareAsync returns at once, so the callback only says "preparing" and sound starts
            // in onPrepared; a bad URL or wrong player state reaches the catch and is answered as
            // an error payload.
            this.mediaPlayer.prepareAsync();
            callback.invoke(null, "preparing");
            isPrepared = false;
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(makeErrorPayload(e));
            isPrepared = false;
        }
    }
    @ReactMethod
    public void duration(Callback callback) {
        if (this.mediaPlayer == null) {
            callback.invoke(null, 0);
            return;
        }
        try {
            // Milliseconds are truncated to whole seconds, so 95 500 ms is reported as 95; any
            // exception from the player is passed back through the callback.
            callback.invoke(null, (int) TimeUnit.MILLISECONDS.toSeconds(this.mediaPlayer.getDuration()));
        } catch (Exception e) {
            callback.invoke(makeErrorPayload(e));
        }
    }

    @ReactMethod
    public void currentTime(Callback callback) {
        if(this.mediaPlayer == null) {
            callback.invoke(null, 0);
            return;
        }
        try {
            callback.invoke(null, (int) TimeUnit.MILLISECONDS.toSeconds(this.mediaPlayer.getCurrentPosition()));
        } catch (Exception e) {
            callback.invoke(makeErrorPayload(e));
        }
    }
    @ReactMethod
    public void skip(int seconds, Callback callback) {
        if(this.mediaPlayer == null) {
            callback.invoke(null, false);
            return;
        }
        try {
            // The position is truncated to whole seconds before adding, and seconds may be
            // negative to rewind: at 12 800 ms with seconds 10 the target is 12 + 10 = 22, so
            // seekTo(22000).
            int currentSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(this.mediaPlayer.getCurrentPosition());
            int targetSeconds = currentSeconds + seconds;
            this.mediaPlayer.seekTo((int)TimeUnit.SECONDS.toMillis(targetSeconds));
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(makeErrorPayload(e));
        }
    }

    @ReactMethod
    public void stop(Callback callback) {
        try {
            stopPlayer();
            callback.invoke(null, true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(makeErrorPayload(e));
        }
    }

    @ReactMethod
    public void pause(Callback callback) {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.pause();
                this.abandonFocus();
            }
            callback.invoke(null, false);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(makeErrorPayload(e));
        }
    }

    @ReactMethod
    public void continuePlay(Callback callback) {
        try {
            if (this.mediaPlayer != null) {
                // Focus is requested again because pause and focus loss abandon it; startPlayer
                // emits trackStart on every resume.
                this.requestFocus();
                startPlayer();
            }
            callback.invoke(null, true);
        } catch (Exception e) {
            e.printStackTrace();
            callback.invoke(makeErrorPayload(e));
        }
    }
    @ReactMethod
    public void isPlaying(Callback callback) {
        // Answers "preparing" while a track is loading, false when no player exists, and false too
        // when the player throws IllegalStateException, which is swallowed.
        String error=null;
        boolean isPlaying=false;
        try {
            if(mediaPlayer != null) {
                if(! isPrepared) error="preparing";
                else isPlaying=this.mediaPlayer.isPlaying();
            }
        } catch (IllegalStateException e) { }
        if(error!=null)callback.invoke(null,error);
        else callback.invoke(null,isPlaying);
    }
    private WritableMap makeErrorPayload(Exception e) {
        WritableMap error = Arguments.createMap();
        error.putString("message", e.getMessage());
        return error;
    }
    /**
     * Every start, including resumes from focus gain and continuePlay, emits trackStart "start" to
     * JS.
     */
    private void startPlayer() {
        if(this.mediaPlayer!=null) {
            this.mediaPlayer.start();
            // 此处向JS层发出事件
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_PROP_TRACK_START, "start");
        }
    }
    /**
     * Focus is abandoned first, then the player is stopped, reset and released and the field
     * nulled, so every later call sees no player and playFromUrl builds a fresh one.
     */
    private void stopPlayer(){
        if(this.mediaPlayer!=null) {
            this.abandonFocus();
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            isPrepared = false;
        }
    }
    /**
     * Asks for permanent focus on the music stream and reports whether it was granted.
     */
    private boolean requestFocus() {
        int result = this.mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }
    private boolean abandonFocus() {
        int result = this.mAudioManager.abandonAudioFocus(this);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }
}
