/*
 * Turns a technical report snapshot, or one of five fixed synthetic scenarios, into the text lines
 * of one report page. Both format and formatSyntheticPreview follow the same steps. Each writes a
 * header, then switches on the page to a helper that appends that page's body lines to the same
 * list. It then passes the finished list to enforceBudget and returns it as an unmodifiable view.
 * The value helpers format numbers with Locale.ROOT, so decimals always use a dot, and several of
 * them print a dash for the Long.MIN_VALUE or MISSING sentinels. footerReserveUnits gives callers
 * a page-dependent reserve that does not depend on the lines themselves.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Строит строки страниц технического протокола из снимка протокола
 * и номера страницы. Каждая страница ограничена {@link #MAX_LINES} строками
 * шириной не более {@link #MAX_LINE_CHARACTERS} символов; при превышении
 * бросается {@link IllegalStateException}.
 */
final class ProtocolTechnicalReportPageFormatter {

    /** Наибольшее число строк на странице. */
    static final int MAX_LINES = 12;

    /** Наибольшая длина строки в UTF-16 единицах. */
    static final int MAX_LINE_CHARACTERS = 96;

    /**
     * Only one quality issue is listed by name because the quality page then fills the budget
     * exactly: 3 header lines, 7 fixed lines, one issue line and one "ещё" overflow line make 12.
     * A larger value would make enforceBudget throw whenever issues overflow.
     */
    private static final int MAX_VISIBLE_ISSUES = 1;

    /**
     * Returns 3.0 units for the INTEGRITY page and 1.5 for every other page; a null page is
     * rejected rather than given the default.
     */
    static float footerReserveUnits(ProtocolTechnicalReportPager.Page page) {
        if (page == null) {
            throw new IllegalArgumentException("missing report page");
        }
        return page == ProtocolTechnicalReportPager.Page.INTEGRITY
                ? INTEGRITY_FOOTER_RESERVE_UNITS
                : DEFAULT_FOOTER_RESERVE_UNITS;
    }

    /** Число синтетических сценариев предпросмотра. */
    static final int SYNTHETIC_SCENARIO_COUNT = 5;

    /**
     * Delegates with scenario 0, so callers that give only a page get the STABLE REPEAT scenario.
     */
    static List<String> formatSyntheticPreview(
            ProtocolTechnicalReportPager.Page page
    ) {
        return formatSyntheticPreview(0, page);
    }

    /**
     * Builds a synthetic page from fixed text: four header lines, the page body, then two closing
     * lines, for example 4 + 4 + 2 = 10 lines on the OVERVIEW page.
     */
    static List<String> formatSyntheticPreview(
            int scenario,
            ProtocolTechnicalReportPager.Page page
    ) {
        if (page == null) {
            throw new IllegalArgumentException("missing preview page");
        }
        // Valid scenarios are 0 to 4, and the header shows them one-based, so scenario 2 prints as
        // "СЦЕНАРИЙ 3/5 • SIGN REVERSAL".
        if (scenario < 0 || scenario >= SYNTHETIC_SCENARIO_COUNT) {
            throw new IllegalArgumentException("invalid preview scenario");
        }
        List<String> lines = new ArrayList<>(MAX_LINES);
        lines.add("СИНТЕТИЧЕСКИЙ ПРОТОКОЛ");
        lines.add("SYNTHETIC • НЕ ДАННЫЕ УЧАСТНИКА");
        lines.add(String.format(
                Locale.ROOT,
                "СЦЕНАРИЙ %d/5 • %s",
                scenario + 1,
                syntheticScenarioTitle(scenario)
        ));
        // The page number comes from the page's position in syntheticPreviewPages, not from its
        // enum ordinal, while the total after the slash is fixed text.
        lines.add(String.format(
                Locale.ROOT,
                "СТРАНИЦА %d/4 • %s",
                syntheticPageNumber(page),
                syntheticPageTitle(page)
        ));
        // Only OVERVIEW, QUALITY, CARD_BLOCKS and INTEGRITY have synthetic bodies; any other page
        // ends in IllegalStateException.
        switch (page) {
            case OVERVIEW -> syntheticOverview(scenario, lines);
            case QUALITY -> syntheticObservation(scenario, lines);
            case CARD_BLOCKS -> syntheticHypothesis(scenario, lines);
            case INTEGRITY -> {
                // Each scenario has its own fixed 64-character hex string, so this line is 74
                // characters long, within the 96-character limit.
                lines.add("Scenario: " + syntheticScenarioDigest(scenario));
                lines.add("Core: cube-core-v0.2 • reviewed neutral fixture");
                lines.add("Narrative: adapter-v0.2 • structured input only");
                lines.add("Цепочка: frozen seed 1025 • verified");
            }
            default -> throw new IllegalStateException("unknown preview page");
        }
        // These two closing lines follow every page body, which is why each body must leave room
        // for them within twelve lines.
        lines.add("Психологическая интерпретация: не выполняется");
        lines.add("РЕШЕНИЕ: ABSTAIN");
        // Checks the finished list, so a body that grows past the budget fails here instead of
        // being truncated.
        enforceBudget(lines);
        return Collections.unmodifiableList(lines);
    }

