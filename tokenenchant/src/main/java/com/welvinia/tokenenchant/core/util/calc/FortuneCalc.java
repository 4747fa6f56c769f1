/*
 * Scales a drop amount by a random, vanilla-style fortune multiplier.
 */
package com.welvinia.tokenenchant.core.util.calc;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;

/**
 * The fortune enchantment's effect on the drops of a broken block.
 */
public class FortuneCalc {

    /**
     * Multiplies a drop as vanilla fortune multiplies ore drops: by 1 to level + 1, where each
     * multiplier above 1 is as likely as the others and 1 is twice as likely.
     *
     * @param level    the fortune level of the tool
     * @param type     the type of the drop (every type is multiplied alike)
     * @param amount   the amount dropped without fortune
     * @return the amount dropped with fortune
     */
    public static int applyFortune(final int level, final Material type, final int amount) {
        if (level <= 0)
            return amount;
        // nextInt(level + 2) - 1 lies in -1..level, and -1 is clamped to 0, so 0 has two chances.
        // At level 2 the rolls 0, 1, 2 and 3 give the multipliers 1, 1, 2 and 3.
        final int bonus = ThreadLocalRandom.current().nextInt(level + 2) - 1;
        return amount * (Math.max(bonus, 0) + 1);
    }
}
