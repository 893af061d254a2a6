package com.telbetix.fun.provider.telbetix.connector.as400.operations;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.ProgramCall;

import java.util.function.Consumer;

/**
 * Test helper: takes a step with each call's parameters, then hands the call on to the service's
 * own handler.
 */
public class SteppedProgramCallHandler extends ProgramCallHandler {

	private final ProgramCallHandler programCallHandler;
	private final Consumer<String[]> step;

	public SteppedProgramCallHandler(ProgramCallHandler programCallHandler, Consumer<String[]> step) {
		this.programCallHandler = programCallHandler;
		this.step = step;
	}

	@Override
	ProgramCall createCall(AS400 as400, Integer CCSID, String[] params) {
		step.accept(params);
		return programCallHandler.createCall(as400, CCSID, params);
	}

}
