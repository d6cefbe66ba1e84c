/*
 * Holds one immutable concept with a Russian and an English label, tied to a cube, a pair and a
 * domain. Equality, hashing and ordering all use only the ref string conceptId@revision. Two
 * concepts with the same id and revision are therefore equal even if their labels, cube or pair
 * differ.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.Objects;

final class SemanticConcept implements Comparable<SemanticConcept> {
    enum Domain { VISUAL, MOTION_SPACE, EVERYDAY_OBJECT }

    final String conceptId;
    final String cubeId;
    final String pairId;
    final String russian;
    final String en;
    final Domain domain;
    final int revision;

    SemanticConcept(String conceptId, String cubeId, String pairId, String ru, String en,
                    Domain domain, int revision) {
        CubeDefinition.requireId(conceptId, "semantic concept");
        CubeDefinition.requireId(cubeId, "semantic cube");
        CubeDefinition.requireId(pairId, "semantic pair");
        // Each label must be non-blank, at most 40 UTF-16 chars and free of newlines, and the
        // revision must be at least 1.
        if (ru == null || en == null || domain == null || revision < 1
                || ru.trim().isEmpty() || en.trim().isEmpty() || ru.length() > 40 || en.length() > 40
                || ru.indexOf('\n') >= 0 || en.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("invalid semantic concept");
        }
        this.conceptId = conceptId;
        this.cubeId = cubeId;
        this.pairId = pairId;
        russian = ru;
        this.en = en;
        this.domain = domain;
        this.revision = revision;
    }

    /**
     * For example, "c1" at revision 3 gives "c1@3"; since ordering compares these strings, "c1@10"
     * sorts before "c1@2".
     */
    String ref() { return conceptId + '@' + revision; }

    /**
     * Only the exact codes "ru" and "en" are accepted; any other value, including null, throws.
     */
    String value(String lang) {
        if ("ru".equals(lang)) return russian;
        if ("en".equals(lang)) return en;
        throw new IllegalArgumentException("unsupported semantic locale");
    }

    @Override
    public int compareTo(SemanticConcept other) { return ref().compareTo(other.ref()); }

    @Override
    public boolean equals(Object value) {
        return value instanceof SemanticConcept && ref().equals(((SemanticConcept) value).ref());
    }

    @Override
    public int hashCode() { return Objects.hash(ref()); }
}
