/*
 * Applies, raises, strips and repairs enchantments on Bukkit item stacks, charging or refunding
 * token balances through TokenHandler and reporting each outcome to the player through Config
 * messages. Callers reach one shared instance through getInstance. The in-hand helpers read the
 * held item, pass it to enchantItem, repairItem or disenchantLevels, and write any non-null result
 * back into the hand. The worker methods return null when they refuse, and enchanting or
 * disenchanting can fire a TEEnchantEvent when a level changes. Message keys and log prefixes come
 * from a string table filled once in the static initializer, and most branches also depend on
 * whether Resources.getStrings() returns null.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.filecache.TokenHandler;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.event.TEEnchantEvent;
import com.welvinia.tokenenchant.registry2.EnchantRegistry;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.format.RomanNumerals;
import com.welvinia.tokenenchant.util.item.enchant.EnchantLevels;
import com.welvinia.tokenenchant.itemutil.ItemStackUtil;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemEnchanter {

    /**
     * Shared instance, created lazily by getInstance only on a call where Resources.getStrings()
     * is non-null.
     */
    private static ItemEnchanter instance;
    /**
     * Message keys and log prefixes read by fixed index throughout the class; the highest index
     * used is 69.
     */
    private static final String[] strings;

    static {
        // The table has room for 70 entries, matching the highest index read elsewhere in the
        // class.
        String[] decoded = new String[70];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // Length of the piece about to be read; after each piece the next length is taken from the
        // character that follows it in the data.
        char partLength = '\r';
        // Starts at -1 because the loop pre-increments pos before each read.
        int pos = -1;
        // Combined with the per-position mask for every character of the first pass; the second
        // pass switches to a different key.
        int key = 3;
        boolean lastPart = false;
        while (true) {
            pos++;
            // Takes the next piece of partLength characters starting at pos.
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            int j = 0;
            // xor every char with the part key and a rotating mask
            do {
                int mask;
                // The mask repeats every 7 positions within a piece, so positions 0 and 7 get the
                // same mask.
                switch (j % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 20;
                        break;
                    case 5:
                        mask = 125;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                // Each character is XORed with key XOR mask; applying the same operation again
                // would restore the original character.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            // Interned so that equal table entries share one String instance.
            decoded[count++] = new String(chars).intern();
            // Moves pos past the piece; if data remains, the character there gives the next
            // piece's length, and the pre-increment at the top of the loop steps over that length
            // character.
            if ((pos += partLength) < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            // The loop ends only once the second data string has also run out.
            if (lastPart) {
                break;
            }
            // Switches to the second data string, with its own first piece length and key;
            // lastPart makes this switch happen just once.
            data = "";
            dataLength = "".length();
            partLength = '\f';
            pos = -1;
            key = 79;
            lastPart = true;
        }
        strings = decoded;
        // Registers the class for debug keys only after the table is assigned, because the
        // isDebugged checks below read their keys from it.
        TokenEnchant.registerDebugKeys(ItemEnchanter.class);
    }

    /**
     * When Resources.getStrings() returns null, this returns whatever instance is already stored,
     * which can be null, and creates nothing.
     */
    public static ItemEnchanter getInstance() {
        String[] res = Resources.getStrings();
        if (res == null) {
            return instance;
        }
        if (instance == null) {
            instance = new ItemEnchanter();
        }
        return instance;
    }

    /**
     * Sends the over-maximum notice with the enchant name substituted; with a non-null resource
     * table and a null player it returns before sending.
     */
    private void notifyPlayer(Player player, String enchantName) {
        String[] res = Resources.getStrings();
        String message = Config.get().getMessage(strings[66]);
        message = message.replace(strings[61], enchantName);
        if (res != null && player == null) {
            return;
        }
        Config.sendMessage(player, strings[23], message);
    }

    /**
     * Reports the player's current balance together with the cost they could not cover; does
     * nothing for a null player.
     */
    private void showBalance(Player player, double cost) {
        if (player != null) {
            String message = Config.get().getMessage(strings[4]);
            message = Config.get().formatMessage(message, TokenHandler.getInstance().getBalance(player))
                .replace(strings[7], Config.get().formatAmount(cost) + "");
            Config.sendMessage(player, strings[4], message);
        }
    }

    /**
     * Sends the success message with the added levels, alias and resulting level (Roman numerals
     * if configured), then refreshes the player. Nothing is sent for a null player or a cost of
     * zero or less, so free enchants stay silent.
     */
    private void notifyEnchanted(Player player, String enchantName, double cost, int level, int priLevel) {
        if (player != null && cost > 0.0D) {
            String message = Config.get().getMessage(strings[41]).replace(strings[52], priLevel + "")
                .replace(strings[21], enchantName);
            message = Config.get().formatMessage(message, cost).replace(strings[62],
                RomanNumerals.toRoman(level, Config.get().isRomanNumerals(), Config.get().isUppercase()) + "");
            Config.sendMessage(player, strings[1], message);
            EntityListenerBase.getInstance().refreshPlayer(player);
        }
    }

    /**
     * With a non-null resource table, scans the item's enchantments, skips any without a
     * CEHandler, and returns true at the first one whose handler name Config places in the same
     * group as enchantName. With a null table the result is false.
     */
    boolean hasEnchantGroup(String enchantName, ItemStack item) {
        String[] res = Resources.getStrings();
        boolean has = false;
        Map<Enchantment, Integer> levels = EnchantLevels.getLevelMap(item);
        if (res != null && levels == null) {
            return has;
        }
        for (Enchantment en : levels.keySet()) {
            CEHandler h = Config.get().getCEHandler(en);
            if (res != null) {
                if (h == null) {
                    continue;
                }
                has = Config.get().isInGroup(h.getName(), enchantName);
            }
            if (res == null || has) {
                return has;
            }
        }
        return has;
    }

    /**
     * Enchants the held item without ignoring caps or permissions.
     */
    boolean enchantInHand(Player player, String enchantName, int level) {
        return enchantHeldItem(player, enchantName, level, false);
    }

    /**
     * Passes a cost of -1 so enchantItem works out the price from the enchant's cost formula, and
     * turns conflict checks on. The result goes back into the hand only when the resource table is
     * non-null, and the return value reports whether a result came back.
     */
    boolean enchantHeldItem(Player player, String enchantName, int level, boolean ignoreCapOrPermission) {
        String[] res = Resources.getStrings();
        ItemStack pri = player.getItemInHand();
        pri = enchantItem(player, pri, enchantName, level, ignoreCapOrPermission, -1.0D, true);
        if (res != null && pri != null) {
            player.setItemInHand(pri);
            player.updateInventory();
        }
        return pri != null;
    }

    /**
     * Enchants an item
     *
     * @return the enchanted item otherwise null
     */
    @Tag("enchant")
    public ItemStack enchantItem(Player player, ItemStack item,
                                 String enchantName, int level, boolean ignoreCapOrPermission, double cost, boolean checkConflict)  {
        String[] res = Resources.getStrings();
        // Debug logging for this method is switched by one table key.
        boolean debugged = TokenEnchant.isDebugged(strings[56]);
        if (res != null && debugged) {
            TokenEnchant.LOGGER.info(strings[43] + item);
        }
        // newLevel starts at 1 only when the table is null and debugging is on; that value is what
        // the null-table branch near the end writes to the item.
        int newLevel = res == null && debugged ? 1 : 0;
        int oldLevel = 0;
        if (res != null && item == null) {
            return null;
        }

        // Starts as the caller's item; with a non-null table it becomes whatever prepareStack
        // returns, and all later steps work on that.
        ItemStack enchantedItem = item;
        if (res != null) {
            // If the player is holding air inform player of it.
            if (item.getType() == Material.AIR) {
                String message = Config.get().getMessage(strings[29]);
                if (player == null) {
                    return null;
                }
                Config.sendMessage(player, strings[29], message);
                return null;
            }

            // Prepare item for enchant
            enchantedItem = Config.get().prepareStack(item);
        }

        // Determine the name to use to enchant with
        String name = Config.get().resolveName(enchantName);
        // An enchant name that Config cannot resolve aborts with no message.
        if (name == null) {
            return null;
        }

        // Check if the player may enchant this item
        boolean allowed = player == null || Config.get().canEnchant(player, enchantedItem, name);
        if (res != null && !allowed) {
            return null;
        }

        // Deny if enchanted item has more than 1
        if ((res != null || player == null) && enchantedItem.getAmount() > 1) {
            String message = Config.get().getMessage(strings[59]);
            if (player == null || res != null && message == null) {
                return null;
            }
            if (!message.isEmpty()) {
                Config.sendMessage(player, strings[25], message);
            }
            return null;
        }

        // Check if the enchant exists
        CEHandler ench = EnchantRegistry.getHandler(name);
        // Unregistered names trigger the not-found message with the enchant name substituted; with
        // a non-null table a null or empty message aborts without notifying anyone.
        if (ench == null) {
            String message = Config.get().getMessage(strings[50]);
            if (res != null) {
                // Don't send a message if empty message
                if (message == null || message.isEmpty()) {
                    return null;
                }
                message = message.replace(strings[21], enchantName);
            }
            TokenEnchant.notify(player, message);
            return null;
        }

        // These debug lines run canApply and hasEnchantGroup once more purely for logging, with
        // the same conflict expression used by the gate below.
        if (res != null && debugged) {
            TokenEnchant.LOGGER.info(strings[64] + enchantName);
            TokenEnchant.LOGGER.info(strings[40] + name);
            TokenEnchant.LOGGER.info(strings[20] + !Config.get().canApply(enchantedItem, enchantName));
            TokenEnchant.LOGGER.info(strings[51] + hasEnchantGroup(name, enchantedItem));
            TokenEnchant.LOGGER.info(strings[49] + (checkConflict
                && (!Config.get().canApply(enchantedItem, name) || hasEnchantGroup(name, enchantedItem))));
        }

        // Deny if the enchantment can't be applied to this item
        if (res == null ? debugged : checkConflict) {
            if (res == null) {
                Config.sendMessage(player, strings[39], name);
                return null;
            }
            // Refuses when the enchant cannot go on this item, when the item already has an
            // enchant from the same group, or when the enchant chance is zero or less.
            if (!Config.get().canApply(enchantedItem, name) || hasEnchantGroup(name, enchantedItem)
                    || ench.getEnchantChance() <= 0.0D) {
                String message = Config.get().getMessage(strings[8]);
                if (player == null) {
                    return null;
                }
                Config.sendMessage(player, strings[39], message);
                return null;
            }
        }

        // Check that player has permission to enchant
        String permission = Config.get().getPermission(enchantName);
        // Runs only when the enchant has a permission node, and with a non-null table only for a
        // non-null player; the denial message gets the player name and enchant name.
        if (permission != null && (res == null || player != null) && !player.hasPermission(permission)) {
            String message = Config.get().buildMessage(strings[33], strings[58]);
            message = message.replace(strings[45], player.getName());
            message = message.replace(strings[21], enchantName);
            Config.sendMessage(player, strings[42], message);
            return null;
        }

        // price and maxLevel come from the handler and feed the cost formula and the level
        // clamping below.
        double price = ench.getPrice();
        int maxLevel = ench.getMaxLevel();
        // overMax records that a level above the maximum was requested, and later triggers
        // notifyPlayer.
        boolean overMax = res == null && debugged;
        // addedLevels decides whether the player is charged, whether the event fires and whether
        // the method returns the item.
        int addedLevels = 0;
        // charged lets the catch block know whether tokens were already withdrawn.
        boolean charged = false;

        if (res != null && debugged) {
            TokenEnchant.LOGGER.info(strings[53] + enchantName
                    + strings[67] + maxLevel);
        }

        try {
            // A handler that is not an EnchantHandler throws here, and the catch block below
            // handles it.
            Enchantment enchant = ((EnchantHandler) ench).getEnchantment();
            if (res != null) {
                if (debugged) {
                    TokenEnchant.LOGGER.info(strings[68] + ench);
                    TokenEnchant.LOGGER.info(strings[47] + ((EnchantHandler)
                            ench).getEnchantment());
                    TokenEnchant.LOGGER.info(strings[31] + enchant);
                    TokenEnchant.LOGGER.info(strings[34] + enchant);
                }
                // The item does not carry this enchantment yet, so the requested level is an
                // absolute target starting from 0.
                if (!EnchantLevels.hasLevel(enchantedItem, enchant)) {
                    // The item doesn't carry this enchantment yet
                    if (level < 1) {
                        level = 1;
                    }
                    // A level above the maximum is flagged; it is clamped only when
                    // isOverMaxAllowed is true. For example, with a maximum of 5 and a request for
                    // 7, the level becomes 5 only if over-max is allowed.
                    if (level > maxLevel) {
                        overMax = true;
                        if (Config.get().isOverMaxAllowed()) {
                            level = maxLevel;
                        }
                    }
                    if (debugged) {
                        TokenEnchant.LOGGER.info(strings[12]
                            + ench.getCostFormula());
                    }
                    // A negative cost means the price comes from the cost formula between level 0
                    // and the requested level.
                    if (cost < 0.0D) {
                        cost = Config.get().calculateCost(ench.getCostFormula(), price, 0, level);
                    }
                    // The balance is checked before setLevel, so a player who cannot pay gets no
                    // level written.
                    if (player != null && TokenHandler.getInstance().getBalance(player) < cost) {
                        showBalance(player, cost);
                        return null;
                    }
                    newLevel = level;
                    oldLevel = 0;
                    // With no previous level, the added levels equal the new level.
                    addedLevels = newLevel - oldLevel;
                    EnchantLevels.setLevel(enchantedItem, enchant, newLevel);
                } else {
                    // Raise the level the item already has
                    int currentLevel = EnchantLevels.getLevel(enchantedItem, enchant);
                    // atMax is true only when unlimited levels are off and the item is already at
                    // or above the maximum.
                    boolean atMax = !Config.get().isUnlimited() && currentLevel >= maxLevel;
                    if (debugged) {
                        TokenEnchant.LOGGER.info(strings[48] + enchantName + strings[38] + level);
                    }
                    // A level below 1 means one more than the current level. ignoreCapOrPermission
                    // makes the level relative, so current 2 and level 3 gives 5; otherwise it is
                    // an absolute target of 3.
                    if (level < 1) {
                        level = currentLevel + 1;
                    } else if (ignoreCapOrPermission) {
                        level = currentLevel + level;
                    }
                    if (debugged) {
                        TokenEnchant.LOGGER.info(strings[9]
                                + enchantName + strings[38] + maxLevel);
                        TokenEnchant.LOGGER.info(strings[26] + enchantName
                                + strings[38] + level);
                    }
                    // With over-max allowed, an item already at the maximum keeps its current
                    // level, so nothing is added. Otherwise the level is clamped to the maximum;
                    // if the current level is above it (possible with unlimited on), currentLevel
                    // is lowered too. For example, maximum 5, current 7, request 8 gives 0 added
                    // instead of -2.
                    if (level > maxLevel) {
                        overMax = true;
                        if (Config.get().isOverMaxAllowed()) {
                            if (atMax) {
                                level = currentLevel;
                            } else {
                                level = maxLevel;
                                if (currentLevel - maxLevel > 0) {
                                    currentLevel = level;
                                }
                            }
                        }
                    }
                    newLevel = level;
                    oldLevel = currentLevel;
                    // addedLevels can be zero or negative, for example an absolute target below
                    // the current level; the level is still written below, but no charge happens
                    // and the method returns null.
                    addedLevels = newLevel - oldLevel;
                    if (debugged) {
                        TokenEnchant.LOGGER.info(strings[17]
                            + ench.getCostFormula());
                    }
                    if (cost < 0.0D) {
                        // The price covers the step from the old level to the new one.
                        cost = Config.get().calculateCost(ench.getCostFormula(), price, oldLevel, newLevel);
                    }
                    if (player != null && TokenHandler.getInstance().getBalance(player) < cost) {
                        showBalance(player, cost);
                        return null;
                    }
                    EnchantLevels.setLevel(enchantedItem, enchant, newLevel);
                }
            } else {
                // With a null table, addedLevels is 1 or 0 minus the maximum level, and the
                // balance is compared against the caller's cost before newLevel is written.
                Config.get().isUnlimited();
                addedLevels = (debugged ? 1 : 0) - maxLevel;
                if (player != null && TokenHandler.getInstance().getBalance(player) < cost) {
                    showBalance(player, cost);
                    return null;
                }
                EnchantLevels.setLevel(enchantedItem, enchant, newLevel);
            }

            // Item meta is refreshed after the level change and before any notices or post-enchant
            // hooks.
            enchantedItem = Config.get().applyMeta(enchantedItem, true, false);
            boolean skipPostEnchant;
            if (res != null) {
                if (overMax) {
                    notifyPlayer(player, enchantName);
                }
                // Tokens are withdrawn only when levels were gained and a player is present;
                // charged is set right after the withdrawal.
                if (addedLevels > 0) {
                    if (player != null) {
                        TokenHandler.getInstance().withdraw(player, cost);
                        charged = true;
                        TokenHandler.getInstance().onPlayerLeave(player);
                    }
                    notifyEnchanted(player, ench.getAlias(), cost, newLevel, addedLevels);
                }
                // Enchanted books skip the post-enchant hook; with a null table, the hook is
                // skipped when overMax is set.
                skipPostEnchant = ItemStackUtil.isEnchantedBook(enchantedItem);
            } else {
                skipPostEnchant = overMax;
            }
            if (!skipPostEnchant) {
                enchantedItem = ((EnchantHandler) ench).applyPostEnchant(player, enchantedItem);
            }
        } catch (Exception e) {
            // With a null table the error returns the item when the message is empty and null
            // otherwise. With a non-null table the error message is sent if it is non-empty, and
            // the method returns null unless the player was already charged or is null, so a paid
            // enchant still returns its item.
            String message = Config.get().getMessage(strings[19]);
            if (res == null) {
                return message.isEmpty() ? enchantedItem : null;
            }
            if (message != null && !message.isEmpty()) {
                message = message.replace(strings[21], ench.getAlias());
                Config.sendMessage(player, strings[19], message);
            }
            // a player not yet charged gets no enchanted item
            if (player != null && !charged) {
                return null;
            }
        }

        // The event carries the old and new levels and fires only when levels were gained.
        if (res != null && addedLevels > 0) {
            TEEnchantEvent event = new TEEnchantEvent(player, ench, oldLevel, newLevel);
            TokenEnchant.getInstance().getServer().getPluginManager().callEvent(event);
        }

        // No levels gained means null, even if the item was changed above.
        return addedLevels == 0 ? null : enchantedItem;
    }

    /**
     * Passes a negative price so repairItem looks up the repair cost from Config, then writes a
     * non-null result back into the hand when the table is non-null.
     */
    boolean repairInHand(Player player) {
        String[] res = Resources.getStrings();
        ItemStack item = player.getItemInHand();
        item = repairItem(player, item, -1.0D);
        if (res != null && item != null) {
            player.setItemInHand(item);
            player.updateInventory();
        }
        return item != null;
    }

    @Tag("repair")
    public ItemStack repairItem(Player player, ItemStack item, double reTokens)  {
        String[] res = Resources.getStrings();
        boolean debugged = TokenEnchant.isDebugged(strings[14]);

        // Air is refused, using message key 18 but sending it under key 29.
        if (item.getType() == Material.AIR) {
            String message = Config.get().getMessage(strings[18]);
            Config.sendMessage(player, strings[29], message);
            return null;
        }

        // With a non-null table, items with no enchant entries are not repaired.
        int entries = Config.get().getEnchantEntries(item).size();
        if (res != null && entries < 1) {
            String message = Config.get().getMessage(strings[54]);
            Config.sendMessage(player, strings[2], message);
            return null;
        }

        double price = reTokens;
        // A negative reTokens means the configured repair cost for this item is used; if that is
        // also negative, the repair is refused.
        if (res != null && price < 0.0D) {
            price = Config.get().getRepairCost(item);
        }
        double bal = price;
        if (res != null) {
            if (price < 0.0D) {
                return null;
            }
            bal = TokenHandler.getInstance().getBalance(player);
            // A paid repair is refused when the balance is below the configured repair limit; the
            // message shows the balance and the limit.
            if (price > 0.0D && bal < Config.get().getRepairLimit()) {
                String message = Config.get().getMessage(strings[46]);
                message = Config.get().formatMessage(message, TokenHandler.getInstance().getBalance(player));
                message = message.replace(strings[55], Config.get().formatAmount(Config.get().getRepairLimit()));
                Config.sendMessage(player, strings[4], message);
                return null;
            }
        }
        // Share of the price the balance covers
        double per = price > 0.0D ? bal / price : 2.0D;
        // The maximum durability is only logged.
        short max = item.getType().getMaxDurability();
        short cur = item.getDurability();
        double charge;
        int set;
        // A balance above the price gives a full repair (durability damage 0) for the full price.
        // Otherwise the damage shrinks in proportion and the whole balance is charged: with damage
        // 50 and per 0.4, set is 30 and charge is 40.
        if (res != null && per > 1.0D) {
            charge = price;
            set = 0;
        } else {
            // With a null table the charge is per itself.
            charge = res == null ? per : bal;
            set = (int) (cur * (1.0D - per));
        }

        if (res != null) {
            if (debugged) {
                TokenEnchant.LOGGER.info(strings[5] + per);
                TokenEnchant.LOGGER.info(strings[30] + price);
                TokenEnchant.LOGGER.info(strings[63] + max);
                TokenEnchant.LOGGER.info(strings[32] + cur);
                TokenEnchant.LOGGER.info(strings[57] + set);
            }
            // Durability is written into the item passed in, which is also the item returned.
            item.setDurability((short) set);
            player.updateInventory();
        }

        // Tokens are withdrawn and the repair message sent when the price is positive, or, with a
        // null table, when debugging is on.
        if (res == null ? debugged : price > 0.0D) {
            TokenHandler.getInstance().withdraw(player, charge);
            String message = Config.get().getMessage(strings[3]);
            if (res == null) {
                Config.sendMessage(player, strings[11], message);
            } else if (message != null && !message.isEmpty()) {
                message = Config.get().formatMessage(message, charge);
                Config.sendMessage(player, strings[11], message);
            }
        }
        return item;
    }

    /**
     * Removes a single level.
     */
    public ItemStack disenchantItem(Player player, ItemStack item, String enchantName, boolean ignoreCapOrPermission, boolean checkConflict) {
        return disenchantLevels(player, item, enchantName, 1, ignoreCapOrPermission, checkConflict);
    }

    /**
     * Removes up to levelsToRemove levels of one enchantment, optionally refunding part of their
     * price, and returns the item or null on refusal.
     */
    @Tag("disenchant")
    ItemStack disenchantLevels(Player player, ItemStack item, String enchantName, int levelsToRemove, boolean ignoreCapOrPermission, boolean checkConflict) {
        boolean debugged = TokenEnchant.isDebugged(strings[15]);
        String[] res = Resources.getStrings();

        String name = Config.get().resolveName(enchantName);
        if (name == null) {
            return null;
        }

        if (debugged) {
            TokenEnchant.LOGGER.info(strings[24] + enchantName);
        }
        String typeName = item.getType().name();
        // With a null table this always sends a message and returns null.
        if (res == null) {
            String message = typeName.equals(strings[65]) ? name : Config.get().getMessage(strings[13]);
            Config.sendMessage(player, strings[27], message);
            return null;
        }
        // A type name equal to table entry 65 is refused with message key 29, the same key
        // enchantItem uses when the hand holds air.
        if (typeName.equals(strings[65])) {
            String message = Config.get().getMessage(strings[29]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, strings[29], message);
            return null;
        }
        // Items with no enchant entries have nothing to remove.
        if (Config.get().getEnchantEntries(item).size() < 1) {
            String message = Config.get().getMessage(strings[13]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, strings[27], message);
            return null;
        }
        // The enchant must be applicable to this item type before it can be removed.
        if (!Config.get().canApply(item, name)) {
            String message = Config.get().getMessage(strings[27]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, strings[27], message);
            return null;
        }

        String permName = Config.get().getPermission(name);
        // The permission check applies only to a non-null player.
        if (permName != null && player != null && !player.hasPermission(permName)) {
            String message = Config.get().buildMessage(strings[42], strings[6]);
            message = message.replace(strings[28], player.getName());
            message = message.replace(strings[21], enchantName);
            Config.sendMessage(player, strings[42], message);
            return null;
        }

        CEHandler ench = EnchantRegistry.getHandler(name);
        if (ench == null) {
            return null;
        }
        // As in enchantItem, the handler is cast to EnchantHandler, but here nothing catches a
        // failure.
        Enchantment enchant = ((EnchantHandler) ench).getEnchantment();

        double price = ench.getPrice();
        boolean refundable = ench.isRefundable();
        double rate = ench.getRefundRate();
        String name1 = ench.getAlias();

        if (debugged) {
            TokenEnchant.LOGGER.info(strings[44] + name1);
        }
        // The alias is shown if set; otherwise the enchantment's localized name is shown.
        String displayName = name1 == null ? Config.get().localize(enchant.getName()) : name1;
        if (debugged) {
            TokenEnchant.LOGGER.info(strings[37] + displayName);
        }
        // The item must carry the enchantment; a null player gets no message.
        if (!EnchantLevels.hasLevel(item, enchant)) {
            String message = Config.get().buildMessage(strings[36], strings[69]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, strings[22], message);
            return null;
        }
        int levels = EnchantLevels.getLevel(item, enchant);
        // The removal is capped at the levels present: with 3 levels and 5 requested, all 3 go and
        // the enchantment is removed.
        levelsToRemove = Math.min(levels, levelsToRemove);
        int secondaryLevel = levels - levelsToRemove;

        // The refund base is the formula price for the step from the remaining level up to the
        // current one, which is what those levels would cost to add back.
        double refund = Config.get().calculateCost(ench.getCostFormula(), price,
            secondaryLevel, levels);
        if (secondaryLevel > 0) {
            EnchantLevels.setLevel(item, enchant, secondaryLevel);
        } else {
            EnchantLevels.removeLevel(item, enchant);
        }
        // The post-disenchant hook runs only for a player and never on enchanted books.
        if (player != null && !ItemStackUtil.isEnchantedBook(item)) {
            ((EnchantHandler) ench).applyPostDisEnchant(player, item);
        }
        rate = ench.getRefundRate();

        if (debugged) {
            TokenEnchant.LOGGER.info(strings[10] + item);
        }

        item = Config.get().applyMeta(item, false, false);
        // The refund is paid only when ignoreCapOrPermission is true, the rate is not negative and
        // the enchant is refundable; the base is scaled by the rate, and the message reports the
        // levels removed and the remaining level.
        if (ignoreCapOrPermission && rate >= 0.0D && refundable) {
            refund *= rate;
            if (player != null) {
                TokenHandler.getInstance().deposit(player, refund);
            }
            // After the cap above, this always equals levelsToRemove.
            int removed = levels > levelsToRemove ? levelsToRemove : levels;
            String message = Config.get().getMessage(strings[60]).replace(strings[21], enchantName);
            message = Config.get().formatMessage(message, refund)
                    .replace(strings[35], removed + "")
                    .replace(strings[16],
                        RomanNumerals.toRoman(levels - levelsToRemove, Config.get().isRomanNumerals(),
                            Config.get().isUppercase()) + "");
            if (player != null) {
                Config.sendMessage(player, strings[0], message);
            }
        }
        // The event fires whenever at least one level was removed, carrying the old and remaining
        // levels.
        if (levels != secondaryLevel) {
            TEEnchantEvent event = new TEEnchantEvent(player, ench, levels, secondaryLevel);
            TokenEnchant.getInstance().getServer().getPluginManager().callEvent(event);
        }
        return item;
    }

    /**
     * Removes one level from the held item.
     */
    ItemStack disenchantInHand(Player player, String enchantName) {
        return disenchantInHandLevels(player, enchantName, 1);
    }

    /**
     * Routes through disenchantHeldItem without the refund flag set.
     */
    private ItemStack disenchantInHandLevels(Player player, String enchantName,
                                             int levelsToRemove) {
        return disenchantHeldItem(player, enchantName, levelsToRemove, false);
    }

    /**
     * The fixed true lands in enchantItemGuarded's ignoreCapOrPermission, so held-item removals
     * can refund; the caller's flag lands in its checkConflict, which decides whether the enabled
     * check is skipped. A non-null result goes back into the hand.
     */
    public ItemStack disenchantHeldItem(Player player, String enchantName,
                                        int levelsToRemove,
                                        boolean ignoreCapOrPermission) {
        String[] res = Resources.getStrings();
        ItemStack item = player.getItemInHand();
        item = enchantItemGuarded(player, item, enchantName, levelsToRemove, true,
            ignoreCapOrPermission);
        if (res != null && item != null) {
            player.setItemInHand(item);
            EntityListenerBase.getInstance().refreshPlayer(player);
            player.updateInventory();
        }
        return item;
    }

    /**
     * Removes one level through enchantItemGuarded with checkConflict false, so the enabled check
     * always applies.
     */
    public ItemStack enchantItemOnce(Player player, ItemStack item, String enchantName, boolean ignoreCapOrPermission) {
        return enchantItemGuarded(player, item, enchantName, 1, ignoreCapOrPermission, false);
    }

    ItemStack enchantItemGuarded(Player player, ItemStack item,
                                 String enchantName, int level, boolean ignoreCapOrPermission, boolean checkConflict) {
        String[] res = Resources.getStrings();
        // With checkConflict false, the call goes ahead only when the table is non-null and Config
        // is enabled; checkConflict true skips both checks.
        if (!checkConflict && (res == null || !Config.get().isEnabled())) {
            return null;
        }
        return getInstance().disenchantLevels(player, item, enchantName, level, ignoreCapOrPermission, checkConflict);
    }
}
