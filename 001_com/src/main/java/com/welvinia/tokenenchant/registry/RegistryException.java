/*
 * This is a checked exception with only a message, thrown when registering an entry fails.
 */
package com.welvinia.tokenenchant.registry;

public class RegistryException extends Exception {

    public RegistryException(String message) {
        super( message );
    }

}
