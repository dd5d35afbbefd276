/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.ibm.phpj.xapi.types.XAPIValueType;

/** The arguments of a PHP function: types, defaults and how many are mandatory. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XAPIArguments {
    XAPIValueType[] DefaultValueTypes() default {};

    String[] DefaultValues() default {};

    int MandatoryArguments() default 0;
}
