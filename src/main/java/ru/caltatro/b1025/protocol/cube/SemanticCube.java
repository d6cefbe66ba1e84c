/*
 * Validates and holds a set of 20 to 30 concepts that all carry this cube's cubeId and domain. The
 * concepts are grouped by pairId into pairs of exactly two. The constructor copies the list and
 * rejects nulls and duplicates. It then counts pair membership, sorts the copy by concept ref and
 * exposes it unmodifiable. pairIds and pair work by scanning that sorted list.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SemanticCube implements Comparable<SemanticCube> {
    final String displayId;
    final String cubeId;
    final int revision;
    final SemanticConcept.Domain domain;
    final List<SemanticConcept> concepts;

    SemanticCube(String displayId, String cubeId, int revision, SemanticConcept.Domain domain,
                 List<SemanticConcept> concepts) {
        // displayId must be "C" followed by digits, so "C7" passes while "c7" or "C" fails;
        // because concepts come in pairs, an odd size such as 21 also fails later.
        if (displayId == null || !displayId.matches("C[0-9]+") || revision < 1 || domain == null
                || concepts == null || concepts.size() < 20 || concepts.size() > 30) {
            throw new IllegalArgumentException("invalid semantic cube");
        }
        CubeDefinition.requireId(cubeId, "semantic cube");
        List<SemanticConcept> owned = new ArrayList<>(concepts);
        // Duplicates here mean equal refs, since SemanticConcept equality compares only
        // conceptId@revision.
        if (owned.contains(null) || new HashSet<>(owned).size() != owned.size()) {
            throw new IllegalArgumentException("duplicate semantic concept");
        }
        // every pair id must occur exactly twice
        Map<String, Integer> pairSizes = new HashMap<>();
        for (SemanticConcept concept : owned) {
            if (!cubeId.equals(concept.cubeId) || domain != concept.domain) {
                throw new IllegalArgumentException("semantic concept outside cube");
            }
            Integer count = pairSizes.get(concept.pairId);
            pairSizes.put(concept.pairId, count == null ? 1 : count + 1);
        }
        // Example: pair ids p1, p1, p2 give p2 a count of 1, so the cube is rejected.
        for (int count : pairSizes.values()) {
            if (count != 2) throw new IllegalArgumentException("control pair must contain two concepts");
        }
        // Sorting runs after validation, so concepts and every pair() result follow ref order.
        Collections.sort(owned);
        this.displayId = displayId;
        this.cubeId = cubeId;
        this.revision = revision;
        this.domain = domain;
        this.concepts = Collections.unmodifiableList(owned);
    }

    /**
     * A new set is built on every call.
     */
    Set<String> pairIds() {
        Set<String> ids = new HashSet<>();
        for (SemanticConcept concept : concepts) ids.add(concept.pairId);
        return Collections.unmodifiableSet(ids);
    }

    List<SemanticConcept> pair(String pairId) {
        List<SemanticConcept> members = new ArrayList<>(2);
        for (SemanticConcept concept : concepts) if (concept.pairId.equals(pairId)) members.add(concept);
        // The constructor guarantees two members for every pairId present, so this throws only for
        // an id absent from the cube.
        if (members.size() != 2) throw new IllegalArgumentException("unknown semantic pair");
        return Collections.unmodifiableList(members);
    }

    /**
     * Cubes with the same cubeId compare as equal regardless of revision, displayId or concepts.
     */
    @Override
    public int compareTo(SemanticCube other) { return cubeId.compareTo(other.cubeId); }
}
