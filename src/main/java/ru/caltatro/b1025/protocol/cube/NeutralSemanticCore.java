/*
 * Holds three validated concept cubes in sorted order and renders them as length-prefixed
 * canonical text, whose SHA-256 hex digest identifies the core in compiled plans. The constructor
 * enforces the counts and uniqueness that canonical and resolveConcept rely on. canonical fixes
 * the field order, so the digest changes when any cube, concept string or the schema constants
 * change.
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
import java.util.Set;

final class NeutralSemanticCore {

    static final String SCHEMA_ID = "b1025.protocol.semantic-core";
    static final int SCHEMA_VERSION = 1;

    final List<SemanticCube> cubes;

    NeutralSemanticCore(List<SemanticCube> cubes) {
        // The rules checked here: exactly three cubes, no null, no cube equal to another, unique
        // display ids, unique cube ids, and no concept ref shared by two cubes.
        if (cubes == null || cubes.size() != 3) {
            throw new IllegalArgumentException("semantic core requires exactly three cubes");
        }
        List<SemanticCube> ordered = new ArrayList<>(cubes);
        if (ordered.contains(null) || new HashSet<>(ordered).size() != ordered.size()) {
            throw new IllegalArgumentException("duplicate semantic cube");
        }
        // Sorting by SemanticCube's natural order makes canonical text, the digest and compile's
        // subList pick independent of the order the caller passed.
        Collections.sort(ordered);
        Set<String> displayIds = new HashSet<>();
        Set<String> cubeIds = new HashSet<>();
        Set<String> conceptRefs = new HashSet<>();
        for (SemanticCube cube : ordered) {
            if (!displayIds.add(cube.displayId) || !cubeIds.add(cube.cubeId)) {
                throw new IllegalArgumentException("duplicate semantic cube identity");
            }
            for (SemanticConcept concept : cube.concepts) {
                if (!conceptRefs.add(concept.ref())) {
                    throw new IllegalArgumentException("semantic concept reused across cubes");
                }
            }
        }
        this.cubes = Collections.unmodifiableList(ordered);
    }

    int conceptCount() {
        int count = 0;
        for (SemanticCube cube : cubes) {
            count += cube.concepts.size();
        }
        return count;
    }

    /**
     * Linear scan across all cubes. A null ref or a ref that is in no cube throws instead of
     * returning null.
     */
    SemanticConcept resolveConcept(String ref) {
        if (ref == null) {
            throw new IllegalArgumentException("missing concept ref");
        }
        for (SemanticCube cube : cubes) {
            for (SemanticConcept concept : cube.concepts) {
                if (concept.ref().equals(ref)) {
                    return concept;
                }
            }
        }
        throw new IllegalArgumentException("unknown semantic concept ref");
    }

    /**
     * Emits fields in a fixed order: the schema, then for each cube its identity and domain, then
     * each concept's ref, pair and both labels. The status, sensitivity and provenance constants
     * are repeated per concept, so they are part of the digest.
     */
    String canonical() {
        StringBuilder builder = new StringBuilder(16384);
        field(builder, "schema", SCHEMA_ID);
        field(builder, "schema_version", Integer.toString(SCHEMA_VERSION));
        for (SemanticCube cube : cubes) {
            field(builder, "cube", cube.cubeId + "@" + cube.revision);
            field(builder, "display", cube.displayId);
            field(builder, "domain", cube.domain.name());
            for (SemanticConcept concept : cube.concepts) {
                field(builder, "concept", concept.ref());
                field(builder, "pair", concept.pairId);
                field(builder, "ru", concept.russian);
                field(builder, "en", concept.en);
                field(builder, "status", "REVIEWED_NEUTRAL_ENGINEERING_FIXTURE");
                field(builder, "sensitivity", "NEUTRAL");
                field(builder, "provenance", "semantic.fixture.v1");
            }
        }
        return builder.toString();
    }

    String digestHex() {
        return sha256(canonical());
    }

    /**
     * Returns 64 lowercase hex characters. The & 0xff turns negative bytes into 0 to 255, so for
     * example byte -1 prints as ff.
     */
    static String sha256(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static void field(StringBuilder builder, String name, String value) {
        // Writes name=length:value| so that a value containing '|' or '=' cannot shift field
        // boundaries. For example display "C0" becomes display=2:C0|. The length is
        // String.length(), so "круг" counts 4 although it takes 8 UTF-8 bytes.
        builder.append(name).append('=').append(value.length()).append(':').append(value).append('|');
    }
}
