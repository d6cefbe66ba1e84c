/*
 * Lets the web layer download, inspect, remove and play cached audio through a Capacitor plugin,
 * and gives native code an offline-shell play/pause toggle with state callbacks. Cache and lease
 * work runs on two single-thread executors, and results, player calls and call settlement are
 * posted back to the main-looper handler. Playback state (active id, metadata, lastError, shell
 * availability) is changed in main-handler tasks or player callbacks. While audio plays, a
 * one-second ticker emits state and rechecks the lease, and playback is stopped when the lease
 * fails. load must run first, since it creates cache and player.
 */
package ru.caltatro.b1025.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "B1025PrivateAudio")
public class B1025PrivateAudioPlugin extends Plugin {
  private ExoPlayer player;
  private OfflineAudioCache cache;
  /**
   * Cache reads and writes, including downloads, run here one at a time.
   */
  private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  /**
   * Lease checks and bulk or corrupt-entry deletes run here, so they do not wait behind a download
   * on ioExecutor.
   */
  private final ExecutorService securityExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private String activeCompositionId = "";
  private OfflineAudioCache.Metadata activeMetadata;
  private String lastError = "";
  private boolean offlineShellAvailable;
  private OfflineShellListener offlineShellListener;
  private String offlineShellCompositionTitle = "";
  /**
   * Keeps at most one ticker-driven lease check queued; it is cleared on the main thread once the
   * result arrives.
   */
  private final AtomicBoolean leaseCheckPending = new AtomicBoolean();
  private final Object cacheRequestsLock = new Object();
  /**
   * Calls waiting on the single running download for each composition id, guarded by
   * cacheRequestsLock; the list is removed when the download settles.
   */
  private final Map<String, List<PluginCall>> cacheRequests = new HashMap<>();

  @Override
  public void load() {
    // A cache that cannot be built aborts loading with an IllegalStateException instead of leaving
    // cache null.
    try {
      cache = new OfflineAudioCache(getContext());
    } catch (Exception err) {
      throw new IllegalStateException("Cannot initialize protected audio cache", err);
    }
    player = new ExoPlayer.Builder(getContext()).build();
    // The true flag makes the player manage audio focus; it also pauses when output becomes noisy
    // and holds a local wake lock while playing.
    player.setAudioAttributes(AudioAttributes.DEFAULT, true);
    player.setHandleAudioBecomingNoisy(true);
    player.setWakeMode(C.WAKE_MODE_LOCAL);
    player.addListener(new Player.Listener() {
      @Override
      public void onIsPlayingChanged(boolean isPlaying) {
        // Removing any scheduled tick first keeps a play/pause flip from leaving two tickers
        // running.
        mainHandler.removeCallbacks(progressTicker);
        emitPlaybackState(false);
        notifyOfflineShellState();
        if (isPlaying) {
          mainHandler.postDelayed(progressTicker, 1000);
        }
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        emitPlaybackState(state == Player.STATE_ENDED);
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        String compositionId = activeCompositionId;
        // The typed causes may arrive wrapped inside the PlaybackException, so the whole cause
        // chain is searched; corruption wins over lease expiry, which wins over the player's own
        // error code name.
        boolean corrupt = hasCause(error, CorruptOfflineCacheException.class);
        boolean leaseExpired = hasCause(error, OfflineLeaseExpiredException.class);
        lastError = corrupt ? "OFFLINE_CACHE_CORRUPT" : leaseExpired ? "OFFLINE_LICENSE_EXPIRED" : error.getErrorCodeName();
        emitPlaybackState(false);
        if (corrupt || leaseExpired) offlineShellAvailable = false;
        notifyOfflineShellState();
        // Corrupt data is deleted only when a composition was active at the time of the error.
        if (corrupt && !compositionId.isEmpty()) invalidateCorruptCache(compositionId);
      }
    });
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    String compositionId = call.getString("compositionId", "");
    ioExecutor.execute(() -> {
      JSObject result = new JSObject();
      try {
        OfflineAudioCache.Metadata metadata = cache.status(compositionId);
        // Failures from the lease check are reported as expired with zero remaining time rather
        // than as a rejection.
        long remaining = 0;
        boolean expired = false;
        try {
          remaining = cache.requireValidLease(metadata);
        } catch (Exception ignored) {
          expired = true;
        }
        result.put("compositionId", metadata.compositionId);
        result.put("cached", true);
        result.put("expired", expired);
        result.put("remainingLeaseMillis", remaining);
        result.put("offlineRole", metadata.offlineRole);
        result.put("mime", metadata.mime);
        result.put("sha256", metadata.sha256);
        result.put("expiresAt", metadata.expiresAt);
        result.put("title", metadata.title);
        result.put("bytes", metadata.plaintextBytes);
        mainHandler.post(() -> call.resolve(result));
      } catch (Exception err) {
        result.put("compositionId", compositionId);
        result.put("cached", false);
        result.put("expired", false);
        mainHandler.post(() -> call.resolve(result));
      }
    });
  }

