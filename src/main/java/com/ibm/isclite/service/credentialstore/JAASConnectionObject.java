package com.ibm.isclite.service.credentialstore;

import javax.security.auth.login.LoginContext;

/**
 * Defines JAASConnectionObject, a connection object and the LoginContext that made it.
 */
public class JAASConnectionObject {
	private Object connObj;
	/**
	 * Null until set; stays null for a connection inserted without a JAAS login
	 * 
	 */
	private LoginContext loginContext;

	/**
	 * The login context stays null until setLoginContext is called. A connection inserted directly
	 * never gets one.
	 */
	public JAASConnectionObject(Object connObj) {
		this.connObj = connObj;
	}

	public Object getConnObj() {
		return connObj;
	}

	public LoginContext getLoginContext() {
		return loginContext;
	}

	public void setLoginContext(LoginContext loginContext) {
		this.loginContext = loginContext;
	}
}
