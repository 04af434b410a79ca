package com.ibm.isclite.service.credentialstore;

import com.ibm.isc.portlet.service.credentialstore.NoSuchUserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Defines CredentialService, main class for managing credentials, connections, and connection objects.
 * This class is a static utility class.
 */
@SuppressWarnings("unchecked")
public class CredentialService {
	/**
	 * Storage for credentialService
	 * Maps UserName (String) to UserCredentials
	 * Synchronized; insertUser and getRegisteredUserList also hold the class lock for their
	 * check-then-put and iteration.
	 * 
	 */
	private static Map credentialVault = Collections.synchronizedMap(new HashMap());
	/**
	 * Class name for use by logger
	 * 
	 */
	private static String CLASSNAME = "CredentialService";
	/**
	 * One and only logger object used for publishing messages for CredentialService
	 * 
	 */
	private static Logger logger = Logger.getLogger(CredentialService.class.getName());

	/**
	 * Insert a particular user into the CredentialService if not already present
	 *
	 * @param userName - user name to insert
	 * @param password - password to insert
	 */
	public static synchronized void  insertUser(String userName, String password) {
		logger.entering(CLASSNAME, "inserting User="+userName);

		// An existing entry is never overwritten, so a changed password is ignored and existing
		// connections survive.
		if (!credentialVault.containsKey(userName)) {
			UserCredentials userCredentials = new UserCredentials(userName, password);
			credentialVault.put(userName, userCredentials);
			if (logger.isLoggable(Level.INFO)) {
				logger.info("User inserted " + userName);
            }
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("User already exists" + userName);
			}
		}		
		logger.exiting(CLASSNAME,"insertUser");
		
	}
	
	/**
	 * Get all registered users 
	 * 
	 * @return  - List of strings containing user names
	 */
	public static synchronized ArrayList getRegisteredUserList() {
        logger.entering(CLASSNAME, "getRegisteredUserList");

        ArrayList usrList = new ArrayList();

        // Returns a copy of the keys, so callers can change the list without touching the vault.
        for (Iterator itr = (credentialVault.keySet()).iterator(); itr.hasNext();) {
            usrList.add(itr.next());
        }
        logger.exiting(CLASSNAME, "getRegisteredUserList usrList"+usrList);
        return usrList;
    }

	public static boolean clearUserConnections(String userName) {
		logger.entering(CLASSNAME, "clearUserConnections user="+userName);
		boolean result = true;
		if (credentialVault.containsKey(userName)) {
			UserCredentials uc = (UserCredentials) credentialVault.get(userName);
			HashMap connectionHashMap = uc.getConnectionMap();
			for (Iterator ci = connectionHashMap.keySet().iterator();ci.hasNext();) 
			{
				String key = (String) ci.next();
				JAASConnectionObject jaasConnObj = (JAASConnectionObject) connectionHashMap.get(key);
				LoginContext lc = jaasConnObj.getLoginContext();
				try {
					logger.fine("Invoking logout on the JAAS login module");
					// A connection inserted directly, without a JAAS login, has no LoginContext to
					// log out.
					if (lc != null) {
						lc.logout();
					}
				} catch (LoginException e) {
					e.printStackTrace();
				}
				// Removing through the iterator avoids ConcurrentModificationException on the
				// user's connection map; the entry is removed even when logout fails.
				ci.remove();
			}
			// True means the user existed, not that every logout succeeded.
			result = true;
		} else {
			result = false; // Could throw exception 
		}
		logger.exiting(CLASSNAME, "clearUserConnections" + result);
		return result;
	}

	/**
	 * Unlike the connection lookups, an unknown user is reported by exception rather than null.
	 */
	public static String getPassword(String userName) throws NoSuchUserException{
		logger.entering(CLASSNAME, "getPassword uid="+userName);
		String retPasswd = null;
		//Check if an entry exists in the vault for this username
		if(credentialVault.containsKey(userName)){
			//User exists ...		
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("User exists trying to find if a conn exists");
			}
			UserCredentials userObj = (UserCredentials) credentialVault.get(userName);
			retPasswd = userObj.getPassword();
		} else {
			throw new NoSuchUserException(userName);
		}
		return retPasswd;
	}

	public static Object getConnectionObject(String jaasModuleName,String connType,String userName, String password) {
		logger.entering(CLASSNAME, "getConnectionObject uid="+userName+" connType="+connType);
		Object connObj = null;
		// The password is only used when the user is new; an existing user's stored password is
		// kept even if this one differs.
		if(!credentialVault.containsKey(userName)){
			//User does not exist, create it
			insertUser(userName, password);
		}

		connObj = getConnectionObject(userName,connType);
		logger.exiting(CLASSNAME, "getConnectionObject connObj=" + connObj);
		return connObj;		
	}

	public static Object getConnectionObject(String userName,String connType) {
		logger.entering(CLASSNAME, "getConnectionObject uid="+userName+" connType="+connType);
		// Stays null when the user is unknown, login fails, or the module stores no connection.
		Object connObj = null;
		//Check if an entry exists in the vault for this username
		if(credentialVault.containsKey(userName)){
			//User exists ...		
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("User exists trying to find if a conn exists");
			}
			UserCredentials userObj = (UserCredentials) credentialVault.get(userName);
			String password = userObj.getPassword();
			
			JAASConnectionObject jaasConnectionObj = userObj.getConnectionObj(connType);
			if(jaasConnectionObj!=null) {
				// Connection Exists 
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("connection already exists! returning saved object");
				}	
				connObj = jaasConnectionObj.getConnObj();			
			} else {
				// Connection doesn't exist, build it
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("connection doesn't exist trying to get one");
				}
				LoginContext lc = null;
				// The connection type doubles as the JAAS configuration entry name; a null return
				// means the entry was missing or login failed.
				if ((lc = loadCustomJAASModule(connType,userName, password))!= null) {
					if(logger.isLoggable(Level.FINE)) { 
						logger.fine("finished loading jaas module check if a connection has been set");
					}	
					// Re-read after login because the login module is expected to call
					// insertConnectionObject during login(); if it did not, connObj stays null and
					// the LoginContext is dropped without logout.
					jaasConnectionObj = userObj.getConnectionObj(connType);
					if(jaasConnectionObj != null){
							// Keeping the LoginContext on the connection lets clearUserConnections
							// log it out later.
							jaasConnectionObj.setLoginContext(lc);
							connObj = jaasConnectionObj.getConnObj();
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("jaas module saved the connObject object ");
							}
					} 
				} else {
					// Should throw an exception, invalid module
					logger.severe("Invalid JAAS module!!!");
				}
			} 
		}
		logger.exiting(CLASSNAME, "getConnectionObject connObj=" + connObj);
		return connObj;
	}

	/**
	 * Modifies the User Entry in the CredentialService Map to add the connectionObject
	 * 
	 * @param userName Identity of owner for which connectionObject is to be inserted:
	 * @param connType Type of connectionObject (String Identifier)
	 * @param connectionObject Object that will be inserted to the user's map
	 * 
	 */
	public static void insertConnectionObject(String userName, String connType, Object connectionObject) {
		logger.entering(CLASSNAME, "insertConnectionObject: uid"+userName+" connType="+connType+" connObj="+connectionObject);
		//Get user from the vault
		UserCredentials userCredentials = (UserCredentials)credentialVault.get(userName);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Got Credentials for user"+userName);
		}
		//modify the user to include the connection object
		userCredentials.insertConnectionObj(connType, connectionObject);		
		
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Saved connectionObject");
		}		
		logger.exiting(CLASSNAME,"insertConnectionObject");
	}
	
	/**
	 * Retrieve a JAAS Module, and associate a LoginContext with that module
	 * 
	 * @param jaasModuleName
	 * @param userName 
	 * @param password 
	 * @return LoginContext object with a valid reference to a JAASModule
	 */
	public static LoginContext loadCustomJAASModule(String jaasModuleName,String userName, String password) {
		logger.entering(CLASSNAME, "loadCustomJAASModule connName="+jaasModuleName+" user="+userName);
		LoginContext lc = null;	
		TestCallbackHandler tch = new TestCallbackHandler(userName,password);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Loading module: " + jaasModuleName);
		}
		try {
			// The JAAS login configuration entry is looked up by this name, so callers pass the
			// connection type as the entry name.
			lc = new LoginContext(jaasModuleName,tch);
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("trying to login");
				}
				lc.login();
			} 
			catch (CredentialExpiredException cee) {
				throw cee;
			}			
				
		} catch (LoginException le) {
			le.printStackTrace();
			// Any failure, including during construction, leaves the caller with null rather than
			// a half-initialised context.
			lc = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			lc = null;
		}
		
		logger.exiting(CLASSNAME,"loadCustomJAASModule");
		return lc;
	}
	
	public static void main(String[] args){
		System.out.println("Starting credentialservice inserting user");
	}
}
