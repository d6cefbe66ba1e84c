/*
 * IOException subtype marking a cached entry as corrupt, keeping message and cause.
 */
package ru.caltatro.b1025.offline;

import java.io.IOException;

final class CorruptOfflineCacheException extends IOException {
  CorruptOfflineCacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
