/*
 * Runs a timed touch-response session on one full-screen view, then shows a report of it. A
 * randomly chosen target card is shown first, and a tap starts the trials from a planned list.
 * Each trial moves through a blank wait, a card stimulus, a digit masker and a release window, and
 * records one outcome with a timing trace. Every delayed step is posted against a generation
 * number from trialLifecycle, so any phase change that advances the generation drops callbacks
 * that are still pending. A Choreographer loop feeds frame timing into frameQualityTracker.
 * finishSession freezes the results, and the FINISHED phase gates revealing the target behind
 * touch guards and commitment checks.
 */
package ru.caltatro.b1025.protocol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.caltatro.b1025.protocol.cube.NeutralSessionManifest;

@SuppressWarnings({"deprecation", "NullableProblems"})
final class ProtocolExperimentView extends View {
    // BLOCKS and REPETITIONS_PER_CARD_PER_BLOCK are only handed to
    // ProtocolTrialPlanner.balancedPlan; the length of the plan it returns sets when the session
    // ends.
    private static final int BLOCKS = 2;
    private static final int REPETITIONS_PER_CARD_PER_BLOCK = 10;
    // Time the target card stays on screen before the view moves from ENCODING to READY.
    private static final long ENCODING_MILLIS = 5_000;
    // After a pulse's onset is captured, endMaskerPulse runs this long later and records a timeout
    // unless a valid touch-down has advanced the generation first. The same value is stored in
    // every pulse event.
    private static final long MASKER_VISIBLE_MILLIS = 500;
    // After a valid touch-down, recordResponse(-1, -1) is posted for this delay, so a finger that
    // is never lifted still commits a RESPONSE, with no touch-up time.
    private static final long RELEASE_WINDOW_MILLIS = 1_500;
    private static final long ERROR_FEEDBACK_MILLIS = 350;
    // Used twice in showCadenceViolation: the error text stays for this long, and then the blank
    // wait before the next trial lasts this long too.
    private static final long ERROR_RECOVERY_MILLIS = 350;
    // Longest time the BLANK phase keeps polling for a stable refresh rate. Past this limit the
    // wait is recorded as timed out and the session ends early.
    private static final long MAX_REFRESH_STABILIZATION_WAIT_MILLIS = 1_000;

    // A trial runs BLANK → STIMULUS → MASK, then either AWAIT_RELEASE or FEEDBACK, then back to
    // BLANK. ENCODING and READY come only before the first trial.
    private enum Phase {
        ENCODING,
        READY,
        BLANK,
        STIMULUS,
        MASK,
        AWAIT_RELEASE,
        FEEDBACK,
        FINISHED
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Bound to the main looper, so every delayed step runs on the UI thread, like the touch and
    // draw callbacks. onDetachedFromWindow clears all of its pending messages.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Shared by the masker digits and the adaptive cadence delays. The target card and its
    // commitment salt each use their own SecureRandom instance in the constructor.
    private final SecureRandom secureRandom = new SecureRandom();
    private final ProtocolCard target;
    private final List<ProtocolTrial> trials;
    // Filled during the session and read by finishSession for analysis and evidence locking.
    // Nothing in this view removes entries.
    private final List<ProtocolTrialEvent> events = new ArrayList<>();
    private final List<ProtocolMaskPulseEvent> pulseEvents = new ArrayList<>();
    private final List<ProtocolCadenceEvent> cadenceEvents = new ArrayList<>();
    private final List<ProtocolCadenceViolationEvent> cadenceViolationEvents = new ArrayList<>();
    // Holds the generation counter that the post helpers check, and the one-outcome-per-trial flag
    // that commitOutcome relies on.
    private final ProtocolTrialLifecycle trialLifecycle = new ProtocolTrialLifecycle();
    // Two separate guards: revealGuard gates revealing the target, and reportOpenGuard gates
    // opening the paged report deck.
    private final ProtocolRevealGuard revealGuard = new ProtocolRevealGuard();
    private final ProtocolRevealGuard reportOpenGuard = new ProtocolRevealGuard();
    private final ProtocolTechnicalReportPager reportPager = new ProtocolTechnicalReportPager();
    // Pages through the synthetic preview scenarios. It is independent of reportPager, so opening
    // the preview does not move the report's current page.
    private final ProtocolTechnicalReportPager readablePreviewPager =
            ProtocolTechnicalReportPager.syntheticPreviewPager();
    private final ProtocolFrameQualityTracker frameQualityTracker =
            new ProtocolFrameQualityTracker();
    // onFrame posts this same callback again on every frame while frameCallbackRegistered is true.
    private final Choreographer.FrameCallback frameCallback =
            this::onFrame;
    private final NeutralSessionManifest sessionManifest;
    private final String sessionEvidenceDigest;
    private final ProtocolTargetCommitment targetCommitment;

    private Phase phase = Phase.ENCODING;
    // Stays -1 until the first startNextTrial raises it to 0. currentTrial must not be called
    // while it is -1.
    private int trialIndex = -1;
    // These three pending touch-down values stay at -1 until a valid touch lands in the MASK
    // phase. recordResponse reads them when the finger is lifted.
    private long pendingTouchDownEventMillis = -1;
    private long pendingTouchDownNanos = -1;
    private long pendingTouchDownHandledUptimeMillis = -1;
    private boolean maskerVisible;
    // Replaced by randomMasker at each trial's first pulse, before it is ever drawn.
    private String masker = "23456789234567892345";
    private int pulseIndex;
    private int activePulseIndex = -1;
    // Stays -1 until the first draw with the masker visible records the onset. A MASK touch counts
    // as a response only after this value is positive.
    private long activePulseOnsetNanos = -1;
    // Set on attach and cleared on detach. onFrame checks it, so a frame callback that is already
    // queued stops posting itself after detach.
    private boolean frameCallbackRegistered;
    // These two flags make only the first draw of each phase record its onset and start the next
    // step; later redraws only raise the draw counters.
    private boolean stimulusOnsetCaptured;
    private boolean maskOnsetCaptured;
    private long stimulusRequestNanos;
    private long stimulusFrameTimeNanos;
    private long stimulusOnsetNanos;
    private long maskRequestNanos;
    private long maskFrameTimeNanos;
    private long maskOnsetNanos;
    private int stimulusRefreshRateMilliHz;
    private int maskRefreshRateMilliHz;
    private int stimulusDrawCallbacks;
    private int maskDrawCallbacks;
    // Stays -1 until the READY tap. isSessionActive needs a positive value, so pausing during
    // ENCODING or READY does not finish the session.
    private long sessionStartNanos = -1;
    // Clamped in the constructor, then replaced with the base that ProtocolCadence returns on each
    // nextAdaptiveDelayMillis call.
    private int cadenceBaseDelayMillis;
    private String feedbackText = "";
    private int feedbackColor = Color.GREEN;
    private boolean revealVerified;
    private boolean revealAttemptFailed;
    private boolean targetRevealed;
    private boolean reportDeckOpen;
    private boolean readablePreviewOpen;
    private int readablePreviewScenarioIndex;
    // navigationPointerId is the pointer that started the current report gesture. navigationAction
    // encodes what releasing it will do: -1 previous page, 1 next page, 2 open or close the
    // preview, -2 close the preview, -3 previous scenario, 3 next scenario, 0 nothing.
    private int navigationPointerId = MotionEvent.INVALID_POINTER_ID;
    private int navigationAction;
    // Frame-quality counters copied at trial start. newTrialEvent subtracts them from the current
    // totals, so each trace counts only its own trial.
    private boolean traceStableAtStart;
    private int traceCriticalRefreshRateChangesStart;
    private int traceCriticalMissedFramesStart;
    private int traceUnstableCriticalWindowsStart;

    // These three stay null until finishSession assigns them. The report drawing paths read them
    // only in FINISHED.
    private ProtocolSessionReport sessionReport;
    private ProtocolSessionEvidenceLock evidenceLock;
    private ProtocolTechnicalReportSnapshot technicalReportSnapshot;

    // Builds a default setup from a fresh SecureRandom and the device's default locale.
    ProtocolExperimentView(Context context, int initialDelayMillis) {
        this(context, initialDelayMillis, ProtocolSessionSetup.createDefault(
                new SecureRandom(), Locale.getDefault()));
    }

    ProtocolExperimentView(Context context) {
        // 380 is only the starting cadence base; the main constructor clamps it into
        // ProtocolCadence's range.
        this(context, 380);
    }

