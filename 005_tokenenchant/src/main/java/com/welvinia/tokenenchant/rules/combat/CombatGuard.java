/*
 * Decides whether one player may fight, splash or damage another by combining a fight hook, a
 * safe-zone hook and two static switches. Every check first calls computeFlag, which depends on
 * the shared static depth. While depth is zero, a null hook counts as allowing and both hooks are
 * combined. Once depth is non-zero, both hooks are called without null checks and simpler rules
 * decide the result. canDamage is the only check that moves depth.
 */
package com.welvinia.tokenenchant.rules.combat;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;

import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.core.hook.pvp.PvpHook;
import com.welvinia.tokenenchant.core.hook.safezone.SafeZoneCheck;

public class CombatGuard {
   private static boolean initialized = false;
   private static PvpHook fightHook;
   private static boolean allowed;
   private static SafeZoneCheck safeZoneHook;
   private static boolean override;
   private static int depth = 0;

   public static void setAllowed(boolean b) {
      allowed = b;
   }

   public static void setOverride(boolean override) {
      CombatGuard.override = override;
   }

   public static boolean canFight(Player att, Player vic) {
      int flag = computeFlag();
      boolean fightAllowed;
      if (flag != 0) {
         // In flag mode a missing hook is treated as permitting the fight.
         fightAllowed = fightHook == null || fightHook.canLootPlayer(att, vic);
      } else {
         fightAllowed = fightHook.canLootPlayer(att, vic);
      }

      boolean zoneAllowed;
      if (flag != 0) {
         zoneAllowed = safeZoneHook == null || safeZoneHook.allowsPvp(att, vic);
      } else {
         zoneAllowed = safeZoneHook.allowsPvp(att, vic);
      }

      boolean result;
      // With flag 0, only the allowed switch decides, even though both hooks were still consulted.
      if (flag == 0) {
         result = allowed;
      } else if (allowed && !fightAllowed) {
         result = false;
      } else {
         result = !override || zoneAllowed;
      }

      if (flag != 0) {
         return result;
      }

      // Reads the cached state and writes the same value back before returning.
      boolean cached = CacheHolder.isCached();
      CacheHolder.setCached(cached);
      return result;
   }

   public static boolean canSplash(PotionSplashEvent event, Player att, Player vic) {
      int flag = computeFlag();
      boolean fightAllowed;
      if (flag != 0) {
         fightAllowed = fightHook == null || fightHook.canAttackPlayer(att, vic);
      } else {
         fightAllowed = fightHook.canAttackPlayer(att, vic);
      }

      boolean zoneAllowed;
      if (flag != 0) {
         zoneAllowed = safeZoneHook == null || safeZoneHook.allowsAttack(att, vic);
      } else {
         zoneAllowed = safeZoneHook.allowsAttack(att, vic);
      }

      // With flag 0, the safe-zone answer is computed but not used.
      if (flag == 0) {
         return fightAllowed;
      }

      return fightAllowed && zoneAllowed;
   }

   public static boolean canDamage(EntityDamageByEntityEvent event, Player att, Player vic) {
      int flag = computeFlag();
      boolean fightAllowed;
      if (flag != 0) {
         fightAllowed = fightHook == null || fightHook.checkDamageEvent(event);
      } else {
         fightAllowed = fightHook.checkDamageEvent(event);
      }

      boolean zoneAllowed;
      if (flag != 0) {
         zoneAllowed = safeZoneHook == null || safeZoneHook.allowsAttack(att, vic);
      } else {
         zoneAllowed = safeZoneHook.allowsAttack(att, vic);
      }

      // With flag 0 only the fight hook's verdict on the event counts; otherwise both hooks must
      // allow.
      boolean result = flag == 0 ? fightAllowed : fightAllowed && zoneAllowed;
      // Depth becomes flag plus one: from depth 0 the flag is 15, so depth becomes 16, and from
      // any non-zero depth the flag is 0, so depth becomes 1.
      if (CacheHolder.shouldCount()) {
         flag++;
         setDepth(flag);
      }

      return result;
   }

   public static void setDepth(int d) {
      depth = d;
   }

   public static int getDepth() {
      return depth;
   }

   // 15 while the depth is still zero, 0 once it has been set
   public static int computeFlag() {
      return getDepth() == 0 ? 15 : 0;
   }
}
