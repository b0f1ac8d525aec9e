// Stand-in for React Native (see README).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS side's event emitter, handed back by ReactContext.getJSModule. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
