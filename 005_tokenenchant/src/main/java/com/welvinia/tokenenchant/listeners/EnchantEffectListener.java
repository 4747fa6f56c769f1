package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.common.util.event.EventKey;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;
import com.welvinia.tokenenchant.common.util.item.ItemTags;
import com.welvinia.tokenenchant.common.util.level.EnchantLevels;
import com.welvinia.tokenenchant.common.util.material.MaterialRegistry;
import com.welvinia.tokenenchant.common.util.version.VersionCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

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

public class EnchantEffectListener extends SignListener {

    @Getter(AccessLevel.PACKAGE)
    private static EnchantEffectListener instance;

    private Map<Player, List<CEHandler>> appliedHandlers = new HashMap<>();

    private Set<UUID> pendingUuids = new HashSet<>();


    public EnchantEffectListener(TokenEnchant plugin, Config settings) {
        super(plugin, settings);
        instance = this;
    }

    private boolean isEnchantable(ItemStack item) {
        return ((item != null)
            && MaterialRegistry.check(item.getType(), messages[2], messages[3])
            && ItemTags.isEnchantable(item, messages[0]));
    }

    private CEHandler applyHandler(Player player, CEHandler handler, int
        durationSeconds, int amplifier) {
        return handler.applyPotion(player, durationSeconds, amplifier);
    }

    private void updateEffects(Player player, ItemStack newItem, ItemStack
        oldItem, boolean removeAll) {

        List<CEHandler> collectHandlers = collectArmorHandlers(player);

        // Remove
        if (oldItem != null && !isEnchantable(oldItem)) {

            List<CEHandler> handlers = appliedHandlers.get(player);
            for (Map.Entry<CEHandler, Integer> ent : this.settings.getEnchantments(
                oldItem, false).entrySet()) {
                if (ent.getValue() >= 1) {

                    CEHandler handler = ent.getKey();

                    if ((handler.canEnchantItem(oldItem)) && (!collectHandlers.contains(handler))) {
                        handler.removePotion(player);

                        if (handlers != null) {
                            handlers.remove(handler);
                        }
                    }
                }
            }
        } else if (removeAll) {
            removeAllEffects(player);
        }

        if (newItem != null && !isEnchantable(newItem)) {

            // Check for too many enchants
            if (plugin.exceedsMaximumEnchantNumber(player, newItem)) {
                String msg = this.settings.getString(messages[15], "")
                    .replace(messages[17], settings.getLimit(player) + "");
                Config.sendMessage(player, messages[14], msg);
                return;
            }

            // Add
            for (Map.Entry<CEHandler, Integer> ent : this.settings.getEnchantments(
                newItem,
                false
            ).entrySet()) {
                if (ent.getValue() >= 1) {

                    CEHandler handler = ent.getKey();

                    // Check if handler can apply item
                    if (handler.canEnchantItem(newItem)) {

                        // Check the usage limitations and location
                        if ((handler.canExecute(ent.getValue())) && (handler
                            .isValid(player.getLocation()))) {

                            int timeout = handler.getDuration() * handler.getDurationMultiplier();

                            if (timeout < 0) {
                                timeout = Integer.MAX_VALUE;
                            }

                            int amp = ent.getValue() - 1;

                            List<CEHandler> handlers =
                                appliedHandlers.computeIfAbsent(player, (p) -> new ArrayList<>());
                            if ((applyHandler(
                                player,
                                handler,
                                timeout,
                                amp
                            ) != null) && (!handlers.contains(handler))) {
                                handlers.add(handler);
                            }
                        }
                    }
                }
            }
        }
    }

    private List<CEHandler> collectHandlers(Player p, ItemStack item, List<CEHandler> list) {
        if ((item == null)) {
            return list;
        }
        list.addAll(
            settings.getEnchantments(item, false)
                .keySet()
        );
        return list;
    }

    private void removeAllEffects(Player p) {
        List<CEHandler> handlers = appliedHandlers.get(p);
        if (handlers == null) {
            return;
        }

        for (Iterator<CEHandler> it = handlers.iterator(); it.hasNext(); ) {
            CEHandler handler = it.next();
            handler.removePotion(p);
            it.remove();
        }
    }