  @PluginMethod
  public void cache(PluginCall call) {
    String compositionId = call.getString("compositionId", "");
    String url = call.getString("url", "");
    String authorization = call.getString("authorization", "");
    String mime = call.getString("mime", "audio/mpeg");
    String sha256 = call.getString("sha256", "");
    String expiresAt = call.getString("expiresAt", "");
    String title = call.getString("title", "");
    // The write epoch is taken when the request arrives, before any queuing, and handed to
    // cache.cache with the download.
    long cacheWriteEpoch = cache.captureWriteEpoch();

    // A second request for an id that is already downloading only joins the waiting list and gets
    // the first request's result; its own url and other arguments are not used.
    synchronized (cacheRequestsLock) {
      List<PluginCall> pending = cacheRequests.get(compositionId);
      if (pending != null) {
        pending.add(call);
        return;
      }
      pending = new ArrayList<>();
      pending.add(call);
      cacheRequests.put(compositionId, pending);
    }

    mainHandler.post(() -> {
      Uri trustedWebOrigin;
      try {
        // The WebView URL is read on the main thread; any failure here rejects every call waiting
        // for this id.
        trustedWebOrigin = Uri.parse(bridge.getWebView().getUrl());
      } catch (Exception err) {
        settleCacheRequests(compositionId, null, err);
        return;
      }
      ioExecutor.execute(() -> {
        try {
          OfflineAudioCache.Metadata metadata = cache.cache(compositionId, url, authorization, mime, sha256, expiresAt, title, trustedWebOrigin, (receivedBytes, totalBytes) -> {
            emitCacheProgress(compositionId, receivedBytes, totalBytes);
          }, cacheWriteEpoch);
          JSObject result = metadataResult(metadata);
          result.put("cached", true);
          // Settling on the main thread removes the waiting list, so the next request for this id
          // starts a new download.
          mainHandler.post(() -> settleCacheRequests(compositionId, result, null));
        } catch (Exception err) {
          mainHandler.post(() -> settleCacheRequests(compositionId, null, err));
        }
      });
    });
  }

  @PluginMethod
  public void retainOnly(PluginCall call) {
    String compositionId = call.getString("compositionId", "");
    mainHandler.post(() -> {
      // Playback of any other composition stops before its files are deleted; the stop runs before
      // the delete because the delete is queued from inside this task.
      if (!activeCompositionId.isEmpty() && !activeCompositionId.equals(compositionId)) stopActivePlayer();
      ioExecutor.execute(() -> {
        try {
          int removed = cache.removeAllExcept(compositionId);
          JSObject result = new JSObject();
          result.put("removed", removed);
          mainHandler.post(() -> call.resolve(result));
        } catch (Exception err) {
          mainHandler.post(() -> call.reject("Cannot clean protected audio cache", err));
        }
      });
    });
  }

