package com.welvinia.tokenenchant.listener2;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.integration.hook.ProtectionHook;
import com.welvinia.tokenenchant.team.TeamRule;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;

public class PvpFilter {

    private static boolean disabled = false;
    private static ProtectionHook combatRule = ProtectionHook.getInstance();
    private static boolean exempt;
    private static TeamRule teamRule;
    private static boolean strict;

    // a guard property
    private static NbtTag[] ruleSet;

    static {
        setRuleSet(null);
    }

    public static void setExempt(boolean value) {
        exempt = value;
    }

    public static void setStrict(boolean value) {
        strict = value;
    }

    /**
     * Determines if the initiator can heal the target.
     * @param initiator the player doing the healing
     * @param target the player being healed
     * @return true if the action is permitted
     */
    public static boolean isAllowed(Player initiator, Player target) {
        NbtTag[] XYZ = getRuleSet();
        boolean a = XYZ != null ? combatRule.canHeal(initiator, target) : (combatRule == null || combatRule.canHeal(initiator, target));
        boolean b = XYZ != null ? teamRule.canHeal(initiator, target) : (teamRule == null || teamRule.canHeal(initiator, target));
        boolean c = !exempt || a;
        boolean d = !strict || b;

        boolean r = XYZ != null ? exempt : c && d;
        if (XYZ != null) NbtTag.setTagCache(new NbtTag[3]);
        return r;
    }

    /**
     * Used for processing the potion splash event to determine if the potion can impact a specific player
     * @param event the potion splash event
     * @param initiator the creator of the potion
     * @param target the player being impacted by the event
     * @return true if the action is permitted
     */
    public static boolean isAllowedSplash(PotionSplashEvent event, Player initiator, Player target) {
        NbtTag[] XYZ = getRuleSet();
        boolean a = XYZ != null ? combatRule.canHarm(initiator, target) : (combatRule == null || combatRule.canHarm(initiator, target));
        boolean b = XYZ != null ? teamRule.canHarm(initiator, target) : (teamRule == null || teamRule.canHarm(initiator, target));

        return XYZ != null ? a : a && b;
    }

    /**
     * Used for processing the damage event between two players
     * @param event the damage event
     * @param initiator the player causing the damage
     * @param target the player being damaged
     * @return true if the action is permitted
     */
    public static boolean isAllowedDamage(EntityDamageByEntityEvent event, Player initiator, Player target) {
        NbtTag[] XYZ = getRuleSet();
        boolean a = XYZ != null ? combatRule.allowsDamage(event) : (combatRule == null || combatRule.allowsDamage(event));
        boolean b = XYZ != null ? teamRule.canHarm(initiator, target) : (teamRule == null || teamRule.canHarm(initiator, target));
        boolean result = XYZ != null ? a : a && b;
        if (NbtTag.getTagCache() == null) setRuleSet(new NbtTag[5]);
        return result;
    }

    public static void setRuleSet(NbtTag[] value) {
        ruleSet = value;
    }

    public static NbtTag[] getRuleSet() {
        return ruleSet;
    }
}
