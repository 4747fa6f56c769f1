package com.welvinia.tokenenchant.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class provides the EventPriorityHandler annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventPriorityHandler
{
    /**
     * This method gets the key.
     *
     * @return the key.
     */
    String key() default "";
}