  @PluginMethod
  public void play(PluginCall call) {
    String compositionId = call.getString("compositionId", "");
    // Negative positions are clamped to zero.
    double seconds = Math.max(0d, call.getDouble("positionSeconds", 0d));
    boolean loop = call.getBoolean("loop", false);
    ioExecutor.execute(() -> {
      try {
        OfflineAudioCache.Metadata metadata = cache.status(compositionId);
        // Both lookup and lease are checked off the main thread; either failure rejects with the
        // unavailable message.
        cache.requireValidLease(metadata);
        mainHandler.post(() -> {
          try {
            // A fresh start clears any error left from earlier playback.
            lastError = "";
            startPlayback(compositionId, metadata, seconds, loop);
            call.resolve(playbackState(false));
          } catch (Exception err) {
            call.reject("Protected audio playback failed", err);
          }
        });
      } catch (Exception err) {
        mainHandler.post(() -> call.reject("Protected audio is unavailable", err));
      }
    });
  }

  @PluginMethod
  public void pause(PluginCall call) {
    mainHandler.post(() -> {
      player.pause();
      call.resolve(playbackState(false));
    });
  }

  @PluginMethod
  public void seek(PluginCall call) {
    double seconds = Math.max(0d, call.getDouble("positionSeconds", 0d));
    mainHandler.post(() -> {
      // Seconds are truncated to milliseconds, e.g. 12.3456 becomes 12345.
      player.seekTo((long) (seconds * 1000d));
      call.resolve(playbackState(false));
    });
  }

  @PluginMethod
  public void setLoop(PluginCall call) {
    boolean loop = call.getBoolean("enabled", false);
    mainHandler.post(() -> {
      player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
      call.resolve(playbackState(false));
    });
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String compositionId = call.getString("compositionId", "");
    mainHandler.post(() -> {
      if (compositionId.equals(activeCompositionId)) stopActivePlayer();
      ioExecutor.execute(() -> {
        try {
          boolean removed = cache.remove(compositionId);
          JSObject result = new JSObject();
          result.put("removed", removed);
          mainHandler.post(() -> call.resolve(result));
        } catch (Exception err) {
          mainHandler.post(() -> call.reject("Cannot remove protected audio", err));
        }
      });
    });
  }

  @PluginMethod
  public void removeAll(PluginCall call) {
    // In-flight writes are cancelled at once, before the posted stop and the queued delete.
    cache.cancelInFlightWrites();
    mainHandler.post(() -> {
      offlineShellAvailable = false;
      stopActivePlayer();
      // Deleting on securityExecutor keeps the delete from queuing behind a running download on
      // ioExecutor.
      securityExecutor.execute(() -> {
        int removed = cache.removeAll();
        JSObject result = new JSObject();
        result.put("removed", removed);
        mainHandler.post(() -> call.resolve(result));
      });
    });
  }

  @PluginMethod
  public void getPlaybackState(PluginCall call) {
    mainHandler.post(() -> validateAndResolvePlaybackState(call));
  }

  /**
   * The listener is swapped on the main thread and is sent the current state immediately; null
   * detaches it.
   */
  public void setOfflineShellListener(OfflineShellListener listener) {
    mainHandler.post(() -> {
      offlineShellListener = listener;
      if (listener != null) notifyOfflineShellState();
    });
  }

  public void requestOfflineShellState() {
    ioExecutor.execute(() -> {
      boolean available = false;
      String title = "";
      try {
        // Any failure finding playable metadata leaves the shell unavailable with an empty title.
        OfflineAudioCache.Metadata metadata = cache.findPlayableMetadata();
        title = safeOfflineShellTitle(metadata.title);
        available = true;
      } catch (Exception ignored) {}
      final boolean availableNow = available;
      final String titleNow = title;
      mainHandler.post(() -> {
        offlineShellAvailable = availableNow;
        offlineShellCompositionTitle = availableNow ? titleNow : "";
        notifyOfflineShellState();
      });
    });
  }

