// Stand-in for the Capacitor bridge (the program that loads this plugin): see stubs/capacitor/com/getcapacitor/Bridge.java.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One alias and the Android permissions it stands for. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
