package com.ibm.isc.portlet.service.credentialstore;

/**
 * Thrown when a user is not present in the CredentialService.
 */
public class NoSuchUserException extends Exception {
	/**
	 * @param userName - name of the unknown user
	 */
	public NoSuchUserException(String userName) {
		// For example, "No such user: nobody".
		super("No such user: " + userName);
	}
}
