package ru.caltatro.b1025.offline;

import java.io.IOException;

/**
 * Marks a cached entry whose expiresAt has passed; the player error path reports it as
 * OFFLINE_LICENSE_EXPIRED.
 */
final class OfflineLeaseExpiredException extends IOException {
  /**
   * An IOException, so findPlayableMetadata's catch skips expired entries along with unreadable
   * ones.
   */
  OfflineLeaseExpiredException(String message) {
    super(message);
  }
}
