/*
 * Immutable per-trial record of when the stimulus and mask were requested, framed and drawn, the
 * refresh rates, when a touch arrived and was handled, and counts of instability in the critical
 * window. The constructor rejects a null source and negative counts. unavailable() builds a
 * sentinel whose touch times are -1. isCompleteFor uses the two derived-delta helpers to decide
 * whether the fields needed for a given outcome are present. canonical() serializes every field in
 * a fixed order.
 */
package ru.caltatro.b1025.protocol;

/** Aggregate presentation timing as observed by the app. */
public final class ProtocolPresentationTrace {
    /**
     * Together with SCHEMA_VERSION, this leads the canonical() output, so the pair identifies the
     * field layout that follows.
     */
    static final String SCHEMA_ID = "b1025.protocol.presentation-trace";
    static final int SCHEMA_VERSION = 1;

    public enum Source { APP_OBSERVED, UNAVAILABLE }

    public final Source source;
    public final long stimulusRequestNanos;
    public final long stimulusFrameTimeNanos;
    public final long stimulusDrawNanos;
    public final int stimulusDrawCallbacks;
    public final long maskRequestNanos;
    public final long maskFrameTimeNanos;
    public final long maskDrawNanos;
    public final int maskDrawCallbacks;
    public final int stimulusRefreshRateMilliHz;
    public final int maskRefreshRateMilliHz;
    public final long touchEventMillis;
    public final long touchHandledUptimeMillis;
    public final long touchHandledElapsedNanos;
    public final boolean stableAtStart;
    public final int criticalRefreshRateChanges;
    public final int criticalMissedFrames;
    public final int unstableCriticalWindows;

    ProtocolPresentationTrace(Source source, long stimulusRequestNanos, long stimulusFrameTimeNanos,
                              long stimulusDrawNanos, int stimulusDrawCallbacks,
                              long maskRequestNanos, long maskFrameTimeNanos,
                              long maskDrawNanos, int maskDrawCallbacks,
                              int stimulusRefreshRateMilliHz, int maskRefreshRateMilliHz,
                              long touchEventMillis, long touchHandledUptimeMillis,
                              long touchHandledElapsedNanos, boolean stableAtStart,
                              int criticalRefreshRateChanges, int criticalMissedFrames,
                              int unstableCriticalWindows) {
        // Only counts and refresh rates are range-checked. Timestamps may hold any value,
        // including the -1 markers used by unavailable().
        if (source == null) throw new IllegalArgumentException("missing trace source");
        if (stimulusDrawCallbacks < 0 || maskDrawCallbacks < 0
                || stimulusRefreshRateMilliHz < 0 || maskRefreshRateMilliHz < 0
                || criticalRefreshRateChanges < 0 || criticalMissedFrames < 0
                || unstableCriticalWindows < 0) throw new IllegalArgumentException("negative presentation trace count");
        this.source = source;
        this.stimulusRequestNanos = stimulusRequestNanos;
        this.stimulusFrameTimeNanos = stimulusFrameTimeNanos;
        this.stimulusDrawNanos = stimulusDrawNanos;
        this.stimulusDrawCallbacks = stimulusDrawCallbacks;
        this.maskRequestNanos = maskRequestNanos;
        this.maskFrameTimeNanos = maskFrameTimeNanos;
        this.maskDrawNanos = maskDrawNanos;
        this.maskDrawCallbacks = maskDrawCallbacks;
        this.stimulusRefreshRateMilliHz = stimulusRefreshRateMilliHz;
        this.maskRefreshRateMilliHz = maskRefreshRateMilliHz;
        this.touchEventMillis = touchEventMillis;
        this.touchHandledUptimeMillis = touchHandledUptimeMillis;
        this.touchHandledElapsedNanos = touchHandledElapsedNanos;
        this.stableAtStart = stableAtStart;
        this.criticalRefreshRateChanges = criticalRefreshRateChanges;
        this.criticalMissedFrames = criticalMissedFrames;
        this.unstableCriticalWindows = unstableCriticalWindows;
    }

