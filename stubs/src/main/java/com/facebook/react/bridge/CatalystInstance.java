// Stand-in for React Native (see README).
package com.facebook.react.bridge;

/** The host's link to the JS side. */
public interface CatalystInstance {
    <T> T getJSModule(Class<T> jsInterface);
}