    /**
     * Adds four lines: the fixed purpose line, a status and plan pair chosen by scenario, and a
     * closing line. The default branch throws even though the caller has already checked the
     * range.
     */
    private static void syntheticOverview(
            int scenario,
            List<String> lines
    ) {
        lines.add("Назначение: демонстрация ограниченного инженерного описания");
        switch (scenario) {
            case 0 -> {
                lines.add("Статус: две технически полные серии одного направления");
                lines.add("План: B1 8/8 • B2 8/8 • синтетическая фикстура");
            }
            case 1 -> {
                lines.add("Статус: технически полный только один блок");
                lines.add("План: B1 отсутствует • B2 8/8 • синтетическая фикстура");
            }
            case 2 -> {
                lines.add("Статус: полные блоки с изменением направления");
                lines.add("План: B1 8/8 • B2 8/8 • синтетическая фикстура");
            }
            case 3 -> {
                lines.add("Статус: неполная техническая серия");
                lines.add("План: B2 5/8 • ограничение INCOMPLETE_SERIES");
            }
            case 4 -> {
                lines.add("Статус: два измеренных контекста без победителя");
                lines.add("План: контекст A 8/8 • контекст B 8/8");
            }
            default -> throw new IllegalStateException("unknown synthetic scenario");
        }
        lines.add("Вывод о человеке: не выполняется");
    }

    /**
     * Adds three lines per scenario, giving 4 + 3 + 2 = 9 lines on the synthetic QUALITY page.
     */
    private static void syntheticObservation(
            int scenario,
            List<String> lines
    ) {
        switch (scenario) {
            case 0 -> {
                lines.add("Наблюдение [REPEATED]: «чашка», B1 +18 мс • B2 +22 мс");
                lines.add("Одно направление наблюдалось в двух синтетических блоках");
                lines.add("Область действия: только эта инженерная серия");
            }
            case 1 -> {
                lines.add("Наблюдение [MEASURED]: «чашка», B2 +22 мс");
                lines.add("B1 отсутствует • межблочная повторяемость не установлена");
                lines.add("Это измерение, не причина и не личный факт");
            }
            case 2 -> {
                lines.add("Наблюдение [MEASURED]: «чашка», B1 +18 мс • B2 −16 мс");
                lines.add("Направление между блоками изменилось");
                lines.add("Устойчивая реакционная связка не установлена");
            }
            case 3 -> {
                lines.add("Наблюдение [MEASURED]: «чашка», B2 +4 мс • пригодно 5/8");
                lines.add("При неполной серии реакционная связка не формируется");
                lines.add("Сначала требуется технически полная серия");
            }
            case 4 -> {
                lines.add("Наблюдение [MEASURED]: контекст A +12 мс • контекст B +9 мс");
                lines.add("Несколько контекстных связок сохранены без ранжирования");
                lines.add("Единственный контекст не выбирается");
            }
            default -> throw new IllegalStateException("unknown synthetic scenario");
        }
    }

