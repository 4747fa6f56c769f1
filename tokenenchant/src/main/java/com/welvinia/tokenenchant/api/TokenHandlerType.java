package com.welvinia.tokenenchant.api;

/**
 * Where token balances are kept.
 */
public enum TokenHandlerType {
    /** the plugin's per-player files */
    TOKEN,
    /** an SQL database */
    TOKEN_SQL,
    /** the economy's money (Vault) */
    MONEY
}
