/*
 * Keeps the account's details and sync dates and persists them through GenericPersistentObject.
 * save serializes the whole object to a private file named after the simple class name,
 * "UserAccount", and read loads it back from that same name. read returns null when nothing has
 * been saved or the file cannot be read, so callers must handle a missing account.
 */
package com.peltetro.slid_android_app.database.entities;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

public class UserAccount extends GenericPersistentObject implements Serializable { 

	/**
	 * Fixed so that a file written earlier still deserializes after compatible changes to the
	 * class. Changing it makes old saved files unreadable, and read then returns null.
	 */
	private static final long serialVersionUID = 1L;
	
	private String userId;
	private String userBooking;
	private String userEmail;
	private String userPassword;   
	private String userSession;     
	private String userNew;
	private Date userSync;
	private Date notificationSync;
	private boolean userPrivate;
	private String idLinkedin;
	private String userHash;
	
	/**
	 * String fields start empty rather than null and userPrivate starts false, while the two Date
	 * fields stay null until set.
	 */
	public UserAccount() {
		userId = "";
		userBooking = "";
		userEmail = "";
		userPassword = "";
		userSession = "";
		userNew = "";
		userPrivate = false;
		idLinkedin = "";
		userHash = "";
	}
	
	public static UserAccount read(Context context) {
		// This name must equal getClass().getSimpleName() as used by save. Renaming the class
		// would change where save writes but not where this reads.
		String filename = "UserAccount";
		return (UserAccount)GenericPersistentObject.read(context, filename);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserBooking() {
		return userBooking;
	}

	public void setUserBooking(String userBooking) {
		this.userBooking = userBooking;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserSession() {
		return userSession;
	}

	public void setUserSession(String userSession) {
		this.userSession = userSession;
	}

	public String getUserNew() {
		return userNew;
	}

	public void setUserNew(String userNew) {
		this.userNew = userNew;
	}
	
	public Date getUserSync() {
		return userSync;
	}

	public void setUserSync(Date userSync) {
		this.userSync = userSync;
	}

	public Date getNotificationSync() {
		return notificationSync;
	}

	public void setNotificationSync(Date notificationSync) {
		this.notificationSync = notificationSync;
	}

	public boolean isUserPrivate() {
		return userPrivate;
	}

	public void setUserPrivate(boolean userPrivate) {
		this.userPrivate = userPrivate;
	}

	public String getIdLinkedin() {
		return idLinkedin;
	}

	public void setIdLinkedin(String idLinkedin) {
		this.idLinkedin = idLinkedin;
	}

	public String getUserHash() {
		return userHash;
	}

	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}
}
