/*
 * Drives ProtocolExperimentActivity end to end through ProtocolScreen, which moves the paused
 * clock frame by frame, draws each dirty view and taps where labels were drawn. Each test first
 * sets the b1025.protocol gate plus any feature flags it needs. After each test every flag is
 * cleared and the aggregate sink is reset, so neither reaches the next test. The tests walk the
 * path from the manifest preview through practice and the C0 lab sessions with their summary to
 * the main test and its report, checking the drawn text, the page dots and what the aggregate sink
 * receives.
 */
package ru.caltatro.b1025.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.caltatro.b1025.MainActivity;
import ru.caltatro.b1025.WebAppDriver;
import ru.caltatro.b1025.protocol.cube.LabWords;

/**
 * The gated protocol from its first screen, driven by touches at the times a person would make them.
 * The protocol's classes are instrumented so that their System.nanoTime() reads the same simulated
 * clock as SystemClock and the Choreographer, as both read one monotonic clock on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.caltatro.b1025.protocol")
public class ProtocolFlowTest {
    /**
     * Dim and bright page dot colours; pageDots fails on any dot drawn in another colour.
     */
    private static final int PAGE_DOT = Color.rgb(38, 72, 48);
    private static final int CURRENT_PAGE_DOT = Color.rgb(48, 255, 96);

    @Before
    public void gate() {
        // Every test runs with the protocol gate on; clear removes it afterwards.
        System.setProperty("b1025.protocol", "true");
    }

    @After
    public void clear() {
        // Clears the flags and the debug sink one test may install, so the next test starts
        // without them.
        ProtocolScreen.clearFlags();
        ProtocolTechnicalAggregatePublisher.resetSinkForTests();
    }

    private static ProtocolScreen start() {
        return new ProtocolScreen(new Intent());
    }

    @Test
    public void mainActivityHandsOffToTheProtocolAndFinishes() {
        WebAppDriver.installWebView();
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent handOff = shadowOf(main).getNextStartedActivity();
        assertEquals(ProtocolExperimentActivity.class.getName(), handOff.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The intent MainActivity started, launched on its own, opens on the manifest preview.
        assertTrue(new ProtocolScreen(handOff).shows("НЕЙТРАЛЬНЫЙ МАНИФЕСТ СЕССИИ"));
    }

    @Test
    public void aTapOnTheManifestPreviewGoesOnToPractice() {
        final ProtocolScreen screen = start();
        screen.tap("Коснитесь экрана для перехода к тренировке");
        screen.frame();
        assertTrue(screen.shows("ТРЕНИРОВКА РИТМА"));
    }

    @Test
    public void practicePassHandsItsBasePaceToTheMainTest() {
        final ProtocolScreen screen = start();
        // Every practice reaction is 420 ms, and that becomes the base pace the main test starts
        // from.
        screen.toMainTest(420);
        screen.waitFor("Коснитесь экрана, чтобы начать", 6_000);
        screen.tap("Коснитесь экрана, чтобы начать");
        // The first trial times out, which keeps the base pace: the next blank lasts base + 0..80 ms,
        // seen to within a frame. Without the practice's 420 ms it would be 220..300 ms.
        screen.waitFor("НАДО БЫЛО НАЖАТЬ", 3_000);
        screen.waitFor("ЖДИТЕ", 1_000);
        // The time the ЖДИТЕ frame was drawn, taken as the blank's start.
        final long blankShown = screen.renderedAtMillis;
        while (!screen.texts.isEmpty()) screen.frame(); // the card is drawn without text
        final long blank = screen.renderedAtMillis - blankShown;
        // 420 + 0..80 ms of jitter gives 420..500; the 15 ms margin allows one frame either way.
        assertTrue("blank " + blank, blank >= 420 - 15 && blank <= 500 + 15);
    }

    @Test
    public void failedPracticeRetriesOnceThenStartsNoMainTest() {
        final ProtocolScreen screen = start();
        screen.tap("Коснитесь экрана для перехода к тренировке");
        screen.frame();
        screen.tap("Коснитесь, чтобы начать");
        // Three exposures left unanswered end an attempt.
        screen.waitFor("ПОВТОРИМ ТРЕНИРОВКУ", 10_000);
        screen.tap("Коснитесь экрана");
        screen.waitFor("ТРЕНИРОВКА 1/12", 1_000);
        screen.waitFor("ТРЕНИРОВКА НЕ ЗАВЕРШЕНА", 10_000);
        // Two seconds after the second failed attempt the practice view is still shown, so no main
        // test has started.
        screen.advance(2_000);
        assertTrue(screen.shown() instanceof ProtocolPracticeView);
    }

    @Test
    public void c0LabReportsAndItsSummaryRepeatsWithTheNextPlanUpToThreeSessions() throws Exception {
        final ProtocolScreen screen = start();
        // Read by reflection so the flashed lab words can be compared with the plan for each
        // session.
        final ProtocolSessionSetup setup = setup(screen.activity);
        screen.passPractice(300);
        for (int session = 0; session < 3; session++) {
            // Cleared each session so the comparison covers only this session's words.
            screen.labWords.clear();
            screen.runLab();
            // The words flashed must be the semantic plan for this session, in the manifest's
            // locale.
            assertEquals(LabWords.of(setup.semanticPlanForSession(session), setup.manifest.locale()),
                    screen.labWords);
            assertTrue(screen.shows("ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ"));
            screen.toSummary();
            assertTrue(screen.shows("C0 REPEATABILITY • СЕССИЯ " + (session + 1) + "/3"));
            // After session n the summary counts n complete sessions out of n.
            assertTrue(screen.shows("серия: полных " + (session + 1) + "/" + (session + 1)));
            // Only the first two summaries offer a repeat; after the third the button is gone.
            if (session < 2) {
                // Lets the summary run 600 ms before the tap, as toMainTest does.
                screen.advance(600);
                screen.tap("ПОВТОРИТЬ C0");
                screen.frame();
            }
        }
        assertFalse(screen.shows("ПОВТОРИТЬ C0"));
        screen.advance(600);
        screen.tap("ПЕРЕЙТИ К ОСНОВНОМУ ТЕСТУ");
        screen.frame();
        assertTrue(screen.shows("Запомните карточку"));
    }

    @Test
    public void mainTestRunsAHundredTrialsToAReportThatRevealsTheCommittedTarget() {
        final ProtocolScreen screen = start().toMainTest(300);
        final String target = memorisedTarget(screen);
        screen.tap("Коснитесь экрана, чтобы начать");
        // One hundred responses, each 300 ms after the control says НАЖАТЬ.
        for (int trial = 0; trial < 100; trial++) screen.react(300);
        screen.waitFor("ТЕХНИЧЕСКИЙ ПРОТОКОЛ", 2_000);
        assertTrue(screen.shows("ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ"));
        // The report hides the target; the trailing spaces match the whole field.
        assertTrue(screen.shows("цель: СКРЫТА   "));
        assertTrue(screen.shows("пригодно: 100/100"));

        // Lets the report settle before any hold can count.
        screen.advance(1_300);
        // Half a second is under the one-second hold, so the target stays hidden; 1,100 ms reveals
        // the committed target.
        screen.hold("удерживайте 1 секунду", 500);
        screen.frame();
        assertTrue("a short hold reveals nothing", screen.shows("цель: СКРЫТА   "));
        screen.hold("удерживайте 1 секунду", 1_100);
        screen.frame();
        assertTrue(screen.screen(), screen.shows("COMMITMENT OK • цель: " + target + " •"));
    }

    @Test
    public void pausingEndsTheMainTestEarlyWithWhatItHadCounted() {
        final ProtocolScreen screen = start().toMainTest(300);
        startMainTest(screen);
        // Keeps where the control was drawn while it said ЖДИТЕ.
        final ProtocolScreen.Text control = screen.waitFor("ЖДИТЕ", 1_000);
        while (!screen.texts.isEmpty()) screen.frame(); // the card, drawn without text
        // A tap there during the blank, before НАЖАТЬ appears, counts as too early.
        screen.tap(control);
        screen.frame();
        assertTrue(screen.shows("СЛИШКОМ РАНО"));
        screen.react(300);
        // Pausing after one valid and one early response ends the session with exactly those
        // counts.
        screen.controller.pause();
        screen.frame();
        assertTrue(screen.shows("НЕДОСТАТОЧНО ДАННЫХ"));
        assertTrue(screen.shows("пригодно: 1/100   рано: 1   "));
        // Resuming and waiting two seconds leaves the counts unchanged.
        screen.controller.resume();
        screen.advance(2_000);
        assertTrue("no trial runs after the pause", screen.shows("пригодно: 1/100   рано: 1   "));
    }

    /**
     * Also the fixed slip: a report with one implausibly fast response and no valid one is a
     * valid report shape, so finishing such a session with the pager on shows its report.
     */
    @Test
    public void pagedReportOfASessionEndedByFocusLossAfterOneTooFastPress() {
        // The pager splits the report into pages, and the synthetic preview adds its own button.
        System.setProperty("b1025.protocol.pager", "true");
        System.setProperty("b1025.protocol.syntheticPreview", "true");
        final ProtocolScreen screen = start().toMainTest(300);
        final String target = memorisedTarget(screen);
        screen.tap("Коснитесь экрана, чтобы начать");
        // A 50 ms response counts as too fast; the loss of window focus then ends the session.
        screen.react(50);
        screen.controller.windowFocusChanged(false);
        screen.frame();
        assertTrue(screen.shows("НЕДОСТАТОЧНО ДАННЫХ"));
        screen.waitFor("УДЕРЖИВАЙТЕ 1 СЕКУНДУ, ЧТОБЫ ОТКРЫТЬ", 1_500);

        screen.hold("УДЕРЖИВАЙТЕ 1 СЕКУНДУ, ЧТОБЫ ОТКРЫТЬ", 1_100);
        screen.frame();
        // The paged report opens on page 1 of 5, and each ДАЛЕЕ moves one page on, up to page 5.
        assertEquals(List.of(1, 5), pageDots(screen));
        for (int page = 2; page <= 5; page++) {
            screen.tap("ДАЛЕЕ");
            screen.frame();
            assertEquals(List.of(page, 5), pageDots(screen));
        }
        // On the last page a settled one-second hold shows the committed target.
        screen.advance(1_300);
        screen.hold("УДЕРЖИВАЙТЕ 1 СЕКУНДУ", 1_100);
        screen.frame();
        assertTrue(screen.screen(), screen.shows("ЦЕЛЬ COMMITMENT: " + target + " •"));

        // The synthetic preview replaces the report; its dots count its own 4 pages.
        screen.tap("SYNTHETIC PREVIEW");
        screen.frame();
        assertTrue(screen.shows(ProtocolTechnicalReportPageFormatter.formatSyntheticPreview(
                0, ProtocolTechnicalReportPager.Page.OVERVIEW).get(0)));
        assertEquals("the dots follow the preview's 4 pages", List.of(1, 4), pageDots(screen));
        screen.tap("ДАЛЕЕ");
        screen.frame();
        assertEquals(List.of(2, 4), pageDots(screen));
    }

    @Test
    public void anAggregateIsHandedOnForACompleteSessionAndClearedForAnInterruptedOne() {
        // Turns on the aggregate; the sink records each aggregate as UTF-8 text and each clear as
        // "cleared".
        System.setProperty("b1025.protocol.aggregate", "true");
        final List<String> sink = new ArrayList<>();
        ProtocolTechnicalAggregatePublisher.installDebugSink(new ProtocolTechnicalAggregatePublisher.Sink() {
            @Override
            public void replace(byte[] aggregate) {
                sink.add(new String(aggregate, StandardCharsets.UTF_8));
            }

            @Override
            public void clear() {
                sink.add("cleared");
            }
        });
        final ProtocolScreen complete = start().toMainTest(300);
        startMainTest(complete);
        for (int trial = 0; trial < 100; trial++) complete.react(300);
        complete.waitFor("ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ", 2_000);
        // A complete session hands on exactly one aggregate whose status and counts are all
        // complete.
        assertEquals(1, sink.size());
        assertTrue(sink.get(0), sink.get(0).matches("\\{\"completionStatus\":\"TECHNICALLY_COMPLETE\".*"
                + "\"plannedOutcomes\":100,.*\"recordedOutcomes\":100,.*\"usableOutcomes\":100}"));

        final ProtocolScreen interrupted = start().toMainTest(300);
        startMainTest(interrupted);
        interrupted.react(300);
        interrupted.controller.pause();
        // The interrupted session adds only a clear; the first aggregate stays as it was.
        assertEquals(List.of(sink.get(0), "cleared"), sink);
    }

    @Test
    public void aPreregisteredLaunchTheRegistryRefusesStartsNoSession() {
        // Launches are then checked against a preregistration.
        System.setProperty("b1025.protocol.preregistered", "true");
        // A SecureRandom whose nextLong always returns 42, so createDefault builds the same
        // manifest as seed "42".
        final String manifestDigest = ProtocolSessionSetup.createDefault(new SecureRandom() {
            @Override
            public long nextLong() {
                return 42L;
            }
        }, new Locale("ru")).manifest.digestHex();
        // Well formed: the seed and locale rebuild exactly this manifest.
        ProtocolSessionSetup.createPreregistered("42", "ru", manifestDigest);
        // The launch carries the manifest digest as the plan and slot digests too; the test
        // expects the activity to refuse it.
        final Intent launch = new Intent()
                .putExtra(ProtocolExperimentActivity.EXTRA_SEED, "42")
                .putExtra(ProtocolExperimentActivity.EXTRA_LOCALE, "ru")
                .putExtra(ProtocolExperimentActivity.EXTRA_MANIFEST_DIGEST, manifestDigest)
                .putExtra(ProtocolExperimentActivity.EXTRA_PLAN_DIGEST, manifestDigest)
                .putExtra(ProtocolExperimentActivity.EXTRA_SLOT_DIGEST, manifestDigest);
        final ProtocolScreen screen = new ProtocolScreen(launch);
        // The refused launch finishes the activity before any view is shown.
        assertTrue(screen.activity.isFinishing());
        assertNull(screen.shown());
        // Only one preregistration may be pending, so this throws if the refused launch left one.
        ProtocolTechnicalAggregatePublisher.preregister(manifestDigest, manifestDigest, manifestDigest, 0L);
    }

    private static void startMainTest(ProtocolScreen screen) {
        screen.waitFor("Коснитесь экрана, чтобы начать", 6_000);
        screen.tap("Коснитесь экрана, чтобы начать");
    }

    /** The card shown under "Запомните карточку", then waits for the start screen. */
    private static String memorisedTarget(ProtocolScreen screen) {
        screen.waitFor("Запомните карточку", 1_000);
        // The second text drawn on that screen is taken as the card itself.
        final String target = screen.texts.get(1).text();
        screen.waitFor("Коснитесь экрана, чтобы начать", 6_000);
        return target;
    }

    /** The current page and the page count that the row of page dots shows. */
    private static List<Integer> pageDots(ProtocolScreen screen) {
        // A dot is 4 dp tall, converted to pixels with the display density.
        final float dotHeight = 4f * screen.activity.getResources().getDisplayMetrics().density;
        int count = 0;
        int current = 0;
        for (float[] rect : screen.roundRects) {
            // Only round rects exactly one dot tall are counted as page dots.
            if (Math.abs(rect[3] - rect[1] - dotHeight) > 0.01f) continue;
            count++;
            // current is the 1-based position of the bright dot; it stays 0 when no dot is bright.
            if ((int) rect[4] == CURRENT_PAGE_DOT) current = count;
            else assertEquals(PAGE_DOT, (int) rect[4]);
        }
        return List.of(current, count);
    }

    /**
     * Reads the activity's private setup field to get the session plan it runs.
     */
    private static ProtocolSessionSetup setup(ProtocolExperimentActivity activity) throws Exception {
        final Field setup = ProtocolExperimentActivity.class.getDeclaredField("setup");
        setup.setAccessible(true);
        return (ProtocolSessionSetup) setup.get(activity);
    }
}
