/*
 * Decides whether one player may harm another by combining a protection check with a team check,
 * treating each check as passing when its rule object is null. isAllowed counts each check only
 * when its static flag, set through the two setters, is on, while the potion and damage variants
 * always apply both checks. All state is static and shared by every caller.
 */
package com.welvinia.tokenenchant.check;

import com.welvinia.tokenenchant.combat.ProtectionCheck;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.internal.compat.team.TeamRule;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;

public class CombatChecks {

    /**
     * Fetched once when the class loads; if it is null, every protection check passes.
     */
    private static ProtectionCheck combatRule = ProtectionCheck.getInstance();
    private static TeamRule teamRule = null;

    /**
     * When false, isAllowed ignores the protection result; the flag does not affect the potion or
     * damage checks.
     */
    private static boolean fallbackAllowed = false;
    private static boolean teamFallback = false;

    public static void setFallbackAllowed(boolean fallbackAllowed) {
        CombatChecks.fallbackAllowed = fallbackAllowed;
    }

    public static void setTeamFallback(boolean teamFallback) {
        CombatChecks.teamFallback = teamFallback;
    }

    public static boolean isAllowed(Player attacker, Player victim) {
        final DebugLog[] rules = getExtraRules();
        final boolean combatOk = combatRule == null ? true : combatRule.canMount(attacker, victim);
        final boolean teamOk = teamRule == null ? true : teamRule.allowsPvp(attacker, victim);
        // each rule only counts when its flag is set
        final boolean combatPassed = fallbackAllowed ? combatOk : true;
        final boolean teamPassed = teamFallback ? teamOk : true;
        final boolean allowed = combatPassed && teamPassed;
        if (rules == null) {
            DebugLog.log("vYrulc");
        }
        return allowed;
    }

    public static boolean isPotionAllowed(PotionSplashEvent event, Player attacker, Player victim) {
        final boolean combatOk = combatRule == null ? true : combatRule.canTarget(attacker, victim);
        final boolean teamOk = teamRule == null ? true : teamRule.allowsHarm(attacker, victim);
        final boolean allowed = combatOk && teamOk;
        return allowed;
    }

    public static boolean isDamageAllowed(EntityDamageByEntityEvent event, Player attacker,
            Player victim) {
        // Unlike the other two checks, the protection side here receives the whole damage event
        // rather than only the two players.
        final boolean combatOk = combatRule == null ? true : combatRule.handleDamage(event);
        final boolean teamOk = teamRule == null ? true : teamRule.allowsHarm(attacker, victim);
        final boolean allowed = combatOk && teamOk;
        if (DebugLog.getEntries() != null) {
            setExtraRules(new DebugLog[4]);
        }
        return allowed;
    }

    private static boolean enabled = false;

    public static void setExtraRules(DebugLog extraRules[]) {
        CombatChecks.extraRules = extraRules;
    }

    public static DebugLog[] getExtraRules() {
        return extraRules;
    }

    private static DebugLog extraRules[] = new DebugLog[2];
    static {
        setExtraRules(extraRules);
    }

}