    /**
     * The last else covers scenario 4, and any other value would land there too, so this method
     * depends on the range check in formatSyntheticPreview. The closing source line is always
     * added, giving three body lines.
     */
    private static void syntheticHypothesis(
            int scenario,
            List<String> lines
    ) {
        if (scenario == 0) {
            lines.add("Гипотеза: повторить с заранее заданным контролем");
            lines.add("Альтернативы: порядок • контрольный центр • случайная вариация");
        } else if (scenario == 1) {
            lines.add("Гипотеза: собрать второй блок по тому же плану");
            lines.add("Альтернативы: блок • порядок • случайная вариация");
        } else if (scenario == 2) {
            lines.add("Гипотеза: повторить с контролем порядка блоков");
            lines.add("Альтернативы: блок • порядок • контрольный центр");
        } else if (scenario == 3) {
            lines.add("Гипотеза: устранить пропуски и повторить серию");
            lines.add("Альтернативы: пропуски • прерывание тайминга");
        } else {
            lines.add("Гипотеза: проверить каждый контекст независимо");
            lines.add("Альтернативы: оба контекста остаются допустимыми");
        }
        lines.add("Независимый источник: отсутствует");
    }

    private static String syntheticScenarioTitle(int scenario) {
        return switch (scenario) {
            case 0 -> "STABLE REPEAT";
            case 1 -> "ONE BLOCK ONLY";
            case 2 -> "SIGN REVERSAL";
            case 3 -> "INCOMPLETE DATA";
            case 4 -> "COMPETING CONTEXTS";
            default -> throw new IllegalArgumentException("invalid preview scenario");
        };
    }

    /**
     * Returns a fixed hex string per scenario, printed as is on the synthetic INTEGRITY page;
     * out-of-range values throw.
     */
    private static String syntheticScenarioDigest(int scenario) {
        return switch (scenario) {
            case 0 -> "ca244a2bb6ae8790e4ada56c490bcc2deadf419cf538a04a9baf89fc193ab552";
            case 1 -> "acacaa9dfb7cbd384905b4b28d19875820880e841f11532423683c64de2b5424";
            case 2 -> "77ac2598b230eee9f995989e635be73a65103a1a0dd49eaad2d0daee97d440f5";
            case 3 -> "514663f5e859c0ee91d4db8afb3ff2b756ec8c55ca9a05501aa8348752f5dc5b";
            case 4 -> "b5caee90cd728268a45c6dc921636e8458a53131d69c5460eefd80732a9b16eb";
            default -> throw new IllegalArgumentException("invalid preview scenario");
        };
    }

    /**
     * Synthetic titles differ from pageTitle for QUALITY and CARD_BLOCKS, and a page without a
     * case here throws.
     */
    private static String syntheticPageTitle(
            ProtocolTechnicalReportPager.Page page
    ) {
        return switch (page) {
            case OVERVIEW -> "СВОДКА";
            case QUALITY -> "НАБЛЮДЕНИЯ";
            case CARD_BLOCKS -> "СВЯЗИ И ГИПОТЕЗЫ";
            case INTEGRITY -> "ПРОИСХОЖДЕНИЕ";
            default -> throw new IllegalStateException("unknown preview page");
        };
    }

    /**
     * Returns the one-based position of page in syntheticPreviewPages, so the array's first entry
     * is page 1; a page absent from the array throws IllegalStateException.
     */
    private static int syntheticPageNumber(
            ProtocolTechnicalReportPager.Page page
    ) {
        ProtocolTechnicalReportPager.Page[] pages =
                ProtocolTechnicalReportPager.syntheticPreviewPages();
        for (int i = 0; i < pages.length; i += 1) {
            if (pages[i] == page) {
                return i + 1;
            }
        }
        throw new IllegalStateException("unknown preview page");
    }

