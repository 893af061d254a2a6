// Stand-in for the maker's qylog event library, which is not served.
package com.telbetix.qylog.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An attribute of the tracked event: on a parameter its value, on a method the returned object's
 * property of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.METHOD })
public @interface QylogEventAttribute {

	String value();

}
