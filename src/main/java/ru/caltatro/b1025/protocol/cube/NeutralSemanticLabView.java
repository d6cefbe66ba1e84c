/*
 * Runs a two-round, sixteen-trial timing probe on a single view. A touch starts a chain of delayed
 * posts and Choreographer frame callbacks that show one concept for one frame, then a random digit
 * masker, and record whether the response button was pressed within the masker window. The phase
 * and a generation counter are shared by every callback. Each posted action captures the
 * generation when it is posted and does nothing if it has changed since, so pauses and recorded
 * responses cancel stale timers. After the eighth trial a touch starts round 2, and after the last
 * trial a touch hands the built report to the listener.
 */
package ru.caltatro.b1025.protocol.cube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal C0 probe for the semantic-neutral control. Each concept is shown for
 * a frame and then replaced by a digit masker; responses are recorded without
 * any score or behavioral interpretation.
 */
public final class NeutralSemanticLabView extends View {
    public interface Listener { void onSemanticLabComplete(NeutralSemanticLabReport report); }

    /**
     * How long the masker stays up before a trial with no press is recorded as MISSED.
     */
    private static final long MASKER_MILLIS = 650L;
    /**
     * The press that ends the last trial is an ACTION_DOWN, and its ACTION_UP arrives after the
     * phase is already FINISHED; waiting one second keeps that lift from forwarding the report at
     * once.
     */
    private static final long FINISH_SETTLE_NANOS = 1_000_000_000L;
    /**
     * Serves the same purpose for the lift that follows the eighth trial's press, which would
     * otherwise start round 2 immediately.
     */
    private static final long ROUND_BREAK_SETTLE_NANOS = 500_000_000L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final NeutralSemanticCore core = NeutralSemanticFixtures.core();
    private final NeutralSemanticPlan plan;
    private final String locale;
    private final Listener listener;
    private final List<NeutralSemanticLabEvent> events = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private Phase phase = Phase.READY;
    /**
     * Incremented on every schedule, record and pause; delayed runnables compare it with the token
     * they captured.
     */
    private int generation;
    /**
     * Starts at -1 because scheduleNext's runnable increments it before showing, so plan item 0 is
     * the first stimulus.
     */
    private int trialIndex = -1;
    private long stimulusFrameNanos;
    private long maskerFrameNanos;
    private long finishedAtNanos;
    private long roundBreakAtNanos;
    private String masker = "01234567890123456789";
    private NeutralSemanticLabReport report;

    private enum Phase { READY, WAITING, STIMULUS, MASKER, FEEDBACK, ROUND_BREAK, FINISHED }

