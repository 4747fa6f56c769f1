/*
 * Names the equipment slots and maps each one to the server's enum constant of the same name.
 */
package com.welvinia.tokenenchant.lib.core.enchant;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

/**
 * The equipment slots an enchantment works in; the handle is the server's own slot of that name.
 */
public enum ItemSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getHandle() {
        // The class is looked up on every call. A missing class gives null, and a missing constant
        // makes Enum.valueOf throw IllegalArgumentException.
        Class serverEnum = ReflectionHelper.loadNmsClass("EnumItemSlot");
        return serverEnum == null ? null : Enum.valueOf(serverEnum, name());
    }
}
