/*
 * Counter-based write epoch: cancel increments it, so any value captured earlier stops matching in
 * isCurrent.
 */
package ru.caltatro.b1025.offline;

import java.util.concurrent.atomic.AtomicLong;

final class CacheWriteFence {
  private final AtomicLong epoch = new AtomicLong();

  long capture() {
    return epoch.get();
  }

  void cancel() {
    epoch.incrementAndGet();
  }

  boolean isCurrent(long value) {
    return epoch.get() == value;
  }
}
