// Stand-in for the Bukkit API's RegisteredServiceProvider: a service and the plug-in that offers it.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    /**
     * Keeps no service class, plug-in or priority, unlike Bukkit's.
     */
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
