/*
 * Names a handler method for priority lookup; runtime retention lets reflection read it.
 */
package com.welvinia.tokenenchant.event2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventAlias {
    String key() default "";
}
