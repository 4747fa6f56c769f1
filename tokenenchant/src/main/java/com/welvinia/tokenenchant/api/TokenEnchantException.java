/*
 * Checked exception that carries only a message, passed to Exception's constructor.
 */
package com.welvinia.tokenenchant.api;

public class TokenEnchantException extends Exception {
	public TokenEnchantException(String msg) {
		super(msg);
	}
}
