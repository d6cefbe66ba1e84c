/*
 * Hosts the Capacitor bridge's web view, which loads one remote web app, and lays a native offline
 * overlay over it when no validated, non-VPN Wi-Fi, cellular or Ethernet network is found.
 * onCreate sets up the web view, overlay and network callback, then picks the app or the overlay
 * after the web view's queue runs. While the overlay shows, it renders cached-audio state from the
 * private audio plugin through a listener. The retry button and network recovery both go through
 * retryRemoteApp. The flags offlineShellVisible, retryInFlight and activityDestroyed gate every
 * step; showOfflineShell and the two onRemoteNavigation methods are package-private hooks for
 * moving the overlay in and out.
 */
package ru.caltatro.b1025;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import ru.caltatro.b1025.offline.B1025PrivateAudioPlugin;
import ru.caltatro.b1025.protocol.ProtocolExperimentActivity;
import ru.caltatro.b1025.protocol.ProtocolFeatureGate;

public class MainActivity extends BridgeActivity {
    /**
     * The only page this class loads: at startup, on the retry button and on network recovery.
     */
    static final String REMOTE_APP_URL = "https://app.audio-shell.example/?android_app=1";

    private View offlineShell;
    private View offlineCompositionBlock;
    private TextView offlineCompositionTitle;
    private TextView offlineStatus;
    private Button offlinePlayback;
    private Button offlineRetry;
    private boolean offlineShellVisible;
    private boolean retryInFlight;
    private boolean activityDestroyed;
    private WebView appWebView;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which creates the bridge; privateAudio() later finds
        // the first plugin by name.
        registerPlugin(B1025PrivateAudioPlugin.class);
        registerPlugin(B1025UpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // On this path appWebView, the overlay views and the network callback all stay null, which
        // is why routeToApp, showOfflineShell and onDestroy check for null.
        if (ProtocolFeatureGate.isEnabled()) {
            startActivity(new Intent(this, ProtocolExperimentActivity.class));
            finish();
            return;
        }
        final WebView webView = bridge.getWebView();
        appWebView = webView;
        hardenWebView(webView.getSettings());
        bindOfflineShell();
        // Installed after the overlay views are bound, so any callback into this activity finds
        // those fields set.
        bridge.setWebViewClient(new B1025WebViewClient(bridge, this));
        registerNetworkRecovery();
        // Deferred until the web view's message queue runs after onCreate returns; the destroyed
        // check covers the activity being finished first.
        webView.post(() -> {
            if (activityDestroyed) return;
            if (hasValidatedInternet()) {
                routeToApp();
            } else {
                showOfflineShell();
            }
        });
    }

    void showOfflineShell() {
        // Posted to the main thread so it can be called from any thread.
        runOnUiThread(() -> {
            if (activityDestroyed || appWebView == null) return;
            // Clearing this lets the retry button start a new load after a failed one.
            retryInFlight = false;
            offlineShellVisible = true;
            // Stops the pending load; INVISIBLE keeps the web view's layout while the overlay
            // covers it.
            appWebView.stopLoading();
            appWebView.setVisibility(View.INVISIBLE);
            offlineShell.setVisibility(View.VISIBLE);
            offlineCompositionBlock.setVisibility(View.GONE);
            offlineStatus.setText(R.string.offline_shell_checking_cache);
            offlinePlayback.setVisibility(View.GONE);
            offlineRetry.setEnabled(true);
            // The listener is set on every show and cleared in onRemoteNavigationSucceeded; the
            // requested state comes back through it.
            privateAudio().setOfflineShellListener(this::renderOfflineAudioState);
            privateAudio().requestOfflineShellState();
        });
    }

    /**
     * Touches views directly, so it must run on the main thread; setting retryInFlight stops
     * clicks and network callbacks from starting a second load.
     */
    void onRemoteNavigationStarted() {
        if (!offlineShellVisible) return;
        retryInFlight = true;
        offlineStatus.setText(R.string.offline_shell_reconnecting);
        offlineRetry.setEnabled(false);
    }

    /**
     * Does nothing unless the overlay is showing; detaching the listener stops further audio
     * updates from reaching the hidden overlay.
     */
    void onRemoteNavigationSucceeded() {
        if (!offlineShellVisible) return;
        retryInFlight = false;
        offlineShellVisible = false;
        privateAudio().setOfflineShellListener(null);
        offlineShell.setVisibility(View.GONE);
        appWebView.setVisibility(View.VISIBLE);
        offlineRetry.setEnabled(true);
    }