    /**
     * Because the source is UNAVAILABLE, isCompleteFor is false for every outcome. The -1 touch
     * times make touchDispatchLagMillis return -1.
     */
    static ProtocolPresentationTrace unavailable() {
        return new ProtocolPresentationTrace(Source.UNAVAILABLE, 0L, 0L, 0L, 0,
                0L, 0L, 0L, 0, 0, 0, -1L, -1L, -1L, false, 0, 0, 0);
    }

    long stimulusMaskFrameDeltaNanos() {
        // Returns -1 when either frame time is unset (zero or negative) or the mask frame precedes
        // the stimulus frame. For example, a stimulus at 1_000_000 and a mask at 51_000_000 give
        // 50_000_000.
        return stimulusFrameTimeNanos <= 0L || maskFrameTimeNanos <= 0L || maskFrameTimeNanos < stimulusFrameTimeNanos
                ? -1L : maskFrameTimeNanos - stimulusFrameTimeNanos;
    }

    long touchDispatchLagMillis() {
        // Returns -1 when there is no touch event, or when the handled time is earlier than the
        // event time. For example, an event at 1000 handled at 1016 gives 16.
        return touchEventMillis < 0L || touchHandledUptimeMillis < touchEventMillis
                ? -1L : touchHandledUptimeMillis - touchEventMillis;
    }

    boolean isCompleteFor(ProtocolTrialEvent.Outcome outcome) {
        // All stimulus fields must be positive for every outcome. A zero or negative timestamp,
        // callback count or refresh rate counts as missing.
        if (source != Source.APP_OBSERVED || outcome == null || stimulusRequestNanos <= 0L
                || stimulusFrameTimeNanos <= 0L || stimulusDrawNanos <= 0L
                || stimulusDrawCallbacks <= 0 || stimulusRefreshRateMilliHz <= 0) {
            return false;
        }
        boolean validTouch = touchEventMillis >= 0L && touchHandledUptimeMillis >= 0L
                && touchHandledElapsedNanos > 0L && touchDispatchLagMillis() >= 0L;
        // An early touch ends the trial before any mask, so the mask fields are not checked here.
        if (outcome == ProtocolTrialEvent.Outcome.EARLY_TOUCH) return validTouch;
        // Any other outcome needs the full mask data and a mask frame no earlier than the stimulus
        // frame. A valid touch is also required unless the outcome is TIMEOUT.
        return maskRequestNanos > 0L && maskFrameTimeNanos > 0L
                && maskDrawNanos > 0L && maskDrawCallbacks > 0
                && maskRefreshRateMilliHz > 0 && stimulusMaskFrameDeltaNanos() >= 0L
                && (outcome == ProtocolTrialEvent.Outcome.TIMEOUT || validTouch);
    }

    /**
     * Colon-joined in constructor order, with stableAtStart written as 1 or 0. The leading String
     * makes every later ':' char concatenate as text.
     */
    String canonical() {
        return SCHEMA_ID + ":" + SCHEMA_VERSION + ':' + source.name() + ':'
                + stimulusRequestNanos + ':' + stimulusFrameTimeNanos + ':'
                + stimulusDrawNanos + ':' + stimulusDrawCallbacks + ':'
                + maskRequestNanos + ':' + maskFrameTimeNanos + ':'
                + maskDrawNanos + ':' + maskDrawCallbacks + ':'
                + stimulusRefreshRateMilliHz + ':' + maskRefreshRateMilliHz + ':'
                + touchEventMillis + ':' + touchHandledUptimeMillis + ':'
                + touchHandledElapsedNanos + ':' + (stableAtStart ? 1 : 0) + ':'
                + criticalRefreshRateChanges + ':'
                + criticalMissedFrames + ':' + unstableCriticalWindows;
    }
}
