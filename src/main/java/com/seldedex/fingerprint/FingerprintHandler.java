/*
 * Tells JS how the install was attributed. validate first checks the clipboard for text shaped as
 * "<uuid>:<id>"; on a match it answers with type "clipboard" and empties the clipboard. Otherwise
 * it reads the install referrer saved by ReferrerReceiver, takes utm_campaign as tenantId with
 * type "campaign", then clears the saved referrer. Either way the callback is invoked once per
 * validate call, inside attemptReadClipboard or afterwards.
 */
package com.seldedex.fingerprint;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class FingerprintHandler extends ReactContextBaseJavaModule {
    private static final String FINGERPRINT_TYPE = "campaign";
    private static final String CAMPAIGN_KEY = "utm_campaign";
    private static final String SOURCE_KEY = "utm_source";
    private static final String MEDIUM_KEY = "utm_medium";
    private static final String CONTENT_KEY = "utm_content";
    private static final String TERM_KEY = "utm_term";

    private static final String MIMETYPE_TEXT = "text/*";
    /**
     * Lowercase hex UUID with version digit 1 to 5 and variant digit 8, 9, a or b, then a colon
     * and any text, possibly empty; uppercase hex does not match.
     */
    private static final String FINGERPRINT_PATTERN = "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}:.*$";

    public FingerprintHandler(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FingerprintHandler";
    }

    @ReactMethod
    public void validate(Callback callback) {

        boolean haveClipboard = this.attemptReadClipboard(callback);

        if (!haveClipboard) {
            String referrer = "file://?" + ReferrerReceiver.getInstallReferrer(this.getReactApplicationContext());
            Uri uri = Uri.parse(referrer);
            String tenantId = uri.getQueryParameter(CAMPAIGN_KEY);
            WritableMap result = Arguments.createMap();

            result.putBoolean("match", tenantId != null);

            if (tenantId != null) {
                result.putString("tenantId", tenantId);
                result.putString("type", FINGERPRINT_TYPE);
            }

            callback.invoke(null, result);

            // Cleared only after answering, so later calls report no match until a new referrer is
            // stored.
            ReferrerReceiver.clearInstallReferrer(this.getReactApplicationContext());

        }
    }

    /**
     * Returns true only after it has invoked the callback itself; validate relies on this to avoid
     * answering twice.
     */
    private boolean attemptReadClipboard(Callback callback) {
        ClipboardManager clipboard = (ClipboardManager) this.getReactApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(MIMETYPE_TEXT)) {
            // Only the first item of the clip is examined.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence presumablyFingerprint = item.getText();

            if (presumablyFingerprint != null && presumablyFingerprint.toString().matches(FINGERPRINT_PATTERN)) {
                // Split at the first colon only: the id may hold colons, and "<uuid>:" still yields two parts
                String[] separateFingerprint = presumablyFingerprint.toString().split(":", 2);
                WritableMap result = Arguments.createMap();

                result.putBoolean("match", true);
                result.putString("type", "clipboard");
                result.putString("tenantId", separateFingerprint[0]);
                result.putString("fingerprintId", separateFingerprint[1]);

                // Overwriting with empty plain text keeps the same fingerprint from matching on a
                // later call.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));

                callback.invoke(null, result);

                return true;
            }

        }

        return false;
    }

}
