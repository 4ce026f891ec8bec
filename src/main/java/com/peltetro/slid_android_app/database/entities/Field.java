/*
 * Represents one contact channel, an id from the FIELD_ constants plus its text value, and maps
 * that id to what the UI needs: an icon drawable, a localized action label, an input hint and an
 * input type. getClickListener returns a click handler that reads the current id and data when
 * clicked. It builds an Intent to call, message, mail or open the value, and starts it only when
 * some activity can handle it. Ids with no matching case fall back to 0, an empty string or the
 * plain text input type.
 */
package com.peltetro.slid_android_app.database.entities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.view.View;

import com.peltetro.slid_android_app.R;

public class Field {
	
	private int id;
	private String data;
	private String actionText;
	/**
	 * Set by getClickListener and read by its listener. Each call overwrites it, so all listeners
	 * from one Field use the most recent context.
	 */
	private Context mContext;
	
	/**
	 * No constant uses the value 7: the ids run from 0 to 6 and from 8 to 10, so they are not a
	 * contiguous range.
	 */
	public static final int FIELD_PHONE = 0;
	public static final int FIELD_MOBILE = 1;
	public static final int FIELD_EMAIL = 2;
	public static final int FIELD_WEBSITE = 3;
	public static final int FIELD_ADDRESS = 4;
	public static final int FIELD_LINKEDIN = 5;
	public static final int FIELD_TWITTER = 6;
	public static final int FIELD_SKYPE = 8;
	public static final int FIELD_WHATSAPP = 9;
	public static final int FIELD_SMS = 10;
	
	public static final int MAX_USER_FIELD_NUMBER = 7;
	
