/*
 * Wraps the server's notification, request and recommendation endpoints for the app, one method
 * per endpoint. Every action builds its address from the configured protocol, host, endpoint and
 * current locale plus a path with the ids. It then POSTs an empty body through a new ServerManager
 * bound to the controller's context. Each action returns the server's parsed JSON reply, or the
 * empty SlidServerResponse made up front if the call throws.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.net.Uri;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

public class NotificationsController extends AbstractController {

	private static String TAG = "NotificationsController";
	
    /**
     * super(context) runs before anything else, and every action later passes the inherited
     * this.context to ServerManager for cookies and session files.
     */
    public NotificationsController(Context context) {
    	
    	/* START INITIALIZATION */
    	
    	super(context);
	}
    
    /**
     * Uses POST even though it fetches; for id_user 42 the path ends in
     * "<locale>/get-notifications200/42".
     */
    public SlidServerResponse getNotificationsAction(int id_user) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/get-notifications200/" + id_user;
    	// An empty body makes postUrlJSON send a Content-Length of 0, so all data travels in the
    	// URL path.
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			// postUrlJSON builds its URL before its own try, so a malformed address throws here;
			// the catch then leaves ssr as the empty default.
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }
    	
		 
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    
    
    
    /**
     * Same request pattern with the "/updaterequests/" path and the user id as its only segment.
     */
    public SlidServerResponse updateRequestsNotificationsAction(int id_user) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/updaterequests/" + id_user;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    
    
    /**
     * All three ints become path segments in the given order, so (7, 1, 2) gives
     * ".../updaterecomendationnew/7/1/2"; swapping arguments changes the meaning on the server.
     */
    public SlidServerResponse updateRecomendationNewAction(int id_recomendation, int i_new, int i_type) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/updaterecomendationnew/" + id_recomendation + "/" + i_new + "/" + i_type;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    
    /**
     * The first parameter, though named id_recomendation, fills the id slot of the
     * "/updatenotificationnew/" path, followed by i_new and i_type.
     */
    public SlidServerResponse updateNotificationNewAction(int id_recomendation, int i_new, int i_type) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/updatenotificationnew/" + id_recomendation + "/" + i_new + "/" + i_type;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    
    
    /**
     * Targets a request by its own id, not a user id, via "/deleterequest/".
     */
    public SlidServerResponse deleteRequestsNotificationsAction(int id_request) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/deleterequest/" + id_request;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    /**
     * Targets the "/deleterecomendation/" path.
     */
    public SlidServerResponse deleteRecomendationNotificationsAction(int id_recomendation) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/deleterecomendation/" + id_recomendation;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    /**
     * Differs from deleteRecomendationNotificationsAction only by the "m" on the path segment,
     * "/deleterecomendationm/"; the two are separate server routes.
     */
    public SlidServerResponse deleteRecomendationmNotificationsAction(int id_recomendation) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/deleterecomendationm/" + id_recomendation;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    /**
     * Deletes one notification by id through "/deletenotification/".
     */
    public SlidServerResponse deleteNotificationAction(int id_notification) {
    	
    	/* START INITIALIZATION */
    	
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/deletenotification/" + id_notification;
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
    
    
    /**
     * Ids form path segments, while who, type, city and job go in the query string.
     */
    public SlidServerResponse addNotificationAction(int id_user_from, int id_user_to, int id_user_who, int type, String job, String city) {
    	
    	/* START INITIALIZATION */
    	String str_user_who="";
    			
    	// A zero id means no third user: the query then carries an empty value, as in
    	// "?who=&type=3".
    	if (id_user_who != 0) {
    		str_user_who = String.valueOf(id_user_who);
    	}
    	
    	// Only city and job are free text, so only they pass through Uri.encode; "San José"
    	// becomes "San%20Jos%C3%A9", which keeps spaces and "&" from breaking the query.
    	String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale() + "/addnotification/" + id_user_from + "/" + id_user_to+ "?who=" + str_user_who + "&type=" + type + "&city=" + Uri.encode(city) + "&job=" + Uri.encode(job);
    	String params = "";
    	ServerManager sm = new ServerManager(this.context);
    	SlidServerResponse ssr = new SlidServerResponse();
    	
    	
    	/* START ACTION */
    	
    	try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) { }   	 
    	
    	
    	
    	/* RESPONSE */
    	
    	return ssr;
    }
}
