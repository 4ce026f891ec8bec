package com.peltetro.slid_android_app.database.entities;

/**
 * A queued operation on one contact of the user, with its params string and code. Unset fields
 * stay 0 or null.
 */
public class QueueAgenda {
	
	private int id_user;
	private int id_user_him;
	private int operation;
	private String params;
	private int code;
	
	public int getId_user() {
		return id_user;
	}
	public void setId_user(int id_user) {
		this.id_user = id_user;
	}
	public int getId_user_him() {
		return id_user_him;
	}
	public void setId_user_him(int id_user_him) {
		this.id_user_him = id_user_him;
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
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
}