  public void toggleOfflineShellPlayback() {
    mainHandler.post(() -> {
      if (player != null && player.isPlaying()) {
        player.pause();
        return;
      }
      // Active id and metadata are captured on the main thread before the lease work moves to
      // ioExecutor.
      final String capturedCompositionId = activeCompositionId;
      final OfflineAudioCache.Metadata capturedMetadata = activeMetadata;
      ioExecutor.execute(() -> {
        try {
          OfflineAudioCache.Metadata playable = capturedMetadata;
          // The active metadata is reused only when it has the main offline role and a valid
          // lease; otherwise any playable entry is looked up.
          if (playable == null || capturedCompositionId.isEmpty() || !"main".equals(playable.offlineRole)) playable = cache.findPlayableMetadata();
          else cache.requireValidLease(playable);
          OfflineAudioCache.Metadata metadata = playable;
          mainHandler.post(() -> {
            offlineShellAvailable = true;
            try {
              // Resumes only when the same metadata object is still active and the player is
              // prepared and not ended; otherwise playback restarts from zero without looping.
              if (metadata == activeMetadata && player != null && player.getPlaybackState() != Player.STATE_IDLE && player.getPlaybackState() != Player.STATE_ENDED) player.play();
              else startPlayback(metadata.compositionId, metadata, 0, false);
            } catch (Exception ignored) {
              offlineShellAvailable = false;
              notifyOfflineShellState();
            }
          });
        } catch (Exception ignored) {
          mainHandler.post(() -> {
            offlineShellAvailable = false;
            notifyOfflineShellState();
          });
        }
      });
    });
  }

  private void validateAndResolvePlaybackState(PluginCall call) {
    String compositionId = activeCompositionId;
    OfflineAudioCache.Metadata metadata = activeMetadata;
    // With nothing active the state is returned without a lease check.
    if (compositionId.isEmpty() || metadata == null) {
      call.resolve(playbackState(false));
      return;
    }
    securityExecutor.execute(() -> {
      Exception leaseError = null;
      try { cache.requireValidLease(metadata); }
      catch (Exception err) { leaseError = err; }
      final Exception error = leaseError;
      mainHandler.post(() -> {
        // Acts only if the composition checked is still active, since playback may have changed
        // while the check ran.
        if (error != null && compositionId.equals(activeCompositionId)) {
          lastError = "OFFLINE_LICENSE_EXPIRED";
          offlineShellAvailable = false;
          if (player != null) player.pause();
          // The state is taken before stopActivePlayer, which clears the id and lastError, so the
          // caller still sees the error and last position.
          JSObject leasedState = playbackState(false);
          stopActivePlayer();
          call.resolve(leasedState);
          return;
        }
        call.resolve(playbackState(false));
      });
    });
  }

  @Override
  protected void handleOnDestroy() {
    mainHandler.removeCallbacks(progressTicker);
    if (player != null) player.release();
    // Nulling player makes the null checks in later posted tasks and emitPlaybackState skip it;
    // shutdownNow then interrupts running executor work.
    player = null;
    if (cache != null) cache.cancelInFlightWrites();
    ioExecutor.shutdownNow();
    securityExecutor.shutdownNow();
    super.handleOnDestroy();
  }

  /**
   * Unlike getStatus, this result includes issuedAt and leaves out lease timing.
   */
  private JSObject metadataResult(OfflineAudioCache.Metadata metadata) {
    JSObject result = new JSObject();
    result.put("compositionId", metadata.compositionId);
    result.put("mime", metadata.mime);
    result.put("sha256", metadata.sha256);
    result.put("offlineRole", metadata.offlineRole);
    result.put("issuedAt", metadata.issuedAt);
    result.put("expiresAt", metadata.expiresAt);
    result.put("title", metadata.title);
    result.put("bytes", metadata.plaintextBytes);
    return result;
  }

