package ru.caltatro.b1025.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.caltatro.b1025.MainActivity;
import ru.caltatro.b1025.WebAppDriver;
import ru.caltatro.b1025.stubs.AudioOriginStub;

/** The B1025PrivateAudio plugin, called through the bridge as the web app's JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebAppDriver.RecordingWebView.class)
public class B1025PrivateAudioPluginTest {
    private static final String PLUGIN = "B1025PrivateAudio";
    private static final String FAR_FUTURE = "2099-01-01T00:00:00Z";
    private static final byte[] SONG = WebAppDriver.wav(3, 440);
    private static final byte[] OTHER_SONG = WebAppDriver.wav(2, 660);

    private ActivityController<MainActivity> app;
    private AudioOriginStub origin;
    private WebAppDriver web;
    private File store;

    @Before
    public void startApp() throws Exception {
        WebAppDriver.installWebView();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).clearAllNetworks();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        origin = AudioOriginStub.start("Bearer t");
        openPage(origin.origin() + "/");
        web = new WebAppDriver(app.get().getBridge());
        store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-audio");
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
        origin.close();
    }

    // Jobs

    @Test
    public void cacheStoresCompositionsEncryptedAndReportsProgress() throws Exception {
        String progress = web.addListener(PLUGIN, "cacheProgress");
        JSObject song = ok("cache", cacheOptions("song", SONG));
        JSObject other = ok("cache", cacheOptions("other", OTHER_SONG));

        assertTrue(song.getBoolean("cached"));
        assertEquals(SONG.length, song.getLong("bytes"));
        assertEquals(OTHER_SONG.length, other.getLong("bytes"));
        assertEquals(100d, last(events(progress, "song")).getDouble("percent"), 0);
        assertEquals(100d, last(events(progress, "other")).getDouble("percent"), 0);
        assertEquals(4, store.list().length);
        // A slice of each sine, as any stored run of plaintext audio would hold it.
        for (File file : store.listFiles()) {
            byte[] stored = Files.readAllBytes(file.toPath());
            assertFalse(file.getName(), contains(stored, slice(SONG, 1000, 64)));
            assertFalse(file.getName(), contains(stored, slice(OTHER_SONG, 1000, 64)));
        }
    }

    @Test
    public void getStatusReportsMetadataAndLease() throws Exception {
        ok("cache", cacheOptions("fresh", SONG));
        JSObject stale = cacheOptions("stale", SONG);
        stale.put("expiresAt", "2001-01-01T00:00:00Z");
        ok("cache", stale);

        JSObject fresh = status("fresh");
        assertTrue(fresh.getBoolean("cached"));
        assertFalse(fresh.getBoolean("expired"));
        assertEquals("Song fresh", fresh.getString("title"));
        assertEquals("audio/wav", fresh.getString("mime"));
        assertEquals(WebAppDriver.sha256(SONG), fresh.getString("sha256"));
        assertEquals(FAR_FUTURE, fresh.getString("expiresAt"));
        assertEquals(SONG.length, fresh.getLong("bytes"));
        long lease = Instant.parse(FAR_FUTURE).toEpochMilli() - System.currentTimeMillis();
        assertEquals(lease, fresh.getLong("remainingLeaseMillis"), 60_000);

        JSObject expired = status("stale");
        assertTrue(expired.getBoolean("cached"));
        assertTrue(expired.getBoolean("expired"));
        assertEquals(0, expired.getLong("remainingLeaseMillis"));

        assertFalse(status("unknown").getBoolean("cached"));
    }

    @Test
    public void playPauseSeekLoopAndState() throws Exception {
        ok("cache", cacheOptions("song", SONG));
        String states = web.addListener(PLUGIN, "playbackState");

        JSObject started = ok("play", options("compositionId", "song", "positionSeconds", 1, "loop", true));
        assertEquals("song", started.getString("compositionId"));
        assertEquals(1d, started.getDouble("positionSeconds"), 0);
        WebAppDriver.idleUntil(() -> any(events(states, "song"), e -> e.optBoolean("playing")));
        // Robolectric's AudioTrack runs through the 2 s left in well under 1.5 s; looping, they never end.
        WebAppDriver.idle(1500);
        assertFalse(any(events(states, "song"), e -> e.optBoolean("ended")));

        ok("setLoop", options("enabled", false));
        WebAppDriver.idleUntil(() -> any(events(states, "song"), e -> e.optBoolean("ended")));

        ok("setLoop", options("enabled", true));
        assertEquals(0.5, ok("seek", options("positionSeconds", 0.5)).getDouble("positionSeconds"), 0);
        int endedSoFar = count(events(states, "song"), e -> e.optBoolean("ended"));
        WebAppDriver.idleUntil(() -> isPlaying());
        WebAppDriver.idle(1500);
        assertEquals(endedSoFar, count(events(states, "song"), e -> e.optBoolean("ended")));

        assertFalse(ok("pause", new JSObject()).getBoolean("playing"));
        JSObject paused = ok("getPlaybackState", new JSObject());
        assertEquals("song", paused.getString("compositionId"));
        assertFalse(paused.getBoolean("playing"));
        assertEquals(3d, paused.getDouble("durationSeconds"), 0);
    }

    @Test
    public void playStopsWhenTheLeaseRunsOutAndIsRefusedAfter() throws Exception {
        JSObject shortLease = cacheOptions("song", SONG);
        shortLease.put("expiresAt", Instant.now().plusSeconds(6).toString());
        ok("cache", shortLease);
        String states = web.addListener(PLUGIN, "playbackState");

        ok("play", options("compositionId", "song", "loop", true));
        WebAppDriver.idleUntil(() -> any(events(states, "song"), e -> e.optBoolean("playing")));
        WebAppDriver.idleUntil(() -> any(events(states, "song"), e -> "OFFLINE_LICENSE_EXPIRED".equals(e.optString("error"))));

        WebAppDriver.idle(1000);
        assertFalse(isPlaying());
        assertFalse(call("play", options("compositionId", "song")).getBoolean("success"));
    }

    @Test
    public void damagedFileFailsAsCorruptAndIsPurged() throws Exception {
        ok("cache", cacheOptions("song", SONG));
        File bin = only(store.listFiles((dir, name) -> name.endsWith(".bin")));
        byte[] stored = Files.readAllBytes(bin.toPath());
        stored[stored.length / 2] ^= 0x5a;
        Files.write(bin.toPath(), stored);
        String states = web.addListener(PLUGIN, "playbackState");
        String invalidated = web.addListener(PLUGIN, "cacheInvalidated");

        ok("play", options("compositionId", "song"));
        WebAppDriver.idleUntil(() -> !events(invalidated, "song").isEmpty());

        assertTrue(any(events(states, "song"), e -> "OFFLINE_CACHE_CORRUPT".equals(e.optString("error"))));
        assertNothingCached("song");
    }

    @Test
    public void removalsReturnCountsAndStopThePlayerWhereDue() throws Exception {
        for (String id : new String[] {"a", "b", "c"}) ok("cache", cacheOptions(id, SONG));
        playLooping("a");
        assertEquals(2, ok("retainOnly", options("compositionId", "a")).getInt("removed"));
        assertEquals("a", ok("getPlaybackState", new JSObject()).getString("compositionId"));
        assertTrue(ok("remove", options("compositionId", "a")).getBoolean("removed"));
        assertStopped();
        assertFalse(ok("remove", options("compositionId", "a")).getBoolean("removed"));

        for (String id : new String[] {"a", "b"}) ok("cache", cacheOptions(id, SONG));
        playLooping("b");
        assertEquals(1, ok("retainOnly", options("compositionId", "a")).getInt("removed"));
        assertStopped();

        ok("cache", cacheOptions("b", SONG));
        playLooping("a");
        assertEquals(2, ok("removeAll", new JSObject()).getInt("removed"));
        assertStopped();
        assertEquals(0, store.list().length);
    }

    // Rules the jobs rest on

    @Test
    public void refusedDownloadsLeaveNothing() throws Exception {
        JSObject wrongHash = cacheOptions("song", SONG);
        wrongHash.put("sha256", WebAppDriver.sha256(OTHER_SONG));
        JSObject noAuthorization = cacheOptions("song", SONG);
        noAuthorization.remove("authorization");
        for (JSObject refused : new JSObject[] {wrongHash, noAuthorization}) {
            assertFalse(call("cache", refused).getBoolean("success"));
            assertNothingCached("song");
        }

        try (AudioOriginStub otherPort = AudioOriginStub.start("Bearer t")) {
            JSObject foreignPort = cacheOptions("song", SONG);
            foreignPort.put("url", otherPort.serve("/song.wav", SONG));
            assertFalse(call("cache", foreignPort).getBoolean("success"));
            assertNothingCached("song");
        }

        JSObject foreignHost = cacheOptions("song", SONG);
        openPage(origin.origin().replace("127.0.0.1", "localhost") + "/");
        assertFalse(call("cache", foreignHost).getBoolean("success"));
        assertNothingCached("song");
    }

    @Test
    public void twoCallsForOneCompositionShareOneDownload() throws Exception {
        CompletableFuture<Void> response = origin.holdResponses();
        String first = web.call(PLUGIN, "cache", cacheOptions("song", SONG));
        WebAppDriver.idleUntil(() -> origin.requests() == 1);
        String second = web.call(PLUGIN, "cache", cacheOptions("song", SONG));
        WebAppDriver.idle(200); // the second call reaches the plugin while the first waits
        response.complete(null);

        assertTrue(web.await(first).getBoolean("success"));
        assertTrue(web.await(second).getBoolean("success"));
        assertEquals(1, origin.requests());
    }

    @Test
    public void removeAllDuringADownloadLeavesNothing() throws Exception {
        CompletableFuture<Void> response = origin.holdResponses();
        String download = web.call(PLUGIN, "cache", cacheOptions("song", SONG));
        WebAppDriver.idleUntil(() -> origin.requests() == 1);

        assertEquals(0, ok("removeAll", new JSObject()).getInt("removed"));
        response.complete(null);

        assertFalse(web.await(download).getBoolean("success"));
        assertNothingCached("song");
    }

    @Test
    public void expiresAtMustBeAnIsoInstant() throws Exception {
        for (String bad : new String[] {"2099-01-01T00:00:00", "2099-13-01T00:00:00Z", "2099-01-01T00:00:00+19:00"}) {
            JSObject options = cacheOptions("song", SONG);
            options.put("expiresAt", bad);
            assertFalse(bad, call("cache", options).getBoolean("success"));
        }
        assertNothingCached("song");

        for (ZoneOffset offset : new ZoneOffset[] {ZoneOffset.ofHours(3), ZoneOffset.ofHoursMinutes(-2, -30)}) {
            JSObject options = cacheOptions("song", SONG);
            options.put("expiresAt", OffsetDateTime.now(offset).plusHours(1).format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssXXX")));
            ok("cache", options);
            assertEquals(offset.toString(), 3_600_000, status("song").getLong("remainingLeaseMillis"), 60_000);
        }
    }

    @Test
    public void offlineShellTitleIsCollapsedAndLimited() {
        assertEquals("", B1025PrivateAudioPlugin.safeOfflineShellTitle(null));
        assertEquals("Song of the day",
            B1025PrivateAudioPlugin.safeOfflineShellTitle(" \tSong\n\u0000of\u200Bthe\uE000\uD800 day \u2028"));
        String clef = "\uD834\uDD1E";
        String limited = B1025PrivateAudioPlugin.safeOfflineShellTitle(String.join("", Collections.nCopies(200, clef)));
        assertEquals(160, limited.codePointCount(0, limited.length()));
        assertEquals(String.join("", Collections.nCopies(158, "a")) + " b",
            B1025PrivateAudioPlugin.safeOfflineShellTitle(String.join("", Collections.nCopies(158, "a")) + "  bc"));
    }

    // The web app's side

    private void openPage(String url) {
        app.get().getBridge().getWebView().loadUrl(url);
    }

    private JSObject cacheOptions(String id, byte[] audio) throws Exception {
        return options("compositionId", id, "url", origin.serve("/" + id + ".wav", audio), "authorization", "Bearer t",
            "mime", "audio/wav", "sha256", WebAppDriver.sha256(audio), "expiresAt", FAR_FUTURE, "title", "Song " + id);
    }

    private static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }

    private JSObject call(String method, JSObject options) {
        return web.await(web.call(PLUGIN, method, options));
    }

    private JSObject ok(String method, JSObject options) throws Exception {
        JSObject answer = call(method, options);
        assertTrue(method + ": " + answer, answer.getBoolean("success"));
        return answer.getJSObject("data");
    }

    private JSObject status(String id) throws Exception {
        return ok("getStatus", options("compositionId", id));
    }

    private List<JSObject> events(String listener, String compositionId) {
        List<JSObject> events = new ArrayList<>();
        for (JSObject answer : web.answers(listener)) {
            JSObject data = answer.getJSObject("data");
            if (data != null && compositionId.equals(data.optString("compositionId"))) events.add(data);
        }
        return events;
    }

    private void playLooping(String id) throws Exception {
        ok("play", options("compositionId", id, "loop", true));
        WebAppDriver.idleUntil(() -> isPlaying());
    }

    private boolean isPlaying() {
        return call("getPlaybackState", new JSObject()).getJSObject("data").optBoolean("playing");
    }

    private void assertStopped() throws Exception {
        JSObject state = ok("getPlaybackState", new JSObject());
        assertEquals("", state.getString("compositionId"));
        assertFalse(state.getBoolean("playing"));
    }

    private void assertNothingCached(String id) throws Exception {
        assertFalse(status(id).getBoolean("cached"));
        assertEquals(0, store.list().length);
    }

    private static boolean any(List<JSObject> events, Predicate<JSObject> check) {
        return count(events, check) > 0;
    }

    private static int count(List<JSObject> events, Predicate<JSObject> check) {
        int count = 0;
        for (JSObject event : events) if (check.test(event)) count++;
        return count;
    }

    private static JSObject last(List<JSObject> events) {
        return events.get(events.size() - 1);
    }

    private static File only(File[] files) {
        assertEquals(1, files.length);
        return files[0];
    }

    // Test data

    private static byte[] slice(byte[] data, int from, int length) {
        byte[] slice = new byte[length];
        System.arraycopy(data, from, slice, 0, length);
        return slice;
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
