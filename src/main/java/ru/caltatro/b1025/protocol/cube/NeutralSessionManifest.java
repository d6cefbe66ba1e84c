/*
 * Binds a neutral session to a catalog hash, a locale, cube and control references and a plan seed
 * commitment. These values are encoded as length-prefixed lines and hashed with SHA-256. The
 * constructor validates inputs and stores the reference lists checked and sorted, so the same
 * references in any order yield the same canonical text and digest. matchesDigest recomputes the
 * digest on every call to compare it with a stored value.
 */
package ru.caltatro.b1025.protocol.cube;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Canonical session binding for the neutral protocol: catalog hash, locale,
 * sorted cube and control references and the plan seed commitment, hashed
 * with SHA-256.
 */
public final class NeutralSessionManifest {
    static final String SCHEMA_ID = "b1025.protocol.neutral-session-manifest";
    static final int SCHEMA_VERSION = 1;
    private final String catalogHash, locale, planSeedCommitment;
    private final List<CubeDefinition.Ref> cubeRefs, controlRefs;

    NeutralSessionManifest(String catalogHash, String locale,
            List<CubeDefinition.Ref> cubes,
            List<CubeDefinition.Ref> controls,
            String planSeedCommitment) {
        // Both hashes must be 64 lowercase hex characters and the locale must be supported; cubes
        // must not be empty, while an empty controls list is accepted.
        if (!isDigest(catalogHash) || !CubeDefinition.SUPPORTED_LOCALES.contains(locale)
                || cubes == null || cubes.isEmpty() || controls == null
                || !isDigest(planSeedCommitment))
            throw new IllegalArgumentException("invalid neutral session manifest");
        this.catalogHash = catalogHash;
        this.locale = locale;
        // Sorting makes input order irrelevant to the digest.
        cubeRefs = immutableUniqueSorted(cubes, "cube");
        controlRefs = immutableUniqueSorted(controls, "control");
        this.planSeedCommitment = planSeedCommitment;
    }

    /** Default manifest with one cube reference and one control reference. */
    public static NeutralSessionManifest createDefault(String locale,
            String planSeedCommitment) {
        // Builds through the resolver with the fixture catalog, one event.marker.appears cube
        // reference and one event.marker.disappears control reference, both at version 1.
        return NeutralSessionManifestResolver.resolve(
                NeutralCubeFixtures.catalog(),
                Collections.singletonList(new CubeDefinition.Ref(
                        "event.marker.appears", 1)),
                locale,
                Collections.singletonList(new CubeDefinition.Ref(
                        "event.marker.disappears", 1)),
                planSeedCommitment);
    }

    public String schemaId() { return SCHEMA_ID; }
    public int schemaVersion() { return SCHEMA_VERSION; }
    public String catalogHash() { return catalogHash; }
    public String locale() { return locale; }
    public String planSeedCommitment() { return planSeedCommitment; }
    public List<String> cubeRefs() { return refKeys(cubeRefs); }
    public List<String> controlRefs() { return refKeys(controlRefs); }

    String canonical() {
        StringBuilder b = new StringBuilder(1024);
        field(b, "schema", SCHEMA_ID);
        field(b, "schema_version", Integer.toString(SCHEMA_VERSION));
        field(b, "catalog_hash", catalogHash);
        field(b, "locale", locale);
        // The counts precede each reference list, so the cube and control sections stay distinct
        // even when one is empty.
        field(b, "cube_count", Integer.toString(cubeRefs.size()));
        for (CubeDefinition.Ref ref : cubeRefs) field(b, "cube_ref", ref.key());
        field(b, "control_count", Integer.toString(controlRefs.size()));
        for (CubeDefinition.Ref ref : controlRefs) field(b, "control_ref", ref.key());
        field(b, "plan_seed_commitment", planSeedCommitment);
        return b.toString();
    }

    /**
     * Recomputed from canonical() on each call rather than cached.
     */
    public String digestHex() { return sha256(canonical()); }

    public boolean matchesDigest(String expectedDigestHex) {
        // An uppercase or wrong-length expected value returns false without hashing, since sha256
        // produces only lowercase hex.
        return isDigest(expectedDigestHex) && digestHex().equals(expectedDigestHex);
    }

    private static List<CubeDefinition.Ref> immutableUniqueSorted(
            List<CubeDefinition.Ref> raw, String kind) {
        List<CubeDefinition.Ref> copy = new ArrayList<>(raw);
        // Rejects null references and duplicates under Ref's equals and hashCode; the sort uses
        // Ref's natural ordering.
        if (copy.contains(null) || new HashSet<>(copy).size() != copy.size())
            throw new IllegalArgumentException("invalid " + kind + " references");
        Collections.sort(copy);
        return Collections.unmodifiableList(copy);
    }

    private static List<String> refKeys(
            List<CubeDefinition.Ref> refs) {
        List<String> keys = new ArrayList<>(refs.size());
        for (CubeDefinition.Ref ref : refs) keys.add(ref.key());
        return Collections.unmodifiableList(keys);
    }

    private static void field(StringBuilder b, String name,
            String value) {
        // Each field ends with '\n'; for example, name "locale" with value "en" gives
        // "locale=2:en\n".
        b.append(name).append('=').append(value.length())
                .append(':').append(value).append('\n');
    }

    private static boolean isDigest(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static String sha256(String value) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte item : raw)
                out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", unavailable);
        }
    }
}
