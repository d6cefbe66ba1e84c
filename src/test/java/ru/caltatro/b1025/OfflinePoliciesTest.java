/*
 * Checks the pure policy rules that app startup, page handling and the updater use, with no
 * Android host involved. Each test feeds one static method edge cases and expects a plain boolean
 * or string back.
 */
package ru.caltatro.b1025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules MainActivity's startup, page handling and updater rest on. */
public class OfflinePoliciesTest {
    /**
     * The app URL serves as the allowed origin in most cases below.
     */
    private static final String APP = MainActivity.REMOTE_APP_URL;

    @Test
    public void onlyAValidatedInternetPhysicalNonVpnNetworkCounts() {
        assertTrue(OfflineStartupPolicy.isValidatedPhysicalNetwork(false, true, true, true));
        // The assertion messages label the flags in argument order: VPN, physical, internet,
        // validated. Only VPN false with the other three true passes.
        assertFalse("VPN", OfflineStartupPolicy.isValidatedPhysicalNetwork(true, true, true, true));
        assertFalse("physical", OfflineStartupPolicy.isValidatedPhysicalNetwork(false, false, true, true));
        assertFalse("internet", OfflineStartupPolicy.isValidatedPhysicalNetwork(false, true, false, true));
        assertFalse("validated", OfflineStartupPolicy.isValidatedPhysicalNetwork(false, true, true, false));
    }

    @Test
    public void remoteAppUrlIsHttpsOnTheAppHostAndPort() {
        // Host matching ignores letter case, and the path and query do not matter.
        assertTrue(OfflineNavigationPolicy.isRemoteAppUrl("https://APP.Audio-Shell.example/other?x=1", APP));
        assertTrue(OfflineNavigationPolicy.isRemoteAppUrl("https://app.audio-shell.example:443/", APP));
        // An explicit default port 443 matches an absent port, whichever side carries it.
        assertTrue(OfflineNavigationPolicy.isRemoteAppUrl("https://app.audio-shell.example/", "https://app.audio-shell.example:443/"));
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("http://app.audio-shell.example/", APP));
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("http://app.audio-shell.example/", "http://app.audio-shell.example/"));
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("https://app.audio-shell.example:8443/", APP));
        // A host that only begins with the app host is rejected, so hosts are compared whole.
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("https://app.audio-shell.example.evil.example/", APP));
        // A URL with a space or a null URL gives false rather than throwing.
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("https://app.audio-shell.example/a b", APP));
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl("about:blank", APP));
        assertFalse(OfflineNavigationPolicy.isRemoteAppUrl(null, APP));
    }

    @Test
    public void onlyTimeoutAndServerErrorsAreRecoverable() {
        assertTrue(OfflineNavigationPolicy.isRecoverableHttpStatus(408));
        assertTrue(OfflineNavigationPolicy.isRecoverableHttpStatus(500));
        assertTrue(OfflineNavigationPolicy.isRecoverableHttpStatus(503));
        assertFalse(OfflineNavigationPolicy.isRecoverableHttpStatus(404));
        // The status 499, just below the server range, is refused like 404.
        assertFalse(OfflineNavigationPolicy.isRecoverableHttpStatus(499));
    }

    @Test
    public void archiveSignerIsTheRotatedOneBeforeApi28() {
        // At API 27 the rotated signer is expected; from 28 on, the current one is.
        assertEquals("rotated", UpdateSignerPolicy.expectedArchiveSigner(27, "current", "rotated"));
        assertEquals("current", UpdateSignerPolicy.expectedArchiveSigner(28, "current", "rotated"));
    }
}
