/*
 * Runs the practice on screen as a phase machine. A touch on the intro starts a blank wait, then a
 * digit masker appears with a 500 ms deadline. A press inside the response zone hides the masker
 * and waits for release, and the response is committed on release or after a 1500 ms window. Every
 * delayed step goes through postCurrent, which tags it with the lifecycle generation, so advancing
 * the generation drops callbacks from the previous phase. Each outcome is appended as a
 * ProtocolPracticeEvent and fed to ProtocolPracticeProgress, whose status chooses the next
 * exposure, a retry screen, an incomplete screen or the completion callback.
 */
package ru.caltatro.b1025.protocol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Standalone required practice that gates the later main block. */
final class ProtocolPracticeView extends View {
    /**
     * Called on the main thread, 600 ms after a passed attempt, with the base interval clamped to
     * 260..420 ms.
     */
    interface CompletionListener { void onPracticeComplete(int selectedBaseMillis); }

    private enum Phase { INTRO, BLANK, MASK, AWAIT_RELEASE, FEEDBACK, COMPLETE, RETRY, INCOMPLETE }
    private static final long MASKER_VISIBLE_MILLIS = 500L;
    private static final long RELEASE_WINDOW_MILLIS = 1500L;
    private static final long FEEDBACK_MILLIS = 350L;
    /**
     * Delay before the next exposure after corrective feedback, which is used in place of the
     * adaptive cadence.
     */
    private static final long RECOVERY_MILLIS = 400L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom secureRandom = new SecureRandom();
    private final ProtocolTrialLifecycle lifecycle = new ProtocolTrialLifecycle();
    private final List<ProtocolPracticeEvent> events = new ArrayList<>();
    private final CompletionListener completionListener;

    private Phase phase = Phase.INTRO;
    private ProtocolPracticeProgress progress = new ProtocolPracticeProgress(1);
    /**
     * Starting base for ProtocolCadence, replaced after each adaptive delay and reset to 380 on
     * attempt 1 or 420 on attempt 2.
     */
    private int cadenceBaseMillis = 380;
    private String masker = "234567892345678";
    private boolean maskerVisible;
    /**
     * Negative until beginMasker runs; the press handler requires a non-negative onset.
     */
    private long maskOnsetNanos = -1L;
    private long pendingTouchDownNanos = -1L;
    private String feedbackText = "";
    private int feedbackColor = Color.RED;

