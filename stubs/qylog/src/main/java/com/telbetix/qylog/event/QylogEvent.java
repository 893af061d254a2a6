// Stand-in for the maker's qylog event library, which is not served: the interceptor binding.
package com.telbetix.qylog.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

/**
 * Tracks every call of the annotated type or method as an event, see QylogEventInterceptor.
 */
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface QylogEvent {

}
