/*
 * An application-scoped CDI bean that declares no fields or methods.
 */
package com.telbetix.fun.provider.telbetix.connector.as400.operations;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class DataQueueWriter {

}
