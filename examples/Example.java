/*
 * Registers two users, asks CredentialService for connections of type TYPE, and prints each
 * result, including the refused login of a user with an empty password. It then clears one user's
 * connections and shows the NoSuchUserException for an unknown user. ExampleLoginModule reads the
 * name and password through the handler passed to initialize, refuses an empty password and stores
 * a descriptive string under the user's name as that user's connection. logout reports the user
 * name saved by the last successful login.
 */
import com.ibm.isc.portlet.service.credentialstore.NoSuchUserException;
import com.ibm.isclite.service.credentialstore.CredentialService;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A caller of CredentialService with its own JAAS login module, named in examples/jaas.conf.
 */
public class Example {
	/**
	 * The connection type, which is also the JAAS configuration entry's name
	 */
	static final String TYPE = "ExampleConnection";

	/**
	 * Refuses an empty password; otherwise makes a connection and hands it to CredentialService.
	 */
	public static class ExampleLoginModule implements LoginModule {
		private CallbackHandler handler;
		private String userName;

		public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
			this.handler = handler;
		}

		public boolean login() throws LoginException {
			NameCallback name = new NameCallback("name");
			PasswordCallback password = new PasswordCallback("password", false);
			try {
				handler.handle(new Callback[] { name, password });
			} catch (Exception e) {
				throw new LoginException(e.toString());
			}
			// An empty string such as carol's "" gives a zero-length array here, so login fails
			// and nothing is inserted for carol.
			if (password.getPassword().length == 0) {
				throw new FailedLoginException("empty password");
			}
			// Kept in the field so that logout, called later on this same module, can name the
			// user.
			userName = name.getName();
			// The connection is inserted before returning true; for alice it is "connection of
			// alice to ExampleConnection".
			CredentialService.insertConnectionObject(userName, TYPE, "connection of " + userName + " to " + TYPE);
			return true;
		}

		public boolean commit() {
			return true;
		}

		public boolean abort() {
			return true;
		}

		/**
		 * The test expects clearUserConnections to log out a login-made connection, so clearing
		 * alice prints her name here.
		 */
		public boolean logout() {
			System.out.println("closed the connection of " + userName);
			return true;
		}
	}

	public static void main(String[] args) {
		CredentialService.insertUser("alice", "alicepw");
		CredentialService.insertUser("bob", "bobpw");
		System.out.println("users: " + CredentialService.getRegisteredUserList());
		// TYPE is passed twice because it serves as both the JAAS entry name and the connection
		// type.
		System.out.println("alice: " + CredentialService.getConnectionObject(TYPE, TYPE, "alice", "alicepw"));
		System.out.println("bob: " + CredentialService.getConnectionObject(TYPE, TYPE, "bob", "bobpw"));
		System.out.println("alice again, kept: " + CredentialService.getConnectionObject("alice", TYPE));
		System.out.println("carol, empty password: " + CredentialService.getConnectionObject(TYPE, TYPE, "carol", ""));
		// The test expects true for a known user and false for an unknown one.
		System.out.println("cleared alice: " + CredentialService.clearUserConnections("alice"));
		try {
			// The exception message reads "No such user: nobody".
			CredentialService.getPassword("nobody");
		} catch (NoSuchUserException e) {
			System.out.println(e);
		}
	}
}
