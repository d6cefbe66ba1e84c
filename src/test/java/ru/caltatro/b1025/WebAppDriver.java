package ru.caltatro.b1025;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the remote web app's part in tests: posts plugin calls to the bridge as Capacitor's
 * JavaScript does, and reads the answers and events that the bridge sends back to the page.
 * Tests that use it run with {@code @Config(shadows = WebAppDriver.RecordingWebView.class)}.
 */
public final class WebAppDriver {
    /**
     * The bridge answers the page with scripts of the form window.Capacitor.fromNative({...}).
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final Bridge bridge;
    /**
     * Pre-incremented, so the first id is "1".
     */
    private int nextCallbackId;

    public WebAppDriver(Bridge bridge) {
        this.bridge = bridge;
    }

    /** The host's part that Robolectric lacks: an installed WebView package. */
    public static void installWebView() {
        final PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The recorded scripts list is static and would otherwise carry over between tests.
        RecordingWebView.scripts.clear();
    }

    /** Sends one call and returns its callback id. */
    public String call(String pluginId, String methodName, JSObject options) {
        final String callbackId = String.valueOf(++nextCallbackId);
        final JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        final WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    public String addListener(String pluginId, String eventName) {
        final JSObject options = new JSObject();
        options.put("eventName", eventName);
        return call(pluginId, "addListener", options);
    }

    /** Waits for the call's first answer: {success, data} or {success: false, error}. */
    public JSObject await(String callbackId) {
        // Fails with "timed out" after 20 s if no answer arrives.
        idleUntil(() -> !answers(callbackId).isEmpty());
        return answers(callbackId).get(0);
    }

    /** Every answer sent for this callback id so far, events of a listener included. */
    public List<JSObject> answers(String callbackId) {
        final List<JSObject> answers = new ArrayList<>();
        // Reads a snapshot, so scripts added meanwhile by other threads cannot break the loop.
        for (final String script : scripts()) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                // Drops the prefix and the final character, the closing ')'; anything else after
                // the JSON fails parsing and so the test.
                final JSObject answer = new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) answers.add(answer);
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        return answers;
    }

    /** A mono 16-bit PCM WAV at 8 kHz: a sine that Robolectric's AudioTrack plays, where MP3 has no decoder. */
    public static byte[] wav(int seconds, int hertz) {
        // For 3 s: 24000 samples, 48000 data bytes, a 48044-byte buffer and a RIFF size of 48036.
        final int samples = 8000 * seconds;
        final ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // fmt fields: PCM (1), mono (1), 8000 Hz, byte rate 16000 (8000 x 2), block align 2, 16
        // bits.
        wav.put(ascii("RIFF")).putInt(36 + 2 * samples).put(ascii("WAVEfmt ")).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put(ascii("data")).putInt(2 * samples);
        // Amplitude 8000 stays well within the 16-bit range, so nothing clips.
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / 8000)));
        return wav.array();
    }

    public static String sha256(byte[] data) throws Exception {
        final StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte: 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public static List<String> scripts() {
        // The same lock evaluateJavascript takes, so the copy never sees a half-done add.
        synchronized (RecordingWebView.scripts) {
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    /** Runs the main looper in small steps for up to 20 s, with real time for the background threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // A condition that is already true returns at once; the deadline is checked only after a
        // false one.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); idle(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    public static void idle(long millis) {
        try {
            // Real sleep first gives background threads time, then the looper runs the same span
            // of posted work.
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Keeps every script that the page is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            // Keeps ShadowWebView's own record of the last script.
            super.evaluateJavascript(script, callback);
        }
    }
}
