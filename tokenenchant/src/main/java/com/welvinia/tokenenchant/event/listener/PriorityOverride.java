package com.welvinia.tokenenchant.event.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PriorityOverride {
    /**
     * The name of the key to be used to override the priority. This should be passed in when registering
     * a listener
     *
     * @return String
     */
    String key() default "";
}
