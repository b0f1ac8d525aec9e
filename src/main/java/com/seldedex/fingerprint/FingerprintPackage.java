/*
 * Registers the fingerprint module with React Native: every createNativeModules call builds one
 * new FingerprintHandler on the given context and returns it as a one-element list.
 */
package com.seldedex.fingerprint;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class FingerprintPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new FingerprintHandler(reactContext));
    }
}
