package com.github.melrono.mop.appliance.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose body the MOP javac plugin rewrites. The plugin finds it in source by its
 * simple name, so it is not kept in the class file.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface MethodInstrument {

    /**
     * NULL_FREE only guards the calls; MAPPING also fills in null links of the receiver chain.
     */
    MethodInstrumentType type() default MethodInstrumentType.NULL_FREE;
}
