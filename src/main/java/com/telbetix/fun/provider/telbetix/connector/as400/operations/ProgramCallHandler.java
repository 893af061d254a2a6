package com.telbetix.fun.provider.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.eclipse.microprofile.config.inject.ConfigProperty;

/**
 * Builds calls to the program named by as400.program: one in/out text parameter a string, as wide
 * as that string both ways.
 */
@ApplicationScoped
public class ProgramCallHandler {

	@Inject
	@ConfigProperty(name = "as400.program")
	private String program;

	ProgramCall createCall(AS400 as400, Integer CCSID, String[] params) {
		return new ProgramCall(as400, program, createParameterList(CCSID, params));
	}

	ProgramParameter[] createParameterList(Integer CCSID, String[] params) {
		ProgramParameter[] parameters = new ProgramParameter[params.length];
		for (int i = 0; i < params.length; i++) {
			parameters[i] = new ProgramParameter(new AS400Text(params[i].length(), CCSID).toBytes(params[i]),
					params[i].length());
		}
		return parameters;
	}

}
