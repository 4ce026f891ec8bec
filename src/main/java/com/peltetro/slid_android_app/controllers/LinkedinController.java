/*
 * Calls LinkedIn-related server actions: a GET to connect and a POST that asks another user by
 * email. Each method builds its URL from SlidProperties, the locale and an action path. Each drops
 * exceptions, so the default SlidServerResponse is returned on failure.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

public class LinkedinController extends AbstractController {
	
	private final static String TAG = "LinkedinController";
	
	public LinkedinController(Context context) {
		super(context);
	}

	/**
	 * Takes no user ID: the request is a plain GET to /connecttolinkedin, and the parsed JSON
	 * comes back as the response.
	 */
	public SlidServerResponse linkedinConnectAction(){
		String endpoint = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/connecttolinkedin";
		
		ServerManager sm = new ServerManager(context);
		SlidServerResponse ssr = new SlidServerResponse();
		
		try {
			ssr = sm.getUrlJSON(endpoint);
		} catch (Exception e) {
		}
		
		return ssr;
	}
	
	public SlidServerResponse linkedinRequestByEmailAction(int id_user_him) {
		
		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/requesttolinkedinbyemail";

		// The target user's ID is the only body field, so an id_user_him of 12 sends id=12.
		params += "id=" + id_user_him;
		
		// Cliente
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;

	}
}
