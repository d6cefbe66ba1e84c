package ru.caltatro.b1025.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Plays the device's and the person's part for ProtocolExperimentActivity. The Choreographer is
 * paused, so a vsync comes only when the test moves the clock past it (the experiment view asks for
 * one every frame, 15 ms apart). Robolectric lays views out but never draws them, so after each
 * vsync this draws the shown view when it is dirty, as the render pass would, and keeps what it
 * drew: the text a person reads and where, and the round rects. The person touches through the
 * activity's window where labels were drawn.
 */
final class ProtocolScreen {
    /**
     * Every system property a test may set; clearFlags clears only these, so any new flag must be
     * listed here.
     */
    private static final String[] FLAGS = {"b1025.protocol", "b1025.protocol.pager",
            "b1025.protocol.aggregate", "b1025.protocol.syntheticPreview",
            "b1025.protocol.preregistered"};
    /**
     * The experiment view asks for a frame each vsync, 15 ms apart.
     */
    private static final long FRAME_NANOS = 15_000_000L;

    record Text(String text, float x, float y) {}

    final ActivityController<ProtocolExperimentActivity> controller;
    final ProtocolExperimentActivity activity;
    /** What the last drawn frame shows. */
    final List<Text> texts = new ArrayList<>();
    /** Round rects of the last drawn frame: left, top, right, bottom, colour. */
    final List<float[]> roundRects = new ArrayList<>();
    /** Every word the C0 lab has flashed, in order: its one-frame stimulus screen. */
    final List<String> labWords = new ArrayList<>();
    /**
     * Uptime in ms of the last drawn frame; reaction and blank timings are measured from it.
     */
    long renderedAtMillis;
    private View drawn;
    /**
     * The up event must carry its gesture's down time, so the down time is kept.
     */
    private long downTime;

    ProtocolScreen(Intent intent) {
        // Paused before the activity is built, so no vsync runs until frame() moves the clock.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(ProtocolExperimentActivity.class, intent).setup();
        activity = controller.get();
        frame();
    }

    static void clearFlags() {
        for (String flag : FLAGS) System.clearProperty(flag);
    }

    static long now() {
        return SystemClock.uptimeMillis();
    }

