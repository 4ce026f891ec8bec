/*
 * Client-side wrappers for the server's location, request, contact and card actions. Each public
 * method builds a URL from the protocol, host, endpoint base and current locale plus an action
 * path, creates a new ServerManager on the inherited context, and posts a body through
 * postUrlJSON. No state is kept between calls, so the methods can be called in any order.
 * Exceptions from the request are caught, and the caller gets an empty SlidServerResponse with
 * status -1 and null data, so callers must check getStatus rather than expect an exception. The
 * one exception is sendEmail, which returns null instead.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class SlidController extends AbstractController {
  
  private final String TAG = "SlidController";
  
  public SlidController(Context ctx) {
    super(ctx);
  }
  
  /**
   * Updates current logged user's location
   * @param id_user
   * @param latitude
   * @param longitude
   * @return 
   */
  public SlidServerResponse updateLocation(int id_user, double latitude, double longitude) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/updatelocation")
    .toString();
    
    // The form body is built by plain concatenation with no encoding: id 5 at 40.4, -3.7 gives
    // "id=5&latitude=40.4&longitude=-3.7". Double.toString switches to E notation below 0.001 in
    // magnitude, so 0.0001 is sent as 1.0E-4.
    String params = "id="+id_user+"&latitude="+latitude+"&longitude="+longitude;
    ServerManager sm = new ServerManager(context);
    // This pre-built empty response is what the caller receives if postUrlJSON throws; a call that
    // does not throw replaces it with whatever ServerManager returns.
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
  }
  
  /**
   * aroundmeAction
   * @param id_user
   * @return 
   */
  public SlidServerResponse aroundMeAction(int id_user) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/aroundme")
    .toString();
    
    String params = "id="+id_user;
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
  }
  
  /**
   * addRequestAction (same as sendRequestAction)
   * @param id_user
   * @return 
   */
  public SlidServerResponse addRequestAction(int id_user, ArrayList<Integer> ids) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addrequest/")
    .append(id_user)
    .toString();
    
    // The user id travels in the path and the ids travel as a JSON array body, so [3, 7] is sent
    // as "[3,7]" and an empty list as "[]". The URL and body are identical to sendRequestAction.
    JSONArray jsonData = new JSONArray(ids);
    String body = jsonData.toString();
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, body);
    } catch (Exception e) {
      
    }
    
    return ssr;
  }
  
  /**
	 * Add SLID action
	 * @return server response
	 */
	public SlidServerResponse addSlidAction(int id_user, int id_user_him) {
    // The trailing /1 here and /0 in bookingSlidsAction are the only URL difference between the
    // two addslid calls. sendSlids builds exactly this URL with the same empty body.
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addslid/")
    .append(id_user)
    .append("/")
    .append(id_user_him)
    .append("/1")
    .toString();
    
    String params = "";

    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * Booking SLID action
	 * @return server response
	 */
	public SlidServerResponse bookingSlidsAction(int id_user, int id_user_him, String bidirectional) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addslid/")
    .append(id_user)
    .append("/")
    .append(id_user_him)
    .append("/0")
    .toString();
    
    String body = "bidirectional=false";
    // Only the exact text "true" sends true, so "True" or "yes" send bidirectional=false. A null
    // argument throws NullPointerException here, outside the try block, so it reaches the caller.
    if(bidirectional.equals("true")) {
      body = "bidirectional=true";
    }
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, body);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * Delete SLID action
	 * @return server response
	 */
	public SlidServerResponse deleteSlidAction(int id_user, int id_user_him) {	  
	  String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/deleteslid/")
    .append(id_user)
    .append("/")
    .append(id_user_him)
    .toString();
	  
    String params = "";
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      // Unlike the sibling methods, a failure here prints its stack trace to the standard error
      // stream before the empty default response is returned.
      e.printStackTrace();
    }
    
    return ssr;
	}
	
	/**
	 * Get SLID Contacts action
	 * @return server response
	 */
	public SlidServerResponse getSlidContactsAction(int id_user) {
	  
	  String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/getslid/")
    .append(id_user)
    .toString();
    
    String params = "";
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * getSlidSync
	 * @return server response
	 */
	public SlidServerResponse getSlidSyncAction(int id_user) {
    // getDeviceId needs the phone-state permission to be granted. Without it the id is sent as
    // unknown, as a null id is.
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The id stays null when the permission is missing, and StringBuilder.append then writes the
    // four letters null into the query, for example "getslidsync/12?device=null&version=200".
    String deviceId = null;
    try {
      deviceId = tm.getDeviceId();
    } catch (SecurityException e) {
    }
	  
	  // The device id and the fixed version go in the query string of a POST whose body is empty,
	  // and the id is appended without URL encoding.
	  String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/getslidsync/")
    .append(id_user)
    .append("?device=")
    .append(deviceId)
    .append("&version=200")
    .toString();
    
    String params = "";
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * Posts the ids as a JSON array body, as addRequestAction does, but to the getrequest path.
	 */
	public SlidServerResponse getRequestAction(int id_user, ArrayList<Integer> ids) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/getrequest/")
    .append(id_user)
    .toString();
    
    JSONArray jsonData = new JSONArray(ids);
    String body = jsonData.toString();
	  
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, body);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * sendRequestAction
	 * @return server response
	 */
	public SlidServerResponse sendRequestAction(int id_user, ArrayList<Integer> ids) {
	  
	  String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addrequest/")
    .append(id_user)
    .toString();
	  
    JSONArray jsonData = new JSONArray(ids);
    String body = jsonData.toString();
	  
	  ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, body);
    } catch (Exception e) {
      
    }
    
    return ssr;
	}
	
	/**
	 * sendSlids
	 * @return server response
	 */
	public SlidServerResponse sendSlids(int id_user, int id_user_him) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addslid/")
    .append(id_user)
    .append("/")
    .append(id_user_him)
    .append("/1")
    .toString();
    
    String params = "";
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    // Prints the raw JSON of the response through toString. This prints "{}" when the request
    // threw and the default response is returned.
    System.out.println(ssr);
    return ssr;
	}
	
	/**
	 * addSlidCollection
	 * @return server response
	 */
	public SlidServerResponse addSlidCollection(int id_user, int id_user_him) {
    // Same shape as addSlidAction but on the addslidcollection path, and the response is also
    // printed to standard output before returning.
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/addslidcollection/")
    .append(id_user)
    .append("/")
    .append(id_user_him)
    .append("/1")
    .toString();
	  
    String params = "";
    ServerManager sm = new ServerManager(context);
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    System.out.println(ssr);
    return ssr;
	}
	
	/**
   * Send Slid card by email
   * @param id_user
   * @return 
   */
  
  public SlidServerResponse sendEmail(int id_user, String emails) {
    // Starts null and, unlike the other methods, stays null on any failure, including an encoding
    // error, so callers must null-check the result.
    SlidServerResponse response=null;
    try {
      String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
      .append(SlidProperties.CONTROLLERS_HOST)
      .append(SlidProperties.CONTROLLERS_ENDPOINT)
      .append(SlidUtils.getLocale())
      .append("/sendcardbyemail/")
      .append(id_user)
      .append("/")
      .append(URLEncoder.encode(emails,"utf-8"))
      .toString();
      
      Log.d(TAG, "Endpoint: " + endpoint);
      
      String params = "";
      ServerManager sm = new ServerManager(context);
      response = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
    }
    return response;
  }
}
