// Stand-in for React Native's Callback: React Native can't run here (see README).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
