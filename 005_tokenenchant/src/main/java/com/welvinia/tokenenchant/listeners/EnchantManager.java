package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.EnchantRegistry;
import com.welvinia.tokenenchant.event.TEEnchantEvent;
import com.welvinia.tokenenchant.util.common.enchant.EnchantLevels;
import com.welvinia.tokenenchant.util.common.message.MessageSender;
import com.welvinia.tokenenchant.util.common.version.VersionCheck;
import com.welvinia.tokenenchant.format.RomanNumerals;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Applies, removes and repairs enchantments on items.
 */
public class EnchantManager {

    private static EnchantManager instance;
    private static final String[] messages;

    // Decodes the message table: the first block uses key 97, the second key 62.
    static {
        String[] decoded = new String[72];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 14;
        int key = 97;
        boolean secondBlock = false;
        int pos = -1;

        while (true) {
            pos++;
            char[] chs = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int positionKey;
                switch (i % 7) {
                    case 0:
                        positionKey = 4;
                        break;
                    case 1:
                        positionKey = 75;
                        break;
                    case 2:
                        positionKey = 87;
                        break;
                    case 3:
                        positionKey = 97;
                        break;
                    case 4:
                        positionKey = 98;
                        break;
                    case 5:
                        positionKey = 48;
                        break;
                    default:
                        positionKey = 10;
                        break;
                }
                chs[i] = (char) (chs[i] ^ (key ^ positionKey));
                i++;
            } while (i < chs.length);
            decoded[count++] = new String(chs).intern();
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 15;
            pos = -1;
            key = 62;
            secondBlock = true;
        }
        messages = decoded;
    }

    /**
     * Returns the {@link EnchantManager} instance.
     */
    public static EnchantManager getInstance() {
        if (instance == null) {
            instance = new EnchantManager();
        }
        return instance;
    }

    /**
     * Tells a player that the requested level went over the maximum level.
     * Does nothing if {@code p} is {@code null}.
     * @param p the player to notify
     * @param enchantKey the enchantment key string
     */
    private void sendMessage(Player p, String enchantKey) {
        final String message;
        message = Config.getInstance().getMessage(messages[20]).replace(messages[36], enchantKey);
        if (p == null) {
            return;
        }
        Config.sendMessage(p, messages[6], message);
    }

    /**
     * Tells a player that the balance is too low.
     * Does nothing if {@code p} is {@code null}.
     * @param p the player to notify
     * @param balance the required amount
     */
    private void sendBalance(final Player p, double balance) {
        if (p != null) {
            final String message;
            message = Config.getInstance().getMessage(messages[16]);
            final String translated = Config.getInstance().formatAmount(message, EconomyHandler.getInstance().getBalance(p));
            final String formatted = translated.replace(messages[27], "" + Config.getInstance().formatNumber(balance));
            Config.sendMessage(p, messages[16], formatted);
        }
    }

    /**
     * Send a notification of a new enchantment.
     * @param p player that got enchanted
     * @param enchantKey enchantment alias
     * @param pricePaid final cost
     * @param level new level
     * @param addedAmount levels added
     */
    private void notifyEnchanted(Player p, String enchantKey, double pricePaid, int level, int addedAmount) {
        if (p != null && pricePaid > 0) {
            final String amount;
            amount = Config.getInstance().getMessage(messages[49]).replace(messages[44], addedAmount + "").replace(messages[36], enchantKey);
            final String finished;
            finished = Config.getInstance().formatAmount(amount, pricePaid).replace(messages[35], RomanNumerals.toRoman(level, Config.getInstance().getNumeralStyle(), Config.getInstance().getNumeralLimit()) + "");
            Config.sendMessage(p, messages[62], finished);
            EnchantEffectListener.getInstance().updateArmorEffects(p);
        }
    }

    boolean hasCustomEnchant(String cEnchant, ItemStack i) {
        Map<Enchantment, Integer> map = EnchantLevels.getEnchantments(i);
        if (map == null) {
            return false;
        }
        for (Enchantment e : map.keySet()) {
            CEHandler ce = Config.getInstance().getHandler(e);
            if (ce == null) {
                continue;
            }
            boolean match = Config.getInstance().isConflicting(ce.getName(), cEnchant);
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attempt an enchant of the item held by {@code p}.
     */
    boolean tryEnchant(Player p, String enchantKey, int newLevel) {
        return tryEnchantHeld(p, enchantKey, newLevel, false);
    }

    /**
     * Enchants the item held by {@code p} and puts the result back in the hand.
     *
     * @return true if item was enchanted
     */
    boolean tryEnchantHeld(Player p, String enchantKey, int newLevel, boolean clearName) {
        ItemStack hand = p.getItemInHand();
        ItemStack newStack = this.enchantStackWithLevel(p, hand, enchantKey, newLevel, clearName, -1, true);
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[39] + newStack);
        }
        if (newStack != null) {
            p.setItemInHand(newStack);
            p.updateInventory();
        }
        return newStack != null;
    }

    /**
     * Enchant an arbitrary {@link ItemStack} with {@code enchantKey}.
     * Enchantment cost is calculated automatically unless {@code customPrice} is
     * non-negative, in which case that value is used directly.
     * Returns the enchanted {@link ItemStack}, or {@code null} if the item is
     * unsuitable, the player cannot afford the enchantment, or no level changed.
     *
     * @param player player paying for the enchantment (used for permission and balance checks)
     * @param itemStack the item to enchant
     * @param enchantKey enchantment key string
     * @param newLevel requested level
     * @param clearName whether {@code newLevel} is added to the current level
     * @param customPrice price to use, or a negative value to calculate it
     * @param payFor whether the item must be eligible for the enchantment
     */
    public ItemStack enchantStackWithLevel(Player player, ItemStack itemStack, String enchantKey, int newLevel, boolean clearName, double customPrice, boolean payFor) {
        int availableItemLevels = 0;
        int finalLevel = 0;
        int startLevel = 0;

        if (itemStack == null) {
            return null;
        }
        if (itemStack.getType() == Material.AIR) {
            String message = Config.getInstance().getMessage(messages[14]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[14], message);
            return null;
        }
        itemStack = Config.getInstance().prepareItem(itemStack);
        String resolvedKey = Config.getInstance().resolveEnchantName(enchantKey);
        if (player != null && !Config.getInstance().canEnchant(player, itemStack, resolvedKey)) {
            return null;
        }
        availableItemLevels = itemStack.getAmount();
        if (availableItemLevels > 1) {
            String message;
            message = Config.getInstance().getMessage(messages[65]);
            if (player != null && (message != null) && !message.isEmpty()) {
                Config.sendMessage(player, messages[55], message);
            }
            return null;
        }
        final CEHandler handler;
        handler = EnchantRegistry.getHandler(resolvedKey);
        if (handler == null) {
            String message;
            message = Config.getInstance().getMessage(messages[46]);
            if (message == null) {
                return null;
            }
            if (!message.isEmpty()) {
                message = message.replace(messages[36], enchantKey);
            } else {
                return null;
            }
            MessageSender.send(player, message, Config.MESSAGE_PREFIX);
            return null;
        }
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[15] + enchantKey);
            TokenEnchant.LOGGER.info(messages[31] + resolvedKey);
            TokenEnchant.LOGGER.info(messages[56] + !Config.getInstance().isApplicable(itemStack, enchantKey));
            TokenEnchant.LOGGER.info(messages[64] + hasCustomEnchant(resolvedKey, itemStack));
            TokenEnchant.LOGGER.info(messages[38] + (payFor && (resolvedKey == null
                    || !Config.getInstance().isApplicable(itemStack, resolvedKey)
                    || hasCustomEnchant(resolvedKey, itemStack))));
        }
        if (payFor && (resolvedKey == null
                || !Config.getInstance().isApplicable(itemStack, resolvedKey)
                || hasCustomEnchant(resolvedKey, itemStack)
                || handler.getEnchantChance() <= 0.0)) {
            String message = Config.getInstance().getMessage(messages[12]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[52], message);
            return null;
        }
        String permission = Config.getInstance().getPermission(enchantKey);
        if (permission != null && player != null && !player.hasPermission(permission)) {
            String message = Config.getInstance().getMessageOrDefault(messages[47], messages[58]);
            message = message.replace(messages[4], player.getName());
            message = message.replace(messages[36], enchantKey);
            Config.sendMessage(player, messages[47], message);
            return null;
        }
        double price = handler.getPrice();
        int maxLevel = handler.getMaxLevel();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[32] + enchantKey + messages[2] + maxLevel);
        }
        boolean exceededMax = false;
        int addedAmount = 0;
        boolean charged = false;
        try {
            Enchantment ce = ((EnchantHandler) handler).getEnchantment();
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(messages[1] + handler);
                TokenEnchant.LOGGER.info(messages[7] + ((EnchantHandler) handler).getEnchantment());
                TokenEnchant.LOGGER.info(messages[37] + ce);
                TokenEnchant.LOGGER.info(messages[3] + enchantKey);
                TokenEnchant.LOGGER.info(messages[13] + ce);
            }
            boolean matchFound = EnchantLevels.hasEnchant(itemStack, ce);
            if (!matchFound) {
                int desiredLevel = newLevel;
                if (desiredLevel < 1) {
                    desiredLevel = 1;
                }
                if (desiredLevel > maxLevel) {
                    exceededMax = true;
                    boolean clamp = Config.getInstance().isCapAtMaxLevel();
                    if (clamp) {
                        desiredLevel = maxLevel;
                    }
                }
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[63] + handler.getCostFormula());
                }
                price = customPrice < 0 ? Config.getInstance().calculateCost(handler.getCostFormula(), price, 0, desiredLevel) : customPrice;
                if (player != null && EconomyHandler.getInstance().getBalance(player) < price) {
                    sendBalance(player, price);
                    return null;
                }
                finalLevel = desiredLevel;
                startLevel = 0;
                addedAmount = (finalLevel - startLevel);
                EnchantLevels.setLevel(itemStack, ce, finalLevel);
            } else {
                int currentLevel = EnchantLevels.getLevel(itemStack, ce);
                boolean atMax = !Config.getInstance().isForceMaxLevel() && currentLevel >= maxLevel;
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[21] + enchantKey + messages[25] + currentLevel);
                    TokenEnchant.LOGGER.info(messages[0] + enchantKey + messages[25] + newLevel);
                }
                int targetLevel = newLevel;
                if (targetLevel < 1) {
                    targetLevel = currentLevel + 1;
                } else if (clearName) {
                    targetLevel = currentLevel + targetLevel;
                }
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[40] + enchantKey + messages[25] + maxLevel);
                    TokenEnchant.LOGGER.info(messages[29] + enchantKey + messages[25] + targetLevel);
                }
                if (targetLevel > maxLevel) {
                    exceededMax = true;
                    if (Config.getInstance().isCapAtMaxLevel()) {
                        if (atMax) {
                            targetLevel = currentLevel;
                        } else {
                            targetLevel = maxLevel;
                            if ((currentLevel - maxLevel) > 0) {
                                currentLevel = targetLevel;
                            }
                        }
                    }
                }
                finalLevel = targetLevel;
                startLevel = currentLevel;
                addedAmount = (finalLevel) - (startLevel);
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[42] + handler.getCostFormula());
                }
                price = customPrice < 0 ? Config.getInstance().calculateCost(handler.getCostFormula(), price, startLevel, finalLevel) : customPrice;
                if (player != null && EconomyHandler.getInstance().getBalance(player) < price) {
                    sendBalance(player, price);
                    return null;
                }
                EnchantLevels.setLevel(itemStack, ce, finalLevel);
            }
            itemStack = Config.getInstance().updateItem(itemStack, true, false);
            if (exceededMax) {
                sendMessage(player, enchantKey);
            }
            if (addedAmount > 0) {
                if (player != null) {
                    EconomyHandler.getInstance().withdraw(player, price);
                    charged = true;
                    EconomyHandler.getInstance().onDeath(player);
                }
                notifyEnchanted(player, handler.getAlias(), price, finalLevel, addedAmount);
            }
            ((EnchantHandler) handler).applyPostEnchant(player, itemStack);
            if ((EnchantLevels.isCustomEnchant(ce)) && Config.getInstance().isHideEnchants() && VersionCheck.isAtLeast(1, 8)) {
                ItemMeta itemMeta = itemStack.getItemMeta();
                itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[41] + itemMeta);
                    TokenEnchant.LOGGER.info(messages[50] + itemStack);
                }
                itemStack.setItemMeta(itemMeta);
                if (player != null) player.updateInventory();
            }
        }
        catch (Exception e) {
            String msg = Config.getInstance().getMessage(messages[71]);
            if (msg != null && !msg.isEmpty()) {
                MessageSender.send(player, msg.replace(messages[36], handler.getAlias()), Config.MESSAGE_PREFIX);
            }
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(messages[17]);
                e.printStackTrace();
            }
            // a player not yet charged gets no enchanted item
            if (player != null && !charged) {
                return null;
            }
        }
        if (addedAmount > 0) {
            TEEnchantEvent ev = new TEEnchantEvent(player, handler, startLevel, finalLevel);
            TokenEnchant.getInstance().getServer().getPluginManager().callEvent(ev);
        }
        return addedAmount == 0 ? null : itemStack;
    }

    /**
     * Runs {@link #disenchantStack} on the held item and puts the result back in the hand.
     *
     * @return true if the item was changed
     */
    boolean tryDisenchant(Player p) {
        final ItemStack hand = p.getItemInHand();
        final ItemStack newStack = disenchantStack(p, hand, -1);
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[54] + newStack);
        }
        if (newStack != null) {
            p.setItemInHand(newStack);
            p.updateInventory();
        }
        return newStack != null;
    }

    /**
     * Restores durability of an enchanted {@code ItemStack} and charges the player.
     * If the balance does not cover the price, the whole balance is charged and the
     * durability is restored in proportion.
     *
     * @return the repaired {@code ItemStack} else {@code null} if nothing was done.
     */
    public ItemStack disenchantStack(Player p, ItemStack hand, double disenchantPrice) {
        if (hand.getType() == Material.AIR) {
            final String message = Config.getInstance().getMessage(messages[14]);
            Config.sendMessage(p, messages[14], message);
            return null;
        }
        final int ecount = Config.getInstance().getEnchants(hand).size();
        if (ecount < 1) {
            final String message = Config.getInstance().getMessage(messages[24]);
            Config.sendMessage(p, messages[10], message);
            return null;
        }
        // A negative price means the configured cost is used
        if (disenchantPrice < 0) {
            disenchantPrice = Config.getInstance().getRepairCost(hand);
        }
        final double price;
        price = disenchantPrice;

        if (price < 0) {
            return null;
        }
        final double bal = EconomyHandler.getInstance().getBalance(p);
        if (price > 0 && bal < Config.getInstance().getMinimumBalance()) {
            final String message;
            message = Config.getInstance().getMessage(messages[70]);
            final String translated = Config.getInstance().formatAmount(message, EconomyHandler.getInstance().getBalance(p)).replace(messages[8], Config.getInstance().formatNumber(Config.getInstance().getMinimumBalance()));
            Config.sendMessage(p, messages[16], translated);
            return null;
        }
        // Ratio of balance to price; 2.0 when there is no price.
        double percentage = 2.0;

        // Check if 0 to prevent dividing by 0.
        if (price > 0) {
            percentage = bal / price;
        }
        final short maxDurability = hand.getType().getMaxDurability();
        final short itemDurability = hand.getDurability();
        double fixAmount;
        int newDurability;
        if (percentage > 1.0) {
            // The balance covers the price: full repair.
            fixAmount = price;
            newDurability = 0;
        } else {
            // Otherwise the whole balance is spent on a partial repair.
            fixAmount = bal;
            newDurability = (int) (itemDurability * (1.0 - percentage));
        }
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[11] + percentage);
            TokenEnchant.LOGGER.info(messages[9] + price);
            TokenEnchant.LOGGER.info(messages[23] + maxDurability);
            TokenEnchant.LOGGER.info(messages[59] + itemDurability);
            TokenEnchant.LOGGER.info(messages[66] + newDurability);
        }
        hand.setDurability((short) newDurability);
        // Update itemstack in players inventory
        p.updateInventory();
        if (price > 0) {
            EconomyHandler.getInstance().withdraw(p, fixAmount);
            String msg = Config.getInstance().getMessage(messages[67]);
            if (msg == null) {
                return hand;
            }
            if (!msg.isEmpty()) {
                msg = Config.getInstance().formatAmount(msg, fixAmount);
                Config.sendMessage(p, messages[51], msg);
            }
        }
        return hand;
    }

    /**
     * Removes one level of {@code enchantKey} from an arbitrary {@link ItemStack}.
     *
     * @param player player that gets the refund
     * @param itemStack the item to change
     * @param enchantKey enchantment key string
     * @param payFor whether a refund is paid
     * @param clearName passed on to {@link #removeEnchant}
     */
    public ItemStack enchantItem(Player player, ItemStack itemStack, String enchantKey, boolean payFor, boolean clearName) {
        return removeEnchant(player, itemStack, enchantKey, 1, payFor, clearName);
    }

    /**
     * Remove levels of an enchant from an arbitrary {@link ItemStack}.
     * If the handler is refundable and {@code payFor} is set, part of the
     * calculated cost is paid back to the player.
     * Returns the changed {@link ItemStack}, or {@code null} if the item is
     * unsuitable, the player lacks permission, or the enchantment is not on the item.
     *
     * @param player player that gets the refund
     * @param itemStack the item to change
     * @param enchantKey enchantment key string
     * @param amount number of levels to remove
     * @param payFor whether a refund is paid
     * @param clearName unused here
     */
    ItemStack removeEnchant(Player player, ItemStack itemStack, String enchantKey, int amount, boolean payFor, boolean clearName) {
        String resolvedKey = Config.getInstance().resolveEnchantName(enchantKey);
        if (itemStack.getType().name().equals(messages[28])) {
            final String invalidItem = Config.getInstance().getMessage(messages[57]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[14], invalidItem);
            return null;
        }
        final int cantEnchantAmount = Config.getInstance().getEnchants(itemStack).size();
        if (cantEnchantAmount < 1) {
            final String cantEnchantMessage = Config.getInstance().getMessage(messages[26]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[48], cantEnchantMessage);
            return null;
        }
        if (resolvedKey == null || !Config.getInstance().isApplicable(itemStack, resolvedKey)) {
            final String message = Config.getInstance().getMessage(messages[48]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[48], message);
            return null;
        }
        String removePermission = Config.getInstance().getPermission(resolvedKey);
        if (removePermission != null && player != null && !player.hasPermission(removePermission)) {
            String message = Config.getInstance().getMessageOrDefault(messages[18], messages[19]);
            message = message.replace(messages[5], player.getName());
            message = message.replace(messages[22], enchantKey);
            Config.sendMessage(player, messages[47], message);
            return null;
        }
        final CEHandler handler = EnchantRegistry.getHandler(resolvedKey);
        if (handler == null) {
            return null;
        }
        final Enchantment enchant = ((EnchantHandler) handler).getEnchantment();
        final double priceEach = handler.getPrice();
        final boolean refundable = handler.isRefundable();
        double percentageReturned = handler.getRefundRate();
        String enchantKeyAlias = handler.getAlias();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[45] + enchantKeyAlias);
        }
        if (enchantKeyAlias == null) {
            enchantKeyAlias = Config.getInstance().getDefaultAlias(enchant.getName());
        }
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[33] + enchantKeyAlias);
        }
        if (!(EnchantLevels.hasEnchant(itemStack, enchant))) {
            final String fail = Config.getInstance().getMessageOrDefault(messages[68], messages[60]);
            if (player == null) {
                return null;
            }
            Config.sendMessage(player, messages[30], fail);
            return null;
        }
        int availableItemLevels = EnchantLevels.getLevel(itemStack, enchant);
        int removeItemLevels = Math.min(availableItemLevels, amount);
        final int finalLevels = (availableItemLevels - removeItemLevels);
        final double price = Config.getInstance().calculateCost(handler.getCostFormula(), priceEach, finalLevels, availableItemLevels);
        if (finalLevels > 0) {
            EnchantLevels.setLevel(itemStack, enchant, finalLevels);
        } else {
            EnchantLevels.clearEnchant(itemStack, enchant);
        }
        if (player != null) {
            ((EnchantHandler) handler).applyPostDisEnchant(player, itemStack);
        }
        percentageReturned = handler.getRefundRate();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[61] + itemStack);
        }
        itemStack = Config.getInstance().updateItem(itemStack, false, false);
        final int startingLevel = availableItemLevels;
        if (payFor && (percentageReturned >= 0.0) && refundable) {
            final double toReturn = price * percentageReturned;
            if (player != null) {
                EconomyHandler.getInstance().deposit(player, toReturn);
            }
            int addedLevels = availableItemLevels - finalLevels;
            if (addedLevels > startingLevel) {
                addedLevels = startingLevel;
            }
            String message = Config.getInstance().getMessage(messages[53]).replace(messages[36], enchantKey);
            message = Config.getInstance().formatAmount(message, toReturn).replace(messages[43], addedLevels + "");
            message = message.replace(messages[34], RomanNumerals.toRoman(startingLevel - addedLevels, Config.getInstance().getNumeralStyle(), Config.getInstance().getNumeralLimit()) + "");
            if (player != null) {
                Config.sendMessage(player, messages[69], message);
            }
        }
        if (availableItemLevels != finalLevels) {
            final TEEnchantEvent ev = new TEEnchantEvent(player, handler, availableItemLevels, finalLevels);
            TokenEnchant.getInstance().getServer().getPluginManager().callEvent(ev);
        }
        return itemStack;
    }

    /**
     * Removes one level of an enchantment from the item held by the player.
     * This method is a wrapper around {@link #enchantHeldItem}.
     *
     * @param player the player
     * @param enchantKey enchantment key string
     * @return the new item stack if it was changed otherwise {@code null}
     */
    ItemStack enchantHeld(Player player, String enchantKey) {
        return enchantHeldWithLevel(player, enchantKey, 1);
    }

    /**
     * Removes levels of an enchantment from the item held by the player.
     * This method is a wrapper around {@link #enchantHeldItem}.
     *
     * @param player the player
     * @param enchantKey enchantment key string
     * @param level number of levels to remove
     * @return the new item stack if it was changed otherwise {@code null}
     */
    private ItemStack enchantHeldWithLevel(Player player, String enchantKey, int level) {
        return enchantHeldItem(player, enchantKey, level, false);
    }

    /**
     * Removes levels of an enchantment from the item held by the player,
     * with refund, and puts the result back in the hand.
     *
     * @param player the player
     * @param enchantKey enchantment key string
     * @param level number of levels to remove
     * @param clearName passed on to {@link #removeEnchantChecked}
     * @return the new item stack if it was changed otherwise {@code null}
     */
    public ItemStack enchantHeldItem(Player player, String enchantKey, int level, boolean clearName) {
        final ItemStack hand = player.getItemInHand();
        final ItemStack newStack = removeEnchantChecked(player, hand, enchantKey, level, true, clearName);
        if (newStack != null) {
            player.setItemInHand(newStack);
            EnchantEffectListener.getInstance().updateArmorEffects(player);
            player.updateInventory();
            return newStack;
        }
        return null;
    }

    /**
     * Removes one level of an enchantment from the given {@link ItemStack}.
     *
     * @return the changed {@link ItemStack} or {@code null} if it fails
     */
    public ItemStack enchantStack(Player player, ItemStack is, String enchantKey, boolean payFor) {
        return removeEnchantChecked(player, is, enchantKey, 1, payFor, false);
    }

    /**
     * Removes levels of an enchantment from the given {@link ItemStack}.
     * Without {@code clearName} this only works when the configuration allows it.
     *
     * @return the changed {@link ItemStack} or {@code null} if it fails
     */
    ItemStack removeEnchantChecked(Player player, ItemStack is, String enchantKey, int level, boolean payFor, boolean clearName) {
        if (!clearName && !Config.getInstance().isUnpaidAllowed()) {
            return null;
        }
        return EnchantManager.getInstance().removeEnchant(player, is, enchantKey, level, payFor, clearName);
    }
}
