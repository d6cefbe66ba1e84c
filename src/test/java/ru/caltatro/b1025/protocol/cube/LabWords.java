package ru.caltatro.b1025.protocol.cube;

import java.util.ArrayList;
import java.util.List;

/** The words a C0 lab session flashes for a plan, in the plan's order. */
public final class LabWords {
    private LabWords() {}

    public static List<String> of(NeutralSemanticPlan plan, String locale) {
        final NeutralSemanticCore core = NeutralSemanticFixtures.core();
        final List<String> words = new ArrayList<>();
        for (NeutralSemanticPlan.Item item : plan.items()) {
            // One word per item in plan order; a concept listed twice gives its word twice.
            words.add(core.resolveConcept(item.conceptRef).value(locale));
        }
        return words;
    }
}
