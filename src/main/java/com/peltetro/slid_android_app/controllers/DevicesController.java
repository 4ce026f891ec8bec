/*
 * Registers and removes a user's device token with the Slid server. Both methods build a
 * locale-specific URL with the user ID and type as path segments and the token as a query
 * parameter. They then post an empty body through postUrlJSON and drop any exception, so the
 * default response is returned.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.util.Log;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

/**
 * Class to post data on slid server
 */
public class DevicesController extends AbstractController {
	private static String TAG = "NotificationsController";
	
	public DevicesController(Context context) {
		super(context);
	}

	public SlidServerResponse syncDevice(int id_user,int type,String token) {
		
		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/adddevice/";
		// For user 7, type 2 and token abc the tail is /adddevice/7/2?token=abc, with the token
		// appended exactly as given.
		endpoint += id_user + "/" + type + "?token="+token;
	
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}
		
		// Logs the response both when the post succeeded and when the default object was kept.
		Log.d(TAG, ssr.toString());
		return ssr;
	}

	public SlidServerResponse deleteDevice(int id_user,int type,String token) {

		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/deletedevice/";
		// Builds the same shape of URL as syncDevice, so removal matches on user ID, type and
		// token together.
		endpoint += id_user + "/" + type + "?token="+token;

		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;
	}
}