  /**
   * Must run on the main thread; it records the active composition before the player reads from
   * the cache data source built for this id.
   */
  private void startPlayback(String compositionId, OfflineAudioCache.Metadata metadata, double seconds, boolean loop) {
    activeCompositionId = compositionId;
    activeMetadata = metadata;
    MediaItem mediaItem = new MediaItem.Builder()
      .setUri("b1025cache:///" + compositionId)
      .setMediaId(compositionId)
      .setMediaMetadata(new MediaMetadata.Builder().setTitle(metadata.title).build())
      .build();
    ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(
      new EncryptedCacheDataSource.Factory(cache, compositionId)
    ).createMediaSource(mediaItem);
    player.setMediaSource(source);
    player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    player.prepare();
    // The seek comes after prepare and only for a positive offset.
    if (seconds > 0) player.seekTo((long) (seconds * 1000d));
    player.play();
    notifyOfflineShellState();
  }

  private void emitCacheProgress(String compositionId, long receivedBytes, long totalBytes) {
    JSObject result = new JSObject();
    result.put("compositionId", compositionId);
    result.put("receivedBytes", receivedBytes);
    // A total of zero or less counts as unknown, so total and percent are null; 750 of 1000 bytes
    // gives 75.0, and percent is capped at 100.
    result.put("totalBytes", totalBytes > 0 ? totalBytes : null);
    result.put("percent", totalBytes > 0 ? Math.min(100d, receivedBytes * 100d / totalBytes) : null);
    mainHandler.post(() -> notifyListeners("cacheProgress", result));
  }

  private void settleCacheRequests(String compositionId, JSObject result, Exception error) {
    List<PluginCall> calls;
    synchronized (cacheRequestsLock) {
      // Removing under the lock and settling outside it means a later duplicate request starts a
      // new list; a null list means the calls were already settled.
      calls = cacheRequests.remove(compositionId);
    }
    if (calls == null) return;
    for (PluginCall call : calls) {
      if (error == null) call.resolve(result);
      else call.reject("Protected audio cache failed", error);
    }
  }

  private JSObject playbackState(boolean ended) {
    JSObject result = new JSObject();
    result.put("compositionId", activeCompositionId);
    result.put("playing", player != null && player.isPlaying());
    // Position is clamped at zero and converted to seconds, e.g. 83500 ms gives 83.5.
    result.put("positionSeconds", player == null ? 0d : Math.max(0L, player.getCurrentPosition()) / 1000d);
    long duration = player == null ? C.TIME_UNSET : player.getDuration();
    // Duration is null while unknown or negative.
    result.put("durationSeconds", duration == C.TIME_UNSET || duration < 0 ? null : duration / 1000d);
    result.put("ended", ended);
    if (!lastError.isEmpty()) result.put("error", lastError);
    return result;
  }

  private void emitPlaybackState(boolean ended) {
    // No events are sent once the player has been released.
    if (player == null) return;
    notifyListeners("playbackState", playbackState(ended));
  }

