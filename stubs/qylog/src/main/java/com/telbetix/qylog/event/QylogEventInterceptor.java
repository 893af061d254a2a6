// Stand-in for the maker's qylog event library, which is not served: tracks each event as a log line.
package com.telbetix.qylog.event;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/**
 * After each call writes one line: the event type, then name=value for each annotated parameter
 * and for the returned object's property named on the method, or the failure's message.
 */
@QylogEvent
@Interceptor
@Priority(Interceptor.Priority.APPLICATION)
public class QylogEventInterceptor {

	private static final Logger LOGGER = Logger.getLogger(QylogEventInterceptor.class.getName());

	@AroundInvoke
	public Object track(InvocationContext context) throws Exception {
		Method method = context.getMethod();
		QylogEventType type = method.getAnnotation(QylogEventType.class);
		StringBuilder event = new StringBuilder("event ").append(null == type ? method.getName() : type.value());
		Parameter[] parameters = method.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			QylogEventAttribute attribute = parameters[i].getAnnotation(QylogEventAttribute.class);
			if (null != attribute) {
				event.append(' ').append(attribute.value()).append('=').append(context.getParameters()[i]);
			}
		}
		Object result;
		try {
			result = context.proceed();
		} catch (Exception e) {
			LOGGER.info(event.append(" failed: ").append(e.getMessage()).toString());
			throw e;
		}
		QylogEventAttribute attribute = method.getAnnotation(QylogEventAttribute.class);
		if (null != attribute && null != result) {
			event.append(' ').append(attribute.value()).append('=').append(property(result, attribute.value()));
		}
		LOGGER.info(event.toString());
		return result;
	}

	private static Object property(Object bean, String name) throws Exception {
		for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
			if (descriptor.getName().equals(name) && null != descriptor.getReadMethod()) {
				return descriptor.getReadMethod().invoke(bean);
			}
		}
		return null;
	}

}