    /**
     * Builds a page from a real snapshot; both arguments must be non-null, and every page starts
     * with the same three header lines.
     */
    static List<String> format(
            ProtocolTechnicalReportSnapshot snapshot,
            ProtocolTechnicalReportPager.Page page
    ) {
        if (snapshot == null || page == null) {
            throw new IllegalArgumentException("missing report page input");
        }
        List<String> lines = new ArrayList<>(MAX_LINES);
        lines.add("ТЕХНИЧЕСКИЙ ПРОТОКОЛ");
        lines.add("ОПИСАТЕЛЬНО • РЕШЕНИЕ ABSTAIN");
        // The page number is the ordinal plus one and the total is the number of Page constants,
        // so reordering or adding constants changes every header.
        lines.add(String.format(
                Locale.ROOT,
                "СТРАНИЦА %d/%d • %s",
                page.ordinal() + 1,
                ProtocolTechnicalReportPager.Page.values().length,
                pageTitle(page)
        ));
        // Line counts including the header: OVERVIEW 10, QUALITY 10 to 12, CARD_BLOCKS 5 plus one
        // per card, TIMING 11 and INTEGRITY 12.
        switch (page) {
            case OVERVIEW -> overview(snapshot, lines);
            case QUALITY -> quality(snapshot, lines);
            case CARD_BLOCKS -> cardBlocks(snapshot, lines);
            case TIMING -> timing(snapshot, lines);
            case INTEGRITY -> integrity(snapshot, lines);
            default -> throw new IllegalStateException("unknown technical report page");
        }
        enforceBudget(lines);
        return Collections.unmodifiableList(lines);
    }

    private static void overview(
            ProtocolTechnicalReportSnapshot snapshot,
            List<String> lines
    ) {
        lines.add(status(snapshot.technicalStatus));
        lines.add(String.format(
                Locale.ROOT,
                "План/запись: %d/%d • пригодно: %d",
                snapshot.plannedTrials,
                snapshot.recordedTrials,
                snapshot.validResponses
        ));
        lines.add(String.format(
                Locale.ROOT,
                "Исходы: рано %d • вне ритма %d • пропуски %d • быстро %d",
                snapshot.earlyTouches,
                snapshot.mistimedTouches,
                snapshot.timeouts,
                snapshot.implausiblyFastResponses
        ));
        lines.add("Длительность: " + duration(snapshot.durationMillis));
        // A block center equal to Long.MIN_VALUE prints as a dash, so a missing B2 center gives
        // "Центр B1/B2: 412.5 мс/—".
        lines.add("Центр B1/B2: "
                + micros(snapshot.blockOneCenterMicros)
                + "/" + micros(snapshot.blockTwoCenterMicros));
        lines.add("Межблочный дрейф B2−B1: "
                + signedMicros(snapshot.blockCenterDriftMicros));
        lines.add("Основание: " + reason(snapshot.scoreReason));
    }

