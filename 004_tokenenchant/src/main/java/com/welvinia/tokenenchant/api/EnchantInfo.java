/*
 * Mutable record of what a lookup found about one enchantment on an item: the registered name and
 * the item's own name for it, its level and maximum, and its permission node.
 */
package com.welvinia.tokenenchant.api;

public class EnchantInfo {

    private String realName, name, permissionNode;
    /**
     * No setter checks its value, so level may be set above max, or to zero or a negative number.
     */
    private int level, max;

    public String getPermissionNode() {

        return permissionNode;
    }

    public void setPermissionNode(String permissionNode) {

        this.permissionNode = permissionNode;
    }

    public String getRealName() {

        return realName;
    }

    public void setRealName(String realName) {

        this.realName = realName;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    public int getLevel() {

        return level;
    }

    public void setLevel(int level) {

        this.level = level;
    }

    public int getMax() {

        return max;
    }

    public void setMax(int max) {

        this.max = max;
    }
}
