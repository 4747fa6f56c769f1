// Stand-in for the Bukkit API's Permissible: something that holds permissions and may be op.
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();

    void setOp(boolean value);

    /**
     * Only the name form; Bukkit also takes a Permission object.
     */
    boolean hasPermission(String name);
}
