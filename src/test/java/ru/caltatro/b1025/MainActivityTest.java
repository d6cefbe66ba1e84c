/*
 * Robolectric tests that start MainActivity and drive three things: the network state through
 * ShadowConnectivityManager, the WebView through direct B1025WebViewClient callbacks, and the
 * plugins through WebAppDriver, as the web app would. Each test begins with no networks, so the
 * activity starts offline unless the test first adds a validated network. The helpers replay page
 * loads in WebView's callback order, cache a WAV from a local origin stub and read the shell's
 * widgets by id. Steps are followed by WebAppDriver idles so that posted UI work runs before the
 * asserts.
 */
package ru.caltatro.b1025;

import static android.net.NetworkCapabilities.TRANSPORT_VPN;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.caltatro.b1025.stubs.AudioOriginStub;

/** MainActivity's jobs, started as the system starts it; the web app's part goes through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebAppDriver.RecordingWebView.class)
public class MainActivityTest {
    private static final String REMOTE = MainActivity.REMOTE_APP_URL;
    /**
     * Compared as an exact string against every script the driver recorded.
     */
    private static final String RESUME_EVENT = "window.dispatchEvent(new Event('b1025-resume'))";
    private ShadowConnectivityManager connectivity;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void host() {
        WebAppDriver.installWebView();
        connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // Cleared before each start so that only networks a test adds are visible to the activity.
        connectivity.clearAllNetworks();
    }

    @Test
    public void validatedWifiOpensTheRemoteAppInAHardenedWebViewWithBothPlugins() {
        // A validated Wi-Fi network before start means the activity should load the remote app at
        // once.
        addValidatedNetwork(1, TRANSPORT_WIFI);
        start();
        final WebView web = webView();
        assertEquals(REMOTE, shadowOf(web).getLastLoadedUrl());
        // A clean load with no HTTP error must hide the offline shell before the settings are
        // checked.
        pageLoad(web, 0);
        assertFalse("offline shell covers the loaded app", view(R.id.b1025OfflineRetry).isShown());
        final WebSettings settings = web.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.supportMultipleWindows());
        assertFalse(((RoboWebSettings) settings).getGeolocationEnabled());
        assertNotNull(activity.getBridge().getPlugin("B1025PrivateAudio"));
        assertNotNull(activity.getBridge().getPlugin("B1025Updater"));
    }

    @Test
    public void withOnlyAVpnTheShellShowsWhetherACompositionIsCached() throws Exception {
        // Wi-Fi and VPN transports on one network: the test expects the activity to stay on the
        // shell and not load the remote app.
        addValidatedNetwork(1, TRANSPORT_VPN, TRANSPORT_WIFI);
        start();
        WebAppDriver.idleUntil(() -> status().equals("Cache unavailable"));
        assertNotEquals(REMOTE, shadowOf(webView()).getLastLoadedUrl());
        assertFalse(view(R.id.b1025OfflinePlayback).isShown());

        cache("c1", "Night Song");
        // The test expects the pause and resume to refresh the shell's cache status with the new
        // entry.
        controller.pause().resume();
        WebAppDriver.idleUntil(() -> status().equals("Cache ready"));
        assertEquals("Night Song", text(R.id.b1025OfflineCompositionTitle));
        assertTrue(view(R.id.b1025OfflineCompositionTitle).isShown());
        assertEquals("Play", text(R.id.b1025OfflinePlayback));
        assertTrue(view(R.id.b1025OfflinePlayback).isShown());
    }

    @Test
    @Config(shadows = RealTimeAudioTrack.class)
    public void offlinePlayPlaysTheCachedCompositionAndPauseStopsIt() throws Exception {
        // No network is added, so the shell shows. The RealTimeAudioTrack shadow keeps the short
        // clip playing long enough for the Pause label and the bridge's playing state to be seen.
        start();
        final WebAppDriver driver = cache("c1", "Night Song");
        controller.pause().resume();
        WebAppDriver.idleUntil(() -> status().equals("Cache ready"));

        view(R.id.b1025OfflinePlayback).performClick();
        WebAppDriver.idleUntil(() -> text(R.id.b1025OfflinePlayback).equals("Pause"));
        assertEquals("Playing", status());
        // The same bridge that cached the clip reports the playback started from the shell's
        // button.
        final JSObject state = driver.await(driver.call("B1025PrivateAudio", "getPlaybackState", new JSObject()));
        assertEquals("c1", state.getJSObject("data").getString("compositionId"));
        assertTrue(state.getJSObject("data").getBoolean("playing"));

        view(R.id.b1025OfflinePlayback).performClick();
        WebAppDriver.idleUntil(() -> text(R.id.b1025OfflinePlayback).equals("Play"));
        assertEquals("Cache ready", status());
    }

    @Test
    public void retryAndPageEventsMoveBetweenShellAndRemoteApp() {
        start();
        final WebView web = webView();
        // Page events are delivered below by calling the installed client directly.
        final B1025WebViewClient client = (B1025WebViewClient) shadowOf(web).getWebViewClient();
        WebAppDriver.idleUntil(() -> status().equals("Cache unavailable"));

        view(R.id.b1025OfflineRetry).performClick();
        assertEquals(REMOTE, shadowOf(web).getLastLoadedUrl());
        assertLocked();
        client.onPageStarted(web, REMOTE, null);
        assertLocked();
        // A host lookup error followed by a finish, the order of a failed load, must bring back
        // the shell and re-enable Retry.
        client.onReceivedError(web, mainFrame(), hostLookupFailed());
        client.onPageFinished(web, REMOTE);
        WebAppDriver.idleUntil(() -> status().equals("Cache unavailable"));
        assertTrue(view(R.id.b1025OfflineRetry).isShown());
        assertTrue("a failed load re-arms Retry", view(R.id.b1025OfflineRetry).isEnabled());

        view(R.id.b1025OfflineRetry).performClick();
        pageLoad(web, 0);
        assertFalse(view(R.id.b1025OfflineRetry).isShown());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The test expects a 404 to leave the shell hidden and a 503 to bring it back.
        pageLoad(web, 404);
        assertFalse("a 404 brings the shell back", view(R.id.b1025OfflineRetry).isShown());
        pageLoad(web, 503);
        assertTrue("a 503 leaves the shell hidden", view(R.id.b1025OfflineRetry).isShown());
        WebAppDriver.idleUntil(() -> status().equals("Cache unavailable"));

        final NetworkCapabilities caps = addValidatedNetwork(2, TRANSPORT_WIFI);
        // A new validated Wi-Fi, announced to every registered callback while the shell shows,
        // should start a reconnect, which shows up as a locked Retry.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), caps);
        }
        WebAppDriver.idle(50);
        assertLocked();
    }

    @Test
    public void resumeAndNewIntentSendTheResumeEventAfter250ms() {
        start();
        // The first 300 ms let start-up settle, so the baseline excludes any event sent during
        // start-up.
        WebAppDriver.idle(300);
        final long before = resumeEvents();
        controller.pause().resume();
        // No event has gone out 200 ms after the resume, and exactly one has by 260 ms, which
        // brackets the 250 ms delay.
        WebAppDriver.idle(200);
        assertEquals(before, resumeEvents());
        WebAppDriver.idle(60);
        assertEquals(before + 1, resumeEvents());

        // A new intent follows the same 250 ms timing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        WebAppDriver.idle(200);
        assertEquals(before + 1, resumeEvents());
        WebAppDriver.idle(60);
        assertEquals(before + 2, resumeEvents());
    }

    /** Robolectric's AudioTrack has played whatever it was given; a device's plays it in real time. */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        /**
         * Plays no faster than real time. While the track is PLAYING, the time between consecutive
         * head-position queries adds up in playedNanos, and the head is capped at that many
         * frames.
         */
        @RealObject private AudioTrack track;
        private long playedNanos;
        private long lastNanos = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // now is -1 when the track is not playing, which also resets lastNanos, so paused time
            // and the gap before the first query after resuming are not counted.
            final long now = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? System.nanoTime() : -1;
            if (lastNanos >= 0 && now >= 0) playedNanos += now - lastNanos;
            lastNanos = now;
            // Example: at 44100 Hz, 0.5 s of counted time caps the head at 22050 frames, even when
            // the base shadow reports every frame as played.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedNanos * track.getSampleRate() / 1_000_000_000L);
        }
    }

    private void start() {
        // setup runs the activity through create, start and resume, as the system would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebAppDriver.idle(50);
    }

    /**
     * Registers a connected network with the given transports plus INTERNET and VALIDATED, and
     * returns the capabilities so a test can replay them in callbacks.
     */
    private NetworkCapabilities addValidatedNetwork(int id, int... transports) {
        final Network network = ShadowNetwork.newInstance(id);
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        connectivity.setNetworkCapabilities(network, caps);
        return caps;
    }

    /** The web app caches a short PCM WAV from its own origin through the audio plugin. */
    private WebAppDriver cache(String compositionId, String title) throws Exception {
        final byte[] wav = WebAppDriver.wav(30, 440);
        final WebAppDriver driver = new WebAppDriver(activity.getBridge());
        // The stub is closed once the call returns, after the audio has been cached.
        try (AudioOriginStub stub = AudioOriginStub.start("Bearer t")) {
            final JSObject options = new JSObject();
            options.put("compositionId", compositionId);
            options.put("url", stub.serve("/" + compositionId + ".wav", wav));
            options.put("authorization", "Bearer t");
            options.put("mime", "audio/wav");
            // The digest of the exact bytes served, since the cache rejects any mismatch.
            options.put("sha256", WebAppDriver.sha256(wav));
            // A far-future expiry keeps the lease valid for the playback tests.
            options.put("expiresAt", "2099-01-01T00:00:00Z");
            options.put("title", title);
            // The WebView is pointed at the stub's origin first, because the cache sends the token
            // only to the page's own origin.
            webView().loadUrl(stub.origin() + "/");
            final JSObject answer = driver.await(driver.call("B1025PrivateAudio", "cache", options));
            assertTrue(answer.toString(), answer.getBoolean("success"));
        }
        return driver;
    }

    /** One main-frame load of the remote app as the WebView reports it; status 0 means no HTTP error. */
    private static void pageLoad(WebView web, int httpStatus) {
        // Replays onPageStarted, an optional HTTP error and onPageFinished in the order WebView
        // reports them, then idles so the activity's posted updates run.
        final B1025WebViewClient client = (B1025WebViewClient) shadowOf(web).getWebViewClient();
        client.onPageStarted(web, REMOTE, null);
        if (httpStatus != 0) {
            client.onReceivedHttpError(web, mainFrame(),
                new WebResourceResponse("text/html", "utf-8", httpStatus, "Error", Map.of(), null));
        }
        client.onPageFinished(web, REMOTE);
        WebAppDriver.idle(50);
    }

    /**
     * A main-frame GET of the remote URL, the only kind of request the client acts on.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(REMOTE); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError hostLookupFailed() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private void assertLocked() {
        assertFalse(view(R.id.b1025OfflineRetry).isEnabled());
        // Locked means that Retry is disabled and the status shows the reconnect text.
        assertEquals("Reconnecting…", status());
    }

    private long resumeEvents() {
        return WebAppDriver.scripts().stream().filter(RESUME_EVENT::equals).count();
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String status() {
        return text(R.id.b1025OfflineStatus);
    }
}
