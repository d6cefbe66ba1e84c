/*
 * Builds a seeded, repeatable plan of concept presentations from the fixed three-cube core.
 * compile uses one Random to pick four pairs from each requested cube, lists both concepts of each
 * chosen pair, shuffles that list and numbers it from zero. The repeatability series takes the
 * one-cube plan and lays it out twice per exposure, as round 1 and round 2, each pass shuffled by
 * its own seed-derived Random. Rotations keep the two passes apart and keep consecutive exposures
 * apart. Every plan carries the core digest and a SHA-256 commitment of the seed, never the raw
 * seed.
 */
package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Deterministic neutral session compiler. */
public final class NeutralSemanticCompiler {

    /**
     * Number of pairs taken from each cube. With the two concepts per pair that the fixtures
     * define, compileCube0 yields 8 items and compileDefault 24.
     */
    private static final int PAIRS_PER_CUBE = 4;

    private NeutralSemanticCompiler() {
    }

    public static NeutralSemanticPlan compileDefault(long seed) {
        return compile(seed, 3);
    }

    public static NeutralSemanticPlan compileCube0(long seed) {
        return compile(seed, 1);
    }

    public static NeutralSemanticPlan compileCube0Repeatability(long seed) {
        // Same as the first element of a one-exposure series, so it matches what a series of
        // length 1 would present.
        return compileCube0RepeatabilitySeries(seed, 1).get(0);
    }

    /** Deterministically compiles an ordered neutral exposure series for within-session repeatability. */
    public static List<NeutralSemanticPlan> compileCube0RepeatabilitySeries(long seed, int exposures) {
        // Only one to three exposures are allowed. Each exposure holds 16 items, two passes of the
        // 8 cube-0 items.
        if (exposures < 1 || exposures > 3) {
            throw new IllegalArgumentException("invalid repeatability session count");
        }
        NeutralSemanticPlan core = compile(seed, 1);
        List<NeutralSemanticPlan> plans = new ArrayList<>(exposures);
        List<String> previousConcepts = null;
        for (int exposure = 0; exposure < exposures; exposure++) {
            // Fresh copies with the sequence reset to -1 and the round stamped, so the shuffles
            // and rotations below never touch the shared core plan.
            List<NeutralSemanticPlan.Item> firstPass = copyRound(core.items(), 1);
            List<NeutralSemanticPlan.Item> secondPass = copyRound(core.items(), 2);
            // Each pass and each exposure gets its own Random, mixed from the seed, a per-pass
            // constant and exposure+1. The same seed therefore reproduces every order exactly,
            // while the passes and exposures shuffle differently.
            Collections.shuffle(firstPass,
                    new Random(0x433052314f524445L ^ seed ^ 0x9E3779B97F4A7C15L * (exposure + 1L)));
            Collections.shuffle(secondPass,
                    new Random(0x433052324f524445L ^ seed ^ (exposure + 1L) * 0xD1B54A32D192ED03L));
            // The eight refs are distinct, because the core rejects reused refs. Rotating by one
            // moves the last item to the front and is enough to make round 2 differ from round 1.
            if (sameConceptOrder(firstPass, secondPass)) {
                Collections.rotate(secondPass, 1);
            }
            List<NeutralSemanticPlan.Item> sequence = new ArrayList<>(16);
            sequence.addAll(firstPass);
            sequence.addAll(secondPass);
            // When this exposure's 16-item concept order equals the previous exposure's, round 1
            // is rotated and the sequence is rebuilt. The result is not rechecked against round 2
            // afterwards.
            if (previousConcepts != null && previousConcepts.equals(conceptOrder(sequence))) {
                Collections.rotate(firstPass, 1);
                sequence.clear();
                sequence.addAll(firstPass);
                sequence.addAll(secondPass);
            }
            // Renumbers items 0 to 15 in their final presentation order, replacing the -1
            // placeholders.
            List<NeutralSemanticPlan.Item> numbered = new ArrayList<>(16);
            for (int i = 0; i < sequence.size(); i++) {
                NeutralSemanticPlan.Item item = sequence.get(i);
                numbered.add(new NeutralSemanticPlan.Item(
                        i, item.round, item.cubeId, item.pairId, item.conceptRef));
            }
            // All exposures share the core's hash, seed commitment and cube ids. Only the item
            // order differs between them.
            plans.add(new NeutralSemanticPlan(core.coreHash(), core.seedCommitment(), core.cubeIds(), numbered));
            previousConcepts = conceptOrder(sequence);
        }
        return Collections.unmodifiableList(plans);
    }

    /**
     * requestedCubes must lie between 1 and 3, or subList throws. The cubes are taken in the
     * core's sorted order.
     */
    private static NeutralSemanticPlan compile(long seed, int requestedCubes) {
        NeutralSemanticCore core = NeutralSemanticFixtures.core();
        String seedCommitment = NeutralSemanticCore.sha256(
                "b1025.protocol.semantic-seed.v1|seed=" + Long.toString(seed));
        List<NeutralSemanticPlan.Item> exposure = new ArrayList<>();
        List<String> cubeIds = new ArrayList<>();
        // One Random drives both the pair selection and the final shuffle, in this order. Changing
        // how many values the selection draws changes the final order for the same seed.
        Random random = new Random(seed);
        for (SemanticCube cube : core.cubes.subList(0, requestedCubes)) {
            cubeIds.add(cube.displayId);
            List<String> pairIds = new ArrayList<>(cube.pairIds());
            // Sorting before shuffling makes the pick depend only on the seed and the pair ids,
            // not on the order pairIds() returns them.
            Collections.sort(pairIds);
            Collections.shuffle(pairIds, random);
            for (String pairId : pairIds.subList(0, PAIRS_PER_CUBE)) {
                for (SemanticConcept concept : cube.pair(pairId)) {
                    exposure.add(new NeutralSemanticPlan.Item(
                            -1, 1, cube.displayId, pairId, concept.ref()));
                }
            }
        }
        Collections.shuffle(exposure, random);
        List<NeutralSemanticPlan.Item> numbered = new ArrayList<>(exposure.size());
        for (int i = 0; i < exposure.size(); i++) {
            NeutralSemanticPlan.Item item = exposure.get(i);
            numbered.add(new NeutralSemanticPlan.Item(i, 1, item.cubeId, item.pairId, item.conceptRef));
        }
        return new NeutralSemanticPlan(core.digestHex(), seedCommitment, cubeIds, numbered);
    }

    private static List<NeutralSemanticPlan.Item> copyRound(List<NeutralSemanticPlan.Item> source, int round) {
        List<NeutralSemanticPlan.Item> copy = new ArrayList<>(source.size());
        for (NeutralSemanticPlan.Item item : source) {
            copy.add(new NeutralSemanticPlan.Item(-1, round, item.cubeId, item.pairId, item.conceptRef));
        }
        return copy;
    }

    /**
     * Compares position by position up to first.size(), so second must be at least as long as
     * first.
     */
    private static boolean sameConceptOrder(List<NeutralSemanticPlan.Item> first, List<NeutralSemanticPlan.Item> second) {
        for (int i = 0; i < first.size(); i++) {
            if (!first.get(i).conceptRef.equals(second.get(i).conceptRef)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> conceptOrder(List<NeutralSemanticPlan.Item> items) {
        List<String> order = new ArrayList<>(items.size());
        for (NeutralSemanticPlan.Item item : items) {
            order.add(item.conceptRef);
        }
        return order;
    }
}
