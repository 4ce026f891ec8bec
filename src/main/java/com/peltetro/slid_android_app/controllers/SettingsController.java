/*
 * Sends password changes and user feedback to the server. Both actions build a locale-specific URL
 * with the user id and POST form-encoded fields through a new ServerManager. They return the
 * parsed reply, or an empty SlidServerResponse if the call throws.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.net.Uri;

import com.peltetro.slid_android_app.SlidProperties;
import com.peltetro.slid_android_app.util.SlidUtils;

public class SettingsController extends AbstractController {
	
	public SettingsController(Context context) {
		super(context);
	}
	
	public SlidServerResponse changePasswordAction(int id_user, String oldpassword, String newpassword) {

		/* INITIALIZATION */

		String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
				+ SlidProperties.CONTROLLERS_HOST
				+ SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale()
				+ "/changepassword/" + id_user;
		// Each password is encoded, so "a&b" is sent as "a%26b" and cannot split into a separate
		// form field.
		String params = "oldpassword=" + Uri.encode(oldpassword) + "&newpassword=" + Uri.encode(newpassword);
		ServerManager sm = new ServerManager(this.context);
		SlidServerResponse ssr = new SlidServerResponse();

		/* START ACTION */

		try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) {
		}

		/* RESPONSE */

		return ssr;
	}

	public SlidServerResponse userVoiceAction(int id_user, String type,
			String version, String text, String metadata) {

		/* INITIALIZATION */

		String url = SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL
				+ SlidProperties.CONTROLLERS_HOST
				+ SlidProperties.CONTROLLERS_ENDPOINT + SlidUtils.getLocale()
				+ "/uservoice/" + id_user;
		// All four free-text values are encoded separately so their contents cannot break the
		// "&"-joined form body.
		String params = "type=" + Uri.encode(type) + "&version=" + Uri.encode(version) + "&text="
				+ Uri.encode(text) + "&metadata=" + Uri.encode(metadata);
		ServerManager sm = new ServerManager(this.context);
		SlidServerResponse ssr = new SlidServerResponse();

		/* START ACTION */

		try {
			ssr = sm.postUrlJSON(url, params);
		} catch (Exception e) {
		}

		/* RESPONSE */

		return ssr;
	}
}
