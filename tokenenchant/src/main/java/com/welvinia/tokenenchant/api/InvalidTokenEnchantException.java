/*
 * TokenEnchantException subtype that carries only a message, for invalid enchant cases.
 */
package com.welvinia.tokenenchant.api;

public class InvalidTokenEnchantException extends TokenEnchantException {
    public InvalidTokenEnchantException(String message) {
        super(message);
    }
}