    private static void quality(
            ProtocolTechnicalReportSnapshot snapshot,
            List<String> lines
    ) {
        ProtocolTechnicalReportSnapshot.FrameSummary frames =
                snapshot.frames;
        lines.add(status(snapshot.technicalStatus));
        // Prints the recorded count beside its six outcome counts so a reader can check the sum,
        // e.g. 40=31+3+2+2+1+1; the line only displays the values and does not verify them.
        lines.add(String.format(
                Locale.ROOT,
                "Сохранение исходов: %d=%d+%d+%d+%d+%d+%d",
                snapshot.recordedTrials,
                snapshot.validResponses,
                snapshot.earlyTouches,
                snapshot.mistimedTouches,
                snapshot.timeouts,
                snapshot.implausiblyFastResponses,
                snapshot.unclassifiedOutcomes
        ));
        lines.add(String.format(
                Locale.ROOT,
                "Кадры: %d • jank %d • max %s",
                frames.observedFrames,
                frames.jankFrames,
                nanosAsMillis(frames.maxFrameGapNanos)
        ));
        lines.add(String.format(
                Locale.ROOT,
                "Hz: %s→%s • смены %d • критические %d",
                milliHz(frames.initialRefreshRateMilliHz),
                milliHz(frames.finalRefreshRateMilliHz),
                frames.refreshRateChanges,
                frames.criticalRefreshRateChanges
        ));
        lines.add(String.format(
                Locale.ROOT,
                "Стабилизация: ожидания %d • таймауты %d • max %s",
                frames.refreshStabilizationWaits,
                frames.refreshStabilizationTimeouts,
                nanosAsMillis(frames.maxRefreshStabilizationWaitNanos)
        ));
        lines.add(String.format(
                Locale.ROOT,
                "Критические окна: нестабильные %d • пропуски кадров %d • lifecycle %d",
                frames.unstableCriticalWindows,
                frames.criticalMissedFrames,
                frames.lifecycleInterruptions
        ));
        // The total issue count is always printed, even when it is zero and no issue lines follow.
        lines.add(
                "Причины качества: " + snapshot.qualityIssues.size()
        );
        int visibleIssues = Math.min(
                MAX_VISIBLE_ISSUES,
                snapshot.qualityIssues.size()
        );
        for (int i = 0; i < visibleIssues; i += 1) {
            lines.add("• " + issue(snapshot.qualityIssues.get(i)));
        }
        // Only the remainder beyond the listed issues is counted: with three issues, one is listed
        // and the next line reads "• ещё: 2".
        if (snapshot.qualityIssues.size() > visibleIssues) {
            lines.add(
                    "• ещё: "
                            + (snapshot.qualityIssues.size()
                            - visibleIssues)
            );
        }
    }

    /**
     * Writes a column header, one line per card row and a legend, so more than seven cards make
     * enforceBudget throw (3 + 1 + 7 + 1 = 12).
     */
    private static void cardBlocks(
            ProtocolTechnicalReportSnapshot snapshot,
            List<String> lines
    ) {
        lines.add("КАРТОЧКА • N/ОШ • B1/Δ • B2/Δ");
        for (ProtocolTechnicalReportSnapshot.CardRow row : snapshot.cards) {
            // Card names are lowercased with Locale.ROOT; medians use micros and contrasts use
            // signedMicros, so a row can read "x • 7/1 • 410.2 мс/+18.0 мс • 405.0 мс/-16.0 мс".
            lines.add(String.format(
                    Locale.ROOT,
                    "%s • %d/%d • %s/%s • %s/%s",
                    row.card.toLowerCase(Locale.ROOT),
                    row.validResponses,
                    row.errors,
                    micros(row.blockOneMedianMicros),
                    signedMicros(row.blockOneContrastMicros),
                    micros(row.blockTwoMedianMicros),
                    signedMicros(row.blockTwoContrastMicros)
            ));
        }
        lines.add("Δ — отклонение от центра соответствующего блока");
    }

    private static void timing(
            ProtocolTechnicalReportSnapshot snapshot,
            List<String> lines
    ) {
        ProtocolTechnicalReportSnapshot.TraceSummary trace =
                snapshot.trace;
        lines.add(status(snapshot.technicalStatus));
        lines.add(String.format(
                Locale.ROOT,
                "Трассы: всего %d • app-observed %d • полные %d",
                trace.totalTrials,
                trace.appObservedTrials,
                trace.completeTrials
        ));
        // The stable-start count is shown as a fraction of app-observed trials, not of all trials.
        lines.add(String.format(
                Locale.ROOT,
                "Недоступны %d • стабильный старт %d/%d",
                trace.unavailableTrials,
                trace.stableStartTrials,
                trace.appObservedTrials
        ));
        // Stimulus-to-mask times are held in microseconds and touch dispatch times in
        // milliseconds, hence the two different range helpers.
        lines.add("Stim→mask frame min/med/max: "
                + traceMicrosRange(trace));
        lines.add("Touch dispatch min/med/max: "
                + traceMillisRange(trace));
        lines.add(String.format(
                Locale.ROOT,
                "Критические испытания: Hz %d • пропуск кадра %d",
                trace.refreshFaultTrials,
                trace.missedFrameTrials
        ));
        lines.add("Граница: Android request/frame/draw/input; не физический фотон");
        // The trace digest is appended in full, so its length counts entirely against the
        // 96-character width.
        lines.add("Trace: " + snapshot.traceDigestHex);
    }

