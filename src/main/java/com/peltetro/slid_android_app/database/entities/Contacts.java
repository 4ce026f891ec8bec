/*
 * Holds one contact as a plain bean, with a getter and setter per field that store or return the
 * value as given, without checks. Besides the accessors, getContactFields turns the filled-in
 * contact channels into a list of Field objects, each pairing a Field id constant with the value.
 * toString gives the full name in lower case. Most fields start at Java defaults (0 or null). The
 * constructor sets company and job to empty strings and the three location values to null.
 */
package com.peltetro.slid_android_app.database.entities;

import java.util.ArrayList;

public class Contacts {

	private int id_user;
	private int id_user_him;
	private String id_linkedin;
	private String t_name;
	private String t_surname;
	private String t_fullname;

	private int i_type;
	private int i_cards;
	private int i_agendaref;
	private long d_birthday;
	private int i_recommend;
	private int i_favorite_status;
	private int b_selected;
	private int b_slid;
	private int i_linkedin_status;


	/**
	 * Raw image bytes. The getters and setters pass the array reference through, so a caller that
	 * changes the array also changes what this object holds.
	 */
	private byte[] o_logo;
	private byte[] o_avatar;

	private String t_homephone;
	private String t_mobilephone;

	private String t_email;
	/**
	 * Company and job start as empty strings rather than null, both here and in the constructor,
	 * but a setter can still put null back.
	 */
	private String t_company = "";
	private String t_job = "";
	private String t_website;
	private String t_department;
	private String t_address;
	private String t_city;
	private String t_country;
	private String t_linkedin, t_twitter;
	private String t_note;
	private String t_notes;
	private String t_facebook;
	private String t_dribble;
	private String t_instagram;
	//JSON ARRAY
	private String t_order;
	private int b_private;
	private int b_hasLogo, b_hasBg;
	private String t_skype;
	private String t_video;
	private String t_linkedinimage;
	/**
	 * Latitude, longitude and the location date are boxed Double and Long so that null can mean no
	 * location recorded, which a primitive 0 could not express.
	 */
	private Double d_latitude;
	private Double d_longitude;
    private String t_image_cache;

	private Long dt_location_date;

	public Contacts() {
		d_latitude = null;
		d_longitude = null;
		dt_location_date = null;
		t_company = "";
		t_job = "";
	}

	public int getI_favorite_status() {
		return i_favorite_status;
	}

	public void setI_favorite_status(int i_favorite_status) {
		this.i_favorite_status = i_favorite_status;
	}

	public int getB_selected() {
		return b_selected;
	}

	public void setB_selected(int b_selected) {
		this.b_selected = b_selected;
	}

	public int getB_slid() {
		return b_slid;
	}

	public void setB_slid(int b_slid) {
		this.b_slid = b_slid;
	}

	/**
	 * Unlike the location date, the birthday is a primitive long, so an unset birthday reads as 0
	 * rather than null.
	 */
	public long getD_birthday() {
		return d_birthday;
	}

	public void setD_birthday(long d_birthday) {
		this.d_birthday = d_birthday;
	}

	public int getI_agendaref() {
		return i_agendaref;
	}

	public void setI_agendaref(int i_agendaref) {
		this.i_agendaref = i_agendaref;
	}

	public int getI_cards() {
		return i_cards;
	}

	public void setI_cards(int i_cards) {
		this.i_cards = i_cards;
	}

	public int getI_recommend() {
		return i_recommend;
	}

	public void setI_recommend(int i_recommend) {
		this.i_recommend = i_recommend;
	}

	public int getI_type() {
		return i_type;
	}

	public void setI_type(int i_type) {
		this.i_type = i_type;
	}

	public String getId_linkedin() {
		return id_linkedin;
	}

	public void setId_linkedin(String id_linkedin) {
		this.id_linkedin = id_linkedin;
	}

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

	public byte[] getO_avatar() {
		return o_avatar;
	}

	public void setO_avatar(byte[] o_avatar) {
		this.o_avatar = o_avatar;
	}

	public byte[] getO_logo() {
		return o_logo;
	}

	public void setO_logo(byte[] o_logo) {
		this.o_logo = o_logo;
	}

	public String getT_address() {
		return t_address;
	}

	public void setT_address(String t_address) {
		this.t_address = t_address;
	}

	public String getT_city() {
		return t_city;
	}

	public void setT_city(String t_city) {
		this.t_city = t_city;
	}

	public String getT_company() {
		return t_company;
	}

	public void setT_company(String t_company) {
		this.t_company = t_company;
	}

	public String getT_country() {
		return t_country;
	}

	public void setT_country(String t_country) {
		this.t_country = t_country;
	}

	public String getT_department() {
		return t_department;
	}

	public void setT_department(String t_department) {
		this.t_department = t_department;
	}

	public String getT_dribble() {
		return t_dribble;
	}

	public void setT_dribble(String t_dribble) {
		this.t_dribble = t_dribble;
	}

	public String getT_email() {
		return t_email;
	}

	public void setT_email(String t_email) {
		this.t_email = t_email;
	}

	public String getT_facebook() {
		return t_facebook;
	}

	public void setT_facebook(String t_facebook) {
		this.t_facebook = t_facebook;
	}

	public String getT_fullname() {
		return t_fullname;
	}

	public void setT_fullname(String t_fullname) {
		this.t_fullname = t_fullname;
	}

	public String getT_homephone() {
		return t_homephone;
	}

	public void setT_homephone(String t_homephone) {
		this.t_homephone = t_homephone;
	}

	public String getT_instagram() {
		return t_instagram;
	}

