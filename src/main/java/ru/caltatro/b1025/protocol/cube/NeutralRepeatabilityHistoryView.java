/*
 * Full-screen Android view that summarises the repeatability history after a session and offers
 * the next step. `onDraw` reads the latest report and the history's aggregates, then lays out text
 * rows and one or two outlined buttons at fixed fractions of the view size. `onTouchEvent` maps a
 * finger lift onto the same rectangles and fires at most one listener callback per view instance.
 * The history must be non-empty when the view is created, because drawing calls `latest()`
 * unconditionally.
 */
package ru.caltatro.b1025.protocol.cube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Neutral post-session C0 repeatability screen. It exposes timing and drift only. */
public final class NeutralRepeatabilityHistoryView extends View {
    public interface Listener {
        void onRepeatC0();

        void onContinueToMainTest();
    }

    /**
     * Half a second, measured from construction, during which taps are ignored so a lift carried
     * over from the previous screen does not trigger a choice.
     */
    private static final long SETTLE_NANOS = 500_000_000L;

    private final NeutralRepeatabilityHistory history;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Captured at field initialisation, meaning when the view is constructed rather than when it
     * is first drawn.
     */
    private final long shownAtNanos = SystemClock.elapsedRealtimeNanos();
    /**
     * Set when a button press is dispatched; afterwards every touch is swallowed, so neither
     * callback fires twice.
     */
    private boolean accepted;

    public NeutralRepeatabilityHistoryView(
            Context context,
            NeutralRepeatabilityHistory history,
            Listener listener) {
        super(context);
        // An empty history is refused here because `onDraw` would otherwise hit the
        // `IllegalStateException` thrown by `latest()`.
        if (history == null || history.size() == 0 || listener == null) {
            throw new IllegalArgumentException("invalid repeatability history view input");
        }
        this.history = history;
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        int green = Color.rgb(48, 255, 96);
        // Text rows sit at 16%, 27%, 37%, 48%, 57% and 66% of the height (baseline y). The buttons
        // occupy the band from 75% to 88%.
        NeutralSemanticLabReport latest = history.latest();
        centered(canvas, "C0 REPEATABILITY • СЕССИЯ " + history.size()
                + "/" + NeutralRepeatabilityHistory.MAX_SESSIONS,
                height * 0.16f, 23f, green);
        centered(canvas, latest.technicallyComplete()
                        ? "ПОСЛЕДНЯЯ СЕССИЯ ТЕХНИЧЕСКИ ПОЛНА"
                        : "ПОСЛЕДНЯЯ СЕССИЯ: НЕДОСТАТОЧНО ДАННЫХ",
                height * 0.27f, 16f, latest.technicallyComplete() ? green : Color.RED);
        // Any negative figure, such as the `-1` returned when no complete sessions exist, is
        // rendered by `millis()` as a dash instead of a number.
        centered(canvas, "R1: " + millis(latest.roundOneMedianReactionMillis)
                        + " • R2: " + millis(latest.roundTwoMedianReactionMillis)
                        + " • |дрейф|: "
                        + millis(latest.absoluteReactionDriftMillis),
                height * 0.37f, 16f, Color.WHITE);
        centered(canvas, "серия: полных " + history.technicallyCompleteSessions()
                        + "/" + history.size()
                        + " • медиана R1/R2 "
                        + millis(history.medianRoundOneReactionMillis()) + "/"
                        + millis(history.medianRoundTwoReactionMillis()),
                height * 0.48f, 14f, Color.WHITE);
        centered(canvas, "дрейф серии: медиана " + millis(history.medianAbsoluteDriftMillis())
                        + " • диапазон " + millis(history.minAbsoluteDriftMillis())
                        + "–" + millis(history.maxAbsoluteDriftMillis()),
                height * 0.57f, 14f, Color.WHITE);
        centered(canvas, "Только техническое сравнение • в памяти • score disconnected",
                height * 0.66f, 12f, 0xFFCCCCCC);

        // While another session is allowed, the band is split into two buttons. Once three
        // sessions are stored, it shows a single centred continue button.
        if (history.canRepeat()) {
            button(canvas, repeatRect(width, height), "ПОВТОРИТЬ C0", green);
            button(canvas, continueRect(width, height), "ОСНОВНОЙ ТЕСТ", green);
        } else {
            button(canvas, fullContinueRect(width, height),
                    "ПЕРЕЙТИ К ОСНОВНОМУ ТЕСТУ", green);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning `true` for every event, including `ACTION_DOWN`, is required for Android to
        // keep delivering the gesture so that `ACTION_UP` arrives at all.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || accepted) {
            return true;
        }
        if (SystemClock.elapsedRealtimeNanos() - shownAtNanos < SETTLE_NANOS) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        // The same rectangle functions used for drawing are used for hit-testing, with the current
        // size, so the touch areas stay aligned with what is drawn. A lift outside both buttons
        // does nothing and leaves the view active.
        if (history.canRepeat() && repeatRect(getWidth(), getHeight()).contains(x, y)) {
            accepted = true;
            listener.onRepeatC0();
        } else if ((history.canRepeat() ? continueRect(getWidth(), getHeight())
                : fullContinueRect(getWidth(), getHeight())).contains(x, y)) {
            accepted = true;
            listener.onContinueToMainTest();
        }
        return true;
    }

    /**
     * The shared `Paint` is switched to stroke mode for the outline. `centeredAt` switches it back
     * to fill, so each text call must set its own style.
     */
    private void button(Canvas canvas, RectF bounds, String label, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color);
        canvas.drawRoundRect(bounds, 14f, 14f, paint);
        // `drawText` takes a baseline y, so the label is pushed 6 px below the box centre to look
        // roughly vertically centred.
        centeredAt(canvas, label, bounds.centerX(), bounds.centerY() + 6f,
                14f, color);
    }

    /**
     * On a 1000×2000 view, the repeat button spans x 120–470 and y 1500–1760. The continue button
     * mirrors it at x 530–880, and the full-width variant spans x 250–750.
     */
    private static RectF repeatRect(float width, float height) {
        return new RectF(width * 0.12f, height * 0.75f,
                width * 0.47f, height * 0.88f);
    }

    private static RectF continueRect(float width, float height) {
        return new RectF(width * 0.53f, height * 0.75f,
                width * 0.88f, height * 0.88f);
    }

    private static RectF fullContinueRect(float width, float height) {
        return new RectF(width * 0.25f, height * 0.75f,
                width * 0.75f, height * 0.88f);
    }

    /**
     * Maps the history's `-1` "no data" value, and any other negative value, to a dash; otherwise
     * it appends the millisecond unit.
     */
    private static String millis(long value) {
        return value < 0L ? "—" : Long.toString(value) + " мс";
    }

    private void centered(
            Canvas canvas,
            String text,
            float y,
            float size,
            int color) {
        centeredAt(canvas, text, getWidth() / 2f, y, size, color);
    }

    private void centeredAt(
            Canvas canvas,
            String text,
            float x,
            float y,
            float size,
            int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sizes are given in scale-independent units and multiplied by `scaledDensity`, so text
        // follows the user's font-size setting. For example, 16 at a scaled density of 2.0 becomes
        // 32 px.
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }
}
