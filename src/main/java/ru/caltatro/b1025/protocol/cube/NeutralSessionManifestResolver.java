/*
 * Builds a NeutralSessionManifest from a list of selected cube references and a declared list of
 * control references. It first checks that the given catalog has 12 definitions and the same
 * digest as NeutralCubeFixtures.catalog(). Each selected cube, and each control that cube lists,
 * goes through resolveReviewed. The controls reached this way must equal the declared set exactly
 * and must not overlap the selection. No selected cube may list another selected cube as
 * forbidden. Bad arguments raise IllegalArgumentException, and mismatches with the fixtures raise
 * IllegalStateException.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NeutralSessionManifestResolver {
    private NeutralSessionManifestResolver() {}

    static NeutralSessionManifest resolve(CubeCatalog catalog,
                                           List<CubeDefinition.Ref> cubes,
                                           String locale,
                                           List<CubeDefinition.Ref> controls,
                                           String planSeedCommitment) {
        if (catalog == null || cubes == null || cubes.isEmpty() || controls == null
                || !CubeDefinition.SUPPORTED_LOCALES.contains(locale)) {
            throw new IllegalArgumentException("missing neutral manifest input");
        }
        CubeCatalog trusted = NeutralCubeFixtures.catalog();
        if (catalog.definitions().size() != 12
                || !catalog.digestHex().equals(trusted.digestHex())) {
            throw new IllegalStateException("untrusted neutral fixture catalog");
        }

        // unique rejects null and duplicate entries; because the manifest lists are built from
        // these HashSets, their order follows set iteration rather than input order.
        Set<CubeDefinition.Ref> selectedCubes = unique(cubes, "cube");
        Set<CubeDefinition.Ref> declaredControls = unique(controls, "control");
        Set<CubeDefinition.Ref> actualControls = new HashSet<>();
        Map<CubeDefinition.Ref, CubeDefinition> resolved = new HashMap<>();
        for (CubeDefinition.Ref ref : selectedCubes) {
            CubeDefinition cube = resolveReviewed(catalog, ref, locale);
            resolved.put(ref, cube);
            for (CubeDefinition.Ref control : cube.controls) {
                // A control is resolved only so that it is validated; it is not added to resolved,
                // so the forbidden-connection check covers selected cubes only.
                resolveReviewed(catalog, control, locale);
                actualControls.add(control);
            }
        }
        // Example: cube A lists {X} and cube B lists {X, Y}, so the declared controls must be
        // exactly {X, Y}; declaring {X} or {X, Y, Z} fails here.
        if (!actualControls.equals(declaredControls)) {
            throw new IllegalStateException("neutral controls do not match reviewed fixtures");
        }
        for (CubeDefinition.Ref control : declaredControls) {
            if (selectedCubes.contains(control)) {
                throw new IllegalStateException("cube and control roles overlap");
            }
        }
        rejectForbiddenSelection(resolved);
        // planSeedCommitment is passed through without any check in this method.
        return new NeutralSessionManifest(catalog.digestHex(), locale, new ArrayList<>(selectedCubes),
                new ArrayList<>(declaredControls), planSeedCommitment);
    }

    private static CubeDefinition resolveReviewed(CubeCatalog catalog, CubeDefinition.Ref ref,
                                                   String locale) {
        // Only revision 1 is accepted, and a null ref is rejected here before the catalog is
        // consulted.
        if (ref == null || ref.revision != 1) {
            throw new IllegalStateException("stale or unknown neutral fixture revision");
        }
        try {
            CubeDefinition cube = catalog.resolveRuntime(ref);
            // The return value is discarded; any IllegalArgumentException it throws for the locale
            // is rewrapped below as an unresolved fixture.
            cube.primary(locale);
            if (cube.provenance.sourceClass
                    != CubeDefinition.SourceClass.REVIEWED_NEUTRAL_FIXTURE) {
                throw new IllegalStateException("fixture provenance is not neutral-reviewed");
            }
            return cube;
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("unresolved neutral fixture", e);
        }
    }

    /**
     * The check runs in each listed direction: if A forbids B and both are selected, it throws
     * even when B does not list A.
     */
    private static void rejectForbiddenSelection(Map<CubeDefinition.Ref, CubeDefinition> selected) {
        for (CubeDefinition cube : selected.values()) {
            for (CubeDefinition.Ref forbidden : cube.forbiddenConnections) {
                if (selected.containsKey(forbidden)) {
                    throw new IllegalStateException("selected fixtures have a forbidden connection");
                }
            }
        }
    }

    /**
     * Duplicates are judged by Ref's equals and hashCode; for example, [A, A] gives a set of size
     * 1 against a list of size 2 and is rejected.
     */
    private static Set<CubeDefinition.Ref> unique(List<CubeDefinition.Ref> refs, String role) {
        if (refs.contains(null)) throw new IllegalArgumentException("null " + role + " reference");
        Set<CubeDefinition.Ref> set = new HashSet<>(refs);
        if (set.size() != refs.size()) {
            throw new IllegalArgumentException("duplicate " + role + " reference");
        }
        return set;
    }
}