    /**
     * Nine digest lines plus the three header lines fill all twelve lines, so this page has no
     * room for another line.
     */
    private static void integrity(
            ProtocolTechnicalReportSnapshot snapshot,
            List<String> lines
    ) {
        lines.add("Manifest: " + snapshot.manifestDigestHex);
        lines.add(
                "Session evidence: "
                        + snapshot.sessionEvidenceDigestHex
        );
        lines.add(
                "Target commitment: "
                        + snapshot.targetCommitmentDigestHex
        );
        lines.add("Plan: " + snapshot.planDigestHex);
        lines.add("Raw: " + snapshot.rawDigestHex);
        lines.add("Score: " + snapshot.scoreDigestHex);
        lines.add("Analysis: " + snapshot.analysisDigestHex);
        lines.add("Evidence: " + snapshot.evidenceDigestHex);
        lines.add("Snapshot: " + snapshot.snapshotDigestHex);
    }

    private static String pageTitle(
            ProtocolTechnicalReportPager.Page page
    ) {
        return switch (page) {
            case OVERVIEW -> "СВОДКА";
            case QUALITY -> "КАЧЕСТВО";
            case CARD_BLOCKS -> "БЛОКИ";
            case TIMING -> "ТАЙМИНГ";
            case INTEGRITY -> "ЦЕЛОСТНОСТЬ";
            default -> throw new IllegalStateException("unknown technical report page");
        };
    }

    /**
     * Any value other than TECHNICALLY_COMPLETE, null included, reads as insufficient data.
     */
    private static String status(
            ProtocolTechnicalReportSnapshot.TechnicalStatus status
    ) {
        return status
                == ProtocolTechnicalReportSnapshot.TechnicalStatus.TECHNICALLY_COMPLETE
                ? "ДАННЫЕ ТЕХНИЧЕСКИ ПОЛНЫЕ"
                : "НЕДОСТАТОЧНО ДАННЫХ";
    }

    /**
     * Only INSUFFICIENT_DATA has its own text; every other reason, null included, gets the second
     * wording.
     */
    private static String reason(
            ProtocolTechnicalReportSnapshot.ScoreReason reason
    ) {
        return reason
                == ProtocolTechnicalReportSnapshot.ScoreReason.INSUFFICIENT_DATA
                ? "недостаточно технических данных"
                : "метрика не утверждена для выводов";
    }

    /**
     * Rows with code CARD_BLOCK_RESPONSE_COUNT name their card and a one-based block, so
     * blockIndex 1 with 5 of 8 gives "ячейка x B2: 5/8". Other codes print the raw code with
     * observed/required.
     */
    private static String issue(
            ProtocolTechnicalReportSnapshot.QualityIssueRow row
    ) {
        if ("CARD_BLOCK_RESPONSE_COUNT".equals(row.code)) {
            return String.format(
                    Locale.ROOT,
                    "ячейка %s B%d: %d/%d",
                    row.card.toLowerCase(Locale.ROOT),
                    row.blockIndex + 1,
                    row.observed,
                    row.required
            );
        }
        return String.format(
                Locale.ROOT,
                "%s: %d/%d",
                row.code,
                row.observed,
                row.required
        );
    }

    /**
     * Truncates to whole seconds and never rolls minutes into hours: 3_725_900 ms gives 3725 s and
     * prints "62:05".
     */
    private static String duration(long millis) {
        long seconds = millis / 1_000L;
        return String.format(
                Locale.ROOT,
                "%d:%02d",
                seconds / 60L,
                seconds % 60L
        );
    }

