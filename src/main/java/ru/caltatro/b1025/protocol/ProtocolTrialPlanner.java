/*
 * Builds a seeded, repeatable trial plan. In each block, every card appears once per repetition,
 * and each repetition is shuffled on its own. The last card placed is carried forward, so no card
 * directly follows itself, even across repetition and block boundaries.
 */
package ru.caltatro.b1025.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** Balanced deterministic order without same-card adjacency across block/repetition joins. */
public final class ProtocolTrialPlanner {
  private ProtocolTrialPlanner() {}

  public static List<ProtocolTrial> balancedPlan(
      long seed, int blockCount, int repetitionsPerCard) {
    if (blockCount < 1) throw new IllegalArgumentException("blockCount must be positive");
    if (repetitionsPerCard < 1)
      throw new IllegalArgumentException("repetitionsPerCard must be positive");
    Random random = new Random(seed);
    List<ProtocolTrial> plan = new ArrayList<>();
    // Holds the last card placed so far; it is null before the first block, so the very first
    // round is left as shuffled.
    ProtocolCard previous = null;
    for (int block = 0; block < blockCount; block++) {
      List<ProtocolCard> order = balancedBlock(random, repetitionsPerCard, previous);
      for (int position = 0; position < order.size(); position++) {
        previous = order.get(position);
        plan.add(new ProtocolTrial(block, position, previous));
      }
    }
    return plan;
  }

  private static List<ProtocolCard> balancedBlock(
      Random random, int repetitionsPerCard, ProtocolCard previous) {
    List<ProtocolCard> order = new ArrayList<>(ProtocolCard.values().length * repetitionsPerCard);
    for (int repetition = 0; repetition < repetitionsPerCard; repetition++) {
      List<ProtocolCard> round = new ArrayList<>();
      Collections.addAll(round, ProtocolCard.values());
      Collections.shuffle(round, random);
      if (round.get(0) == previous) {
        // Swaps in a random card from index 1 to size-1; because enum values are distinct, the new
        // first card differs from previous. With four cards, nextInt(3)+1 gives 1, 2 or 3.
        Collections.swap(round, 0, 1 + random.nextInt(round.size() - 1));
      }
      order.addAll(round);
      previous = round.get(round.size() - 1);
    }
    return order;
  }
}