    private void bindOfflineShell() {
        // Inflated with no parent and added above the bridge content, filling the screen.
        offlineShell = getLayoutInflater().inflate(R.layout.offline_shell, null, false);
        addContentView(
            offlineShell,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        offlineCompositionBlock = offlineShell.findViewById(R.id.b1025OfflineCompositionBlock);
        offlineCompositionTitle = offlineShell.findViewById(R.id.b1025OfflineCompositionTitle);
        offlineStatus = offlineShell.findViewById(R.id.b1025OfflineStatus);
        offlinePlayback = offlineShell.findViewById(R.id.b1025OfflinePlayback);
        offlineRetry = offlineShell.findViewById(R.id.b1025OfflineRetry);

        // The toggle only asks the plugin; the new playing state returns through the listener.
        offlinePlayback.setOnClickListener(view -> privateAudio().toggleOfflineShellPlayback());
        offlineRetry.setOnClickListener(view -> retryRemoteApp());
    }

    /**
     * Turns off file and content URL access, cross-origin access from file URLs, extra windows and
     * geolocation for the web view.
     */
    private void hardenWebView(WebSettings settings) {
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
    }

    /**
     * Looked up by name on every call; the cast assumes that name maps to the plugin registered in
     * onCreate.
     */
    private B1025PrivateAudioPlugin privateAudio() {
        return (B1025PrivateAudioPlugin) bridge.getPlugin("B1025PrivateAudio").getInstance();
    }

    /**
     * Example: title null or "" shows the fallback string; available=false hides the block and
     * button and shows the unavailable status; available and playing shows Pause with the playing
     * status.
     */
    private void renderOfflineAudioState(B1025PrivateAudioPlugin.OfflineShellState state) {
        if (!offlineShellVisible) return;
        final String title = state.compositionTitle == null || state.compositionTitle.isEmpty()
            ? getString(R.string.offline_shell_composition_fallback)
            : state.compositionTitle;
        offlineCompositionTitle.setText(title);
        offlineCompositionBlock.setVisibility(state.available ? View.VISIBLE : View.GONE);
        offlinePlayback.setVisibility(state.available ? View.VISIBLE : View.GONE);
        offlinePlayback.setEnabled(state.available);
        offlinePlayback.setText(state.playing ? R.string.offline_shell_pause : R.string.offline_shell_play);
        offlineStatus.setText(
            state.available
                ? (state.playing ? R.string.offline_shell_playing : R.string.offline_shell_cache_ready)
                : R.string.offline_shell_cache_unavailable
        );
    }

    /**
     * No-op once destroyed, when the app is already showing, or while a load is in flight, so two
     * quick network callbacks start only one load.
     */
    private void retryRemoteApp() {
        if (activityDestroyed || !offlineShellVisible || retryInFlight) return;
        retryInFlight = true;
        offlineRetry.setEnabled(false);
        offlineStatus.setText(R.string.offline_shell_reconnecting);
        routeToApp();
    }

    private void routeToApp() {
        if (activityDestroyed || appWebView == null) return;
        appWebView.loadUrl(REMOTE_APP_URL);
    }

    /**
     * With no manager both fields stay null, hasValidatedInternet returns false and startup shows
     * the overlay.
     */
    private void registerNetworkRecovery() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Changes lacking validated internet are dropped here; the rest are checked again
                // on the main thread, since hasValidatedInternet also excludes VPN and needs a
                // physical transport.
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return;
                }
                runOnUiThread(() -> {
                    if (!activityDestroyed && hasValidatedInternet()) retryRemoteApp();
                });
            }
        };
        try {
            // API 24 and later follow the default network; older versions watch any network with
            // internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    networkCallback
                );
            }
        } catch (RuntimeException ignored) {
            // Cleared so onDestroy does not try to unregister a callback that never registered.
            networkCallback = null;
        }
    }

    /**
     * Returns true at the first network that passes OfflineStartupPolicy; a VPN network is
     * rejected, but the Wi-Fi network under it can still pass on its own. Any runtime error counts
     * as offline.
     */
    private boolean hasValidatedInternet() {
        final ConnectivityManager manager = connectivityManager;
        if (manager == null) return false;
        try {
            for (final Network network : manager.getAllNetworks()) {
                final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null) continue;
                final boolean physicalNetwork = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                final boolean validatedPhysicalNetwork = OfflineStartupPolicy.isValidatedPhysicalNetwork(
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    physicalNetwork,
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                );
                if (validatedPhysicalNetwork) return true;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    private void notifyWebAppResumed() {
        if (bridge == null || bridge.getWebView() == null) return;
        // Fires a b1025-resume DOM event 250 ms later; the null checks happen only when it is
        // scheduled.
        bridge.getWebView().postDelayed(() -> {
            bridge.getWebView().evaluateJavascript("window.dispatchEvent(new Event('b1025-resume'))", null);
        }, 250);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyWebAppResumed();
        // Refreshes the overlay's audio status after returning to the foreground.
        if (offlineShellVisible) privateAudio().requestOfflineShellState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, not the launching one.
        setIntent(intent);
        notifyWebAppResumed();
    }

    @Override
    public void onDestroy() {
        // Set first so posted lambdas and network callbacks that run later do nothing.
        activityDestroyed = true;
        final ConnectivityManager manager = connectivityManager;
        final ConnectivityManager.NetworkCallback callback = networkCallback;
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {}
        }
        super.onDestroy();
    }
}
