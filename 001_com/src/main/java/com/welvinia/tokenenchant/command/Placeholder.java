/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.welvinia.tokenenchant.command;

class Placeholder
{}
