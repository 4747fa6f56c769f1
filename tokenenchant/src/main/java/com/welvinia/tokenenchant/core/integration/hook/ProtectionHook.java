/*
 * Chooses one protection hook and keeps it in a static instance for all callers. getInstance runs
 * the search, which builds each subclass that reflection returns and keeps the first one that
 * reports itself available. While hooks are disabled, the first subclass that can be built is
 * kept, whatever it reports. Once a search has finished, later calls return the kept hook without
 * searching, so setDisabled no longer changes the choice.
 */
package com.welvinia.tokenenchant.core.integration.hook;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

public abstract class ProtectionHook {
    /**
     * Stays null when an enabled search finds no available hook, so getInstance can return null.
     */
    protected static ProtectionHook instance = null;
    private static boolean initialized = false;
    private static boolean disabled = false;

    // Instantiates the discovered hook classes until one reports it is available.
    private static void initInstance() {
        boolean enabled = isEnabled();
        if(initialized) {
            return;
        }

        Iterator iterator = ReflectionHelper.findSubclasses(ProtectionHook.class, ProtectionHook.class).iterator();

        boolean result;
        while(true) {
            if(iterator.hasNext()) {
                Class hookClass = (Class)iterator.next();

                try {
                    ProtectionHook hook = (ProtectionHook)hookClass.newInstance();
                    result = hook.isAvailable();
                    // Example: hooks are enabled and the subclasses come as A, which is
                    // unavailable, then B, which is available; A is passed over and B is kept.
                    // With hooks disabled, A is kept at once.
                    if(!enabled || result) {
                        instance = hook;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In a disabled search, a hook that fails to build makes the loop fall through, so
                // the search ends as finished without a new instance.
                if(enabled) {
                    continue;
                }
            }

            result = true;
            break;
        }

        // Stays false only when a disabled search kept an unavailable hook, so the next call
        // searches again and may replace that hook.
        initialized = result;
    }

    public static ProtectionHook getInstance() {
        initInstance();
        return instance;
    }

    abstract boolean isAvailable();

    public abstract boolean canAttack(Player player, Player target);

    public abstract boolean canAccess(Player player, Player target);

    public abstract boolean canMove(Player player, Player target);

    public abstract boolean canTakeItem(Player player, Player target);

    public abstract boolean canBreak(Player player, Location location);

    public abstract boolean canPlace(Player player, Location location);

    public abstract boolean canUse(Player player, Location location);

    public abstract boolean canEnter(Player player, Location location);

    public abstract boolean canInteract(Player player, Location location);

    public abstract boolean canHeal(Player player, Player target);

    public abstract boolean canHarm(Player player, Player target);

    public abstract boolean allowsDamage(EntityDamageByEntityEvent event);

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isEnabled() {
        return !isDisabled();
    }
}
