package com.welvinia.tokenenchant.logging.impl.console;

import org.bukkit.Material;

/**
 * What a block was before it broke: its type.
 */
public class BlockInfo {

    private final Material type;

    public BlockInfo(final Material type) {
        this.type = type;
    }
}
