/*
 * Exercises CredentialService through a JAAS configuration, installed once for the class, whose
 * single entry TYPE runs TestLoginModule. That module accepts only "secret", inserts a fresh
 * Object per login and records it and a logout count in static fields. The tests compare those
 * statics against returned objects to tell whether a login or logout happened.
 */
package com.ibm.isclite.service.credentialstore;

import static org.junit.Assert.*;

import com.ibm.isc.portlet.service.credentialstore.NoSuchUserException;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests CredentialService as a caller uses it, with the caller's own JAAS login module and
 * configuration entry. The vault is static, so each test uses its own user names.
 */
public class CredentialServiceTest {
	private static final String TYPE = "TestConnection";

	/**
	 * The caller's login module: accepts the password "secret" and inserts a new connection
	 * object for the user.
	 */
	public static class TestLoginModule implements LoginModule {
		/**
		 * A new object per login, so identity checks show whether a call logged in again.
		 */
		static Object lastConnection;
		/**
		 * Shared across tests; tests compare against a snapshot rather than an absolute count.
		 */
		static int logouts;
		private CallbackHandler handler;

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
			if (!"secret".equals(new String(password.getPassword()))) {
				throw new FailedLoginException("wrong password");
			}
			// A new instance on every login makes a repeated login visible as a different object.
			lastConnection = new Object();
			CredentialService.insertConnectionObject(name.getName(), TYPE, lastConnection);
			return true;
		}

		public boolean commit() {
			return true;
		}

		public boolean abort() {
			return true;
		}

		public boolean logout() {
			logouts++;
			return true;
		}
	}

	@BeforeClass
	public static void setConfiguration() {
		// This replaces the JVM-wide JAAS configuration; any name other than TYPE gets null.
		Configuration.setConfiguration(new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// REQUIRED means a failed TestLoginModule.login fails the whole login.
				return TYPE.equals(name) ? new AppConfigurationEntry[] { new AppConfigurationEntry(
						TestLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
						new java.util.HashMap()) } : null;
			}
		});
	}

	@Test
	public void insertUserKeepsFirstPasswordAndListIsACopy() throws Exception {
		CredentialService.insertUser("alice", "first");
		CredentialService.insertUser("alice", "second");
		assertEquals("first", CredentialService.getPassword("alice"));
		ArrayList users = CredentialService.getRegisteredUserList();
		// Removing from the returned list leaves the service's list intact, so the list is a copy.
		assertTrue(users.remove("alice"));
		assertTrue(CredentialService.getRegisteredUserList().contains("alice"));
	}

	@Test
	public void concurrentInsertUserLosesNoUser() throws Exception {
		// Raising the level drops any messages below WARNING logged under CredentialService's
		// class name during the inserts.
		Logger logger = Logger.getLogger(CredentialService.class.getName());
		logger.setLevel(Level.WARNING);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Distinct prefixes keep all 4 × 5000 = 20000 names unique.
			final String prefix = "concurrent" + t + "-";
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 5000; i++) {
						CredentialService.insertUser(prefix + i, "pw");
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) {
			threads[t].join();
		}
		// A null level makes the logger inherit its parent's level again.
		logger.setLevel(null);
		int inserted = 0;
		// Only this test uses names starting with "concurrent".
		for (Object user : CredentialService.getRegisteredUserList()) {
			if (((String) user).startsWith("concurrent")) {
				inserted++;
			}
		}
		assertEquals(20000, inserted);
	}

	@Test(expected = NoSuchUserException.class)
	public void getPasswordOfUnknownUserThrows() throws Exception {
		CredentialService.getPassword("nobody");
	}

	@Test
	public void getConnectionObjectLogsInOnceThenKeepsIt() throws Exception {
		// The first call must log in, so it returns the module's lastConnection and registers bob
		// with password "secret".
		Object first = CredentialService.getConnectionObject(TYPE, TYPE, "bob", "secret");
		assertNotNull(first);
		assertSame(TestLoginModule.lastConnection, first);
		assertEquals("secret", CredentialService.getPassword("bob"));
		assertSame(first, CredentialService.getConnectionObject("bob", TYPE));
		// lastConnection is unchanged, so no second login took place.
		assertSame(first, TestLoginModule.lastConnection);

		// The module throws FailedLoginException for "wrong", which should yield null.
		assertNull(CredentialService.getConnectionObject(TYPE, TYPE, "carol", "wrong"));
		assertNull(CredentialService.getConnectionObject("bob", "Unconfigured"));
	}

	@Test
	public void insertedConnectionObjectIsReturnedWithoutLogin() {
		Object connection = new Object();
		CredentialService.insertUser("dave", "pw");
		CredentialService.insertConnectionObject("dave", "Direct", connection);
		assertSame(connection, CredentialService.getConnectionObject("dave", "Direct"));
	}

	@Test
	public void clearUserConnectionsLogsOutAndRemoves() {
		// erin gets one login-made connection and one "Direct" connection inserted without a
		// login.
		Object first = CredentialService.getConnectionObject(TYPE, TYPE, "erin", "secret");
		CredentialService.insertConnectionObject("erin", "Direct", new Object());
		int logouts = TestLoginModule.logouts;
		assertTrue(CredentialService.clearUserConnections("erin"));
		// Exactly one logout is expected, because only the TYPE connection came from a login.
		assertEquals(logouts + 1, TestLoginModule.logouts);
		assertNull(CredentialService.getConnectionObject("erin", "Direct"));
		// After clearing, the lookup should log in again with the stored password, giving a new
		// object.
		Object second = CredentialService.getConnectionObject("erin", TYPE);
		assertNotNull(second);
		assertNotSame(first, second);
		assertFalse(CredentialService.clearUserConnections("nobody"));
	}
}
