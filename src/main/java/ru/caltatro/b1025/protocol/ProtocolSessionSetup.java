/*
 * Builds a neutral session setup from a 64-bit seed and a locale. The seed is hashed into the
 * manifest and also used to compile a fixed-length series of semantic plans. createDefault draws
 * the seed from SecureRandom, while both createPreregistered forms take a given seed and reject a
 * setup whose manifest digest differs from the expected one. The constructor validates the plans,
 * copies them and freezes three digests. verifyManifest later recomputes those digests from the
 * current manifest and plans and compares them with the frozen values.
 */
package ru.caltatro.b1025.protocol;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.caltatro.b1025.protocol.cube.NeutralRepeatabilityHistory;
import ru.caltatro.b1025.protocol.cube.NeutralSemanticCompiler;
import ru.caltatro.b1025.protocol.cube.NeutralSemanticPlan;
import ru.caltatro.b1025.protocol.cube.NeutralSessionManifest;

/** Neutral cube-0 session setup whose manifest and semantic-series digests are frozen at creation. */
final class ProtocolSessionSetup {
    final NeutralSessionManifest manifest;
    final List<NeutralSemanticPlan> semanticPlans;
    final NeutralSemanticPlan semanticPlan;
    private final long trialPlanSeed;
    private final String frozenManifestDigest;
    private final String frozenSemanticSeriesDigest;
    private final String frozenEvidenceDigest;

    private ProtocolSessionSetup(
            NeutralSessionManifest manifest,
            List<NeutralSemanticPlan> semanticPlans,
            long trialPlanSeed
    ) {
        // Requires exactly MAX_SESSIONS plans and a manifest whose digest agrees with its own
        // content.
        if (manifest == null || semanticPlans == null || semanticPlans.size() != NeutralRepeatabilityHistory.MAX_SESSIONS
                || !manifest.matchesDigest(manifest.digestHex())) {
            throw new IllegalArgumentException("invalid neutral session setup");
        }
        for (NeutralSemanticPlan plan : semanticPlans) {
            // Every plan in the series must have exactly 16 stimuli.
            if (plan == null || plan.stimulusCount() != 16) {
                throw new IllegalArgumentException("invalid neutral semantic series");
            }
        }
        this.manifest = manifest;
        // Copying before wrapping keeps later changes to the caller's list out of this setup.
        this.semanticPlans = Collections.unmodifiableList(new ArrayList<>(semanticPlans));
        // The first plan in the series doubles as the default semantic plan.
        this.semanticPlan = this.semanticPlans.get(0);
        this.trialPlanSeed = trialPlanSeed;
        frozenManifestDigest = manifest.digestHex();
        frozenSemanticSeriesDigest = semanticSeriesDigest(this.semanticPlans);
        // The frozen digests are computed once, here, and only read by verifyManifest afterwards.
        frozenEvidenceDigest = evidenceDigest(frozenManifestDigest, frozenSemanticSeriesDigest);
    }

    /**
     * The only entry point with an unpredictable seed; the seed is kept for trialPlanSeed.
     */
    static ProtocolSessionSetup createDefault(SecureRandom random, Locale locale) {
        if (random == null || locale == null) {
            throw new IllegalArgumentException("missing neutral session setup input");
        }
        return createFromSeed(random.nextLong(), locale);
    }

    static ProtocolSessionSetup createPreregistered(
            long seed,
            Locale locale,
            String expectedManifestDigest
    ) {
        // Only 64 lowercase hex characters are accepted, the form sha256 produces.
        if (expectedManifestDigest == null
                || !expectedManifestDigest.matches("^[a-f0-9]{64}$")) {
            throw new IllegalArgumentException("invalid preregistered manifest digest");
        }
        ProtocolSessionSetup setup = createFromSeed(seed, locale);
        if (!expectedManifestDigest.equals(setup.manifest.digestHex())) {
            throw new IllegalArgumentException("preregistered manifest digest mismatch");
        }
        return setup;
    }

    static ProtocolSessionSetup createPreregistered(
            String seedDecimal,
            String localeTag,
            String expectedManifestDigest
    ) {
        // Accepts "0" or an optional minus sign and up to 19 digits with no leading zero, and only
        // the tags "ru" or "en". A value such as 9999999999999999999 passes the pattern but
        // overflows long and is reported as an invalid seed.
        if (seedDecimal == null || !seedDecimal.matches("^(0|-?[1-9][0-9]{0,18})$")
                || (!"ru".equals(localeTag) && !"en".equals(localeTag))) {
            throw new IllegalArgumentException("invalid preregistered launch input");
        }
        try {
            return createPreregistered(Long.parseLong(seedDecimal),
                    Locale.forLanguageTag(localeTag), expectedManifestDigest);
        } catch (NumberFormatException malformedSeed) {
            throw new IllegalArgumentException("invalid preregistered seed", malformedSeed);
        }
    }

    private static ProtocolSessionSetup createFromSeed(long seed, Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("missing neutral session locale");
        }
        // Any language other than English falls back to "ru"; "de", for example, gives a Russian
        // manifest.
        String localeTag = "en".equals(locale.getLanguage()) ? "en" : "ru";
        // The manifest records a digest of the seed rather than the seed itself.
        String auditedSeedDigest = ProtocolTargetCommitment.sha256(
                "b1025.protocol.plan-seed.v1|seed=" + Long.toString(seed));
        NeutralSessionManifest manifest = NeutralSessionManifest.createDefault(
                localeTag, auditedSeedDigest);
        List<NeutralSemanticPlan> semanticPlans =
                NeutralSemanticCompiler.compileCube0RepeatabilitySeries(seed,
                        NeutralRepeatabilityHistory.MAX_SESSIONS);
        return new ProtocolSessionSetup(manifest, semanticPlans, seed);
    }

    long trialPlanSeed() {
        return trialPlanSeed;
    }

    boolean verifyManifest() {
        return manifest.matchesDigest(frozenManifestDigest)
                && semanticSeriesDigest(semanticPlans).equals(frozenSemanticSeriesDigest)
                && evidenceManifestDigest().equals(frozenEvidenceDigest);
    }

    /**
     * Indexes are 0-based; an index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    NeutralSemanticPlan semanticPlanForSession(int sessionIndex) {
        return semanticPlans.get(sessionIndex);
    }

    int semanticSessionCount() {
        return semanticPlans.size();
    }

    /**
     * Recomputed from the current manifest and plans each time, whereas frozenEvidenceDigest keeps
     * the value from construction.
     */
    String evidenceManifestDigest() {
        return evidenceDigest(manifest.digestHex(), semanticSeriesDigest(semanticPlans));
    }

    private static String evidenceDigest(String neutralDigest, String semanticDigest) {
        return ProtocolTargetCommitment.sha256(
                "b1025.protocol.session-evidence.v3|neutral=" + neutralDigest
                        + "|semantic_series=" + semanticDigest);
    }

    /**
     * Plans are numbered from 1 in the canonical string, so both their order and their digests
     * affect the result.
     */
    private static String semanticSeriesDigest(List<NeutralSemanticPlan> plans) {
        StringBuilder canonical = new StringBuilder("b1025.protocol.semantic-series.v1");
        for (int index = 0; index < plans.size(); index++) {
            canonical.append('|').append(index + 1)
                    .append('=').append(plans.get(index).digestHex());
        }
        return ProtocolTargetCommitment.sha256(canonical.toString());
    }
}
