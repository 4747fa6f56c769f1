/*
 * Runtime-retained method marker whose values MethodScanner.collectNames gathers from declared
 * non-bridge, non-synthetic methods.
 */
package com.welvinia.tokenenchant.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Tag {
    /**
     * Defaults to empty, so an unvalued tag adds an empty name.
     */
    String value() default "";
}
