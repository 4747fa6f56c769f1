/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.welvinia.tokenenchant.command2;

class Placeholder {
}