  private final Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      emitPlaybackState(false);
      verifyActiveLeaseAsync();
      // The ticker reschedules itself only while audio plays, and each tick also asks for a lease
      // check.
      if (player != null && player.isPlaying()) mainHandler.postDelayed(this, 1000);
    }
  };

  private void verifyActiveLeaseAsync() {
    String compositionId = activeCompositionId;
    OfflineAudioCache.Metadata metadata = activeMetadata;
    // A check is skipped when nothing is active or an earlier check has not yet returned.
    if (compositionId.isEmpty() || metadata == null || !leaseCheckPending.compareAndSet(false, true)) return;
    securityExecutor.execute(() -> {
      Exception leaseError = null;
      try { cache.requireValidLease(metadata); }
      catch (Exception err) { leaseError = err; }
      final Exception error = leaseError;
      mainHandler.post(() -> {
        leaseCheckPending.set(false);
        if (error != null && compositionId.equals(activeCompositionId)) {
          lastError = "OFFLINE_LICENSE_EXPIRED";
          offlineShellAvailable = false;
          if (player != null) player.pause();
          // The state with the expiry error is emitted before stopActivePlayer clears lastError
          // and the active id.
          emitPlaybackState(false);
          stopActivePlayer();
        }
      });
    });
  }

  private void invalidateCorruptCache(String compositionId) {
    // Writes are cancelled before the entry is deleted; a failed delete is ignored, and the
    // invalidation event is still sent.
    cache.cancelInFlightWrites();
    securityExecutor.execute(() -> {
      try { cache.remove(compositionId); }
      catch (Exception ignored) {}
      JSObject result = new JSObject();
      result.put("compositionId", compositionId);
      mainHandler.post(() -> notifyListeners("cacheInvalidated", result));
    });
  }

  /**
   * Follows getCause links until one matches the type or the chain ends.
   */
  private static boolean hasCause(Throwable error, Class<? extends Throwable> type) {
    Throwable current = error;
    while (current != null) {
      if (type.isInstance(current)) return true;
      current = current.getCause();
    }
    return false;
  }

  /**
   * Called synchronously from notifyOfflineShellState on the thread running that method.
   */
  public interface OfflineShellListener {
    void onState(OfflineShellState state);
  }

  /**
   * Immutable snapshot handed to the shell listener.
   */
  public static final class OfflineShellState {
    public final boolean available;
    public final boolean playing;
    public final String compositionTitle;

    OfflineShellState(boolean available, boolean playing, String compositionTitle) {
      this.available = available;
      this.playing = playing;
      this.compositionTitle = compositionTitle;
    }
  }

  private void notifyOfflineShellState() {
    OfflineShellListener listener = offlineShellListener;
    if (listener == null) return;
    OfflineAudioCache.Metadata metadata = activeMetadata;
    // An active composition's title wins; otherwise the title found by requestOfflineShellState is
    // used.
    String title = metadata == null ? offlineShellCompositionTitle : safeOfflineShellTitle(metadata.title);
    listener.onState(new OfflineShellState(offlineShellAvailable, player != null && player.isPlaying(), title));
  }

  /**
   * Clears the player's media and all active state, including lastError, then updates the shell.
   */
  private void stopActivePlayer() {
    if (player != null) {
      player.stop();
      player.clearMediaItems();
    }
    activeCompositionId = "";
    activeMetadata = null;
    lastError = "";
    notifyOfflineShellState();
  }

  /**
   * Runs of whitespace, control, format, private-use or surrogate code points become one space,
   * leading and trailing runs are dropped, and output stops at 160 code points; e.g. "  A\tB\n\nC
   * " becomes "A B C".
   */
  static String safeOfflineShellTitle(String value) {
    if (value == null || value.isEmpty()) return "";
    StringBuilder out = new StringBuilder();
    int count = 0;
    boolean separator = false;
    for (int cursor = 0; cursor < value.length() && count < 160;) {
      int code = value.codePointAt(cursor);
      cursor += Character.charCount(code);
      int type = Character.getType(code);
      boolean hostile = Character.isISOControl(code)
        || type == Character.FORMAT
        || type == Character.PRIVATE_USE
        || type == Character.SURROGATE;
      if (Character.isWhitespace(code) || hostile) {
        if (out.length() > 0) separator = true;
        continue;
      }
      if (separator) {
        // A space is added only when room remains for a following code point, so output never ends
        // with a space at the cap.
        if (count + 1 < 160) {
          out.append(' ');
          count++;
        }
        separator = false;
      }
      if (count >= 160) break;
      out.appendCodePoint(code);
      count++;
    }
    return out.toString();
  }
}
