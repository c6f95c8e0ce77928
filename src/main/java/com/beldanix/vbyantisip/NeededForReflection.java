package com.beldanix.vbyantisip;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a member that is found by name through reflection (e.g. an animated property's getter
 * and setter), so it must be neither removed nor renamed by the shrinker.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.TYPE})
public @interface NeededForReflection {
}
