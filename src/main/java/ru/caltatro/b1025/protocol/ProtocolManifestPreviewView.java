/*
 * Draws a black setup page showing the manifest's schema, version, locale and catalog hash, plus
 * the semantic plan's cube ids, concept and stimulus counts and hashes, then waits for one tap.
 * The constructor validates its inputs and records the digests of both the manifest and the plan.
 * On a finger lift it checks that both digests still match. Only then does it mark itself accepted
 * and call the listener, so the listener fires at most once per view.
 */
package ru.caltatro.b1025.protocol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import ru.caltatro.b1025.protocol.cube.NeutralRepeatabilityHistory;
import ru.caltatro.b1025.protocol.cube.NeutralSemanticPlan;
import ru.caltatro.b1025.protocol.cube.NeutralSessionManifest;

/** Meaning-free neutral setup: committed manifest, committed semantic plan, one tap. */
final class ProtocolManifestPreviewView extends View {

    /**
     * Notified when a tap is accepted and both digests still equal the values frozen at
     * construction.
     */
    interface Listener {
        void onManifestAccepted();
    }

    private final NeutralSessionManifest manifest;
    private final NeutralSemanticPlan semanticPlan;
    private final Listener listener;
    /**
     * Session count shown in the plan line; the constructor limits it to the range 1 to
     * NeutralRepeatabilityHistory.MAX_SESSIONS.
     */
    private final int plannedC0Sessions;
    /**
     * Digests captured in the constructor; the touch handler compares the current digests against
     * them.
     */
    private final String frozenDigest;
    private final String frozenSemanticDigest;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by the first accepted tap, so later lifts return early and never reach the listener
     * again.
     */
    private boolean accepted;

    ProtocolManifestPreviewView(Context context, NeutralSessionManifest manifest,
                                NeutralSemanticPlan semanticPlan,
                                int plannedC0Sessions, Listener listener) {
        super(context);
        // Any null input or out-of-range session count throws before any field is assigned.
        if (manifest == null || semanticPlan == null
                || plannedC0Sessions < 1 || plannedC0Sessions > NeutralRepeatabilityHistory.MAX_SESSIONS
                || listener == null) {
            throw new IllegalArgumentException("missing neutral manifest preview input");
        }
        this.manifest = manifest;
        this.semanticPlan = semanticPlan;
        this.listener = listener;
        this.plannedC0Sessions = plannedC0Sessions;
        // Taking the digests now lets the tap handler detect a change to the manifest or plan
        // between display and acceptance.
        this.frozenDigest = manifest.digestHex();
        this.frozenSemanticDigest = semanticPlan.digestHex();
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each baseline is a fixed fraction of the view height, so the layout scales with the
        // screen; every line is centred horizontally.
        float h = getHeight();
        int green = Color.rgb(48, 255, 96);
        drawCentered(canvas, "B1025 ПРОТОКОЛ", h * 0.13f, 25f, Color.WHITE);
        drawCentered(canvas, "НЕЙТРАЛЬНЫЙ МАНИФЕСТ СЕССИИ", h * 0.23f, 18f, green);
        drawCentered(canvas, manifest.schemaId() + " v" + manifest.schemaVersion()
                + " • язык: " + manifest.locale(), h * 0.33f, 12f, 0xFFCCCCCC);
        drawCentered(canvas, "catalog: " + shortHash(manifest.catalogHash()),
                h * 0.40f, 11f, 0xFF888888);
        drawCentered(canvas, "Semantic Core v0.1: "
                        + join(semanticPlan.cubeIds())
                        + " • понятий: " + semanticPlan.conceptCount(),
                h * 0.48f, 13f, Color.WHITE);
        drawCentered(canvas, "план: до " + plannedC0Sessions
                        + " сессий × " + semanticPlan.stimulusCount()
                        + " стимулов • score disconnected", h * 0.56f, 12f, Color.WHITE);
        drawCentered(canvas, "core: " + shortHash(semanticPlan.coreHash())
                        + " • plan: " + shortHash(frozenSemanticDigest),
                h * 0.64f, 11f, 0xFF888888);
        drawCentered(canvas, "Только инженерная проверка • решение ABSTAIN",
                h * 0.75f, 12f, 0xFFCCCCCC);
        drawCentered(canvas, "Коснитесь экрана для перехода к тренировке",
                h * 0.87f, 16f, green);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP counts as a tap. Returning true consumes every event, including the
        // ignored ones.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || accepted) return true;
        // The manifest is checked through its own matchesDigest, while the plan's digest is
        // recomputed and compared as a string.
        if (!manifest.matchesDigest(frozenDigest)
                || !semanticPlan.digestHex().equals(frozenSemanticDigest)) {
            throw new IllegalStateException("neutral session manifest changed after preview");
        }
        accepted = true;
        listener.onManifestAccepted();
        return true;
    }

    private void drawCentered(Canvas canvas, String text, float y, float sp, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.MONOSPACE);
        // Sizes are given in sp and multiplied by scaledDensity, so the user's font-scale setting
        // affects the pixel size.
        paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, getWidth() / 2f, y, paint);
    }

    private static String shortHash(String value) {
        // Shows the first 12 characters, or a dash when the value is null or shorter than 12.
        return value == null || value.length() < 12 ? "—" : value.substring(0, 12);
    }

    /**
     * Joins with " • " between items; an empty list gives an empty string.
     */
    private static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (out.length() > 0) out.append(" • ");
            out.append(value);
        }
        return out.toString();
    }
}
