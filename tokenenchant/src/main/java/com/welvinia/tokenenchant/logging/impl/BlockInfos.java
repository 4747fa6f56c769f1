/*
 * Gives a BlockInfo for a block; the block passed in is not read, so every call returns a new
 * BlockInfo with no fields.
 */
package com.welvinia.tokenenchant.logging.impl;

import com.welvinia.tokenenchant.logging.impl.console.BlockInfo;

import org.bukkit.block.Block;

/**
 * Reads the block infos of blocks.
 */
public class BlockInfos {

    /**
     * The block's info, kept for after it breaks.
     *
     * @param block the block
     * @return the block's info
     */
    public static BlockInfo of(final Block block) {
        return new BlockInfo();
    }
}
