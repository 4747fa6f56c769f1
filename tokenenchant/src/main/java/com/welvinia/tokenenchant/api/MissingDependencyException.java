/*
 * TokenEnchantException subtype that carries only a message, for a missing dependency.
 */
package com.welvinia.tokenenchant.api;

public class MissingDependencyException extends TokenEnchantException {
    public MissingDependencyException(String message) {
        super(message);
    }
}