    ProtocolExperimentView(Context context, int initialDelayMillis,
                           ProtocolSessionSetup setup) {
        super(context);
        // A missing setup or one whose manifest fails verification is rejected before any session
        // state is created.
        if (setup == null || !setup.verifyManifest()) {
            throw new IllegalArgumentException("invalid neutral session setup");
        }
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        // The target is drawn from its own SecureRandom and not from the plan seed, so
        // setup.trialPlanSeed() says nothing about which card is the target.
        final SecureRandom targetRandom = new SecureRandom();
        final SecureRandom targetCommitmentRandom = new SecureRandom();
        target = ProtocolCard.values()[targetRandom.nextInt(ProtocolCard.values().length)];
        trials = ProtocolTrialPlanner.balancedPlan(
                setup.trialPlanSeed(), BLOCKS, REPETITIONS_PER_CARD_PER_BLOCK);
        sessionManifest = setup.manifest;
        sessionEvidenceDigest = setup.evidenceManifestDigest();
        // The commitment binds the target, the exact trial list and the evidence digest.
        // revealTarget checks it again against the same three values.
        targetCommitment = ProtocolTargetCommitment.createRandom(
                target, trials, sessionEvidenceDigest, targetCommitmentRandom);
        // Clamps the requested delay into [MIN_BASE_MILLIS, MAX_BASE_MILLIS]. A value below the
        // minimum becomes the minimum, and one above the maximum becomes the maximum.
        cadenceBaseDelayMillis = Math.max(ProtocolCadence.MIN_BASE_MILLIS,
                Math.min(ProtocolCadence.MAX_BASE_MILLIS, initialDelayMillis));

        // The READY transition is posted under the construction-time generation, so a detach
        // within the first five seconds drops it. The phase check guards it as well.
        postForCurrentGeneration(() -> {
            if (phase == Phase.ENCODING) {
                phase = Phase.READY;
                invalidate();
            }
        }, ENCODING_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing also drives the trial timing: the first STIMULUS draw records the stimulus onset
        // and schedules the mask, and the first MASK draw starts the masker pulse and closes the
        // critical frame window.
        super.onDraw(canvas);
        final float width = getWidth();
        final float height = getHeight();

        if (phase == Phase.ENCODING) {
            drawCenteredText(canvas, "Запомните карточку", height * 0.16f,
                    spToPixels(34), Color.LTGRAY);
            drawCard(canvas, target, width / 2f, height / 2f,
                    Math.min(width, height) * 0.22f, Color.WHITE);
            drawCenteredText(canvas, cardLabel(target), height * 0.84f,
                    spToPixels(28), Color.LTGRAY);
            // Shows only the first 12 hex characters of the commitment digest. The target is
            // revealed later only through the guarded report touch.
            drawCenteredText(canvas,
                    "target commit: " + shortHash(targetCommitment.digestHex),
                    height * 0.94f, spToPixels(9), Color.GRAY);
        } else if (phase == Phase.READY) {
            drawCenteredText(canvas, "Коснитесь экрана, чтобы начать",
                    height * 0.46f, spToPixels(30), Color.GREEN);
            drawCenteredText(canvas, "Один новый маскер — одно нажатие",
                    height * 0.58f, spToPixels(14), Color.LTGRAY);
            drawCenteredText(canvas,
                    "target: " + shortHash(targetCommitment.digestHex)
                            + " • plan: " + shortHash(targetCommitment.planDigestHex)
                            + " • manifest: " + shortHash(sessionManifest.digestHex()),
                    height * 0.72f, spToPixels(9), Color.GRAY);
        } else if (phase == Phase.BLANK) {
            drawResponseControl(canvas, width, height, "ЖДИТЕ", Color.rgb(55, 105, 68));
        } else if (phase == Phase.STIMULUS) {
            // Counts every STIMULUS draw for the trial's presentation trace, not only the first
            // one.
            stimulusDrawCallbacks++;
            if (!stimulusOnsetCaptured) {
                stimulusOnsetCaptured = true;
                stimulusOnsetNanos = SystemClock.elapsedRealtimeNanos();
                // A negative frame time from the tracker is stored as 0.
                stimulusFrameTimeNanos = Math.max(0,
                        frameQualityTracker.lastObservedFrameNanos());
                stimulusRefreshRateMilliHz = frameQualityTracker.currentRefreshRateMilliHz();
                // The mask is requested on a later animation pass, so the stimulus has at least
                // one drawn frame before it. The post is generation-guarded, so an early touch
                // that moves to FEEDBACK cancels it.
                postOnAnimationForCurrentGeneration(this::showMask);
            }
            drawCard(canvas, currentTrial().card, width / 2f, height / 2f,
                    Math.min(width, height) * 0.16f, Color.rgb(48, 255, 96));
        } else if (phase == Phase.MASK || phase == Phase.AWAIT_RELEASE) {
            // AWAIT_RELEASE shares this branch, so the mask draw counter keeps rising while the
            // view waits for the finger to lift.
            maskDrawCallbacks++;
            if (!maskOnsetCaptured) {
                maskOnsetCaptured = true;
                maskOnsetNanos = SystemClock.elapsedRealtimeNanos();
                maskFrameTimeNanos = Math.max(0,
                        frameQualityTracker.lastObservedFrameNanos());
                maskRefreshRateMilliHz = frameQualityTracker.currentRefreshRateMilliHz();
                // beginMaskerPulse makes maskerVisible true, so the check below passes in this
                // same draw and the pulse onset is captured here. This is the only call, so each
                // trial shows exactly one masker pulse.
                beginMaskerPulse();
                // The critical window opened in startNextTrial spans from stimulus request to the
                // first mask draw.
                frameQualityTracker.endCriticalWindow();
            }
            if (maskerVisible) {
                capturePulseOnsetIfNeeded();
                drawCenteredText(canvas, masker, height * 0.46f,
                        spToPixels(42), Color.rgb(48, 255, 96));
            }
            // The label is "release" while waiting for the lift, "press" while the masker is
            // visible, and "wait" otherwise. The bright color follows the same rule.
            drawResponseControl(canvas, width, height,
                    phase == Phase.AWAIT_RELEASE ? "ОТПУСТИТЬ"
                            : (maskerVisible ? "НАЖАТЬ" : "ЖДИТЕ"),
                    phase == Phase.AWAIT_RELEASE || maskerVisible
                            ? Color.rgb(48, 255, 96) : Color.rgb(55, 105, 68));
        } else if (phase == Phase.FEEDBACK) {
            drawCenteredText(canvas, feedbackText, height * 0.52f,
                    spToPixels(22), feedbackColor);
        } else if (phase == Phase.FINISHED) {
            // The feature gate chooses between the paged technical report and the single-screen
            // report. Touch handling in handleFinishedTouch follows the same gate.
            if (ProtocolFeatureGate.isTechnicalReportPagerEnabled()) {
                drawTechnicalReport(canvas, width, height);
            } else {
                drawReport(canvas, width, height);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Three clocks are read once on entry. The event's own uptime time and the uptime at
        // handling are both stored in the trace, along with an elapsed-realtime reading used for
        // reaction times.
        final int action = event.getActionMasked();
        final long eventMillis = event.getEventTime();
        final long nowNanos = SystemClock.elapsedRealtimeNanos();
        final long eventUptimeMillis = SystemClock.uptimeMillis();
        // In FINISHED every action, including moves and extra pointers, goes to the report gesture
        // handlers.
        if (phase == Phase.FINISHED) {
            handleFinishedTouch(event, nowNanos);
            return true;
        }
        // A lift ends the release wait wherever it lands; unlike a touch-down, it is not checked
        // against the response zone.
        if (action == MotionEvent.ACTION_UP && phase == Phase.AWAIT_RELEASE) {
            recordResponse(eventMillis, nowNanos);
            return true;
        }
        // Apart from the lift above, only the first touch-down of a gesture starts anything during
        // the session.
        if (action != MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (phase == Phase.READY) {
            // The session clock starts at this tap, and the first blank lasts 300 ms.
            sessionStartNanos = nowNanos;
            scheduleNextTrial(300);
        } else if (phase == Phase.MASK) {
            // During MASK, touches outside the response zone are ignored completely; they are
            // neither errors nor responses.
            if (!isInsideResponseZone(event.getX(), event.getY())) {
                return true;
            }
            // A touch counts as a response only while the masker is visible and its onset has been
            // drawn. The touch-down is kept until the lift, and advancing the generation drops the
            // pending endMaskerPulse timeout.
            if (maskerVisible && activePulseOnsetNanos > 0) {
                pendingTouchDownEventMillis = eventMillis;
                pendingTouchDownNanos = nowNanos;
                pendingTouchDownHandledUptimeMillis = eventUptimeMillis;
                maskerVisible = false;
                trialLifecycle.advanceGeneration();
                phase = Phase.AWAIT_RELEASE;
                invalidate();
                postForCurrentGeneration(() -> recordResponse(-1, -1),
                        RELEASE_WINDOW_MILLIS);
            } else {
                // A MASK touch before the masker is visible, which happens between showMask and
                // the first mask draw, is committed as MISTIMED_TOUCH.
                commitOutcome(newTrialEvent(stimulusOnsetNanos, maskOnsetNanos,
                        eventMillis, nowNanos, -1, -1,
                        -1, -1, ProtocolTrialEvent.Outcome.MISTIMED_TOUCH, eventUptimeMillis));
                showFeedback("ОШИБКА", Color.RED, ERROR_FEEDBACK_MILLIS);
            }
        } else if (phase == Phase.STIMULUS) {
            // A touch in the zone while the stimulus is still showing is an EARLY_TOUCH.
            // showFeedback then advances the generation, so the pending showMask is dropped.
            if (trialIndex >= 0 && isInsideResponseZone(event.getX(), event.getY())) {
                commitOutcome(newTrialEvent(stimulusOnsetNanos, maskOnsetNanos,
                        eventMillis, nowNanos, -1, -1,
                        -1, -1, ProtocolTrialEvent.Outcome.EARLY_TOUCH, eventUptimeMillis));
                showFeedback("СЛИШКОМ РАНО", Color.RED,
                        ERROR_FEEDBACK_MILLIS);
            }
        } else if (phase == Phase.BLANK) {
            if (isInsideResponseZone(event.getX(), event.getY())) {
                // A touch during the blank wait commits no trial outcome. It is logged against
                // trialIndex + 1, the index of the trial about to start, and the blank wait
                // restarts after the error text.
                cadenceViolationEvents.add(new ProtocolCadenceViolationEvent(
                        trialIndex + 1, eventMillis, nowNanos));
                showCadenceViolation();
            }
        }
        return true;
    }

    // Without the pager, one reveal attempt is allowed. After a success or a verification failure,
    // further touches are ignored.
    private void handleFinishedTouch(MotionEvent event, long nowNanos) {
        if (ProtocolFeatureGate.isTechnicalReportPagerEnabled()) {
            handlePagedReportTouch(event, nowNanos);
            return;
        }
        final int action = event.getActionMasked();
        if (targetRevealed || revealAttemptFailed) return;
        final ProtocolResponsiveLayout layout =
                technicalReportLayout();
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        // Whether the touch-down or lift lies inside the reveal button is passed to revealGuard,
        // which decides on the lift whether the gesture counts.
        final boolean insideReveal = layout.revealActionRect.contains(
                event.getX(pointerIndex), event.getY(pointerIndex));
        if (action == MotionEvent.ACTION_DOWN) {
            revealGuard.onTouchDown(nowNanos, pointerId, insideReveal);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move reports whether the tracked pointer is still inside the button. If that
            // pointer is no longer in the event, the move is skipped.
            final int activeIndex = event.findPointerIndex(pointerId);
            if (activeIndex >= 0) {
                revealGuard.onTouchMove(pointerId, layout.revealActionRect
                        .contains(event.getX(activeIndex), event.getY(activeIndex)));
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            revealGuard.onSecondPointerDown();
        } else if (action == MotionEvent.ACTION_UP) {
            if (revealGuard.onTouchUp(nowNanos, pointerId, insideReveal)) {
                revealTarget();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            revealGuard.cancelTouch();
        }
    }

    // The paged report has two stages. Until reportOpenGuard accepts a gesture, only the open
    // button responds; after that, the two bottom buttons page through the report.
    private void handlePagedReportTouch(MotionEvent event, long nowNanos) {
        final ProtocolResponsiveLayout layout =
                technicalReportLayout();
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);

        if (!reportDeckOpen) {
            final boolean insideOpen = layout.revealActionRect.contains(x, y);
            if (action == MotionEvent.ACTION_DOWN) {
                reportOpenGuard.onTouchDown(nowNanos, pointerId, insideOpen);
            } else if (action == MotionEvent.ACTION_MOVE) {
                final int activeIndex = event.findPointerIndex(pointerId);
                if (activeIndex >= 0) {
                    reportOpenGuard.onTouchMove(pointerId, layout.revealActionRect
                            .contains(event.getX(activeIndex),
                                    event.getY(activeIndex)));
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                reportOpenGuard.onSecondPointerDown();
            } else if (action == MotionEvent.ACTION_UP) {
                // Opening the deck always starts from the first report page.
                if (reportOpenGuard.onTouchUp(nowNanos, pointerId, insideOpen)) {
                    reportDeckOpen = true;
                    reportPager.reset();
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                reportOpenGuard.cancelTouch();
            }
            return;
        }

        // A second finger or a cancel aborts the current page gesture and any reveal hold in
        // progress.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelReportTouch();
            revealGuard.onSecondPointerDown();
            return;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelReportTouch();
            revealGuard.cancelTouch();
            return;
        }
        if (readablePreviewOpen) {
            handleReadablePreviewTouch(event, layout);
            return;
        }

        // On the integrity page the secondary button changes role: before the reveal it is a
        // hold-to-reveal control, and after it, if the gate allows, it opens the synthetic
        // preview.
        final boolean integrityPage =
                reportPager.currentPage() == ProtocolTechnicalReportPager.Page.INTEGRITY;
        final boolean previous;
        if (action == MotionEvent.ACTION_DOWN) {
            navigationPointerId = pointerId;
            // A press on an unavailable button stores 0, so releasing it does nothing. For
            // example, pressing "back" on the first page gives action 0.
            previous = layout.primaryActionRect.contains(x, y)
                    && reportPager.canMovePrevious();
            navigationAction = previous
                    ? -1 : layout.secondaryActionRect.contains(x, y) && reportPager.canMoveNext()
                    ? 1 : 0;
            // Before the reveal, pressing the integrity page's secondary button cancels normal
            // navigation and starts the reveal hold instead.
            if (integrityPage && !targetRevealed && layout.secondaryActionRect.contains(x, y)) {
                navigationAction = 0;
                revealGuard.onTouchDown(nowNanos, pointerId, true);
            } else if (integrityPage && targetRevealed
                    && ProtocolFeatureGate.isSyntheticReadablePreviewEnabled()
                    && layout.secondaryActionRect.contains(x, y)) {
                navigationAction = 2;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moves are ignored when no gesture is tracked, for example after a cancel. Losing the
            // tracked pointer cancels both the navigation and the hold.
            if (navigationPointerId < 0) return;
            final int activeIndex = event.findPointerIndex(navigationPointerId);
            if (activeIndex < 0) {
                cancelReportTouch();
                revealGuard.cancelTouch();
                return;
            }
            final float moveX = event.getX(activeIndex);
            final float moveY = event.getY(activeIndex);
            // Sliding off the pressed button clears the gesture. The later lift then no longer
            // matches navigationPointerId, which has become INVALID_POINTER_ID.
            if (navigationAction == -1 && !layout.primaryActionRect.contains(moveX, moveY)) {
                cancelReportTouch();
            } else if ((navigationAction == 1 || navigationAction == 2)
                    && !layout.secondaryActionRect.contains(moveX, moveY)) {
                cancelReportTouch();
            }
            // The reveal hold keeps tracking whether the finger is still on the button, even after
            // the navigation part has been cleared.
            if (integrityPage && !targetRevealed) {
                revealGuard.onTouchMove(navigationPointerId,
                        layout.secondaryActionRect.contains(moveX, moveY));
            }
        } else if (action == MotionEvent.ACTION_UP && pointerId == navigationPointerId) {
            // The reveal needs the lift inside the button and revealGuard's approval. It returns
            // at once so that the page logic below does not run.
            if (integrityPage && !targetRevealed
                    && layout.secondaryActionRect.contains(x, y)
                    && revealGuard.onTouchUp(nowNanos, pointerId, true)) {
                cancelReportTouch();
                revealTarget();
                return;
            }
            if (integrityPage && targetRevealed
                    && navigationAction == 2
                    && layout.secondaryActionRect.contains(x, y)) {
                readablePreviewOpen = true;
                readablePreviewPager.reset();
                readablePreviewScenarioIndex = 0;
                cancelReportTouch();
                invalidate();
                return;
            }
            // A page moves only when the lift lands on the same button that was pressed.
            // Short-circuit evaluation means movePrevious or moveNext is called only in that case.
            final boolean moved =
                    navigationAction == -1
                            && layout.primaryActionRect.contains(x, y)
                            ? reportPager.movePrevious()
                            : navigationAction == 1
                                    && layout.secondaryActionRect.contains(x, y)
                                    && reportPager.moveNext();
            // Every lift ends both the navigation gesture and any reveal hold, whether or not a
            // page changed.
            cancelReportTouch();
            revealGuard.cancelTouch();
            if (moved) {
                // Arriving on the integrity page arms revealGuard with the current time, so a hold
                // can only start after this moment.
                if (reportPager.currentPage()
                        == ProtocolTechnicalReportPager.Page.INTEGRITY) {
                    revealGuard.onReportReady(nowNanos);
                }
                invalidate();
            }
        }
    }

    private void cancelReportTouch() {
        navigationPointerId = MotionEvent.INVALID_POINTER_ID;
        navigationAction = 0;
    }

    // The preview uses its own action codes. Primary gives -1 for the previous page, -3 to go back
    // one scenario, or -2 to close when on scenario 0's first page. Secondary gives 1 for the next
    // page, 3 to go forward one scenario, or 2 to close after scenario 4's last page.
    private void handleReadablePreviewTouch(MotionEvent event,
                                            ProtocolResponsiveLayout layout) {
        final int action = event.getActionMasked();
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);
        if (action == MotionEvent.ACTION_DOWN) {
            navigationPointerId = pointerId;
            navigationAction = layout.primaryActionRect.contains(x, y)
                    ? (readablePreviewPager.canMovePrevious() ? -1
                    : readablePreviewScenarioIndex > 0 ? -3 : -2)
                    : layout.secondaryActionRect.contains(x, y)
                    ? (readablePreviewPager.canMoveNext() ? 1
                    : readablePreviewScenarioIndex < 4 ? 3 : 2)
                    : 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (navigationPointerId < 0) return;
            final int activeIndex = event.findPointerIndex(navigationPointerId);
            if (activeIndex < 0) { cancelReportTouch(); return; }
            // Negative codes belong to the primary button. Code 0 is checked against the secondary
            // one, which does no harm because a 0 lift changes nothing.
            final ProtocolResponsiveLayout.Rect currentRect =
                    navigationAction < 0 ? layout.primaryActionRect : layout.secondaryActionRect;
            if (!currentRect.contains(event.getX(activeIndex), event.getY(activeIndex))) {
                cancelReportTouch();
            }
        } else if (action == MotionEvent.ACTION_UP && pointerId == navigationPointerId) {
            final ProtocolResponsiveLayout.Rect releaseRect =
                    navigationAction < 0 ? layout.primaryActionRect : layout.secondaryActionRect;
            if (!releaseRect.contains(x, y)) { cancelReportTouch(); return; }
            if (navigationAction == -2 || navigationAction == 2) {
                readablePreviewOpen = false;
            } else if (navigationAction == -3) {
                // Going back one scenario lands on that scenario's last page, so paging backward
                // reads continuously across scenarios.
                readablePreviewScenarioIndex--;
                readablePreviewPager.reset();
                while (readablePreviewPager.canMoveNext()) readablePreviewPager.moveNext();
            } else if (navigationAction == 3) {
                readablePreviewScenarioIndex++;
                readablePreviewPager.reset();
            } else if (navigationAction == -1) {
                readablePreviewPager.movePrevious();
            } else if (navigationAction == 1) {
                readablePreviewPager.moveNext();
            }
            cancelReportTouch();
            invalidate();
        }
    }

    // The target is revealed only when the commitment still matches the target, trials and digest,
    // and the evidence lock still matches the events and report. Otherwise revealAttemptFailed is
    // set, and the failure is what gets drawn.
    private void revealTarget() {
        final boolean commitmentVerified =
                targetCommitment.verify(target, trials, sessionEvidenceDigest);
        final boolean evidenceLockVerified = evidenceLock != null
                && evidenceLock.verify(events, sessionReport, targetCommitment);
        revealVerified = commitmentVerified && evidenceLockVerified;
        targetRevealed = revealVerified;
        revealAttemptFailed = !targetRevealed;
        invalidate();
    }

    // Advancing the generation first drops every pending timeout or feedback callback from the
    // previous phase. Once trialIndex + 1 reaches the plan size, meaning the last trial is done,
    // the delayed step finishes the session instead of starting a trial.
    private void scheduleNextTrial(long delayMillis) {
        trialLifecycle.advanceGeneration();
        phase = Phase.BLANK;
        invalidate();
        postForCurrentGeneration(() -> {
            if (trialIndex + 1 >= trials.size()) {
                finishSession();
            } else {
                waitForStableRefresh(SystemClock.elapsedRealtimeNanos(), false);
            }
        }, delayMillis);
    }

    // Polls once per animation frame while the view is in BLANK. The first check passes countWait
    // false, so a refresh that is already stable records no wait; later checks record how long the
    // wait took.
    private void waitForStableRefresh(long startedNanos, boolean countWait) {
        if (phase != Phase.BLANK) return;
        final long waitedNanos =
                Math.max(0, SystemClock.elapsedRealtimeNanos() - startedNanos);
        if (frameQualityTracker.isRefreshStable()) {
            if (countWait) {
                frameQualityTracker.recordRefreshStabilizationWait(waitedNanos, false);
            }
            startNextTrial();
            return;
        }
        // One second is 1_000_000_000 ns. A refresh rate that never settles within that time ends
        // the whole session, with the wait marked as timed out.
        if (waitedNanos >= MAX_REFRESH_STABILIZATION_WAIT_MILLIS * 1_000_000L) {
            frameQualityTracker.recordRefreshStabilizationWait(waitedNanos, true);
            finishSession();
            return;
        }
        postOnAnimationForCurrentGeneration(() ->
                waitForStableRefresh(startedNanos, true));
    }

    // Clears every per-trial timing field before the new trial, so a trace can never carry values
    // from the previous one. The tracker baselines are copied before the critical window opens.
    private void startNextTrial() {
        trialIndex++;
        stimulusOnsetCaptured = false;
        maskOnsetCaptured = false;
        stimulusOnsetNanos = 0;
        maskOnsetNanos = 0;
        stimulusRequestNanos = 0;
        stimulusFrameTimeNanos = 0;
        stimulusDrawCallbacks = 0;
        stimulusRefreshRateMilliHz = 0;
        maskRequestNanos = 0;
        maskFrameTimeNanos = 0;
        maskDrawCallbacks = 0;
        maskRefreshRateMilliHz = 0;
        pendingTouchDownEventMillis = -1;
        pendingTouchDownNanos = -1;
        pendingTouchDownHandledUptimeMillis = -1;
        maskerVisible = false;
        pulseIndex = 0;
        activePulseIndex = -1;
        activePulseOnsetNanos = -1;
        trialLifecycle.beginTrial();
        traceStableAtStart = frameQualityTracker.isRefreshStable();
        traceCriticalRefreshRateChangesStart =
                frameQualityTracker.criticalRefreshRateChanges();
        traceCriticalMissedFramesStart = frameQualityTracker.criticalMissedFrames();
        traceUnstableCriticalWindowsStart =
                frameQualityTracker.unstableCriticalWindows();
        frameQualityTracker.beginCriticalWindow();
        stimulusRequestNanos = SystemClock.elapsedRealtimeNanos();
        phase = Phase.STIMULUS;
        invalidate();
    }

    // Skipped if the stimulus phase has already ended. The masker stays hidden until
    // beginMaskerPulse runs on the first mask draw.
    private void showMask() {
        if (phase != Phase.STIMULUS) return;
        maskerVisible = false;
        maskRequestNanos = SystemClock.elapsedRealtimeNanos();
        phase = Phase.MASK;
        invalidate();
    }

    // Commits a TIMEOUT only if the view is still in MASK and no outcome has been committed. The
    // error feedback appears only when the commit itself succeeds.
    private void recordTimeout() {
        if (phase != Phase.MASK || trialLifecycle.isOutcomeCommitted()) return;
        maskerVisible = false;
        if (commitOutcome(newTrialEvent(stimulusOnsetNanos, maskOnsetNanos, -1, -1, -1, -1,
                -1, -1, ProtocolTrialEvent.Outcome.TIMEOUT, -1))) {
            showFeedback("НАДО БЫЛО НАЖАТЬ", Color.RED, ERROR_FEEDBACK_MILLIS);
        }
    }

    // Reached from a real lift or from the release-window timeout, which passes -1 for both
    // values. Whichever comes first commits, because scheduleNextTrial leaves AWAIT_RELEASE.
    private void recordResponse(long touchUpEventMillis, long touchUpNanos) {
        if (phase != Phase.AWAIT_RELEASE) return;
        if (!commitOutcome(newTrialEvent(stimulusOnsetNanos, maskOnsetNanos,
                pendingTouchDownEventMillis, pendingTouchDownNanos,
                touchUpEventMillis, touchUpNanos,
                activePulseIndex, activePulseOnsetNanos, ProtocolTrialEvent.Outcome.RESPONSE,
                pendingTouchDownHandledUptimeMillis))) return;
        // The reaction runs from pulse onset to touch-down, with a floor of 1 ms. For example,
        // onset 1_000_000_000 ns and touch-down 1_412_500_000 ns give 412 ms.
        final long reactionMillis = Math.max(1,
                (pendingTouchDownNanos - activePulseOnsetNanos) / 1_000_000L);
        scheduleNextTrial(nextAdaptiveDelayMillis(reactionMillis));
    }

    // Each pulse gets a fresh 20-digit masker and the next pulse index. Its onset is reset so that
    // the draw records the real display moment.
    private void beginMaskerPulse() {
        if (phase != Phase.MASK) return;
        masker = randomMasker();
        maskerVisible = true;
        activePulseIndex = pulseIndex++;
        activePulseOnsetNanos = -1;
        invalidate();
    }

    // Records the onset once per pulse, at draw time. The pulse event stores the nominal 500 ms
    // duration, and the end-of-pulse timeout is posted under the current generation.
    private void capturePulseOnsetIfNeeded() {
        if (activePulseOnsetNanos > 0 || phase != Phase.MASK) return;
        activePulseOnsetNanos = SystemClock.elapsedRealtimeNanos();
        pulseEvents.add(new ProtocolMaskPulseEvent(currentTrial(), activePulseIndex,
                activePulseOnsetNanos, (int) MASKER_VISIBLE_MILLIS, 0));
        postForCurrentGeneration(this::endMaskerPulse, MASKER_VISIBLE_MILLIS);
    }

    private void endMaskerPulse() {
        if (phase != Phase.MASK) return;
        recordTimeout();
    }

    // The error path ends the critical window, shows the text and, after the delay, asks for a
    // cadence delay with reaction -1, which means no reaction was measured.
    private void showFeedback(String text, int color, long delayMillis) {
        trialLifecycle.advanceGeneration();
        frameQualityTracker.endCriticalWindow();
        feedbackText = text;
        feedbackColor = color;
        phase = Phase.FEEDBACK;
        invalidate();
        postForCurrentGeneration(() ->
                scheduleNextTrial(nextAdaptiveDelayMillis(-1)), delayMillis);
    }

    // A blank-phase violation uses the fixed recovery delay and does not go through
    // ProtocolCadence, so no cadence event is logged.
    private void showCadenceViolation() {
        trialLifecycle.advanceGeneration();
        feedbackText = "СЛИШКОМ РАНО";
        feedbackColor = Color.RED;
        phase = Phase.FEEDBACK;
        invalidate();
        postForCurrentGeneration(() ->
                scheduleNextTrial(ERROR_RECOVERY_MILLIS), ERROR_RECOVERY_MILLIS);
    }

    private ProtocolTrial currentTrial() {
        // List.get throws for index -1, so this may be called only after startNextTrial.
        return trials.get(trialIndex);
    }

    // Each call replaces the cadence base with the one ProtocolCadence returns. The delay is
    // logged against the current trial only when trialIndex is a valid index.
    private int nextAdaptiveDelayMillis(long reactionMillis) {
        final ProtocolCadence.Delay delay =
                ProtocolCadence.nextDelay(secureRandom, reactionMillis, cadenceBaseDelayMillis);
        cadenceBaseDelayMillis = delay.baseMillis;
        if (trialIndex >= 0 && trialIndex < trials.size()) {
            cadenceEvents.add(new ProtocolCadenceEvent(
                    currentTrial(), reactionMillis, delay));
        }
        return delay.totalMillis;
    }

    // trialLifecycle lets only the first of several racing paths (touch, lift, timeout) commit per
    // trial. The losers return false and leave the event list unchanged.
    private boolean commitOutcome(ProtocolTrialEvent event) {
        if (!trialLifecycle.tryCommitOutcome()) return false;
        events.add(event);
        return true;
    }

    // The trace joins this trial's request, frame and onset times with the touch-down clocks.
    // Tracker counters become per-trial deltas clamped at 0: for example, 7 missed frames at trial
    // start and 9 now gives 2.
    private ProtocolTrialEvent newTrialEvent(
            long stimulusOnsetNanos,
            long maskOnsetNanos,
            long touchDownMillis,
            long touchDownNanos,
            long touchUpMillis,
            long touchUpNanos,
            int pulseIndex,
            long pulseOnsetNanos,
            ProtocolTrialEvent.Outcome outcome,
            long touchDownHandledUptimeMillis) {
        final ProtocolPresentationTrace presentationTrace = new ProtocolPresentationTrace(
                ProtocolPresentationTrace.Source.APP_OBSERVED,
                stimulusRequestNanos,
                stimulusFrameTimeNanos,
                stimulusOnsetNanos,
                stimulusDrawCallbacks,
                maskRequestNanos,
                maskFrameTimeNanos,
                maskOnsetNanos,
                maskDrawCallbacks,
                stimulusRefreshRateMilliHz,
                maskRefreshRateMilliHz,
                touchDownMillis,
                touchDownHandledUptimeMillis,
                touchDownNanos,
                traceStableAtStart,
                Math.max(0, frameQualityTracker.criticalRefreshRateChanges()
                        - traceCriticalRefreshRateChangesStart),
                Math.max(0, frameQualityTracker.criticalMissedFrames()
                        - traceCriticalMissedFramesStart),
                Math.max(0, frameQualityTracker.unstableCriticalWindows()
                        - traceUnstableCriticalWindowsStart));
        return new ProtocolTrialEvent(currentTrial(), stimulusOnsetNanos, maskOnsetNanos,
                touchDownMillis, touchDownNanos, touchUpMillis,
                touchUpNanos, pulseIndex, pulseOnsetNanos,
                outcome,
                presentationTrace);
    }

    // Losing the host, by pause or by focus loss, ends a running session early. It does not pause
    // it.
    void onHostPause() {
        interruptActiveSession();
    }

    void onHostFocusLost() {
        interruptActiveSession();
    }

    // Advancing the generation first stops any queued trial step from running after the session is
    // finished, and the interruption is marked in the frame data.
    private void interruptActiveSession() {
        if (!isSessionActive()) return;
        trialLifecycle.advanceGeneration();
        frameQualityTracker.markLifecycleInterruption();
        finishSession();
    }

    private boolean isSessionActive() {
        // True from the READY tap until FINISHED. ENCODING and READY count as inactive, because
        // sessionStartNanos is still -1 then.
        return sessionStartNanos > 0 && phase != Phase.FINISHED;
    }

    // Freezes the results: the analyzer builds the report, and the evidence lock ties the events,
    // report and commitment together. When either technical gate is on, a snapshot is built from
    // them and published.
    private void finishSession() {
        frameQualityTracker.endCriticalWindow();
        final ProtocolSessionReport finishedReport = ProtocolSessionAnalyzer.analyze(events,
                trials.size(), sessionStartNanos,
                SystemClock.elapsedRealtimeNanos(),
                frameQualityTracker.snapshot());
        sessionReport = finishedReport;
        evidenceLock = ProtocolSessionEvidenceLock.lock(
                events, finishedReport, targetCommitment);
        if (ProtocolFeatureGate.isTechnicalReportPagerEnabled()
                || ProtocolFeatureGate.isTechnicalAggregateHandoffEnabled()) {
            technicalReportSnapshot = ProtocolTechnicalReportSnapshot.create(
                    finishedReport, evidenceLock.neutralScore, sessionManifest,
                    targetCommitment, evidenceLock, sessionEvidenceDigest, events);
            ProtocolTechnicalAggregatePublisher.publish(technicalReportSnapshot);
        }
        // Resets the deck to its closed first page and arms the open guard. The delayed redraw
        // after 1.2 s lets the completion gate's label change once isSettled may have become true.
        if (ProtocolFeatureGate.isTechnicalReportPagerEnabled()) {
            reportPager.reset();
            readablePreviewPager.reset();
            readablePreviewScenarioIndex = 0;
            reportDeckOpen = false;
            readablePreviewOpen = false;
            reportOpenGuard.onReportReady(SystemClock.elapsedRealtimeNanos());
            postInvalidateDelayed(1_200);
        }
        // Reveal state is cleared on every finish. Without the pager, revealGuard is armed here,
        // because that screen's reveal button is available at once.
        targetRevealed = false;
        revealVerified = false;
        revealAttemptFailed = false;
        if (!ProtocolFeatureGate.isTechnicalReportPagerEnabled()) {
            revealGuard.onReportReady(SystemClock.elapsedRealtimeNanos());
        }
        phase = Phase.FINISHED;
        invalidate();
    }

    // Frames are recorded only while a session is running and the view has a display. The callback
    // is posted again every frame, even outside a session.
    private void onFrame(long frameTimeNanos) {
        if (!frameCallbackRegistered) return;
        if (isSessionActive() && getDisplay() != null) {
            frameQualityTracker.recordFrame(frameTimeNanos,
                    getDisplay().getRefreshRate());
        }
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag stops repeated attaches from posting a second callback chain.
        if (!frameCallbackRegistered) {
            frameCallbackRegistered = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    // Captures the generation when the step is posted, and runs the step only if nothing has
    // advanced it since. For example, a timeout posted at generation 5 is skipped after a touch
    // moves the generation to 6.
    private void postForCurrentGeneration(Runnable action, long delayMillis) {
        final int generation = trialLifecycle.currentGeneration();
        handler.postDelayed(() -> {
            if (trialLifecycle.isCurrent(generation)) action.run();
        }, delayMillis);
    }

    private void postOnAnimationForCurrentGeneration(Runnable action) {
        final int generation = trialLifecycle.currentGeneration();
        // postOnAnimation callbacks are not on the handler, so removeCallbacksAndMessages cannot
        // clear them. The generation check is what stops them.
        postOnAnimation(() -> {
            if (trialLifecycle.isCurrent(generation)) action.run();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the frame loop, advancing the generation and clearing the handler together
        // leave no timed step able to run on a detached view.
        frameCallbackRegistered = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        trialLifecycle.advanceGeneration();
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    // Twenty characters, each picked uniformly from the digits 2 to 9.
    private String randomMasker() {
        final StringBuilder builder = new StringBuilder(20);
        for (int index = 0; index < 20; index++) {
            builder.append("23456789".charAt(secureRandom.nextInt(8)));
        }
        return builder.toString();
    }

    private void drawCenteredText(Canvas canvas, String text, float y, float textSizePixels, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(textSizePixels);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is always centered on the view's own width, ignoring any layout insets.
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }

    private void drawResponseControl(Canvas canvas, float width, float height,
                                     String label, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(color);
        // The drawn control covers 30–70% of the width and 76–86% of the height. The touch zone in
        // isInsideResponseZone is larger on every side.
        canvas.drawRoundRect(width * 0.30f, height * 0.76f,
                width * 0.70f, height * 0.86f, 24f, 24f, paint);
        drawCenteredText(canvas, label, height * 0.825f, spToPixels(26), color);
    }

    private void drawLeftText(Canvas canvas, String text, float x, float y,
                              float textSizePixels, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(textSizePixels);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, x, y, paint);
    }

    // The paged report is laid out in even row units. For example, 10 lines plus a footer reserve
    // of 2 units give unit = content height / 12, with the first baseline 1.15 units below the
    // top.
    private void drawTechnicalReport(Canvas canvas, float width, float height) {
        if (technicalReportSnapshot == null) {
            drawCenteredText(canvas, "ТЕХНИЧЕСКИЙ ПРОТОКОЛ НЕДОСТУПЕН",
                    height * 0.50f, spToPixels(18), Color.RED);
            return;
        }
        final ProtocolResponsiveLayout layout =
                technicalReportLayout();
        if (!reportDeckOpen) { drawReportCompletionGate(canvas, layout); return; }
        if (readablePreviewOpen) { drawSyntheticReadablePreview(canvas, layout); return; }
        drawReportChrome(canvas, layout, reportPager.pageNumber());
        final List<String> lines = ProtocolTechnicalReportPageFormatter.format(
                technicalReportSnapshot, reportPager.currentPage());
        final float rowCount = lines.size()
                + ProtocolTechnicalReportPageFormatter.footerReserveUnits(
                reportPager.currentPage());
        final float unit = layout.reportContentRect.height() / rowCount;
        final float top = layout.reportContentRect.top + unit * 1.15f;
        for (int index = 0; index < lines.size(); index++) {
            // Rows 0 to 2 have fixed title styles. Row 3 turns red only when the snapshot's status
            // is INSUFFICIENT_DATA.
            final int rowColor = index == 0 ? Color.WHITE
                    : index == 1 ? Color.rgb(48, 255, 96)
                    : index == 2 ? Color.GRAY
                    : technicalReportSnapshot.technicalStatus
                    == ProtocolTechnicalReportSnapshot.TechnicalStatus.INSUFFICIENT_DATA
                    && index == 3 ? Color.rgb(255, 80, 80) : Color.LTGRAY;
            final float rowSize = index == 0 ? 22 : index == 1 ? 14
                    : index == 2 ? 11 : 12;
            // Each row is shrunk to fit 92% of the content width and 72% of a row unit.
            drawFittedCenteredText(canvas, lines.get(index), layout.reportContentRect.centerX(),
                    top + unit * index, rowSize, rowColor,
                    layout.reportContentRect.width() * 0.92f, unit * 0.72f);
        }
        drawReportActions(canvas, layout);
    }

    private void drawReportCompletionGate(Canvas canvas, ProtocolResponsiveLayout layout) {
        final boolean complete = technicalReportSnapshot.technicalStatus
                == ProtocolTechnicalReportSnapshot.TechnicalStatus.TECHNICALLY_COMPLETE;
        final int statusColor = complete ? Color.rgb(48, 255, 96) : Color.rgb(255, 80, 80);
        final float centerX = layout.reportContentRect.centerX();
        drawFittedCenteredText(canvas, "B1025 ПРОТОКОЛ", centerX,
                layout.reportContentRect.top + layout.reportContentRect.height() * 0.20f,
                28, Color.WHITE, layout.reportContentRect.width() * 0.90f);
        drawFittedCenteredText(canvas, "ИССЛЕДОВАНИЕ ЗАВЕРШЕНО", centerX,
                layout.reportContentRect.top + layout.reportContentRect.height() * 0.38f,
                22, Color.rgb(48, 255, 96), layout.reportContentRect.width() * 0.90f);
        drawFittedCenteredText(canvas,
                complete ? "ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ" : "НЕДОСТАТОЧНО ДАННЫХ", centerX,
                layout.reportContentRect.top + layout.reportContentRect.height() * 0.55f,
                16, statusColor, layout.reportContentRect.width() * 0.90f);
        drawFittedCenteredText(canvas, "ОПИСАТЕЛЬНО • РЕШЕНИЕ ABSTAIN • SNAPSHOT "
                        + shortHash(technicalReportSnapshot.snapshotDigestHex), centerX,
                layout.reportContentRect.top + layout.reportContentRect.height() * 0.70f,
                11, Color.GRAY, layout.reportContentRect.width() * 0.90f);
        // The open button shows its "hold" text only once reportOpenGuard reports settled; until
        // then it asks the user to release the screen.
        final boolean settled = reportOpenGuard.isSettled(SystemClock.elapsedRealtimeNanos());
        drawOutlinedAction(canvas, layout.revealActionRect,
                settled ? "УДЕРЖИВАЙТЕ 1 СЕКУНДУ, ЧТОБЫ ОТКРЫТЬ" : "ОТПУСТИТЕ ЭКРАН",
                settled ? Color.rgb(48, 255, 96) : Color.rgb(42, 78, 51));
    }

    private void drawReportChrome(Canvas canvas, ProtocolResponsiveLayout layout, int pageNumber) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, layout.density));
        paint.setColor(Color.rgb(24, 92, 44));
        canvas.drawRoundRect(layout.reportContentRect.left, layout.reportContentRect.top,
                layout.reportContentRect.right, layout.reportContentRect.bottom,
                18f * layout.density, 18f * layout.density, paint);
        final float dotsWidth = Math.min(layout.reportContentRect.width() * 0.30f,
                280f * layout.density);
        final float gap = 8f * layout.density;
        final int pageCount = readablePreviewOpen
                ? readablePreviewPager.pageCount() : reportPager.pageCount();
        // Page dots share one strip. For example, with a 280 px strip, 8 px gaps and 5 pages, each
        // dot is (280 - 32) / 5 = 49.6 px wide. pageNumber is 1-based.
        final float diameter = (dotsWidth - gap * (pageCount - 1)) / pageCount;
        final float startX = layout.reportContentRect.centerX() - dotsWidth / 2f;
        for (int index = 0; index < pageCount; index++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(index == pageNumber - 1
                    ? Color.rgb(48, 255, 96) : Color.rgb(38, 72, 48));
            final float left = startX + index * (diameter + gap);
            canvas.drawRoundRect(left, layout.reportContentRect.bottom - 8f * layout.density,
                    left + diameter, layout.reportContentRect.bottom - 4f * layout.density,
                    2f * layout.density, 2f * layout.density, paint);
        }
    }

    private void drawReportActions(Canvas canvas, ProtocolResponsiveLayout layout) {
        final int dim = Color.rgb(42, 78, 51);
        drawOutlinedAction(canvas, layout.primaryActionRect,
                reportPager.canMovePrevious() ? "НАЗАД" : "НАЧАЛО",
                reportPager.canMovePrevious() ? Color.rgb(48, 255, 96) : dim);
        // On the integrity page the secondary button shows reveal state: failure, a success label
        // that depends on the preview gate, or the hold prompt. The footer shows the committed
        // card only after the reveal.
        if (reportPager.currentPage() == ProtocolTechnicalReportPager.Page.INTEGRITY) {
            drawOutlinedAction(canvas, layout.secondaryActionRect,
                    revealAttemptFailed ? "ПРОВЕРКА ЦЕЛОСТНОСТИ НЕ ПРОЙДЕНА"
                            : targetRevealed
                            ? (ProtocolFeatureGate.isSyntheticReadablePreviewEnabled()
                            ? "SYNTHETIC PREVIEW" : "COMMITMENT OK")
                            : "УДЕРЖИВАЙТЕ 1 СЕКУНДУ",
                    revealAttemptFailed ? Color.RED : Color.rgb(48, 255, 96));
            drawFittedCenteredText(canvas, targetRevealed
                            ? "ЦЕЛЬ COMMITMENT: " + cardLabel(target) + " • РЕШЕНИЕ ОСТАЁТСЯ ABSTAIN"
                            : revealAttemptFailed
                            ? "Цель и salt остаются скрыты • решение ABSTAIN"
                            : "Раскрывается только нейтральная committed-карточка, не вывод о человеке",
                    layout.reportContentRect.centerX(),
                    layout.reportContentRect.bottom - layout.reportContentRect.height() * 0.06f,
                    9, Color.GRAY, layout.reportContentRect.width() * 0.90f);
        } else {
            drawOutlinedAction(canvas, layout.secondaryActionRect,
                    reportPager.canMoveNext() ? "ДАЛЕЕ" : "КОНЕЦ",
                    reportPager.canMoveNext() ? Color.rgb(48, 255, 96) : dim);
        }
    }

    private void drawSyntheticReadablePreview(Canvas canvas, ProtocolResponsiveLayout layout) {
        drawReportChrome(canvas, layout, readablePreviewPager.pageNumber());
        final List<String> lines = ProtocolTechnicalReportPageFormatter.formatSyntheticPreview(
                readablePreviewScenarioIndex, readablePreviewPager.currentPage());
        // Preview rows use a fixed reserve of 1.8 extra units instead of the formatter's footer
        // reserve.
        final float unit = layout.reportContentRect.height() / (lines.size() + 1.8f);
        final float top = layout.reportContentRect.top + unit * 1.15f;
        for (int index = 0; index < lines.size(); index++) {
            // Rows past the third that contain "ABSTAIN" are drawn green.
            final int color = index == 0 ? Color.WHITE : index == 1 ? Color.rgb(255, 190, 70)
                    : index == 2 ? Color.GRAY
                    : lines.get(index).contains("ABSTAIN") ? Color.rgb(48, 255, 96) : Color.LTGRAY;
            final float size = index == 0 ? 21 : index == 1 ? 13 : index == 2 ? 11 : 12;
            drawFittedCenteredText(canvas, lines.get(index), layout.reportContentRect.centerX(), top + unit * index,
                    size, color, layout.reportContentRect.width() * 0.92f, unit * 0.72f);
        }
        // When no earlier page or scenario is left, the primary button closes the preview, which
        // matches code -2 in handleReadablePreviewTouch.
        drawOutlinedAction(canvas, layout.primaryActionRect,
                readablePreviewPager.canMovePrevious() || readablePreviewScenarioIndex > 0
                        ? "НАЗАД" : "ЗАКРЫТЬ",
                Color.rgb(48, 255, 96));
        drawOutlinedAction(canvas, layout.secondaryActionRect,
                readablePreviewPager.canMoveNext() || readablePreviewScenarioIndex < 4
                        ? "ДАЛЕЕ" : "ЗАКРЫТЬ",
                Color.rgb(48, 255, 96));
    }

    private void drawOutlinedAction(Canvas canvas, ProtocolResponsiveLayout.Rect rect,
                                    String text, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color);
        canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom,
                14f, 14f, paint);
        // Action labels are shifted down 5 sp so the baseline sits near the middle of the box.
        drawFittedCenteredText(canvas, text, rect.centerX(), rect.centerY()
                + spToPixels(5), 13, color, rect.width() * 0.90f, rect.height() * 0.55f);
    }

    private void drawFittedCenteredText(Canvas canvas, String text, float y, float textSizeSp, int color,
                                        float maximumWidth) {
        drawFittedCenteredText(canvas, text, getWidth() / 2f, y, textSizeSp, color,
                maximumWidth, Float.MAX_VALUE);
    }

    private void drawFittedCenteredText(Canvas canvas, String text, float centerX, float y,
                                        float textSizeSp, int color, float maximumWidth) {
        drawFittedCenteredText(canvas, text, centerX, y, textSizeSp, color,
                maximumWidth, Float.MAX_VALUE);
    }

    // Scales the text to fit the width, then the line height to fit maximumHeight, never going
    // below 8 sp. For example, text measuring 300 px with a 240 px limit is scaled to 80% of its
    // size.
    private void drawFittedCenteredText(Canvas canvas, String text, float centerX, float y,
                                        float textSizeSp, int color, float maximumWidth, float maximumHeight) {
        float textSize = spToPixels(textSizeSp);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        final float measured = paint.measureText(text);
        if (measured > maximumWidth && measured > 0f) {
            textSize = Math.max(spToPixels(8), textSize * maximumWidth / measured);
            paint.setTextSize(textSize);
        }
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        final float height = metrics.descent - metrics.ascent;
        if (height > maximumHeight && height > 0f) {
            textSize = Math.max(spToPixels(8), textSize * maximumHeight / height);
            paint.setTextSize(textSize);
        }
        paint.setColor(color);
        canvas.drawText(text, centerX, y, paint);
    }

    // On API 30 and later, system bar and cutout insets are used even when those bars are hidden.
    // Earlier versions use stable insets, and with no insets the margins are zero.
    private ProtocolResponsiveLayout technicalReportLayout() {
        final WindowInsets insets = getRootWindowInsets();
        final float left, top, right, bottom;
        if (insets != null && Build.VERSION.SDK_INT >= 30) {
            final Insets systemInsets = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
            left = systemInsets.left;
            top = systemInsets.top;
            right = systemInsets.right;
            bottom = systemInsets.bottom;
        } else if (insets == null) {
            left = top = right = bottom = 0f;
        } else {
            left = insets.getStableInsetLeft();
            top = insets.getStableInsetTop();
            right = insets.getStableInsetRight();
            bottom = insets.getStableInsetBottom();
        }
        return ProtocolResponsiveLayout.create(
                getWidth(), getHeight(),
                getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics().scaledDensity,
                new ProtocolResponsiveLayout.Insets(left, top, right, bottom));
    }

    // The single-screen report lists every card row with per-block medians and contrasts. Each row
    // is 7.8% of the view height below the previous one.
    private void drawReport(Canvas canvas, float width, float height) {
        final ProtocolSessionReport currentReport = sessionReport;
        if (currentReport == null) {
            drawCenteredText(canvas, "Недостаточно данных", height * 0.5f,
                    spToPixels(22), Color.RED);
            return;
        }
        final boolean technicallyComplete =
                currentReport.qualityStatus
                        == ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE;
        final int qualityColor = technicallyComplete ? Color.rgb(48, 255, 96) : Color.RED;
        drawCenteredText(canvas, "ТЕХНИЧЕСКИЙ ПРОТОКОЛ", height * 0.10f,
                spToPixels(20), Color.WHITE);
        drawCenteredText(canvas, technicallyComplete ? "ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ"
                        : "НЕДОСТАТОЧНО ДАННЫХ", height * 0.18f,
                spToPixels(16), qualityColor);
        drawCenteredText(canvas,
                String.format(Locale.ROOT,
                        "цель: %s   время: %s   пригодно: %d/%d   рано: %d   быстро: %d   вне ритма: %d   пропуски: %d",
                        targetRevealed ? cardLabel(target) : "СКРЫТА",
                        formatDuration(currentReport.durationMillis),
                        currentReport.validResponses, currentReport.plannedTrials,
                        currentReport.earlyTouches,
                        currentReport.implausiblyFastResponses,
                        currentReport.mistimedTouches, currentReport.timeouts),
                height * 0.27f, spToPixels(13), Color.LTGRAY);
        drawCenteredText(canvas,
                String.format(Locale.ROOT,
                        "экран: %s Hz   смены: %d   ожид: %d   крит: %d/%d   jank: %d   max: %.0f мс",
                        formatRefreshPath(currentReport.frameQuality),
                        currentReport.frameQuality.refreshRateChanges,
                        currentReport.frameQuality.refreshStabilizationWaits,
                        currentReport.frameQuality.criticalRefreshRateChanges,
                        currentReport.frameQuality.criticalMissedFrames,
                        currentReport.frameQuality.jankFrames,
                        currentReport.frameQuality.maxFrameGapNanos / 1_000_000d),
                height * 0.32f, spToPixels(11), Color.GRAY);
        drawCenteredText(canvas, qualityReason(currentReport),
                height * 0.355f, spToPixels(10), technicallyComplete
                        ? Color.GRAY : Color.rgb(255, 90, 90));
        // evidenceLock is assigned in the same finishSession step that sets sessionReport, so it
        // is present whenever this point is reached.
        drawCenteredText(canvas, formatBlockCenterDrift(evidenceLock.neutralScore),
                height * 0.385f, spToPixels(10), Color.GRAY);

        final float tableLeft = width * 0.12f;
        final float pulseColumn = width * 0.35f;
        final float medianColumn = width * 0.46f;
        final float block1Column = width * 0.60f;
        final float block2Column = width * 0.75f;
        drawLeftText(canvas, "КАРТОЧКА", tableLeft, height * 0.43f,
                spToPixels(13), Color.LTGRAY);
        drawLeftText(canvas, "N1/N2", pulseColumn, height * 0.43f,
                spToPixels(13), Color.LTGRAY);
        drawLeftText(canvas, "МЕД", medianColumn, height * 0.43f,
                spToPixels(13), Color.LTGRAY);
        drawLeftText(canvas, "Б1/Δ", block1Column, height * 0.43f,
                spToPixels(13), Color.LTGRAY);
        drawLeftText(canvas, "Б2/Δ", block2Column, height * 0.43f,
                spToPixels(13), Color.LTGRAY);

        float y = height * 0.50f;
        for (ProtocolCardMetrics metric : currentReport.cards) {
            // The target row turns green only after a verified reveal.
            final int rowColor = targetRevealed && metric.card == target
                    ? Color.rgb(48, 255, 96) : Color.WHITE;
            drawLeftText(canvas, cardLabel(metric.card), tableLeft, y,
                    spToPixels(14), rowColor);
            drawLeftText(canvas, metric.blockOneValidResponses + "/"
                            + metric.blockTwoValidResponses,
                    pulseColumn, y, spToPixels(14), rowColor);
            drawLeftText(canvas, formatMillis(metric.medianPulseMillis),
                    medianColumn, y, spToPixels(14), rowColor);
            final ProtocolNeutralScore.Entry scoreEntry =
                    evidenceLock.neutralScore.entry(metric.card);
            drawLeftText(canvas, formatScore(metric.blockOneMedianPulseMillis,
                            scoreEntry.blockOneContrastMicros),
                    block1Column, y, spToPixels(14), rowColor);
            drawLeftText(canvas, formatScore(metric.blockTwoMedianPulseMillis,
                            scoreEntry.blockTwoContrastMicros),
                    block2Column, y, spToPixels(14), rowColor);
            y += height * 0.078f;
        }

        // Before the reveal only digests are shown. After it, the commitment status, target and
        // salt prefix replace them.
        if (!targetRevealed) {
            drawCenteredText(canvas, "target commit: "
                            + shortHash(targetCommitment.digestHex)
                            + " • raw: " + shortHash(evidenceLock.rawDigestHex)
                            + " • score: " + shortHash(evidenceLock.scoreDigestHex),
                    height * 0.89f, spToPixels(9), Color.GRAY);
            drawCenteredText(canvas, "score v1: Δ=RT−медиана 5 • ABSTAIN • "
                            + "удерживайте 1 секунду для раскрытия",
                    height * 0.93f, spToPixels(10), Color.rgb(255, 210, 80));
        } else {
            drawCenteredText(canvas, (revealVerified
                            ? "COMMITMENT OK" : "COMMITMENT FAILED")
                            + " • цель: " + cardLabel(target)
                            + " • salt: " + shortHash(targetCommitment.revealedSaltHex()),
                    height * 0.89f, spToPixels(10), revealVerified
                            ? Color.rgb(48, 255, 96) : Color.RED);
            drawCenteredText(canvas,
                    "evidence: " + shortHash(evidenceLock.evidenceDigestHex)
                            + " • решение зафиксировано: ABSTAIN",
                    height * 0.93f, spToPixels(9), Color.GRAY);
        }
        drawCenteredText(canvas,
                "manifest: " + shortHash(sessionManifest.digestHex())
                        + " • мс от вспышки • описательно • только в памяти",
                height * 0.97f, spToPixels(9), Color.GRAY);
    }

    private boolean isInsideResponseZone(float x, float y) {
        return x >= getWidth() * 0.18f
                && x <= getWidth() * 0.82f
                && y >= getHeight() * 0.68f
                && y <= getHeight() * 0.92f;
    }

    private String formatMillis(double value) {
        // Negative values mean "no data" and print as a dash.
        return value < 0 ? "—"
                : String.format(Locale.ROOT, "%.0f", value);
    }

    private String formatScore(double medianMillis, long contrastMicros) {
        if (medianMillis < 0) return "—";
        // Long.MIN_VALUE means the contrast is missing; the median is then printed with a dash in
        // its place.
        if (contrastMicros == Long.MIN_VALUE) {
            return String.format(Locale.ROOT, "%.0f/—", medianMillis);
        }
        return String.format(Locale.ROOT, "%.0f/%s", medianMillis,
                ProtocolReportFormatter.signedMillis(contrastMicros));
    }

    private String formatBlockCenterDrift(ProtocolNeutralScore score) {
        final long drift = score.blockCenterDriftMicros();
        // A drift of Long.MIN_VALUE means there was too little data to compare the two blocks.
        if (drift == Long.MIN_VALUE) {
            return "центр Б1→Б2: недостаточно данных";
        }
        return String.format(Locale.ROOT,
                "центр Б1→Б2: %.0f→%.0f мс • дрейф: %s мс",
                score.blockOneCenterMicros / 1000d,
                score.blockTwoCenterMicros / 1000d,
                ProtocolReportFormatter.signedMillis(drift));
    }

    private String formatDuration(long millis) {
        if (millis < 0) return "—";
        // Whole seconds as minutes and seconds. For example, 125_400 ms becomes 125 s and prints
        // as "2:05".
        final long seconds = millis / 1_000L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60,
                seconds % 60);
    }

    private String shortHash(String hash) {
        // Strings shorter than 12 characters, and null, print as a dash.
        return hash == null || hash.length() < 12 ? "—" : hash.substring(0, 12);
    }

    // Prints the starting refresh rate and up to four transitions in Hz. For example, 60000 mHz
    // followed by transitions to 90000 and 120000 gives "60>90>120". Any further transitions
    // collapse to "…" and the final rate.
    private String formatRefreshPath(ProtocolFrameQualitySnapshot quality) {
        if (quality.initialRefreshRateMilliHz <= 0) return "—";
        final StringBuilder text = new StringBuilder();
        text.append(Math.round(quality.initialRefreshRateMilliHz / 1000f));
        final int maximumVisible = Math.min(4, quality.refreshTransitions.size());
        for (int index = 0; index < maximumVisible; index++) {
            text.append('>').append(Math.round(
                    quality.refreshTransitions.get(index).toMilliHz / 1000f));
        }
        if (quality.refreshTransitions.size() > maximumVisible) {
            text.append(">…>")
                    .append(Math.round(quality.finalRefreshRateMilliHz / 1000f));
        }
        return text.toString();
    }

    // For a complete session, this shows the longest refresh wait. Otherwise it shows the first
    // two issues, then a count of the rest: five issues print two of them and " • +3".
    private String qualityReason(ProtocolSessionReport report) {
        if (report.qualityStatus
                == ProtocolSessionReport.QualityStatus.TECHNICALLY_COMPLETE) {
            return String.format(Locale.ROOT,
                    "окна стабильны • max ожидание Hz: %.0f мс",
                    report.frameQuality.maxRefreshStabilizationWaitNanos
                            / 1_000_000d);
        }
        final StringBuilder text = new StringBuilder("причина: ");
        final int visible = Math.min(2, report.qualityIssues.size());
        for (int index = 0; index < visible; index++) {
            if (index > 0) text.append(" • ");
            text.append(report.qualityIssues.get(index).compactRussian());
        }
        if (report.qualityIssues.size() > visible) {
            text.append(" • +").append(report.qualityIssues.size() - visible);
        }
        return text.toString();
    }

    private float spToPixels(float sp) {
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }

    private String cardLabel(ProtocolCard card) {
        // The lowercased enum constant name is used as the visible label.
        return card.name().toLowerCase(Locale.ROOT);
    }

    // size is the half-extent of the shape. The star alternates radius size and 0.42 × size at 36°
    // steps, starting from the top point.
    private void drawCard(
            Canvas canvas,
            ProtocolCard card,
            float centerX,
            float centerY,
            float size,
            int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(5f, size * 0.08f));
        if (card == ProtocolCard.CIRCLE) {
            canvas.drawCircle(centerX, centerY, size, paint);
        } else if (card == ProtocolCard.SQUARE) {
            canvas.drawRect(centerX - size, centerY - size,
                    centerX + size, centerY + size, paint);
        } else if (card == ProtocolCard.TRIANGLE) {
            final Path path = new Path();
            path.moveTo(centerX, centerY - size);
            path.lineTo(centerX + size, centerY + size);
            path.lineTo(centerX - size, centerY + size);
            path.close();
            canvas.drawPath(path, paint);
        } else if (card == ProtocolCard.STAR) {
            final Path path = new Path();
            for (int index = 0; index < 10; index++) {
                final double angle = -Math.PI / 2 + index * Math.PI / 5;
                final float radius = (index % 2 == 0) ? size : size * 0.42f;
                final float x = centerX + radius * (float) Math.cos(angle);
                final float y = centerY + radius * (float) Math.sin(angle);
                if (index == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // Any other card is drawn as an open wave across 2 × size in 40 segments. The sine
            // argument reaches 2π every 10 segments, giving four periods with an amplitude of 0.4
            // × size.
            final Path path = new Path();
            final float start = centerX - size;
            path.moveTo(start, centerY);
            for (int index = 1; index <= 40; index++) {
                final float x = start + 2f * size * index / 40f;
                final float y = centerY + (float) Math.sin(index * Math.PI / 5) * size * 0.4f;
                path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }
    }
}
