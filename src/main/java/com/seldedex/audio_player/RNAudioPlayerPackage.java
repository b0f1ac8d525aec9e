/*
 * Registers the audio player with React Native: every createNativeModules call builds one new
 * RNAudioPlayer on the given context and returns it as a one-element list.
 */
package com.seldedex.audio_player;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class RNAudioPlayerPackage implements ReactPackage {
    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RNAudioPlayer(reactContext));
    }
}
