// Stand-in for the Bukkit API's ServicesManager: services (such as an economy) that plug-ins offer each other.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new LinkedHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Ignores the plug-in and replaces any earlier provider; Bukkit keeps all of them, ranked
        // by ServicePriority.
        providers.put(service, new RegisteredServiceProvider<>(provider));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
