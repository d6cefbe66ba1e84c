/*
 * Builds a SHA-256 commitment that hides a target card until a salt is revealed, while binding it
 * to a digest of the ordered trial plan and a manifest digest. create and createRandom check their
 * inputs, hex-encode the nonce and salt, hash the plan, then hash a fixed labelled string holding
 * all of these values. digestHex, planDigestHex, manifestDigestHex and nonceHex are
 * package-visible, and the salt is returned only by revealedSaltHex. verify later rebuilds both
 * digests from the claimed target and trials and compares them with the stored ones.
 */
package ru.caltatro.b1025.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

final class ProtocolTargetCommitment {
    /**
     * The two domain prefixes keep the text hashed for a plan digest and for a target digest from
     * ever starting the same way.
     */
    private static final String TARGET_DOMAIN = "b1025.protocol.target.v2";
    private static final String PLAN_DOMAIN = "b1025.protocol.plan.v1";
    private static final String STUDY = "neutral-card-v1";
    private static final String LEGACY_MANIFEST_DIGEST =
            "0000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Thirty-two random bytes hex-encode to 64 characters, twice the 16-byte minimum that create
     * accepts.
     */
    private static final int RANDOM_BYTES = 32;

    /**
     * digestHex is the commitment itself, and the other three package fields are kept in plain
     * form so a verifier can rebuild it.
     */
    final String digestHex;
    final String planDigestHex;
    final String manifestDigestHex;
    final String nonceHex;
    /**
     * Without the salt, the target digest cannot be recomputed from the public fields, so this
     * field is reachable only through revealedSaltHex.
     */
    private final String saltHex;

    private ProtocolTargetCommitment(String digestHex, String planDigestHex, String manifestDigestHex,
                                     String nonceHex, String saltHex) {
        this.digestHex = digestHex;
        this.planDigestHex = planDigestHex;
        this.manifestDigestHex = manifestDigestHex;
        this.nonceHex = nonceHex;
        this.saltHex = saltHex;
    }

    static ProtocolTargetCommitment createRandom(ProtocolCard target,
                                                 List<ProtocolTrial> trials,
                                                 SecureRandom random) {
        // The three-argument form binds the commitment to LEGACY_MANIFEST_DIGEST.
        return createRandom(target, trials, LEGACY_MANIFEST_DIGEST, random);
    }

    static ProtocolTargetCommitment createRandom(ProtocolCard target,
                                                 List<ProtocolTrial> trials,
                                                 String manifestDigest,
                                                 SecureRandom random) {
        byte[] nonce = new byte[RANDOM_BYTES];
        byte[] salt = new byte[RANDOM_BYTES];
        // Each call draws a fresh nonce and then a fresh salt from the same generator.
        random.nextBytes(nonce);
        random.nextBytes(salt);
        return create(target, trials, manifestDigest, nonce, salt);
    }

    static ProtocolTargetCommitment create(ProtocolCard target, List<ProtocolTrial> trials,
                                           byte[] nonce, byte[] salt) {
        return create(target, trials, LEGACY_MANIFEST_DIGEST, nonce, salt);
    }

    static ProtocolTargetCommitment create(ProtocolCard target, List<ProtocolTrial> trials,
                                           String manifestDigest, byte[] nonce, byte[] salt) {
        // The manifest digest must be exactly 64 lowercase hex characters, so an uppercase digest
        // is rejected here, and the nonce and salt must each be at least 16 bytes.
        if (target == null || trials == null || trials.isEmpty() || !isDigest(manifestDigest)
                || nonce == null || nonce.length < 16
                || salt == null || salt.length < 16) {
            throw new IllegalArgumentException("invalid target commitment input");
        }
        String nonceHex = hex(nonce);
        String saltHex = hex(salt);
        // The plan digest is computed once and used twice: it is stored on its own, and it is
        // folded into the target digest.
        String planDigest = planDigest(trials);
        return new ProtocolTargetCommitment(
                targetDigest(target, planDigest, manifestDigest, nonceHex, saltHex),
                planDigest, manifestDigest, nonceHex, saltHex);
    }

    boolean verify(ProtocolCard target, List<ProtocolTrial> trials) {
        // This overload passes the stored manifest digest, so in effect only the target and the
        // trials are checked.
        return verify(target, trials, manifestDigestHex);
    }

    /**
     * A null target or list gives false, but a null trial or a trial with a null card inside the
     * list throws from planDigest. A null or different manifest digest fails the first equals, and
     * the target digest is recomputed only after both earlier checks pass.
     */
    boolean verify(ProtocolCard target, List<ProtocolTrial> trials, String manifestDigest) {
        if (target == null || trials == null) {
            return false;
        }
        String recomputedPlanDigest = planDigest(trials);
        return manifestDigestHex.equals(manifestDigest)
                && planDigestHex.equals(recomputedPlanDigest)
                && digestHex.equals(targetDigest(target, recomputedPlanDigest, manifestDigest,
                nonceHex, saltHex));
    }

    String revealedSaltHex() {
        return saltHex;
    }

    private static String planDigest(List<ProtocolTrial> trials) {
        // The text holds the trial count and then block:index:cardName for each trial in list
        // order, for example "|count=2|1:0:NAME|1:1:NAME". Reordering the trials therefore changes
        // the digest.
        StringBuilder value = new StringBuilder(2048).append(PLAN_DOMAIN)
                .append("|count=").append(trials.size());
        for (ProtocolTrial trial : trials) {
            if (trial == null || trial.card == null) {
                throw new IllegalArgumentException("invalid trial plan");
            }
            value.append('|').append(trial.block)
                    .append(':').append(trial.indexInBlock)
                    .append(':').append(trial.card.name());
        }
        return sha256(value.toString());
    }

    private static String targetDigest(ProtocolCard target, String planDigest,
                                       String manifestDigest, String nonceHex, String saltHex) {
        // The field order and labels are part of the hashed text, so changing either one makes
        // every stored commitment fail verify.
        String canonical = TARGET_DOMAIN
                + "|study=" + STUDY
                + "|nonce=" + nonceHex
                + "|plan=" + planDigest
                + "|manifest=" + manifestDigest
                + "|target=" + target.name()
                + "|salt=" + saltHex;
        return sha256(canonical);
    }

    private static boolean isDigest(String value) {
        // Only lowercase hex passes, which is what hex and sha256 produce.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String sha256(String value) {
        try {
            // The UTF-8 bytes of the string are hashed, and the 32-byte result becomes 64
            // lowercase hex characters.
            return hex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // item & 0xFF turns the signed byte into 0..255, so -1 becomes "ff", and %02x pads
            // small values, so 10 becomes "0a".
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        }
        return builder.toString();
    }
}
