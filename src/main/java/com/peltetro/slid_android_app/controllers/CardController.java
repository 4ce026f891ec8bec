/*
 * Syncs the local user's card with the Slid server: profile fields, images and the private flag.
 * Methods read the user's ID and profile from UserDataSource, build a URL from the SlidProperties
 * protocol, host and controller path plus the SlidUtils locale, and call a new ServerManager.
 * Profile and privacy updates post form-style bodies through postUrlJSON, image upload sends raw
 * bytes with postFile, and image fetch uses getUrl. Exceptions from the server call are dropped,
 * so methods return their default SlidServerResponse, or null bytes in the case of getImageAction.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.net.Uri;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.database.datasource.UserDataSource;
import com.peltetro.slid_android_app.util.SlidUtils;

public class CardController extends AbstractController{
	private final static String TAG = "CardController";
	
	public CardController(Context context) {
		super(context);
	}

	/**
	 * The Context argument feeds UserDataSource, while ServerManager uses the field set in the
	 * constructor, so the two contexts may differ.
	 */
	public SlidServerResponse syncAction(Context context) {
		String endpoint = "";
		String body = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/cardsync";
		
		ServerManager sm = new ServerManager(this.context);
		SlidServerResponse ssr = new SlidServerResponse();
		UserDataSource uds = new UserDataSource(context);
		
		// Builds the form body field by field. Every value goes through Uri.encode so that spaces,
		// ampersands and equals signs in profile text cannot split fields; for example, a name of
		// "Ann & Co" becomes name=Ann%20%26%20Co.
		body += "id=";
		body += Uri.encode(uds.getUserAccount().getUserId());
		body += "&name=";
		body += Uri.encode(uds.getUserProfile().getUserName());
		body += "&phone=";
		body += Uri.encode(uds.getUserProfile().getUserPhone());
		body += "&mobile=";
		body += Uri.encode(uds.getUserProfile().getUserMobile());
		body += "&email=";
		body += Uri.encode(uds.getUserProfile().getUserEmailProfile());
		body += "&website=";
		body += Uri.encode(uds.getUserProfile().getUserWebsite());
		body += "&address=";
		body += Uri.encode(uds.getUserProfile().getUserAddress());
		body += "&linkedin=";
		body += Uri.encode(uds.getUserProfile().getUserLinkedIn());
		body += "&facebook=";
		body += Uri.encode(uds.getUserProfile().getUserFacebook());
		body += "&twitter=";
		body += Uri.encode(uds.getUserProfile().getUserTwitter());
		body += "&instagram=";
		body += Uri.encode(uds.getUserProfile().getUserInstagram());
		body += "&position=";
		body += Uri.encode(uds.getUserProfile().getUserPosition());
		body += "&company=";
		body += Uri.encode(uds.getUserProfile().getUserCompany());
		body += "&city=";
		body += Uri.encode(uds.getUserProfile().getUserCity());
		body += "&about=";
		body += Uri.encode(uds.getUserProfile().getUserAbout());
		body += "&skype=";
		body += Uri.encode(uds.getUserProfile().getUserSkype());
		body += "&video=";
		body += Uri.encode(uds.getUserProfile().getUserVideo());
		body += "&order=";
		// UserDataSource first flattens the field order to a single string, and that string is
		// then encoded, so the server receives it as one order parameter.
		body += Uri.encode(uds.serializeProfileUserFieldPosition(uds.getUserProfile().getUserFieldPosition()));
		
		try {
			ssr = sm.postUrlJSON(endpoint,body);
		} catch (Exception e) {
		}

		return ssr;
	}

	public SlidServerResponse syncOrderAction() {
		String endpoint = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/ordersync";
		
		SlidServerResponse ssr = new SlidServerResponse();
		
		
		return ssr;
	}

	/**
	 * The type string does two jobs: it is the last path segment, and when parsed as an int it
	 * picks the image blob (1 avatar, 2 logo, 3 background).
	 */
	public SlidServerResponse uploadImageAction(String type) {
		String endpoint = "";

		UserDataSource uds = new UserDataSource(context);
		byte[] image = null;
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/uploadimage/";
		endpoint += uds.getUserAccount().getUserId() + "/"+type;
		
		// parseInt runs outside the try, so a non-numeric type throws NumberFormatException to the
		// caller. A number other than 1 to 3 leaves image null before the post.
		switch(Integer.parseInt(type)) {
			case 1:
				// Avatar
				image = uds.getUserImages().getUserAvatar();
				break;
			case 2:
				// Logo
				image = uds.getUserImages().getUserLogo();
				break;
			case 3:
				// Background
				image = uds.getUserImages().getUserBg();
				break;
		}
	
		
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();
		
		try {
			ssr = sm.postFile(endpoint,image);
		} catch (Exception e) {
		}

		return ssr;
	}

	/**
	 * Deletes the stored image of the given type by posting an empty body to /deleteimage/
	 * followed by the user ID and the type.
	 */
	public SlidServerResponse deleteImageAction(String type) {
		String endpoint = "";

		UserDataSource uds = new UserDataSource(context);
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/deleteimage/";
		endpoint += uds.getUserAccount().getUserId() + "/"+type;
		
		ServerManager sm = new ServerManager(context);

		SlidServerResponse ssr = new SlidServerResponse();
		
		try {
			ssr = sm.postUrlJSON(endpoint,"");
		} catch (Exception e) {
		}
		
		return ssr;

	}

	/**
	 * Returns raw bytes rather than a SlidServerResponse. The result is null when getUrl throws,
	 * because image keeps its initial value.
	 */
	public byte[] getImageAction(String type) {
		String endpoint = "";

		UserDataSource uds = new UserDataSource(context);
		
		ServerManager sm = new ServerManager(context);
		
		byte[] image= null;
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/getimage/";
		endpoint += uds.getUserAccount().getUserId() + "/" + type;
		try {
			image = sm.getUrl(endpoint);
		} catch (Exception e) {
		}
	
		return image;
	}

	/**
	 * prv becomes the last path segment, so setUserPrivate(1) posts an empty body to /setprivate/
	 * followed by the user ID and /1.
	 */
	public SlidServerResponse setUserPrivate(int prv) {
		UserDataSource uds = new UserDataSource(context);
		ServerManager sm = new ServerManager(context); 
		String endpoint = "";
		String params = "";
		
		endpoint += SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL;
		endpoint += SlidProperties.CONTROLLERS_HOST;
		endpoint += SlidProperties.CONTROLLERS_ENDPOINT;
		endpoint += SlidUtils.getLocale();
		endpoint += "/setprivate/";
		endpoint += uds.getUserAccount().getUserId() + "/" + prv;
		
		SlidServerResponse ssr = new SlidServerResponse();
		
		try {
			ssr = sm.postUrlJSON(endpoint,params);
		} catch (Exception e) {
		}

		return ssr;
	}
	
}
