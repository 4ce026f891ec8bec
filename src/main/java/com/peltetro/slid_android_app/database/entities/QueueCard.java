package com.peltetro.slid_android_app.database.entities;

/**
 * A queued operation on the user's own card, with its params string. Unset fields stay 0 or null.
 */
public class QueueCard {
	
	private int id_user;
	private int operation;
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
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
}
