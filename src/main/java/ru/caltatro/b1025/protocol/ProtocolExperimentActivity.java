/*
 * Runs one protocol session as a chain of full-screen views, each handing control to the next
 * through a callback. The preview calls showPractice, and the practice reports a base in
 * milliseconds. Each C0 lab report is added to history and leads to the repeatability summary,
 * which either repeats the lab or opens the main test with that base and the session setup.
 * onCreate builds the setup before any view appears, and shown holds the current view so that
 * lifecycle calls can be passed on to it.
 */
package ru.caltatro.b1025.protocol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.security.SecureRandom;
import java.util.Locale;

import ru.caltatro.b1025.protocol.cube.NeutralRepeatabilityHistory;
import ru.caltatro.b1025.protocol.cube.NeutralRepeatabilityHistoryView;
import ru.caltatro.b1025.protocol.cube.NeutralSemanticLabReport;
import ru.caltatro.b1025.protocol.cube.NeutralSemanticLabView;

/**
 * Shows one screen at a time: manifest preview, practice, C0 word lab and its repeatability
 * summary, then the main test.
 */
public final class ProtocolExperimentActivity extends Activity {
    /** String extras of a preregistered launch; the seed is a canonical signed decimal. */
    public static final String EXTRA_SEED = "seed";
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_MANIFEST_DIGEST = "manifestDigest";
    public static final String EXTRA_PLAN_DIGEST = "planDigest";
    public static final String EXTRA_SLOT_DIGEST = "slotDigest";

    /**
     * Lives as long as the activity and survives lab repeats. Its size picks the next lab plan,
     * and the summary view reads it.
     */
    private final NeutralRepeatabilityHistory history = new NeutralRepeatabilityHistory();
    private ProtocolSessionSetup setup;
    /**
     * Set only by the practice callback, which runs before the lab or the main test can be
     * reached.
     */
    private int baseFromPractice;
    private View shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup = ProtocolFeatureGate.isPreregisteredSessionEnabled()
                ? preregisteredSetup(getIntent())
                : ProtocolSessionSetup.createDefault(new SecureRandom(), Locale.getDefault());
        // A refused, missing or malformed preregistered launch starts no session.
        if (setup == null) {
            finish();
            return;
        }
        show(new ProtocolManifestPreviewView(this, setup.manifest, setup.semanticPlan,
                setup.semanticSessionCount(), this::showPractice));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause is passed to the practice, the lab and the main test; the preview and the summary
        // get nothing.
        if (shown instanceof ProtocolPracticeView practice) {
            practice.onHostPause();
        } else if (shown instanceof NeutralSemanticLabView lab) {
            lab.onHostPause();
        } else if (shown instanceof ProtocolExperimentView experiment) {
            experiment.onHostPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the main test reacts to focus changes, and only to a loss of focus.
        if (!hasFocus && shown instanceof ProtocolExperimentView experiment) {
            experiment.onHostFocusLost();
        }
    }

    private ProtocolSessionSetup preregisteredSetup(Intent intent) {
        // The digests are read up front because manifestDigest feeds both the setup and the
        // registry check, and all three go to the publisher.
        final String manifestDigest = intent.getStringExtra(EXTRA_MANIFEST_DIGEST);
        final String planDigest = intent.getStringExtra(EXTRA_PLAN_DIGEST);
        final String slotDigest = intent.getStringExtra(EXTRA_SLOT_DIGEST);
        try {
            // The setup is built before the registry is asked, and preregister runs only after
            // accepts returns true, so a refused plan publishes nothing.
            final ProtocolSessionSetup preregistered = ProtocolSessionSetup.createPreregistered(
                    intent.getStringExtra(EXTRA_SEED), intent.getStringExtra(EXTRA_LOCALE),
                    manifestDigest);
            // One timestamp serves both the registry check and the preregistration.
            final long now = System.currentTimeMillis();
            // Locale.getCountry() is upper case; the registry compares lower case.
            if (!ProtocolPreregisteredPlanRegistry.accepts(planDigest, slotDigest, manifestDigest,
                    versionCode(), Locale.getDefault().getCountry().toLowerCase(Locale.ROOT),
                    now)) {
                return null;
            }
            ProtocolTechnicalAggregatePublisher.preregister(
                    planDigest, slotDigest, manifestDigest, now);
            return preregistered;
        } catch (IllegalArgumentException | IllegalStateException
                 | PackageManager.NameNotFoundException refused) {
            // Each caught exception refuses the launch in the same way as a registry refusal does.
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private String versionCode() throws PackageManager.NameNotFoundException {
        return Integer.toString(
                getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
    }

    private void showPractice() {
        show(new ProtocolPracticeView(this, selectedBaseMillis -> {
            baseFromPractice = selectedBaseMillis;
            showSemanticLab();
        }));
    }

    private void showSemanticLab() {
        // history.size() counts the labs already reported, so the first lab asks for session 0 and
        // a repeat after one report asks for session 1.
        show(new NeutralSemanticLabView(this, setup.semanticPlanForSession(history.size()),
                setup.manifest.locale(), new NeutralSemanticLabView.Listener() {
                    // The lab calls back on every tap of its finished screen; only the first
                    // report of this lab counts.
                    private boolean reported;

                    @Override
                    public void onSemanticLabComplete(NeutralSemanticLabReport report) {
                        if (reported) return;
                        reported = true;
                        history.add(report);
                        showRepeatabilitySummary();
                    }
                }));
    }

    private void showRepeatabilitySummary() {
        show(new NeutralRepeatabilityHistoryView(this, history,
                new NeutralRepeatabilityHistoryView.Listener() {
                    @Override
                    public void onRepeatC0() {
                        showSemanticLab();
                    }

                    @Override
                    public void onContinueToMainTest() {
                        // baseFromPractice and setup carry the practice result and the session
                        // plan into the main test.
                        show(new ProtocolExperimentView(ProtocolExperimentActivity.this,
                                baseFromPractice, setup));
                    }
                }));
    }

    private void show(View view) {
        shown = view;
        setContentView(view);
    }
}