    public NeutralSemanticLabView(
            Context context, NeutralSemanticPlan plan, String locale, Listener listener
    ){
        super(context);
        // The view accepts only the C0 control with sixteen items, and the round break after the
        // eighth trial and the "/8" labels depend on that count.
        if(plan == null || listener == null
                || (!"ru".equals(locale) && !"en".equals(locale))
                || plan.stimulusCount() != 16
                || plan.cubeIds().size() != 1
                || !"C0".equals(plan.cubeIds().get(0)))
            throw new IllegalArgumentException("invalid C0 semantic lab input");
        this.plan = plan;
        this.locale = locale;
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    /**
     * Draws a full-screen text page for READY, ROUND_BREAK and FINISHED; every other phase draws
     * the stimulus or masker slot, the button and a trial counter.
     */
    @Override protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        float w=getWidth(),h=getHeight();
        int green=Color.rgb(48,255,96);
        if(phase==Phase.READY){
            centered(canvas,"SEMANTIC LAB C0",h*.28f,26,Color.WHITE);
            centered(canvas,"2 раунда × 8 нейтральных стимулов",h*.40f,15,green);
            centered(canvas,"Только техническое измерение • SCORE DISCONNECTED",h*.50f,13,Color.LTGRAY);
            centered(canvas,"Коснитесь экрана для запуска",h*.68f,18,green);
            return;
        }
        if(phase==Phase.FINISHED){
            centered(canvas,"SEMANTIC LAB C0 • ЗАВЕРШЕНО",h*.25f,24,green);
            centered(canvas,"ответы R1/R2: "+report.roundOneResponses+"/8 • "
                    +report.roundTwoResponses+"/8 • пары: "+report.roundOneCompletePairs
                    +"/4 • "+report.roundTwoCompletePairs+"/4",h*.36f,16,Color.WHITE);
            centered(canvas,"RT R1: "+reactionLabel(report.roundOneMedianReactionMillis)
                    +" • R2: "+reactionLabel(report.roundTwoMedianReactionMillis)
                    +" • |дрейф|: "+reactionLabel(report.absoluteReactionDriftMillis),
                    h*.46f,15,Color.WHITE);
            centered(canvas,"кадр: "+report.medianExposureMillis+"/"+report.maxExposureMillis
                    +" мс • RT сбой "+report.invalidReactionIntervals,
                    h*.54f,14,Color.WHITE);
            centered(canvas,report.technicallyComplete()
                    ? "ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ"
                    : "НЕДОСТАТОЧНО ТЕХНИЧЕСКИХ ДАННЫХ",
                    h*.63f,17,report.technicallyComplete()?green:Color.RED);
            centered(canvas,"Описательно • без психологической интерпретации",h*.72f,13,Color.LTGRAY);
            centered(canvas,"Коснитесь для перехода к сводке серии",h*.85f,16,green);
            return;
        }
        if(phase==Phase.ROUND_BREAK){
            centered(canvas,"SEMANTIC LAB C0 • РАУНД 1 ЗАВЕРШЕН",h*.30f,23,green);
            centered(canvas,"ответы: "+responseCountForRound(1)+"/8",h*.45f,18,Color.WHITE);
            centered(canvas,"Короткая пауза отделяет повторное измерение",h*.57f,14,Color.LTGRAY);
            centered(canvas,"Коснитесь для запуска раунда 2",h*.73f,17,green);
            return;
        }
        if(phase==Phase.STIMULUS) {
            NeutralSemanticPlan.Item item=plan.items().get(trialIndex);
            // The concept text is resolved from the item's reference in the chosen locale; WAITING
            // draws nothing in this slot, so the slot is blank between trials.
            centered(canvas,core.resolveConcept(item.conceptRef).value(locale),h*.34f,36,green);
        } else if(phase==Phase.MASKER) centered(canvas,masker,h*.34f,42,green);
        RectF button=responseRect(w,h);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); paint.setColor(green);
        canvas.drawRoundRect(button,16,16,paint);
        centered(canvas,phase==Phase.MASKER?"НАЖАТЬ":"ЖДИТЕ",(button.top+button.bottom)/2f+7f,16,green);
        // Before the first trial trialIndex is still -1, so it is clamped to 0; trialIndex 11
        // gives 11%8+1 = 4, shown as 4/8.
        centered(canvas,"C0 • R"+plan.items().get(Math.max(0,trialIndex)).round
                +" • "+(Math.max(0,trialIndex)%8+1)+"/8",h*.92f,11,Color.GRAY);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action=e.getActionMasked();
        if(phase==Phase.READY && action==MotionEvent.ACTION_UP){scheduleNext(300);return true;}
        if(phase==Phase.FINISHED && action==MotionEvent.ACTION_UP
                && SystemClock.elapsedRealtimeNanos()-finishedAtNanos>=FINISH_SETTLE_NANOS) {
            listener.onSemanticLabComplete(report);return true;
        }
        if(phase==Phase.ROUND_BREAK && action==MotionEvent.ACTION_UP
                && SystemClock.elapsedRealtimeNanos()-roundBreakAtNanos
                >=ROUND_BREAK_SETTLE_NANOS) {
            scheduleNext(500);return true;
        }
        // A press counts only if it lands inside the button during MASKER. The timestamp uses
        // System.nanoTime, the same time base as Choreographer frame times, so it can be compared
        // with maskerFrameNanos.
        if(phase==Phase.MASKER && action==MotionEvent.ACTION_DOWN
                && responseRect(getWidth(),getHeight()).contains(e.getX(),e.getY()))
            record(NeutralSemanticLabEvent.Outcome.RESPONSE,System.nanoTime());
        return true;
    }

    /**
     * Bumping generation voids any pending delayed post, and both frame callbacks are removed. An
     * unfinished run is discarded and returns to READY, while a finished run keeps its report.
     */
    public void onHostPause(){
        generation++;
        Choreographer.getInstance().removeFrameCallback(stimulusFrame);
        Choreographer.getInstance().removeFrameCallback(maskerFrame);
        if(phase!=Phase.READY && phase!=Phase.FINISHED){
            events.clear();trialIndex=-1;stimulusFrameNanos=0;maskerFrameNanos=0;
            roundBreakAtNanos=0;report=null;phase=Phase.READY;invalidate();
        }
    }

    private void scheduleNext(long baseDelay){
        // The new token turns any older pending post into a no-op; the delay elapses before the
        // stimulus frame is requested.
        phase=Phase.WAITING;int token=++generation;
        postDelayed(()->{if(token==generation && phase==Phase.WAITING){trialIndex++;
            stimulusFrameNanos=0;maskerFrameNanos=0;
            Choreographer.getInstance().postFrameCallback(stimulusFrame);}},baseDelay);
        invalidate();
    }

    /**
     * Runs on the first frame after the delay. It shows the stimulus and immediately requests the
     * next frame for the masker, so the concept stays visible for one frame interval.
     */
    private final Choreographer.FrameCallback stimulusFrame=frameNanos->{
        if(phase!=Phase.WAITING)return;
        stimulusFrameNanos=frameNanos;phase=Phase.STIMULUS;invalidate();
        Choreographer.getInstance().postFrameCallback(this.maskerFrame);
    };

    private final Choreographer.FrameCallback maskerFrame=frameNanos->{
        if(phase!=Phase.STIMULUS)return;
        // A fresh 20-digit masker is drawn for each trial. The captured token lets the timeout
        // record MISSED only if no response or pause has changed the generation first.
        maskerFrameNanos=frameNanos;masker=randomMasker();phase=Phase.MASKER;
        int token=generation;invalidate();
        postDelayed(()->{if(token==generation && phase==Phase.MASKER)
            record(NeutralSemanticLabEvent.Outcome.MISSED,0);},MASKER_MILLIS);
    };

    private void record(NeutralSemanticLabEvent.Outcome outcome,long responseNanos){
        // Both the button press and the timeout call this method; whichever comes first wins,
        // because the phase leaves MASKER here.
        if(phase!=Phase.MASKER)return;
        phase=Phase.FEEDBACK;
        events.add(new NeutralSemanticLabEvent(plan.items().get(trialIndex),stimulusFrameNanos,
                maskerFrameNanos,responseNanos,outcome));
        // Advancing generation keeps this trial's pending MISSED timeout from firing.
        generation++;
        // After trial index 7, the eighth trial, the run waits for a touch instead of scheduling
        // the next trial; recorded events persist across the break.
        if(trialIndex+1 == 8) {
            phase=Phase.ROUND_BREAK;
            roundBreakAtNanos=SystemClock.elapsedRealtimeNanos();
            invalidate();
            return;
        }
        // Otherwise the next trial starts after 220 plus 0 to 180 ms, so the gap between trials
        // varies from 220 to 400 ms.
        if(trialIndex+1>=plan.stimulusCount()){
            report=NeutralSemanticLabReport.describe(events);
            phase=Phase.FINISHED;
            finishedAtNanos=SystemClock.elapsedRealtimeNanos();
            invalidate();
        } else scheduleNext(220+random.nextInt(181));
    }

    private String randomMasker(){StringBuilder b=new StringBuilder(20);
        for(int i=0;i<20;i++)b.append(random.nextInt(10));return b.toString();}

    /**
     * The button spans the middle 40% of the width and 68% to 80% of the height; onTouchEvent
     * hit-tests against the same rectangle.
     */
    private RectF responseRect(float w,float h){return new RectF(w*.30f,h*.68f,w*.70f,h*.80f);}

    private String reactionLabel(long millis) {
        // A negative value is drawn as a dash instead of a time.
        return millis < 0 ? "—" : Long.toString(millis) + " мс";
    }

    private int responseCountForRound(int round) {
        int count = 0;
        for(NeutralSemanticLabEvent event:events)
            if(event.round == round
                    && event.outcome == NeutralSemanticLabEvent.Outcome.RESPONSE)
                count++;
        return count;
    }

    /**
     * Text size is given in sp and scaled by the display's scaledDensity; y is the text baseline,
     * and x is the horizontal centre of the view.
     */
    private void centered(Canvas c,String text,float y,float sp,int color){
        paint.setStyle(Paint.Style.FILL);paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(sp*getResources()
                .getDisplayMetrics().scaledDensity);paint.setColor(color);
        c.drawText(text,getWidth()/2f,y,paint);
    }
}
