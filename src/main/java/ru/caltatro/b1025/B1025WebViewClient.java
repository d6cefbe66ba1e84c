/*
 * Extends Capacitor's WebView client so that only main-frame loads of the remote app reach
 * MainActivity, and every callback runs the Capacitor handling through super first. The
 * remoteLoadFailed flag carries an error from onReceivedError or onReceivedHttpError to the
 * onPageFinished of the same load. A load that failed therefore still finishes, but sends no
 * success report.
 */
package ru.caltatro.b1025;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps Capacitor's handling and reports loads of the remote app to MainActivity: a start locks
 * Retry, a main-frame load error or a recoverable HTTP status shows the offline shell again, and a
 * finished load without either hides it.
 */
final class B1025WebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;
    /**
     * Reset on each remote onPageStarted and set by a main-frame failure. onPageFinished reads it,
     * so when WebView reports an error followed by a finish, the offline shell stays up.
     */
    private boolean remoteLoadFailed;

    B1025WebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (!isRemoteApp(url)) return;
        remoteLoadFailed = false;
        activity.onRemoteNavigationStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (isRemoteApp(url) && !remoteLoadFailed) activity.onRemoteNavigationSucceeded();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Sub-frame and non-remote failures are ignored, so a broken image or iframe never swaps
        // the app for the shell.
        if (!request.isForMainFrame() || !isRemoteApp(request.getUrl().toString())) return;
        remoteLoadFailed = true;
        activity.showOfflineShell();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (!request.isForMainFrame() || !isRemoteApp(request.getUrl().toString())
            || !OfflineNavigationPolicy.isRecoverableHttpStatus(errorResponse.getStatusCode())) return;
        remoteLoadFailed = true;
        activity.showOfflineShell();
    }

    private static boolean isRemoteApp(String url) {
        return OfflineNavigationPolicy.isRemoteAppUrl(url, MainActivity.REMOTE_APP_URL);
    }
}
