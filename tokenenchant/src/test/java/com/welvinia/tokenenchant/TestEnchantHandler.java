package com.welvinia.tokenenchant;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.InvalidTokenEnchantException;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;

/** An enchant handler as a handler jar ships one; PluginTest puts it in a jar in the plug-in's handler folder. */
public class TestEnchantHandler extends EnchantHandler {

    public TestEnchantHandler(TokenEnchantAPI plugin) throws InvalidTokenEnchantException {
        super(plugin);
        loadConfig();
    }

    @Override
    public String getName() {
        return "Glow";
    }
}
