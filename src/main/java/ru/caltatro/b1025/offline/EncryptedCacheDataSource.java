/*
 * Feeds decrypted cached audio to a Media3 player. The Factory binds one OfflineAudioCache and one
 * compositionId. Each source it creates checks the entry's lease in open, decrypts the whole file
 * into one array, and serves read calls from a position and a count set there. close drops the
 * array.
 */
package ru.caltatro.b1025.offline;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;

/**
 * Serves one cached composition to the player. Each open checks the lease and decrypts the whole
 * entry into memory; reads then copy from the requested range.
 */
final class EncryptedCacheDataSource extends BaseDataSource {
  private final OfflineAudioCache cache;
  private final String compositionId;
  private Uri uri;
  private byte[] audio;
  private int readPosition;
  private long bytesRemaining;
  private boolean opened;

  EncryptedCacheDataSource(OfflineAudioCache cache, String compositionId) {
    // false marks the source as not a network source for transfer listeners.
    super(false);
    this.cache = cache;
    this.compositionId = compositionId;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri;
    transferInitializing(dataSpec);
    // status throws when no metadata exists, and requireValidLease throws
    // OfflineLeaseExpiredException once expiresAt has passed, so an expired entry fails at open
    // before any decryption.
    cache.requireValidLease(cache.status(compositionId));
    audio = cache.readAudio(compositionId);
    // A position equal to the length is allowed and leaves zero bytes to read. For 1000 bytes of
    // audio at position 200, an unset length gives 800 remaining and a length of 300 gives 300.
    if (dataSpec.position > audio.length) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
    readPosition = (int) dataSpec.position;
    bytesRemaining = audio.length - readPosition;
    if (dataSpec.length != C.LENGTH_UNSET) bytesRemaining = Math.min(bytesRemaining, dataSpec.length);
    opened = true;
    transferStarted(dataSpec);
    // A bounded request gets its own length back, as the DataSource contract asks.
    return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    if (length == 0) return 0;
    if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
    int count = (int) Math.min(length, bytesRemaining);
    System.arraycopy(audio, readPosition, buffer, offset, count);
    readPosition += count;
    bytesRemaining -= count;
    bytesTransferred(count);
    return count;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() {
    uri = null;
    audio = null;
    // transferEnded runs only after a successful open, so each transferStarted is paired with
    // exactly one end.
    if (opened) {
      opened = false;
      transferEnded();
    }
  }

  static final class Factory implements DataSource.Factory {
    private final OfflineAudioCache cache;
    private final String compositionId;

    Factory(OfflineAudioCache cache, String compositionId) {
      this.cache = cache;
      this.compositionId = compositionId;
    }

    @Override
    public DataSource createDataSource() {
      return new EncryptedCacheDataSource(cache, compositionId);
    }
  }
}
