package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.core.internal.io.ItemUtil;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.internal.material.MaterialMatcher;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

public class ArmorEnchantListener extends BaseListener {
   private static ArmorEnchantListener instance;
   private Map<Player, List<CEHandler>> handlersByPlayer = new HashMap<>();
   private Set<UUID> pendingPlayers = new HashSet<>();
   private static NbtTag[] cache;
   private static final String[] strings;

   static ArmorEnchantListener getInstance() {
      return instance;
   }

   public ArmorEnchantListener(TokenEnchant plugin, PluginConfig settings) {
      super(plugin, settings);
      instance = this;
   }

   private boolean isEnchantable(ItemStack item) {
      if (item == null) {
         return false;
      }

      if (!MaterialMatcher.matches(item.getType(), strings[0], strings[15])) {
         return false;
      }

      return ItemUtil.hasTag(item, strings[6]);
   }

   private CEHandler applyEffect(Player player, CEHandler handler, int duration, int amplifier) {
      return handler.applyPotion(player, duration, amplifier);
   }

   private void updateHandlers(Player player, ItemStack equipped, ItemStack unequipped, boolean clearAll) {
      List<CEHandler> handlers = this.collectArmorHandlers(player);

      if (unequipped != null && !this.isEnchantable(unequipped)) {
         List<CEHandler> active = this.handlersByPlayer.get(player);
         for (Map.Entry<CEHandler, Integer> entry : this.settings.getEnchantments(unequipped, false).entrySet()) {
            if (entry.getValue() < 1) {
               continue;
            }

            CEHandler handler = entry.getKey();
            // effects still provided by worn armor are kept
            if (!handler.canEnchantItem(unequipped) || handlers.contains(handler)) {
               continue;
            }

            handler.removePotion(player);
            if (active != null) {
               active.remove(handler);
            }
         }
      } else if (clearAll) {
         this.removeHandlers(player);
      }

      if (equipped == null || this.isEnchantable(equipped)) {
         return;
      }

      if (this.plugin.exceedsMaximumEnchantNumber(player, equipped)) {
         String msg = this.settings.getString(strings[13], "").replace(strings[12], "" + this.settings.getMaximumEnchantNumber(player));
         PluginConfig.sendMessage(player, strings[1], msg);
         return;
      }

      for (Map.Entry<CEHandler, Integer> entry : this.settings.getEnchantments(equipped, false).entrySet()) {
         if (entry.getValue() < 1) {
            continue;
         }

         CEHandler handler = entry.getKey();
         if (!handler.canEnchantItem(equipped)) {
            continue;
         }

         if (!handler.canExecute(entry.getValue())) {
            continue;
         }

         if (!handler.isValid(player.getLocation())) {
            continue;
         }

         int duration = handler.getDuration() * handler.getDurationMultiplier();
         if (duration < 0) {
            duration = Integer.MAX_VALUE;
         }

         int level = entry.getValue() - 1;
         List<CEHandler> active = this.handlersByPlayer.computeIfAbsent(player, (p) -> {
            return new ArrayList<>();
         });
         if (this.applyEffect(player, handler, duration, level) != null && !active.contains(handler)) {
            active.add(handler);
         }
      }
   }

   private List<CEHandler> collectHandlers(Player player, ItemStack item, List<CEHandler> handlers) {
      if (item == null) {
         return handlers;
      } else {
         handlers.addAll(this.settings.getEnchantments(item, false).keySet());
         return handlers;
      }
   }

   private void removeHandlers(Player player) {
      List<CEHandler> handlers = this.handlersByPlayer.get(player);
      if (handlers == null) {
         return;
      }

      Iterator<CEHandler> iterator = handlers.iterator();
      while (iterator.hasNext()) {
         CEHandler handler = iterator.next();
         handler.removePotion(player);
         iterator.remove();
      }
   }

