/*
 * Plays the React Native host for tests: one ReactApplicationContext is wired to this object, both
 * packages' modules are built on it and kept by name, and emitted events are recorded. Modules
 * reach emit through the context's getJSModule, which this host answers by casting itself, so only
 * interfaces it implements can be asked for.
 */
package com.seldedex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.seldedex.audio_player.RNAudioPlayerPackage;
import com.seldedex.fingerprint.FingerprintPackage;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** React Native's part, as the tests and the example need it: the context, the modules, the JS side. */
public class Host implements CatalystInstance, DeviceEventManagerModule.RCTDeviceEventEmitter {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final Map<String, NativeModule> modules = new HashMap<>();
    /** The last data of each event that reached the JS side. */
    public final Map<String, Object> events = new HashMap<>();

    public Host() {
        // Set before any module is built, because the context's getJSModule dereferences this
        // instance.
        context.initializeWithInstance(this);
        for (ReactPackage reactPackage : Arrays.asList(new RNAudioPlayerPackage(), new FingerprintPackage())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    @Override public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(this);
    }

    @Override public void emit(String eventName, Object data) {
        events.put(eventName, data);
    }

    /** What a call hands its callback. */
    public static Object[] answer(Consumer<Callback> call) {
        Object[][] answer = new Object[1][];
        // The one-slot array lets the lambda store the arguments. The slot stays null if the
        // callback is never invoked, and a second invocation overwrites the first.
        call.accept(args -> answer[0] = args);
        return answer[0];
    }
}
