/*
 * Root command whose name is the interned label constant, lowercased on each call.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;

class LabelCommand extends RootCommand {

    private static final String label = "".intern();

    public LabelCommand(TokenEnchant plugin) {
        super(plugin);
    }

    @Override
    protected String getCommandName() {
        return label.toLowerCase();
    }

}