	public void setT_instagram(String t_instagram) {
		this.t_instagram = t_instagram;
	}

	public String getT_job() {
		return t_job;
	}

	public void setT_job(String t_job) {
		this.t_job = t_job;
	}

	public String getT_linkedin() {
		return t_linkedin;
	}

	public void setT_linkedin(String t_linkedin) {
		this.t_linkedin = t_linkedin;
	}

	public String getT_linkedinimage() {
		return t_linkedinimage;
	}

	public void setT_linkedinimage(String t_linkedinimage) {
		this.t_linkedinimage = t_linkedinimage;
	}

	public String getT_mobilephone() {
		return t_mobilephone;
	}

	public void setT_mobilephone(String t_mobilephone) {
		this.t_mobilephone = t_mobilephone;
	}

	public String getT_name() {
		return t_name;
	}

	public void setT_name(String t_name) {
		this.t_name = t_name;
	}

	public String getT_note() {
		return t_note;
	}

	public void setT_note(String t_note) {
		this.t_note = t_note;
	}

	public String getT_notes() {
		return t_notes;
	}

	public void setT_notes(String t_notes) {
		this.t_notes = t_notes;
	}

	public String getT_order() {
		return t_order;
	}

	public void setT_order(String t_order) {
		this.t_order = t_order;
	}

	public String getT_surname() {
		return t_surname;
	}

	public void setT_surname(String t_surname) {
		this.t_surname = t_surname;
	}

	public String getT_twitter() {
		return t_twitter;
	}

	public void setT_twitter(String t_twitter) {
		this.t_twitter = t_twitter;
	}

	public String getT_website() {
		return t_website;
	}

	public void setT_website(String t_website) {
		this.t_website = t_website;
	}

	/**
	 * Lower-cases the full name, or returns an empty string when it is null; for example a full
	 * name of "Abc Def" yields "abc def". toLowerCase is called without a locale, so the result
	 * follows the device's default locale.
	 */
	public String toString() {
		return t_fullname == null ? "" : t_fullname.toLowerCase();
	}

	public int getB_private() {
		return b_private;
	}

	public void setB_private(int b_private) {
		this.b_private = b_private;
	}

	public int getB_hasLogo() {
		return b_hasLogo;
	}

	public void setB_hasLogo(int b_hasLogo) {
		this.b_hasLogo = b_hasLogo;
	}

	public int getB_hasBg() {
		return b_hasBg;
	}

	public void setB_hasBg(int b_hasBg) {
		this.b_hasBg = b_hasBg;
	}

	public String getT_skype() {
		return t_skype;
	}

	public void setT_skype(String t_skype) {
		this.t_skype = t_skype;
	}

	public String getT_video() {
		return t_video;
	}

	public void setT_video(String t_video) {
		this.t_video = t_video;
	}

	/**
	 * Builds a new list on each call. It adds one Field per channel that is neither null nor the
	 * empty string, in a fixed order: home phone, mobile, email, website, LinkedIn, Twitter,
	 * Skype. A string of only spaces counts as filled in and is added. Address, Facebook,
	 * Instagram and the other text fields are not included.
	 */
	public ArrayList<Field> getContactFields(){
		ArrayList<Field> fields = new ArrayList<Field>();

		if (t_homephone != null && !t_homephone.equals("")) {
			fields.add(new Field(Field.FIELD_PHONE, t_homephone));
		}

		// A mobile number yields three entries that share the same value, for calling, SMS and
		// WhatsApp. For example, a contact with only a mobile number and an email gets four
		// fields, in the order MOBILE, SMS, WHATSAPP, EMAIL.
		if (t_mobilephone != null && !t_mobilephone.equals("")) {
			fields.add(new Field(Field.FIELD_MOBILE, t_mobilephone));
			fields.add(new Field(Field.FIELD_SMS, t_mobilephone));
			fields.add(new Field(Field.FIELD_WHATSAPP, t_mobilephone));
		}

		if (t_email != null && !t_email.equals("")) {
			fields.add(new Field(Field.FIELD_EMAIL, t_email));
		}

		if (t_website != null && !t_website.equals("")) {
			fields.add(new Field(Field.FIELD_WEBSITE, t_website));
		}

		if (t_linkedin != null && !t_linkedin.equals("")) {
			fields.add(new Field(Field.FIELD_LINKEDIN, t_linkedin));
		}

		if (t_twitter != null && !t_twitter.equals("")) {
			fields.add(new Field(Field.FIELD_TWITTER, t_twitter));
		}

		if (t_skype != null && !t_skype.equals("")) {
			fields.add(new Field(Field.FIELD_SKYPE, t_skype));
		}

		// The list is empty when no listed channel is filled in; it is never null.
		return fields;
	}

	public int getI_linkedin_status() {
		return i_linkedin_status;
	}

	public void setI_linkedin_status(int i_linkedin_status) {
		this.i_linkedin_status = i_linkedin_status;
	}

	public Double getD_latitude() {
		return d_latitude;
	}

	public void setD_latitude(Double d_latitude) {
		this.d_latitude = d_latitude;
	}

	public Double getD_longitude() {
		return d_longitude;
	}

	public void setD_longitude(Double d_longitude) {
		this.d_longitude = d_longitude;
	}

	public Long getDt_location_date() {
		return dt_location_date;
	}

	public void setDt_location_date(Long dt_location_date) {
		this.dt_location_date = dt_location_date;
	}

    public String getT_image_cache() {
        return t_image_cache;
    }

    public void setT_image_cache(String t_image_cache) {
        this.t_image_cache = t_image_cache;
    }
}
