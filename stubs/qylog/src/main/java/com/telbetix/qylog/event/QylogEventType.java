// Stand-in for the maker's qylog event library, which is not served.
package com.telbetix.qylog.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The event type of a tracked method; without it the method's name is the type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QylogEventType {

	String value();

}
