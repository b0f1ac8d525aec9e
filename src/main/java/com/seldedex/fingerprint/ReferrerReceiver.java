/*
 * Catches the install referrer broadcast, URL-decodes its "referrer" extra and keeps it in the
 * private preferences file "install_referrer" until FingerprintHandler reads and clears it through
 * the static helpers. Each stored value is also pushed to observers of one shared static
 * observable.
 */
package com.seldedex.fingerprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;
import java.util.Observable;

public class ReferrerReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "ReferrerReceiver";
    private static final String TARGET_ACTION = "com.android.vending.INSTALL_REFERRER";
    private static final String PREFERENCE_KEY = "install_referrer";
    private static final String REFERRER_KEY = "referrer";
    /**
     * One instance shared by all receivers; anything added through getObservable receives every
     * decoded referrer.
     */
    private static final ObservableChanged observable = new ObservableChanged();

    public static Observable getObservable() {
        return observable;
    }

    public static String getInstallReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        // Null when nothing was received or after clearInstallReferrer.
        return prefs.getString(REFERRER_KEY, null);
    }

    public static void clearInstallReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Clears the whole preference file, not just the referrer key.
        prefs.edit().clear().apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || !intent.getAction().equals(TARGET_ACTION)) {
                return;
            }

            String referrer = intent.getStringExtra(REFERRER_KEY);

            if (referrer == null) {
                return;
            }


            // Decoding turns "utm_campaign%3Dt1" into "utm_campaign=t1"; a malformed escape throws
            // into the catch, so nothing is stored.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

            prefs.edit().putString(REFERRER_KEY, referrer).apply();
            // apply updates the in-memory preferences at once, so an observer calling
            // getInstallReferrer already sees the new value.
            getObservable().notifyObservers(referrer);

        } catch (Exception e) {
            // Catch exceptions, so we don't crash the host app if URLDecoder fails, for example
            Log.e(LOG_TAG, "Error on receive" + e.toString(), e);
        }
    }

    private static class ObservableChanged extends Observable {
        /**
         * Always true for outside callers.
         */
        public boolean hasChanged() {
            return true;
        }

        // Observable reads its own flag, not hasChanged(): without setChanged() nobody is told
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }
}