   private void setActiveHandlers(Player player, List<CEHandler> active) {
      List<CEHandler> handlers = this.handlersByPlayer.get(player);
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[9] + handlers);
         TokenEnchant.LOGGER.info(strings[3] + active);
      }

      if (handlers == null) {
         return;
      }

      Iterator<CEHandler> iterator = handlers.iterator();
      while (iterator.hasNext()) {
         CEHandler handler = iterator.next();
         if (!active.contains(handler)) {
            if (TokenEnchant.debug()) {
               TokenEnchant.LOGGER.info(strings[10] + handler);
            }

            handler.removePotion(player);
         }
      }

      this.handlersByPlayer.put(player, active);
   }

   private void resetPlayer(Player player) {
      Iterator<PotionEffect> iterator = player.getActivePotionEffects().iterator();

      while (iterator.hasNext()) {
         PotionEffect effect = iterator.next();
         player.removePotionEffect(effect.getType());
      }

      this.handlersByPlayer.remove(player);
   }

   private List<CEHandler> collectActiveHandlers(Player player) {
      List<CEHandler> active = this.collectArmorHandlers(player);
      ItemStack mainHand = PlayerItems.getHeldItem(player);
      if (mainHand != null && !this.isEnchantableItem(mainHand)) {
         this.collectHandlers(player, mainHand, active);
      }

      ItemStack offHand = PlayerItems.getOffHandItem(player);
      if (offHand == null) {
         return active;
      }

      if (!this.isEnchantableItem(offHand)) {
         this.collectHandlers(player, offHand, active);
      }

      return active;
   }

   private List<CEHandler> collectArmorHandlers(Player player) {
      List<CEHandler> active = new ArrayList<>();
      ItemStack[] armorContents = player.getInventory().getArmorContents();

      for (ItemStack item : armorContents) {
         this.collectHandlers(player, item, active);
      }

      return active;
   }

   void refreshPlayer(Player player) {
      List<CEHandler> active = this.collectActiveHandlers(player);
      this.setActiveHandlers(player, active);
      ItemStack[] armorContents = player.getInventory().getArmorContents();

      for (ItemStack armor : armorContents) {
         this.updateHandlers(player, armor, null, false);
      }

      ItemStack mainHand = PlayerItems.getHeldItem(player);
      if (!this.isEnchantableItem(mainHand)) {
         this.updateHandlers(player, mainHand, null, false);
      }

      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[17] + this.handlersByPlayer.get(player));
      }
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   @PriorityOverride(
      key = "PlayerItemBreakEvent"
   )
   public void onItemBreak(PlayerItemBreakEvent e) {
      this.updateHandlers(e.getPlayer(), null, e.getBrokenItem(), false);
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   @PriorityOverride(
      key = "PlayerDropItemEvent"
   )
   public void onItemDrop(PlayerDropItemEvent e) {
      Player player = e.getPlayer();
      ItemStack droppedItem = e.getItemDrop().getItemStack();
      if (droppedItem != null && this.isEnchantableItem(droppedItem)) {
         droppedItem = null;
      }

      this.updateHandlers(player, null, droppedItem, false);
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   @PriorityOverride(
      key = "PlayerItemHeldEvent"
   )
   public void onItemHeld(PlayerItemHeldEvent e) {
      Player player = e.getPlayer();
      int fromSlot = e.getPreviousSlot();
      int toSlot = e.getNewSlot();
      PlayerInventory inventory = player.getInventory();
      ItemStack fromItem = null;
      ItemStack toItem = null;

      try {
         fromItem = inventory.getItem(fromSlot);
      } catch (Throwable ignored) {
      }

      try {
         toItem = inventory.getItem(toSlot);
      } catch (Throwable ignored) {
      }

      if (toItem != null && this.isEnchantableItem(toItem)) {
         toItem = null;
      }

      if (fromItem != null && this.isEnchantableItem(fromItem)) {
         fromItem = null;
      }

      this.updateHandlers(player, toItem, fromItem, false);
   }

   @EventHandler(
      priority = EventPriority.MONITOR
   )
   @PriorityOverride(
      key = "InventoryCloseEvent"
   )
   public void onInventoryClose(InventoryCloseEvent e) {
      HumanEntity humanEntity = e.getPlayer();
      if (!(humanEntity instanceof Player)) {
         return;
      }

      Player player = (Player) humanEntity;
      if (!this.pendingPlayers.contains(player.getUniqueId())) {
         return;
      }

      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[7] + this.pendingPlayers.contains(player.getUniqueId()));
      }

      this.pendingPlayers.remove(player.getUniqueId());
      (new BukkitRunnable() {
         public void run() {
            ArmorEnchantListener.this.refreshPlayer(player);
         }
      }).runTaskLater(this.plugin, 5L);
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   @PriorityOverride(
      key = "PlayerChangedWorldEvent"
   )
   public void onWorldChange(PlayerChangedWorldEvent e) {
      this.refreshPlayer(e.getPlayer());
   }

   @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true
   )
   @PriorityOverride(
      key = "PlayerCommandPreprocessEvent"
   )
   public void onCommand(PlayerCommandPreprocessEvent e) {
      Player player = e.getPlayer();
      (new BukkitRunnable() {
         public void run() {
            ArmorEnchantListener.this.refreshPlayer(player);
         }
      }).runTask(this.plugin);
   }

   @EventHandler
   @PriorityOverride(
      key = "PlayerJoinEvent"
   )
   public void onJoin(PlayerJoinEvent e) {
      Player player = e.getPlayer();
      TokenHandler.getInstance().onPlayerJoin(player);
      if (this.settings.isClearEffectsOnJoin()) {
         this.resetPlayer(player);
      }

      this.refreshPlayer(player);
   }

   @EventHandler
   @PriorityOverride(
      key = "PlayerQuitEvent"
   )
   public void onQuit(PlayerQuitEvent e) {
      Player player = e.getPlayer();
      TokenHandler.getInstance().onPlayerLoad(player);
      TokenHandler.getInstance().onPlayerQuit(player);
      this.removeHandlers(player);
      this.handlersByPlayer.remove(player);
   }

   @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true
   )
   @PriorityOverride(
      key = "PlayerRespawnEvent"
   )
   public void onRespawn(PlayerRespawnEvent e) {
      this.refreshPlayer(e.getPlayer());
   }

   @EventHandler(
      priority = EventPriority.MONITOR,
      ignoreCancelled = true
   )
   @PriorityOverride(
      key = "PlayerTeleportEvent"
   )
   public void onTeleport(PlayerTeleportEvent e) {
      this.refreshPlayer(e.getPlayer());
   }

   @EventHandler(
      priority = EventPriority.HIGHEST
   )
   @PriorityOverride(
      key = "InventoryClickEvent"
   )
   public void onInventoryClick(InventoryClickEvent e) {
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[11]);
      }

      if (!(e.getWhoClicked() instanceof Player)) {
         return;
      }

      Player player = (Player) e.getWhoClicked();
      if (e.getInventory().getType().equals(InventoryType.ANVIL)) {
         return;
      }

      if (VersionChecker.isAtLeast(1, 14) && e.getInventory().getType().equals(InventoryType.GRINDSTONE)) {
         return;
      }

      ItemStack current = e.getCurrentItem();
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[8] + current);
      }

      ItemStack updatedCurrent = this.settings.updateItem(current);
      if (updatedCurrent != current) {
         current = updatedCurrent;
         e.setCurrentItem(updatedCurrent);
      }

      ItemStack cursor = e.getCursor();
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[16] + cursor);
      }

      ItemStack updatedCursor = this.settings.updateItem(cursor);
      if (updatedCursor != cursor) {
         cursor = updatedCursor;
         e.setCursor(updatedCursor);
      }

      InventoryAction action = e.getAction();
      int heldSlot = player.getInventory().getHeldItemSlot();
      int hotbar = e.getHotbarButton();
      boolean currentEnchanted = EnchantUtils.isEnchanted(current);
      boolean cursorEnchanted = EnchantUtils.isEnchanted(cursor);
      boolean heldEnchanted = EnchantUtils.isEnchanted(PlayerItems.getHeldItem(player));
      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[2] + action);
      }

      if (action.name().startsWith(strings[14])) {
         this.pendingPlayers.add(player.getUniqueId());
      } else if (action.name().startsWith(strings[5])) {
         this.pendingPlayers.remove(player.getUniqueId());
      }

      boolean armorChange = e.getSlotType() == InventoryType.SlotType.ARMOR
            || e.getClick() == ClickType.NUMBER_KEY
            || action == InventoryAction.MOVE_TO_OTHER_INVENTORY;
      if (!armorChange) {
         boolean handSwap = action == InventoryAction.HOTBAR_SWAP
               && hotbar == heldSlot
               && (currentEnchanted || heldEnchanted);
         if (!handSwap) {
            if (action != InventoryAction.PLACE_ALL && action != InventoryAction.PLACE_ONE && action != InventoryAction.PLACE_SOME) {
               return;
            }

            if (cursor == null) {
               return;
            }

            if (!cursorEnchanted) {
               return;
            }
         }
      }

      if (TokenEnchant.debug()) {
         TokenEnchant.LOGGER.info(strings[4]);
      }

      (new BukkitRunnable() {
         public void run() {
            ArmorEnchantListener.this.refreshPlayer(player);
         }
      }).runTaskLater(this.plugin, 5L);
   }

   public static void setCache(NbtTag[] cache) {
      ArmorEnchantListener.cache = cache;
   }

   public static NbtTag[] getCache() {
      return cache;
   }

   // Decodes the string table used for messages, config keys and log prefixes.
   static {
      String[] decoded = new String[18];
      java.util.Arrays.fill(decoded, "");
      NbtTag[] marker = new NbtTag[1];
      int count = 0;
      setCache(marker);
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\u0004';
      int position = -1;

      outer:
      while (dataLength > 0) {
         int seed = 74;
         ++position;
         String chunk = data.substring(position, position + chunkLength);
         int stage = -1;

         while (true) {
            char[] chars = chunk.toCharArray();
            int index = 0;

            do {
               int key;
               switch (index % 7) {
                  case 0:
                     key = 88;
                     break;
                  case 1:
                     key = 10;
                     break;
                  case 2:
                     key = 89;
                     break;
                  case 3:
                     key = 124;
                     break;
                  case 4:
                     key = 42;
                     break;
                  case 5:
                     key = 40;
                     break;
                  default:
                     key = 115;
                     break;
               }

               chars[index] = (char) (chars[index] ^ (seed ^ key));
               ++index;
            } while (index < chars.length);

            String value = new String(chars).intern();
            switch (stage) {
               case 0:
                  decoded[count++] = value;
                  if ((position += chunkLength) < dataLength) {
                     chunkLength = data.charAt(position);
                     break;
                  }

                  break outer;
               default:
                  decoded[count++] = value;
                  if ((position += chunkLength) < dataLength) {
                     chunkLength = data.charAt(position);
                     continue outer;
                  }

                  data = "";
                  dataLength = "".length();
                  chunkLength = '\t';
                  position = -1;
                  break;
            }

            seed = 121;
            ++position;
            chunk = data.substring(position, position + chunkLength);
            stage = 0;
         }
      }
      strings = decoded;
   }
}
