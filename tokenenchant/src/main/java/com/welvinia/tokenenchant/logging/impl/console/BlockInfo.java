package com.welvinia.tokenenchant.logging.impl.console;

/**
 * What a block was before it broke; nothing reads it.
 */
public class BlockInfo {
}
