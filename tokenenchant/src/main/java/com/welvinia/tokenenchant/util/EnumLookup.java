package com.welvinia.tokenenchant.util;

/** This small class is used to lookup toString().equalsIgnoreCase() matches on enums.
 */
public class EnumLookup {
    
    /** Find an enum constant whose toString() matches the name, ignoring case.
     * Returns null if nothing matches or the checks are disabled.
     */
    public static Object findEnum(Class<?> clazz, String name) {
        boolean enabled = Preconditions.getEnabled();
        if (enabled && clazz == null) {
            return null;
        }
        for (Object e : clazz.getEnumConstants()) {
            if (!enabled) {
                break;
            }
            if (e.toString().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

}