	public Field(int id, String data) {
		this.id = id;
		this.data = data;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getData() {
		return data;
	}
	
	public void setData(String data) {
		this.data = data;
	}
	
	public String getActionText() {
		return actionText;
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	/**
	 * Uses its parameter, not this object's id, so callers pass in the id to look up. Any id
	 * without a case here, including a value that matches no constant, returns 0.
	 */
	public int getResourceId(int id){
		int resourceId=0;
		switch(id){
		case Field.FIELD_ADDRESS:
			resourceId=R.drawable.ic_address_white;
			break;
		case Field.FIELD_EMAIL:
			resourceId=R.drawable.ic_mail_white;
			break;
		case Field.FIELD_LINKEDIN:
			resourceId=R.drawable.ic_linkedin_white;
			break;
		case Field.FIELD_MOBILE:
			resourceId=R.drawable.ic_mobile_white;
			break;
		case Field.FIELD_PHONE:
			resourceId=R.drawable.ic_tlf_fijo_white;
			break;
		case Field.FIELD_SKYPE:
			resourceId=R.drawable.ic_skype_white;
			break;
		case Field.FIELD_TWITTER:
			resourceId=R.drawable.ic_twitter_white;
			break;
		case Field.FIELD_WEBSITE:
			resourceId=R.drawable.ic_website_white;
			break;
		case Field.FIELD_WHATSAPP:
			resourceId=R.drawable.ic_whatsapp_white;
			break;
		case Field.FIELD_SMS:
			resourceId=R.drawable.ic_send_sms_white;
			break;
			
		}
		return resourceId;
	}

	/**
	 * Looks up the label in the given context's resources. FIELD_ADDRESS has no case here, so it
	 * yields an empty string, as unknown ids do.
	 */
	public String getFieldActionText(Context context, int fieldId){
		String actionText = "";
		
		switch(fieldId) {
		case FIELD_PHONE:
			actionText = context.getResources().getString(R.string.call);
			break;
		case FIELD_MOBILE:
			actionText = context.getResources().getString(R.string.call_mobile);
			break;
		case FIELD_EMAIL:
			actionText = context.getResources().getString(R.string.send_email);
			break;
		case FIELD_WEBSITE:
			actionText = context.getResources().getString(R.string.visit_web);
			break;
		case FIELD_LINKEDIN:
			actionText = context.getResources().getString(R.string.visit_linkedin);
			break;
		case FIELD_TWITTER:
			actionText = context.getResources().getString(R.string.visit_twitter);
			break;
		case FIELD_SKYPE:
			actionText = context.getResources().getString(R.string.send_skype);
			break;
		case FIELD_WHATSAPP:
			actionText = context.getResources().getString(R.string.send_whatsApp);
			break;
		case FIELD_SMS:
			actionText = context.getResources().getString(R.string.send_sms);
			break;
		}
		
		return actionText;
	}
	
	/**
	 * WhatsApp, SMS and unknown ids have no case here and return 0.
	 */
	public int getFieldHint(int id) {
		int resourceId = 0;
		
		switch(id) {
		case FIELD_PHONE:
			resourceId = R.string.phone_field;
			break;
		case FIELD_MOBILE:
			resourceId = R.string.mobile_phone_field;
			break;
		case FIELD_EMAIL:
			resourceId = R.string.email_field;
			break;
		case FIELD_WEBSITE:
			resourceId = R.string.web_field;
			break;
		case FIELD_ADDRESS:
			resourceId = R.string.address_field;
			break;
		case FIELD_LINKEDIN:
			resourceId = R.string.linkedin_field;
			break;
		case FIELD_TWITTER:
			resourceId = R.string.twitter_field;
			break;
		case FIELD_SKYPE:
			resourceId = R.string.skype_field;
			break;
		}
		
		return resourceId;
	}
	
	/**
	 * Email has its own value and both phone types share one; every other id keeps the default,
	 * text without suggestions.
	 */
	public int getFieldInputType(int id) {
		int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		switch(id) {
		case FIELD_EMAIL:
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
        case FIELD_PHONE:
		case FIELD_MOBILE:
			inputType = InputType.TYPE_CLASS_PHONE;
			break;
		}
		
		return inputType;
	}
	
	public View.OnClickListener getClickListener(Context context) {
		mContext = context;
		
		// The listener reads the id and data fields at click time, so a later setId or setData
		// changes what a click does.
		View.OnClickListener listener = new View.OnClickListener() {
			
			public void onClick(View v) {
				
				try {
					String uri = "";
					String action = Intent.ACTION_VIEW;
					// The Intent is created up front with an empty URI so the switch can add
					// extras, a component, a package and flags. The final action and data are
					// applied after the switch.
					Intent intent = new Intent(action, Uri.parse(uri));
					
					switch(id) {
					case FIELD_PHONE:
					case FIELD_MOBILE:
						uri = "tel:" + data ;
						action = Intent.ACTION_CALL;
						break;
					case FIELD_EMAIL:
						action = Intent.ACTION_SENDTO;
						uri = "mailto:";
						String [] email = {data};
						intent.putExtra(Intent.EXTRA_EMAIL, email); 
						intent.setType("*/*");
						break;
					case FIELD_WEBSITE:
						if(! data.startsWith("http://", 0) && ! data.startsWith("https://", 0)) {
							uri = "http://" + data;
						} else {
							uri = data;
						}
						break;
					case FIELD_ADDRESS:
						uri = "geo:0,0?q=" + data;
						break;
					case FIELD_LINKEDIN:
						uri = "https://www.linkedin.com/in/" + data;
						break;		
					case FIELD_TWITTER:
						uri = "https://twitter.com/" + data;
						break;
					case FIELD_SKYPE:
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent. The catch then leaves uri empty, keeps the action as
							// ACTION_VIEW and sets no component.
							mContext.getPackageManager().getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
							uri = "skype:" + data + "?chat";
							intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						} catch(PackageManager.NameNotFoundException e) {
							// Skype is not installed
						}
						break;
					case FIELD_WHATSAPP:
						try {
							// The same package check as for Skype. When the package is found, the
							// smsto: intent is limited to that package.
							mContext.getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
							action = Intent.ACTION_SENDTO;
				            uri = "smsto:" + data;
				            intent.setPackage("com.whatsapp");
				            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						} catch(PackageManager.NameNotFoundException e) {
							// WhatsApp is not installed
						}
						break;
					case FIELD_SMS:
						action = Intent.ACTION_SENDTO;
			            uri = "smsto:" + data;
				        break;
					}
					
					intent.setAction(action);
					intent.setData(Uri.parse(uri));

					// resolveActivity returns null when no installed activity matches, and then
					// the click does nothing. Any exception thrown while building or starting the
					// intent is printed and swallowed.
					if(intent.resolveActivity(mContext.getPackageManager()) != null) {
						mContext.startActivity(intent);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		
		return listener;
	}
}
