package com.ibm.isclite.service.credentialstore;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Defines TestCallbackHandler, which answers a JAAS login module's callbacks with a user name
 * and password. Main code despite its name: CredentialService logs in through it.
 */
public class TestCallbackHandler implements CallbackHandler {
	private String userName;
	private String password;

	/**
	 * password must not be null if a PasswordCallback arrives, since handle calls toCharArray on
	 * it.
	 */
	public TestCallbackHandler(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Answers NameCallback with the user name and PasswordCallback with the password
	 * 
	 * @throws UnsupportedCallbackException for any other callback
	 */
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Callbacks are answered in array order. An unsupported one throws after the earlier ones
		// were already filled in.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				((NameCallback) callbacks[i]).setName(userName);
			} else if (callbacks[i] instanceof PasswordCallback) {
				((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
			} else {
				// Both login modules shown catch this and rethrow it as a LoginException.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