    /**
     * Long.MIN_VALUE marks a missing value and prints as a dash; otherwise 18_400 µs prints as
     * "18.4 мс".
     */
    private static String micros(long micros) {
        if (micros == Long.MIN_VALUE) {
            return "—";
        }
        return String.format(
                Locale.ROOT,
                "%.1f мс",
                micros / 1_000.0
        );
    }

    /**
     * Uses the same sentinel as micros; the + flag forces a sign, so 22_000 prints "+22.0 мс" and
     * -16_000 prints "-16.0 мс".
     */
    private static String signedMicros(long micros) {
        if (micros == Long.MIN_VALUE) {
            return "—";
        }
        return String.format(
                Locale.ROOT,
                "%+.1f мс",
                micros / 1_000.0
        );
    }

    /**
     * Converts nanoseconds to milliseconds with one decimal, so 33_400_000 ns prints "33.4 мс";
     * there is no sentinel check here.
     */
    private static String nanosAsMillis(long nanos) {
        return String.format(
                Locale.ROOT,
                "%.1f мс",
                nanos / 1_000_000.0
        );
    }

    /**
     * Refresh rates are held in thousandths of a hertz, so 60_000 prints "60.0" and 120_000 prints
     * "120.0".
     */
    private static String milliHz(int milliHertz) {
        return String.format(
                Locale.ROOT,
                "%.1f",
                milliHertz / 1_000.0
        );
    }

    /**
     * Only the median is tested against MISSING. When the median is present, min, median and max
     * are all divided by 1000, so 16_700/16_700/33_400 µs gives "16.7/16.7/33.4 мс".
     */
    private static String traceMicrosRange(
            ProtocolTechnicalReportSnapshot.TraceSummary trace
    ) {
        if (trace.stimulusMaskMedianMicros == ProtocolTechnicalReportSnapshot.TraceSummary.MISSING) {
            return "—";
        }
        return String.format(
                Locale.ROOT,
                "%.1f/%.1f/%.1f мс",
                trace.stimulusMaskMinMicros / 1_000.0,
                trace.stimulusMaskMedianMicros / 1_000.0,
                trace.stimulusMaskMaxMicros / 1_000.0
        );
    }

    /**
     * Touch dispatch values are already whole milliseconds and print as integers; again only the
     * median decides whether a dash is shown.
     */
    private static String traceMillisRange(
            ProtocolTechnicalReportSnapshot.TraceSummary trace
    ) {
        if (trace.touchDispatchMedianMillis == ProtocolTechnicalReportSnapshot.TraceSummary.MISSING) {
            return "—";
        }
        return String.format(
                Locale.ROOT,
                "%d/%d/%d мс",
                trace.touchDispatchMinMillis,
                trace.touchDispatchMedianMillis,
                trace.touchDispatchMaxMillis
        );
    }

    /**
     * Rejects more than twelve lines, any null line and any line longer than 96 UTF-16 units;
     * Cyrillic letters and "•" each count as one unit.
     */
    private static void enforceBudget(List<String> lines) {
        if (lines.size() > MAX_LINES) {
            throw new IllegalStateException(
                    "technical report line budget exceeded"
            );
        }
        for (String line : lines) {
            if (line == null || line.length() > MAX_LINE_CHARACTERS) {
                throw new IllegalStateException(
                        "technical report width budget exceeded"
                );
            }
        }
    }

    /**
     * Reserves returned by footerReserveUnits; INTEGRITY gets twice the default.
     */
    private static final float DEFAULT_FOOTER_RESERVE_UNITS = 1.5F;
    private static final float INTEGRITY_FOOTER_RESERVE_UNITS = 3.0F;

    /**
     * The constructor is private because the class has only static members.
     */
    private ProtocolTechnicalReportPageFormatter() {
    }
}
