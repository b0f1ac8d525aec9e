// Stand-in for React Native's CatalystInstance: React Native can't run here (see README).
package com.facebook.react.bridge;

/** The host's link to the JS side. */
public interface CatalystInstance {
    <T> T getJSModule(Class<T> jsInterface);
}