    ProtocolPracticeView(Context context, CompletionListener completionListener) {
        super(context);
        this.completionListener = completionListener;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();

        if (phase == Phase.INTRO) {
            drawCenteredText(canvas, "ТРЕНИРОВКА РИТМА", height * 0.30f, sp(24), Color.WHITE);
            drawCenteredText(canvas, "Один новый набор цифр — одно нажатие", height * 0.45f, sp(17), Color.LTGRAY);
            drawCenteredText(canvas, "Не угадывайте появление. Коснитесь, чтобы начать", height * 0.58f, sp(14), Color.GREEN);
        } else if (phase == Phase.BLANK) {
            drawProgress(canvas, height);
            drawResponseControl(canvas, width, height, "ЖДИТЕ", Color.rgb(55, 105, 68));
        } else if (phase == Phase.MASK || phase == Phase.AWAIT_RELEASE) {
            // The masker starts on the first draw of MASK, so its onset time and deadline follow
            // the frame that shows it.
            if (phase == Phase.MASK && maskOnsetNanos < 0L) beginMasker();
            drawProgress(canvas, height);
            if (maskerVisible) drawCenteredText(canvas, masker, height * 0.46f, sp(34), Color.rgb(48, 255, 96));
            drawResponseControl(canvas, width, height, phase == Phase.AWAIT_RELEASE ? "ОТПУСТИТЬ" : "НАЖАТЬ", Color.rgb(48, 255, 96));
        } else if (phase == Phase.FEEDBACK) {
            drawCenteredText(canvas, feedbackText, height * 0.48f, sp(22), feedbackColor);
            drawProgress(canvas, height);
        } else if (phase == Phase.COMPLETE) {
            drawCenteredText(canvas, "РИТМ ГОТОВ", height * 0.50f, sp(24), Color.GREEN);
        } else if (phase == Phase.RETRY) {
            drawCenteredText(canvas, "ПОВТОРИМ ТРЕНИРОВКУ", height * 0.42f, sp(22), Color.RED);
            drawCenteredText(canvas, "Коснитесь экрана", height * 0.58f, sp(16), Color.LTGRAY);
        } else if (phase == Phase.INCOMPLETE) {
            drawCenteredText(canvas, "ТРЕНИРОВКА НЕ ЗАВЕРШЕНА", height * 0.42f, sp(22), Color.RED);
            drawCenteredText(canvas, "Основной тест не запущен • коснитесь, чтобы начать заново", height * 0.58f, sp(14), Color.LTGRAY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        long nanos = SystemClock.elapsedRealtimeNanos();
        // Release is handled before the down-only filter and counts anywhere on screen, not just
        // in the response zone.
        if ((action == MotionEvent.ACTION_UP) && phase == Phase.AWAIT_RELEASE) {
            finishResponse(nanos);
            return true;
        }
        if (action != MotionEvent.ACTION_DOWN) return true;

        if (phase == Phase.INTRO) {
            scheduleExposure(300L);
        } else if (phase == Phase.RETRY) {
            // The retry attempt starts with a slower base of 420 ms and keeps the earlier events.
            progress = new ProtocolPracticeProgress(progress.attempt() + 1);
            cadenceBaseMillis = 420;
            scheduleExposure(300L);
        } else if (phase == Phase.INCOMPLETE) {
            // After a final failure, the practice restarts from attempt 1 with an empty event log.
            events.clear();
            progress = new ProtocolPracticeProgress(1);
            cadenceBaseMillis = 380;
            scheduleExposure(300L);
        } else if (phase == Phase.BLANK && insideResponseZone(event.getX(), event.getY())) {
            // A blank-period touch is recorded, and showFeedback advances the generation, so the
            // pending switch to MASK is dropped and a new exposure follows the feedback.
            progress.recordBlankViolation();
            showFeedback("СЛИШКОМ РАНО", Color.RED, RECOVERY_MILLIS);
        } else if (phase == Phase.MASK
                && insideResponseZone(event.getX(), event.getY())
                && maskerVisible
                && maskOnsetNanos >= 0L) {
            pendingTouchDownNanos = nanos;
            maskerVisible = false;
            // Advancing here cancels the pending recordTimeout from beginMasker, and the
            // release-window callback is posted under the new generation.
            lifecycle.advanceGeneration();
            phase = Phase.AWAIT_RELEASE;
            invalidate();
            postCurrent(() -> finishResponse(-1L), RELEASE_WINDOW_MILLIS);
        }
        return true;
    }

    void onHostPause() {
        // A pause during an attempt or on the retry screen discards all progress and events and
        // returns to the intro. A pause on COMPLETE leaves the pending completion callback in
        // place.
        if (phase == Phase.INTRO || phase == Phase.COMPLETE || phase == Phase.INCOMPLETE) return;
        lifecycle.advanceGeneration();
        events.clear();
        progress = new ProtocolPracticeProgress(1);
        cadenceBaseMillis = 380;
        phase = Phase.INTRO;
        invalidate();
    }

    private void scheduleExposure(long delayMillis) {
        // Advancing first drops any callback from the previous phase before the MASK switch is
        // posted under the new generation.
        lifecycle.advanceGeneration();
        phase = Phase.BLANK;
        maskerVisible = false;
        maskOnsetNanos = -1L;
        pendingTouchDownNanos = -1L;
        invalidate();
        postCurrent(() -> {
            // The trial begins only when the mask phase starts, so blank-period touches never
            // reach tryCommitOutcome.
            lifecycle.beginTrial();
            phase = Phase.MASK;
            invalidate();
        }, delayMillis);
    }

    private void beginMasker() {
        masker = randomMasker();
        maskerVisible = true;
        maskOnsetNanos = SystemClock.elapsedRealtimeNanos();
        // The deadline counts from the masker onset, so a press must come within 500 ms of the
        // first frame that shows it.
        postCurrent(this::recordTimeout, ProtocolPracticeProgress.MASK_DEADLINE_MILLIS);
    }

    private void finishResponse(long upNanos) {
        // Both release and the 1500 ms window call this. The phase check plus tryCommitOutcome
        // stop a second call from recording a trial twice.
        if (phase != Phase.AWAIT_RELEASE || !lifecycle.tryCommitOutcome()) return;
        // This is read before recordResponse increments the count, so it is the index of the
        // current exposure.
        int exposureIndex = progress.completedExposures();
        // Reaction is measured from masker onset to touch down, not release, with a floor of 1 ms;
        // a press at 250.4 ms gives 250.
        long reaction = Math.max(1L, (pendingTouchDownNanos - maskOnsetNanos) / 1_000_000L);
        events.add(new ProtocolPracticeEvent(progress.attempt(), exposureIndex, stage(exposureIndex),
                maskOnsetNanos, pendingTouchDownNanos, upNanos, ProtocolPracticeEvent.Outcome.RESPONSE));
        progress.recordResponse(reaction);
        // A finished attempt is checked first, so the last exposure goes straight to the result
        // screen instead of showing feedback.
        if (progress.status() != ProtocolPracticeProgress.Status.RUNNING) {
            finishAttemptState();
        } else if (reaction < ProtocolPracticeProgress.MIN_USABLE_REACTION_MILLIS) {
            showFeedback("НЕ СПЕШИТЕ", Color.rgb(255, 180, 40), RECOVERY_MILLIS);
        } else {
            // Only responses of at least 100 ms reach the adaptive delay.
            scheduleExposure(nextDelayMillis(reaction));
        }
    }

    private void recordTimeout() {
        // This runs only if no press moved the phase out of MASK within the deadline.
        if (phase != Phase.MASK || !lifecycle.tryCommitOutcome()) return;
        int exposureIndex = progress.completedExposures();
        maskerVisible = false;
        events.add(new ProtocolPracticeEvent(progress.attempt(), exposureIndex, stage(exposureIndex),
                maskOnsetNanos, -1L, -1L, ProtocolPracticeEvent.Outcome.TIMEOUT));
        progress.recordTimeout();
        // The timeout is recorded before the feedback, so the feedback callback sees an attempt
        // ended by three timeouts and calls finishAttemptState.
        showFeedback("НАДО БЫЛО НАЖАТЬ", Color.RED, RECOVERY_MILLIS);
    }

    private void showFeedback(String text, int color, long nextDelayMillis) {
        lifecycle.advanceGeneration();
        feedbackText = text;
        feedbackColor = color;
        phase = Phase.FEEDBACK;
        invalidate();
        postCurrent(() -> {
            // After 350 ms of feedback, a running attempt gets a new exposure after
            // nextDelayMillis; otherwise the result screen is shown.
            if (progress.status() == ProtocolPracticeProgress.Status.RUNNING) scheduleExposure(nextDelayMillis);
            else finishAttemptState();
        }, FEEDBACK_MILLIS);
    }

    private void finishAttemptState() {
        lifecycle.advanceGeneration();
        if (progress.status() == ProtocolPracticeProgress.Status.PASS) {
            phase = Phase.COMPLETE;
            // The base is computed at once, while status is PASS, and the listener gets it 600 ms
            // later unless the generation changes, for example on detach.
            int selectedBaseMillis = progress.selectedMainBaseMillis();
            invalidate();
            postCurrent(() -> completionListener.onPracticeComplete(selectedBaseMillis), 600L);
        } else if (progress.status() == ProtocolPracticeProgress.Status.RETRY) {
            phase = Phase.RETRY;
            invalidate();
        } else {
            phase = Phase.INCOMPLETE;
            invalidate();
        }
    }

    private int nextDelayMillis(long reactionMillis) {
        // This runs after recordResponse, so exposures 1 to 3 are followed by fixed delays, for
        // example 420 ms plus 0..JITTER_MILLIS on attempt 1 or 450 to 510 ms on attempt 2.
        if (progress.completedExposures() < ProtocolPracticeProgress.GUIDED_EXPOSURES) {
            int base = progress.attempt() == 1 ? 420 : 450;
            int jitter = progress.attempt() == 1 ? ProtocolCadence.JITTER_MILLIS : 60;
            return base + secureRandom.nextInt(jitter + 1);
        }
        // From the fourth exposure on, ProtocolCadence adapts the delay to the reaction, and its
        // base carries over to the next call.
        ProtocolCadence.Delay delay = ProtocolCadence.nextDelay(secureRandom, reactionMillis, cadenceBaseMillis);
        cadenceBaseMillis = delay.baseMillis;
        return delay.totalMillis;
    }

    /**
     * Takes the index of the current exposure: 0 to 3 are GUIDED and later ones are CALIBRATION.
     */
    private ProtocolPracticeEvent.Stage stage(int completedExposures) {
        return completedExposures < ProtocolPracticeProgress.GUIDED_EXPOSURES
                ? ProtocolPracticeEvent.Stage.GUIDED
                : ProtocolPracticeEvent.Stage.CALIBRATION;
    }

    private void postCurrent(Runnable runnable, long delayMillis) {
        int generation = lifecycle.currentGeneration();
        // The generation is captured at post time, so a later advanceGeneration turns the queued
        // runnable into a no-op.
        handler.postDelayed(() -> {
            if (lifecycle.isCurrent(generation)) runnable.run();
        }, delayMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        lifecycle.advanceGeneration();
        // Also clears queued callbacks so none run after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private void drawProgress(Canvas canvas, float height) {
        // Shows the number of the exposure in progress, capped at 12 once all twelve are done.
        drawCenteredText(canvas, "ТРЕНИРОВКА " + Math.min(progress.completedExposures() + 1,
                ProtocolPracticeProgress.EXPOSURES) + "/12", height * 0.17f, sp(13), Color.LTGRAY);
    }

    private void drawResponseControl(Canvas canvas, float width, float height, String text, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(color);
        canvas.drawRoundRect(width * 0.24f, height * 0.73f, width * 0.76f, height * 0.87f, 28f, 28f, paint);
        drawCenteredText(canvas, text, height * 0.82f, 30f, color);
    }

    private void drawCenteredText(Canvas canvas, String text, float y, float textSizePx, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSizePx);
        paint.setColor(color);
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }

    private boolean insideResponseZone(float x, float y) {
        // The touch zone is wider and taller than the drawn control (0.24 to 0.76 by 0.73 to
        // 0.87), so presses slightly outside the outline still count.
        return x >= getWidth() * 0.18f && x <= getWidth() * 0.82f
                && y >= getHeight() * 0.68f && y <= getHeight() * 0.92f;
    }

    private String randomMasker() {
        StringBuilder builder = new StringBuilder(15);
        // Fifteen digits drawn independently from 2 to 9, so each masker is a new random string.
        for (int index = 0; index < 15; index++) builder.append("23456789".charAt(secureRandom.nextInt(8)));
        return builder.toString();
    }

    /**
     * Scales sp units by scaledDensity, so text follows the user's font-size setting.
     */
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }
}