    private void syncEffects(Player p, List<CEHandler> newHandlers) {
        List<CEHandler> prevHandlers = appliedHandlers.get(p);

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[8] + prevHandlers);
            TokenEnchant.LOGGER.info(messages[16] + newHandlers);
        }

        if (prevHandlers == null) {
            return;
        }

        for (CEHandler prevHandler : prevHandlers) {
            // If the application is not exists
            if (!newHandlers.contains(prevHandler)) {

                // If debug mode, log it.
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[7] + prevHandler);
                }

                // The effect is not exists in new handlers, remove it.
                prevHandler.removePotion(p);
            }
        }
        appliedHandlers.put(p, newHandlers);
    }

    private void clearEffects(Player p) {
        for (PotionEffect ae : p.getActivePotionEffects()) {
            p.removePotionEffect(ae.getType());
        }

        this.appliedHandlers.remove(p);
    }

    private List<CEHandler> getEnchantHandlers(Player p) {
        List<CEHandler> list = collectArmorHandlers(p);

        ItemStack chequeItem = ChequeFinder.find(p);
        if ((chequeItem != null) && (!isEnchantableItem(chequeItem))) {
            list = collectHandlers(p, chequeItem, list);
        }

        chequeItem = ChequeFinder.findAlternate(p);

        if ((chequeItem != null) && (!(isEnchantableItem(chequeItem)))) {
            list = collectHandlers(p, chequeItem, list);
        }

        return list;
    }

    private List<CEHandler> collectArmorHandlers(Player p) {
        List<CEHandler> list = new ArrayList<>();

        PlayerInventory pi = p.getInventory();

        ItemStack[] armors;
        for (ItemStack itemStack : armors = pi.getArmorContents()) {
            collectHandlers(p, itemStack, list);
        }

        return list;
    }

    /* package */ void updateArmorEffects(Player p) {
        List<CEHandler> enchantHandlers = getEnchantHandlers(p);

        syncEffects(p, enchantHandlers);

        ItemStack[] armors;
        for (ItemStack itemStack : armors = p.getInventory().getArmorContents()) {
            updateEffects(p, itemStack, null, false);
        }

        ItemStack chequeItem = ChequeFinder.find(p);

        if (!(isEnchantableItem(chequeItem))) {
            updateEffects(p, chequeItem, null, false);
        }

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(
                messages[9] + this.appliedHandlers.get(p));

        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey("PlayerItemBreakEvent")
    public void onItemBreak(PlayerItemBreakEvent event) {

        Player p = event.getPlayer();
        ItemStack item = event.getBrokenItem();

        updateEffects(p, null, item, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey("PlayerDropItemEvent")
    public void onItemDrop(PlayerDropItemEvent event) {
        Player p = event.getPlayer();

        ItemStack dropItem = event.getItemDrop()
            .getItemStack();

        if ((dropItem != null) && ((isEnchantableItem(dropItem)))) {
            dropItem = null;
        }

        updateEffects(p, null, dropItem, false);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey("PlayerItemHeldEvent")
    public void onItemHeld(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        int prevSlot = event.getPreviousSlot();
        int newSlot = event.getNewSlot();

        PlayerInventory pi = p.getInventory();

        ItemStack oldItem = null;
        try {
            oldItem = pi.getItem(prevSlot);
        } catch (Throwable ignore) {
        }

        ItemStack newItem = null;
        try {
            newItem = pi.getItem(newSlot);
        } catch (Throwable ignore) {
        }

        if ((newItem != null) && (isEnchantableItem(newItem))) {
            newItem = null;
        }
        if ((oldItem != null) && (isEnchantableItem(oldItem))) {
            oldItem = null;
        }

        updateEffects(p, newItem, oldItem, false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    @EventKey("InventoryCloseEvent")
    public void onInventoryClose(InventoryCloseEvent event) {
        HumanEntity h = event.getPlayer();

        if (h instanceof Player) {
            Player p = (Player) h;

            if (pendingUuids.contains(p.getUniqueId())) {
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(
                        messages[12] + pendingUuids.contains(p.getUniqueId()));

                }

                pendingUuids.remove(p.getUniqueId());

                new BukkitRunnable() {
                    public void run() {
                        updateArmorEffects(p);
                    }
                }.runTaskLater(this.plugin, 5L);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey("PlayerChangedWorldEvent")
    public void onWorldChange(PlayerChangedWorldEvent event) {
        updateArmorEffects(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @EventKey("PlayerCommandPreprocessEvent")
    public void onCommand(PlayerCommandPreprocessEvent event) {
        final Player p = event.getPlayer();
        new BukkitRunnable() {
            public void run() {
                updateArmorEffects(p);
            }
        }.runTask(plugin);
    }

    @EventHandler
    @EventKey("PlayerJoinEvent")
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();

        EconomyHandler.getInstance()
            .onJoin(p);

        if (this.settings.isClearEffectsOnJoin()) {
            clearEffects(p);
        }
        updateArmorEffects(p);
    }

    @EventHandler
    @EventKey("PlayerQuitEvent")
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();

        EconomyHandler.getInstance()
            .onDeath(p);
        EconomyHandler.getInstance()
            .onQuit(p);

        removeAllEffects(p);
        appliedHandlers.remove(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @EventKey("PlayerRespawnEvent")
    public void onRespawn(PlayerRespawnEvent event) {
        updateArmorEffects(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @EventKey("PlayerTeleportEvent")
    public void onTeleport(PlayerTeleportEvent event) {
        updateArmorEffects(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    @EventKey("InventoryClickEvent")
    public void onInventoryClick(InventoryClickEvent event) {
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[5]);

        }

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player p = ((Player) event.getWhoClicked());

        if (event.getInventory()
            .getType()
            .equals(InventoryType.ANVIL)) {
            return;
        }

        // The grindstone inventory only exists from 1.14 on
        if ((VersionCheck.isAtLeast(1, 14)) && (event.getInventory()
            .getType()
            .equals(InventoryType.GRINDSTONE))) {
            return;
        }

        ItemStack currentItem = event.getCurrentItem();

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[6] + currentItem);
        }

        ItemStack newCurrendItem = settings.sanitize(currentItem);
        if (((newCurrendItem != currentItem))) {
            event.setCurrentItem(newCurrendItem);
            currentItem = newCurrendItem;
        }

        ItemStack cursorItem = event.getCursor();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[10] + cursorItem);
        }

        ItemStack newCursorItem = settings.sanitize(cursorItem);
        if (((newCursorItem != cursorItem))) {
            event.setCursor(newCursorItem);
            cursorItem = newCursorItem;
        }

        InventoryAction action = event.getAction();
        int currentSlot = p.getInventory()
            .getHeldItemSlot();
        int hotBarNumber = event.getHotbarButton();
        boolean isHeldItem = EnchantLevels.isCustom(currentItem);
        boolean heldItemIsCheck = EnchantLevels.isCustom(cursorItem);
        boolean cheqIsCheck = EnchantLevels.isCustom(ChequeFinder.find(p));

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[11] + action);
        }

        if (action.name()
            .startsWith(messages[1])) {
            pendingUuids.add(p.getUniqueId());
        } else if (action.name()
            .startsWith(messages[4])) {
            pendingUuids.remove(p.getUniqueId());
        }

        boolean isShiftClick = event.getSlotType() == InventoryType.SlotType.ARMOR;
        if (!isShiftClick) {
            isShiftClick = event.getClick() == ClickType.NUMBER_KEY;
        }
        if ((!isShiftClick) && (action != InventoryAction.MOVE_TO_OTHER_INVENTORY)) {
            if ((action != InventoryAction.HOTBAR_SWAP) || (hotBarNumber != currentSlot)
                || ((!isHeldItem) && (!cheqIsCheck))) {

                if ((action != InventoryAction.PLACE_ALL)
                    && (action != InventoryAction.PLACE_ONE)
                    && (action != InventoryAction.PLACE_SOME)) {
                    return;
                }

                if (cursorItem == null) {
                    return;
                }

                if (!heldItemIsCheck) {
                    return;
                }
            }
        }

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[13]);
        }

        new BukkitRunnable() {
            public void run() {
                updateArmorEffects(p);
            }
        }.runTaskLater(this.plugin, 5L);
    }

    private static final String[] messages;

    static {
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer:
        while (true) {
            int key = 118;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int currentKey = key;
                boolean done = charCount > 1;
                while (true) {
                    if (done) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        break;
                                    }
                                    messages = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < dataLength) {
                                        chunkLength = data.charAt(pos);
                                        continue outer;
                                    }
                                    data = "";
                                    dataLength = "".length();
                                    chunkLength = '\t';
                                    pos = -1;
                                    break;
                            }
                            key = 96;
                            pos++;
                            chunk = data.substring(pos, pos + chunkLength);
                            stage = 0;
                            break;
                        }
                        done = false;
                        continue;
                    }
                    int mixKey = currentKey;
                    char[] target = chars;
                    int targetIndex = index;
                    while (true) {
                        char c = target[targetIndex];
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 81;
                                break;
                            case 1:
                                mask = 119;
                                break;
                            case 2:
                                mask = 112;
                                break;
                            case 3:
                                mask = 40;
                                break;
                            case 4:
                                mask = 43;
                                break;
                            case 5:
                                mask = 79;
                                break;
                            default:
                                mask = 112;
                                break;
                        }
                        target[targetIndex] = (char) (c ^ (mixKey ^ mask));
                        index++;
                        if (currentKey != 0) {
                            done = true;
                            break;
                        }
                        mixKey = currentKey;
                        target = chars;
                        targetIndex = currentKey;
                    }
                }
            }
        }
    }
}
