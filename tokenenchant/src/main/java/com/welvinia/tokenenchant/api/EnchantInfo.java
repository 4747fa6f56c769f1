/*
 * Holds mutable details about one enchantment: its handler, a level and the item it applies to. It
 * also keeps older permission, name, maximum and description fields, reachable only through
 * deprecated accessors. The description is returned as stored, or as lines built by
 * DescriptionFormatter.
 */
package com.welvinia.tokenenchant.api;

import com.welvinia.tokenenchant.internal.format.DescriptionFormatter;

import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * This class stores extra information about an enchantment.
 */
@Deprecated
public class EnchantInfo {
    /**
     * Handler and level setters do no checks, so level may be zero or negative.
     */
    private CEHandler handler;
    private int level;
    private ItemStack itemStack;

    @Deprecated
    private String permissionNode;

    @Deprecated
    private String realName;

    @Deprecated
    private String name;

    @Deprecated
    private int max;

    @Deprecated
    private String description;

    public CEHandler getHandler() {
        return handler;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * Set-once: after a non-null item is stored, later calls are ignored, while passing null
     * leaves the field open for a later assignment.
     */
    public void setItemStack(ItemStack itemStack) {
        if (this.itemStack == null) {
            this.itemStack = itemStack;
        }
    }

    @Deprecated
    public String getPermissionNode() {
        return permissionNode;
    }

    @Deprecated
    public void setPermissionNode(String permissionNode) {
        this.permissionNode = permissionNode;
    }

    @Deprecated
    public String getRealName() {
        return realName;
    }

    @Deprecated
    public void setRealName(String realName) {
        this.realName = realName;
    }

    @Deprecated
    public String getName() {
        return name;
    }

    @Deprecated
    public void setName(String name) {
        this.name = name;
    }

    @Deprecated
    public int getMax() {
        return max;
    }

    @Deprecated
    public void setMax(int max) {
        this.max = max;
    }

    @Deprecated
    public String getDescription() {
        return description;
    }

    /**
     * Only the first prefix argument is used and any extra ones are ignored; with no argument an
     * empty prefix is passed to DescriptionFormatter.
     */
    @Deprecated
    public List<String> getLFDescription(String... prefix) {
        return DescriptionFormatter.formatDescription(prefix.length > 0 ? prefix[0] : "", description);
    }
}
