/*
 * Exposes POST /login, which reads the form fields user, password, env and ccsid and returns the
 * injected LoginHandler's result as JSON. A new resource instance is created for each request.
 */
package com.telbetix.fun.provider;

import com.telbetix.fun.provider.telbetix.connector.as400.operations.LoginHandler;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/login")
@RequestScoped
public class LoginResource {

	@Inject
	private LoginHandler loginHandler;

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public LoginResponse login(@FormParam("user") String user, @FormParam("password") String password,
			@FormParam("env") String env, @FormParam("ccsid") Integer ccsid) {
		// If the ccsid field is absent, ccsid arrives as null and is passed on unchanged.
		return loginHandler.login(user, password, env, ccsid);
	}

}
