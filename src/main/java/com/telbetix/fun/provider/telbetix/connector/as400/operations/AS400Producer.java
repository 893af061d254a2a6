package com.telbetix.fun.provider.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.telbetix.fun.provider.model.CommunicationException;

import java.beans.PropertyVetoException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * One new AS400 object a login, signed on as that user to the system named by as400.system.
 */
@ApplicationScoped
public class AS400Producer {

	@Inject
	@ConfigProperty(name = "as400.system")
	private String system;

	AS400 provideForUser(String user, String password) {
		AS400 as400 = new AS400(system, user, password.toCharArray());
		try {
			as400.setGuiAvailable(false);
		} catch (PropertyVetoException e) {
			throw new CommunicationException(e);
		}
		return as400;
	}

}
