/*
 * Client-side account actions. There is login with email and password, booking that adds a name,
 * signup and recovery steps that each send an id and a code, a recovery request by email, and a
 * LinkedIn call. Each method builds a URL from the protocol, host, endpoint base, current locale
 * and an action path, then sends Uri-encoded form fields through a fresh ServerManager on the
 * inherited context. Exceptions are swallowed and an empty SlidServerResponse with status -1 is
 * returned, so callers judge success by the status. The methods share no state and can be called
 * in any order.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.net.Uri;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

public class WelcomeController extends AbstractController  {
  private static final String TAG = "WelcomeController";
  
  public WelcomeController(Context ctx){
    super(ctx);
  }
  
  /**
   * Login action
   * Executes login action on the server
   * @param email
   * @param password
   * @return server response
   */
  public SlidServerResponse loginAction(String email, String password) {
    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
    .append(SlidProperties.CONTROLLERS_HOST)
    .append(SlidProperties.CONTROLLERS_ENDPOINT)
    .append(SlidUtils.getLocale())
    .append("/login")
    .toString();
    
    String params = "email="+Uri.encode(email)+"&password="+Uri.encode(password);
    ServerManager sm = new ServerManager(context);
    // This default response is returned untouched if postUrlJSON throws, leaving status -1, empty
    // error fields and null data.
    SlidServerResponse ssr = new SlidServerResponse();
    try {
      ssr = sm.postUrlJSON(endpoint, params);
    } catch (Exception e) {
      
    }
    
    return ssr;
  }
  
  public SlidServerResponse bookingAction(String name, String email, String password) {
	    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
	    .append(SlidProperties.CONTROLLERS_HOST)
	    .append(SlidProperties.CONTROLLERS_ENDPOINT)
	    .append(SlidUtils.getLocale())
	    .append("/booking")
	    .toString();
	    
	    // The field order differs from loginAction, with the name added last, and spaces in a name
	    // are sent as %20.
	    String params = "email="+Uri.encode(email)+"&password="+Uri.encode(password)+"&name="+Uri.encode(name);
	    ServerManager sm = new ServerManager(context);
	    SlidServerResponse ssr = new SlidServerResponse();
	    try {
	      ssr = sm.postUrlJSON(endpoint, params);
	    } catch (Exception e) {
	      
	    }
	    
	    return ssr;
	  }
  
  public SlidServerResponse signupAction(String id_booking, String code) {
	    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
	    .append(SlidProperties.CONTROLLERS_HOST)
	    .append(SlidProperties.CONTROLLERS_ENDPOINT)
	    .append(SlidUtils.getLocale())
	    .append("/signup")
	    .toString();
	    
	    // Sends the same id and code fields as getrecoverPasswordAction; only the path, signup
	    // versus getrecover, differs.
	    String params = "id="+Uri.encode(id_booking)+"&code="+Uri.encode(code);
	    ServerManager sm = new ServerManager(context);
	    SlidServerResponse ssr = new SlidServerResponse();
	    try {
	      ssr = sm.postUrlJSON(endpoint, params);
	    } catch (Exception e) {
	      
	    }
	    
	    return ssr;
	  }
  
  public SlidServerResponse recoverPasswordAction(String email) {
	    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
	    .append(SlidProperties.CONTROLLERS_HOST)
	    .append(SlidProperties.CONTROLLERS_ENDPOINT)
	    .append(SlidUtils.getLocale())
	    .append("/sendrecover")
	    .toString();
	    
	    String params = "email="+Uri.encode(email);
	    ServerManager sm = new ServerManager(context);
	    SlidServerResponse ssr = new SlidServerResponse();
	    try {
	      ssr = sm.postUrlJSON(endpoint, params);
	    } catch (Exception e) {
	      
	    }
	    
	    return ssr;
	  }
  
  public SlidServerResponse getrecoverPasswordAction(String id_booking, String code) {
	    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
	    .append(SlidProperties.CONTROLLERS_HOST)
	    .append(SlidProperties.CONTROLLERS_ENDPOINT)
	    .append(SlidUtils.getLocale())
	    .append("/getrecover")
	    .toString();
	    
	    String params = "id="+Uri.encode(id_booking)+"&code="+Uri.encode(code);
	    ServerManager sm = new ServerManager(context);
	    SlidServerResponse ssr = new SlidServerResponse();
	    try {
	      ssr = sm.postUrlJSON(endpoint, params);
	    } catch (Exception e) {
	      
	    }
	    
	    return ssr;
	  }
  
  /**
   * A GET that takes no parameters. The server response is parsed the same way as the POST
   * actions.
   */
  public SlidServerResponse loginWithLinkedInAction() {
	    String endpoint = new StringBuilder(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL)
	    .append(SlidProperties.CONTROLLERS_HOST)
	    .append(SlidProperties.CONTROLLERS_ENDPOINT)
	    .append(SlidUtils.getLocale())
	    .append("/linkedin")
	    .toString();
	    
	    ServerManager sm = new ServerManager(context);
	    SlidServerResponse ssr = new SlidServerResponse();
	    try {
	      // Uses getUrlJSON with no body, while every other method here posts through postUrlJSON.
	      ssr = sm.getUrlJSON(endpoint);
	    } catch (Exception e) {
	      
	    }
	    
	    return ssr;
	  }
}
