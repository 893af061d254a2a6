/*
 * JSON body of a successful login: the numeric environment code that env resolved to, and the
 * session id the host issued.
 */
package com.telbetix.fun.provider;

public class LoginResponse {

	private Integer environment;
	private String sessionId;

	public Integer getEnvironment() {
		return environment;
	}

	public void setEnvironment(Integer environment) {
		this.environment = environment;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
