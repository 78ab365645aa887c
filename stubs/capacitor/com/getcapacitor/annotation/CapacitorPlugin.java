// Stand-in for the Capacitor bridge (the program that loads this plugin): see stubs/capacitor/com/getcapacitor/Bridge.java.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plugin for the bridge and lists its permissions by alias. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    /**
     * Capacitor's annotation also has requestCodes, which is left out here.
     */
    Permission[] permissions() default {};
}
