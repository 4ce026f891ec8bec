/*
 * Posts event actions to the Slid server: fetching a user's events and recording a meet-up between
 * two users. Both methods build a locale-specific URL with the IDs as path segments and post an
 * empty body through postUrlJSON. If the call throws, they return the default response.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

/**
 * Class to post data on slid server
 */
public class EventsController extends AbstractController {
	private static String TAG = "EventsController";
	
	public EventsController(Context context) {
		super(context);
	}

	public SlidServerResponse syncEvents(int id_user) {
		
		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/eventssync/";
		// The user ID is the only input and goes in the path, so syncEvents(4) posts to
		// /eventssync/4.
		endpoint += id_user;
	
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}
		
		return ssr;
	}
	
	public SlidServerResponse eventMeetUp(int id_user, int id_user_him) {
		
		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/eventmeetup/";
		// The path keeps id_user before id_user_him, so 4 and 9 give /eventmeetup/4/9.
		endpoint += id_user + "/"+id_user_him;
	
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}
		
		return ssr;
	}

}
