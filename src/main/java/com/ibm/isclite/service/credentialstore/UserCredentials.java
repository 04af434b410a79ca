package com.ibm.isclite.service.credentialstore;

import java.util.HashMap;

/**
 * Defines UserCredentials, one user's entry in the CredentialService: the password and the
 * user's connections.
 */
@SuppressWarnings("unchecked")
public class UserCredentials {
	private String userName;
	private String password;
	/**
	 * Maps connection type (String) to JAASConnectionObject
	 * 
	 */
	private HashMap connectionMap = new HashMap();

	public UserCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return the user's own connection map, not a copy
	 */
	public HashMap getConnectionMap() {
		return connectionMap;
	}

	/**
	 * @param connType - type of connection to look up
	 * @return the JAASConnectionObject stored for that type, or null
	 */
	public JAASConnectionObject getConnectionObj(String connType) {
		// The cast holds only while insertConnectionObj is the sole writer. Anything else put in
		// through getConnectionMap fails here with ClassCastException.
		return (JAASConnectionObject) connectionMap.get(connType);
	}

	/**
	 * @param connType - type of connection (String Identifier)
	 * @param connectionObject - object stored for that type, wrapped in a JAASConnectionObject
	 */
	public void insertConnectionObj(String connType, Object connectionObject) {
		// A second insert for the same type replaces the earlier entry. The new wrapper has no
		// login context.
		connectionMap.put(connType, new JAASConnectionObject(connectionObject));
	}
}