    View shown() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the clock to the next vsync (at most one frame on), then draws what changed. */
    void frame() {
        final long nowNanos = now() * 1_000_000L;
        final long vsync = ShadowChoreographer.getNextVsyncTimeNanos();
        // Steps to the next vsync but never more than one frame; e.g. now 100 ms and vsync at 104
        // ms gives a 4 ms step. If the vsync is already due or past, the step is one full frame.
        final long step = vsync > nowNanos ? Math.min(vsync - nowNanos, FRAME_NANOS) : FRAME_NANOS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(step));
        final View view = shown();
        // Skips a view not laid out yet and one already drawn that is unchanged; texts then keep
        // the last frame.
        if (view == null || view.getWidth() == 0 || (view == drawn && !view.isDirty())) return;
        drawn = view;
        texts.clear();
        roundRects.clear();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(new Text(text, x, y));
            }

            @Override
            public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {
                // Opaque colours lie between -2^24 and 0 as ints, so the float holds them exactly
                // for the cast back in pageDots.
                roundRects.add(new float[] {l, t, r, b, p.getColor()});
            }
        });
        renderedAtMillis = now();
        // A lab stimulus frame has three texts: the word, ЖДИТЕ, and a status line starting "C0 •
        // R".
        if (texts.size() == 3 && texts.get(1).text.equals("ЖДИТЕ") && texts.get(2).text.startsWith("C0 • R")) {
            labWords.add(texts.get(0).text);
        }
    }

    void advance(long millis) {
        final long end = now() + millis;
        while (now() < end) frame();
    }

    boolean shows(String fragment) {
        return find(fragment) != null;
    }

    /** The drawn text equal to the fragment, else the first that contains it. */
    Text find(String fragment) {
        // An exact match comes first, so a short label is not found inside a longer text.
        for (Text text : texts) if (text.text.equals(fragment)) return text;
        for (Text text : texts) if (text.text.contains(fragment)) return text;
        return null;
    }

    String screen() {
        final StringBuilder out = new StringBuilder();
        for (Text text : texts) out.append(text.text).append('\n');
        return out.toString();
    }

    Text waitFor(String fragment, long maxMillis) {
        final long end = now() + maxMillis;
        while (!shows(fragment)) {
            // Checked before each frame, so the wait can run up to a frame past maxMillis.
            if (now() > end) throw new AssertionError("never shown: " + fragment + "\n" + screen());
            frame();
        }
        return find(fragment);
    }

    void tap(String label) {
        // A zero-length hold: down and up come at the same time.
        hold(label, 0);
    }

    /** Taps where the text was drawn, whatever the screen shows now. */
    void tap(Text at) {
        touch(MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(MotionEvent.ACTION_UP, at.x, at.y);
    }

    /** Presses on the label, keeps the finger there for the time given, and lifts it. */
    void hold(String label, long millis) {
        final Text text = find(label);
        if (text == null) throw new AssertionError("no " + label + " on screen:\n" + screen());
        touch(MotionEvent.ACTION_DOWN, text.x, text.y);
        advance(millis);
        touch(MotionEvent.ACTION_UP, text.x, text.y);
    }

    private void touch(int action, float x, float y) {
        final long time = now();
        if (action == MotionEvent.ACTION_DOWN) downTime = time;
        final int[] origin = new int[2];
        // Text positions are relative to the shown view; the origin turns them into window
        // coordinates.
        shown().getLocationInWindow(origin);
        final MotionEvent event = MotionEvent.obtain(downTime, time, action, x + origin[0], y + origin[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the response control to say НАЖАТЬ, presses it the reaction time later, lifts 80 ms on. */
    void react(long reactionMillis) {
        final Text control = waitFor("НАЖАТЬ", 5_000);
        // The reaction time counts from the frame that last drew the screen showing НАЖАТЬ.
        final long onset = renderedAtMillis;
        while (now() < onset + reactionMillis) frame();
        touch(MotionEvent.ACTION_DOWN, control.x, control.y);
        advance(80);
        touch(MotionEvent.ACTION_UP, control.x, control.y);
    }

    /** From the manifest preview through a passed practice and one C0 lab to the main test. */
    ProtocolScreen toMainTest(long practiceReactionMillis) {
        passPractice(practiceReactionMillis);
        runLab();
        toSummary();
        advance(600);
        tap("ОСНОВНОЙ ТЕСТ");
        frame();
        return this;
    }

    void passPractice(long reactionMillis) {
        tap("Коснитесь экрана для перехода к тренировке");
        frame();
        tap("Коснитесь, чтобы начать");
        // A practice attempt has 12 exposures.
        for (int exposure = 0; exposure < 12; exposure++) react(reactionMillis);
        waitFor("РИТМ ГОТОВ", 1_000);
    }

    /** One C0 lab session, 2 rounds of 8 answered 300 ms after each masker, up to its report. */
    void runLab() {
        waitFor("Коснитесь экрана для запуска", 2_000);
        tap("Коснитесь экрана для запуска");
        for (int trial = 0; trial < 16; trial++) {
            // Round 2 starts after 8 trials and needs its own tap.
            if (trial == 8) {
                waitFor("Коснитесь для запуска раунда 2", 2_000);
                advance(600);
                tap("Коснитесь для запуска раунда 2");
            }
            react(300);
        }
        waitFor("Коснитесь для перехода к сводке серии", 2_000);
    }

    /** Taps through the lab's report once it has settled. */
    void toSummary() {
        // Gives the lab's report time to settle before it is tapped.
        advance(1_100);
        tap("Коснитесь для перехода к сводке серии");
        frame();
    }
}
