package com.peltetro.slid_android_app.database.entities;

/**
 * A queued operation on one notification of the user, with its params string. Unset fields stay 0
 * or null.
 */
public class QueueNotifications {
	
	private int id_user;
	private int operation;
	private int id_notification;
	private String params;
	
	public int getId_user() {
		return id_user;
	}
	public void setId_user(int id_user) {
		this.id_user = id_user;
	}
	public int getOperation() {
		return operation;
	}
	public void setOperation(int operation) {
		this.operation = operation;
	}
	public int getId_notification() {
		return id_notification;
	}
	public void setId_notification(int id_notification) {
		this.id_notification = id_notification;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
}
