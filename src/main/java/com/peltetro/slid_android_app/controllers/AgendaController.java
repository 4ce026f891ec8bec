/*
 * Sends contact-agenda actions for a pair of users to the Slid server: requests with comments,
 * recommendations, sync state, notes and favorite status. Each method builds a URL from the
 * SlidProperties protocol, host and controller path plus the SlidUtils locale, then appends an
 * action path and, where used, IDs or a query string. It posts through a new ServerManager with
 * postUrlJSON and returns the parsed SlidServerResponse. Any exception during the post is dropped,
 * so the caller then gets the default SlidServerResponse created before the try block.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

public class AgendaController extends AbstractController{
	
	public AgendaController(Context context) {
		super(context);
	}

	/**
	 * Sends the sender and receiver IDs plus free-text comments as a form-style body, and only
	 * comments is URI-encoded because the IDs are ints. For from 3, to 8 and comments "hi there"
	 * the body is from=3&to=8&comments=hi%20there.
	 */
	public SlidServerResponse addRequestAction(int id_user,int id_user_him,String comments) {
		String endpoint = "";
		String params = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/adduserrequestcomments";
		
		params += "from="+id_user+"";
		params += "&to="+id_user_him+"";
		params += "&comments=" + Uri.encode(comments);
		
		ServerManager sm = new ServerManager(context);
		
		// Default result kept when postUrlJSON throws, so a failed post returns this instance
		// instead of passing the exception on.
		SlidServerResponse ssr = new SlidServerResponse();
		
		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}
			
		return ssr;
	}
	
	/**
	 * The IDs go in the path rather than the body. For 1, 2 and 3 the path ends in
	 * /addrecomendationwithcomments/1/2/3, and the body carries only the encoded comments.
	 */
	public SlidServerResponse addRecommendationAction(int id_user,int id_userto,int id_userwho,String comments) {
		String endpoint = "";
		String params = "";

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/addrecomendationwithcomments/";
		endpoint += id_user + "/"+id_userto+"/"+id_userwho;
		
		params += "comments=" + Uri.encode(comments);

		ServerManager sm = new ServerManager(context);
		SlidServerResponse ssr = new SlidServerResponse();

		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {

		}
		return ssr;
	}

	public SlidServerResponse updateSync(int id_user, int id_user_him, int sync, int ref) {
		String endpoint = "";
		
		final TelephonyManager tm =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // If getDeviceId returns null, or the phone-state permission is refused, string
        // concatenation puts the literal text "null" into the query.
        String device_id = null;
        try {
            device_id = tm.getDeviceId();
        } catch (SecurityException e) {
        }

		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/updatesync/";
		// The sync value is a path segment and the rest goes in the query. For sync 1, users 5 and
		// 9 and ref 2 the tail is /updatesync/1?from=5&to=9&ref=2&device= followed by the device
		// ID, while the POST body stays empty.
		endpoint += sync + "?from="+id_user+"&to="+id_user_him + "&ref="+ref+"&device="+device_id;
		
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		String params = "";
		
		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;
	}

	public SlidServerResponse updateNote(int id_user, int id_user_him, String note) {
		String endpoint = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/updatenote/";
		endpoint += id_user + "/" + id_user_him;
		
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		// The note is posted as the whole body exactly as given, with no key name and no encoding.
		String params = note;
		
		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;
	}

	public SlidServerResponse updateFavorite(int id_user, int id_user_him, String favorite_status) {
		String endpoint = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/updatefavorite/";
		// favorite_status is appended as a raw path segment with no encoding, so the caller must
		// pass URL-safe text.
		endpoint += id_user + "/" + id_user_him+"/"+favorite_status;
		
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();

		String params = "";
		
		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;
	}
	
}
