/*
 * Checks FingerprintHandler.validate and ReferrerReceiver through a Host under Robolectric. A
 * clipboard text of the form UUID:id is matched first, and the install referrer's utm_campaign is
 * used only when the clipboard does not fit. Referrers arrive as broadcasts, which run only once
 * the main looper is idled. The receiver keeps them URL-decoded until a campaign match clears
 * them.
 */
package com.seldedex;

import static android.os.Looper.getMainLooper;
import static com.seldedex.Host.answer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.seldedex.fingerprint.FingerprintHandler;
import com.seldedex.fingerprint.ReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class FingerprintHandlerTest {
    /**
     * Only the part before the colon has to have this UUID shape; the second test's not-a-uuid
     * prefix makes the clipboard path fall through.
     */
    private static final String UUID = "123e4567-e89b-42d3-a456-426614174000";
    private final Host host = new Host();
    private final FingerprintHandler handler = (FingerprintHandler) host.modules.get("FingerprintHandler");
    private final ClipboardManager clipboard =
            (ClipboardManager) host.context.getSystemService(Context.CLIPBOARD_SERVICE);

    private void broadcast(String referrer) {
        host.context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // sendBroadcast only queues delivery, so without idling the receiver would not yet have
        // stored the referrer when the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private Map<String, Object> validate() {
        // Position 0 is the error, null on success; position 1 is the result map.
        Object[] answer = answer(handler::validate);
        assertNull(answer[0]);
        return ((WritableMap) answer[1]).toHashMap();
    }

    @Test public void aFingerprintInTheClipboardMatchesAndIsEmptied() {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, UUID + ":fp-9"));
        assertEquals(Map.of("match", true, "type", "clipboard", "tenantId", UUID, "fingerprintId", "fp-9"), validate());
        // The matched clipboard is overwritten with empty text, so a second validate cannot match
        // it again.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void otherwiseTheReferrerCampaignMatchesOnceAndIsCleared() {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "not-a-uuid:fp-9"));
        broadcast("utm_source=mail&utm_campaign=tenant-7");
        assertEquals(Map.of("match", true, "type", "campaign", "tenantId", "tenant-7"), validate());
        assertNull(ReferrerReceiver.getInstallReferrer(host.context));
        // With the stored referrer gone, the second call answers a bare match of false.
        assertEquals(Map.of("match", false), validate());
    }

    @Test public void theInstallReferrerIsStoredDecodedAndObserversAreTold() {
        List<Object> told = new ArrayList<>();
        Observer observer = (observable, referrer) -> told.add(referrer);
        ReferrerReceiver.getObservable().addObserver(observer);
        broadcast("utm_campaign%3Dtenant%207");
        ReferrerReceiver.getObservable().deleteObserver(observer);
        assertEquals("utm_campaign=tenant 7", ReferrerReceiver.getInstallReferrer(host.context));
        assertEquals(List.of("utm_campaign=tenant 7"), told);
    }

    @Test public void otherBroadcastsAndMissingReferrersAreIgnored() {
        broadcast(null);
        new ReferrerReceiver().onReceive(host.context, new Intent("com.android.vending.OTHER").putExtra("referrer", "utm_campaign=x"));
        assertNull(ReferrerReceiver.getInstallReferrer(host.context));
    }
}
