/*
 * Plain holder for one notification record, with a getter and setter per field and no logic. There
 * is no constructor, so numeric fields start at 0 and strings at null until set. d_date is a long
 * and b_new an int, and both are stored exactly as passed.
 */
package com.peltetro.slid_android_app.database.entities;

public class Notifications {
	private int id_notification;
	private int b_new;
	private long d_date;
	private int i_type;
	private String t_job;
	private String t_city;
	private int id_user;
	/**
	 * Three distinct user ids are kept side by side; nothing in this class relates them to one
	 * another.
	 */
	private int id_user_from;
	private int id_user_who;
	private String t_comments;
	
	public int getB_new() {
		return b_new;
	}
	public void setB_new(int b_new) {
		this.b_new = b_new;
	}
	public long getD_date() {
		return d_date;
	}
	public void setD_date(long d_date) {
		this.d_date = d_date;
	}
	public int getI_type() {
		return i_type;
	}
	public void setI_type(int i_type) {
		this.i_type = i_type;
	}
	public int getId_notification() {
		return id_notification;
	}
	public void setId_notification(int id_notification) {
		this.id_notification = id_notification;
	}
	public int getId_user() {
		return id_user;
	}
	public void setId_user(int id_user) {
		this.id_user = id_user;
	}
	public int getId_user_from() {
		return id_user_from;
	}
	public void setId_user_from(int id_user_from) {
		this.id_user_from = id_user_from;
	}
	public int getId_user_who() {
		return id_user_who;
	}
	public void setId_user_who(int id_user_who) {
		this.id_user_who = id_user_who;
	}
	public String getT_city() {
		return t_city;
	}
	public void setT_city(String t_city) {
		this.t_city = t_city;
	}
	public String getT_job() {
		return t_job;
	}
	public void setT_job(String t_job) {
		this.t_job = t_job;
	}
	public String getT_comments() {
		return t_comments;
	}
	public void setT_comments(String t_comments) {
		this.t_comments = t_comments;
	}
}
