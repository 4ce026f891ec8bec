/*
 * Asks the server to send its queued emails with a GET and returns the parsed response, or the
 * default one if the request throws.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;

import com.peltetro.slid_android_app.SlidProperties;

public class GenericController extends AbstractController {

	public GenericController(Context context) {
		super(context);
	}



	public SlidServerResponse flushEmailSpool() {

		String endpoint = "";
		
		// Unlike the other controllers, this URL skips CONTROLLERS_ENDPOINT and the locale and
		// goes straight from the host to /tools/sendemails.
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += "/tools/sendemails";

		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.getUrlJSON(endpoint);
		} catch (Exception e) {
		}
		return ssr;
	}
	
}
