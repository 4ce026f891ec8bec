/*
 * Application object that holds app-wide constants and a little process-wide state. onCreate
 * starts Crashlytics, stores itself as the static context, creates the shared SoundUtils and
 * registers a MemoryListener for memory callbacks. A static visibility flag links activities to
 * sound: activityResumed sets the flag and starts listening once, and goToBackground clears it and
 * stops listening. The many constants are screen indices, LinkedIn statuses, activity request
 * codes, queue operation codes, intent and preference keys, and analytics names that other classes
 * share. The static members that onCreate assigns are null until it has run.
 */
package com.peltetro.slid_android_app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.peltetro.slid_android_app.util.MemoryListener;
import com.peltetro.slid_android_app.util.SoundUtils;

import io.fabric.sdk.android.Fabric;

public class BaseActivity extends Application{
	     	
	/**
	 * Indices of the main screens; screenToShow starts at SLID_SCREEN.
	 */
	public static final int MY_CARD_SCREEN = 0;
	public static final int SLID_SCREEN = 1;
	public static final int CARD_COLLECTION_SCREEN = 2;
	public static final int NOTIFICATIONS_SCREEN = 3;
	
	public static final int SHARE_SCREEN = 4;
	public static final int SETTINGS_SCREEN = 5;
	
	/**
	 * LinkedIn relation states for a contact; AskActivity compares against
	 * LINKEDIN_STATUS_CONNECTED.
	 */
	public static final int LINKEDIN_STATUS_NOT_SLID = 0;
	public static final int LINKEDIN_STATUS_NOT_CONNECTED = 1;
	public static final int LINKEDIN_STATUS_PENDING = 2;
	public static final int LINKEDIN_STATUS_CONNECTED = 3;
	
	public static final int DELETE_MESSAGE_ANIM_TIME = 500;
	
	/**
	 * Request codes for startActivityForResult; each value differs so a result can be matched to
	 * its request.
	 */
	public static final int SELECT_AVATAR_REQUEST = 1;
	public static final int CROP_AVATAR_REQUEST = 2;
	public static final int SELECT_LOGO_REQUEST = 3;
	public static final int CROP_LOGO_REQUEST = 4;
	public static final int SELECT_BACKGROUND_REQUEST = 5;
	public static final int CROP_BACKGROUND_REQUEST = 6;
	public static final int SELECT_BIO_BACKGROUND_REQUEST = 7;
	public static final int CROP_BIO_BACKGROUND_REQUEST = 8;
	public static final int ADDRESS_ACTIVITY_REQUEST = 9;	
	public static final int REQUEST_SYNC_CONTACT_CODE = 10;
	
	/**
	 * Passed to postDelayed in AskActivity, so it is in milliseconds.
	 */
	public static final int DELAY_SHOW_MESSAGE = 500;
	public static final int ERROR_MESSAGE_ANIM = 500;
	public static final int NEXT_FIELD_ANIM_DURATION = 500;
	public static final int TIME_SHOW_KEYBOARD = 500;
	public static final int TAB_ANIM_DURATION = 300;
	
	public static final int EXTRA_VALUE_LINKEDIN_LOGIN = 1;
	public static final int EXTRA_VALUE_LINKEDIN_CONNECT = 2;
	
	/**
	 * Agenda operation types stored with queued operations; AskActivity queues
	 * AGENDA_OPERATION_REQUEST.
	 */
	public static final int AGENDA_OPERATION_REQUEST = 1;
	public static final int AGENDA_OPERATION_RECOMMENDATION = 2;
	public static final int AGENDA_OPERATION_NOTE = 3;
	public static final int AGENDA_OPERATION_SYNC = 4;
	public static final int AGENDA_OPERATION_FAVORITE = 5;
	
	public static final int CARD_OPERATION_AVATAR = 1;
	public static final int CARD_OPERATION_LOGO = 2;
	public static final int CARD_OPERATION_CARD_INFO = 3;
	public static final int CARD_OPERATION_PRIVACY = 5;
	public static final int CARD_OPERATION_BACKGROUND = 6;
	public static final int CARD_OPERATION_BACKGROUND_BIO = 7;
	
	public static final int SLID_OPERATION_BOOKING = 1;
	public static final int SLID_OPERATION_SEND_SLID = 2;
	public static final int SLID_OPERATION_DELETE = 3;
	public static final int SLID_OPERATION_SEND_EMAIL = 4;
	
	public static final int NOTIF_OPERATION_RECOMMENDATION_UPDATE = 1;
	public static final int NOTIF_OPERATION_DELETE_REQUEST = 2;
	public static final int NOTIF_OPERATION_DELETE_RECOMMENDATION = 3;
	public static final int NOTIF_OPERATION_DELETE_RECOMM_TO_ME = 4;
	public static final int NOTIF_OPERATION_UPDATE_NOTIF_1_2 = 5;
	public static final int NOTIF_OPERATION_UPDATE_NOTIF_3_4 = 6;
	
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;		
	
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
		// SETTINGS KEYS
	public static final String SHARED_PREFERENCES = "SlidPreferences";
	
	/**
	 * Keys for intent extras and stored values shared between screens.
	 */
	public static final String KEY_LOCATION = "location";
	public static final String KEY_NAME = "name";
	public static final String KEY_JOB = "job";
	public static final String KEY_COMPANY = "company";
	public static final String KEY_BIO = "bio";
	public static final String KEY_USER_URL = "userUrl";
	public static final String KEY_COMPANY_URL = "companyUrl";
	public static final String KEY_RESULT = "result";
	public static final String KEY_NOTE = "note";
	
	public static final String MESSAGE_TYPE = "messageType";
	
	public static final String EXTRA_JSON = "extraJson";
	public static final String EXTRA_MESSAGE = "message";
	
	public static final String CUSTOM_TITLE = "customTitle";
	public static final String CUSTOM_URL = "customUrl";
	
	public static final String SCREEN_WIDTH = "screenWidth";
	public static final String SCREEN_HEIGHT = "screenHeight";
	public static final String TABS_VIEW_HEIGHT_PX = "tabsViewHeight";
	
	public static boolean debugMode = false;
	
	private static final String TAG = "BaseActivity";
	
	/**
	 * Created in onCreate; activityResumed and goToBackground call it without a null check, so
	 * they must not run before onCreate.
	 */
	private static SoundUtils soundUtils;
	/**
	 * Holds the Application itself, which lives as long as the process, unlike any single activity
	 * context.
	 */
	private static Context mContext;
	
	private MemoryListener mMemoryListener;
	
	// GCM RELATED
	public static final String EXTRA_LINKEDIN_CONNECT = "com.peltetro.EXTRA_LINKEDIN_CONNECT";	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
		// LOCAL IMAGES CACHE
	private static final String CACHE_IMAGES_DIRECTORY = "UniversalImageLoader/Slid/Cache";

	public static final float PARALLAX_SPEED_MULTIPLIER = (float) 1.4;
	
	// NOTIFICATIONS
	public static final int MESSAGE_WELCOME = 1;
	/**
	 * Notification message type codes as numbers; the LinkedIn ones (11 and 12) are declared after
	 * this group.
	 */
	public static final int MESSAGE_USER_LOOKS_FOR = 2;
	public static final int MESSAGE_USER_BEEN_REFERRED_BY = 3;	
	public static final int MESSAGE_X_SENT_HIS_CARD_BY_EMAIL = 5;	
	public static final int MESSAGE_X_ACCEPTED_YOUR_CARD = 6;
	public static final int MESSAGE_X_ADDED_YOU_BY_REFERRAL = 7;
	public static final int MESSAGE_X_ADDED_NEW_BACKGROUND = 13;
	public static final int MESSAGE_X_ADDED_INFO_CARD = 14;	
	public static final int MESSAGE_X_ADDED_NEW_LOGO = 15;	
	public static final int MESSAGE_X_ADDED_NEW_VIDEO = 16;		
	public static final int MESSAGE_X_ADDED_NEW_AVATAR = 17;	
	public static final int MESSAGE_X_ASK_YOU = 18;	
	// LINKEDIN NOTIFICATIONS
	public static final int MESSAGE_X_SENT_YOU_LINKEDIN_INVITATION = 11;	
	public static final int MESSAGE_X_CONNECTED_WITH_YOU_LINKEDIN = 12;	
	
	public static final String SLID = "slid";
	public static final String SLID_SHARE = "slid_share";
	public static final String DO_SLID = "do_slid";
	public static final String AGENDA = "agenda";
	public static final String CARD = "card";
	public static final String SETTINGS = "settings";
	public static final String MESSAGES = "messages";
	public static final String CARD_COLLECTION = "card_collection";
	
	/**
	 * Codes for the four operation families; their values are independent of the per-family codes
	 * above.
	 */
	public static final int SLID_OPERATION = 4;
	public static final int CARD_OPERATION = 1;
	public static final int AGENDA_OPERATION = 2;
	public static final int NOTIFICATION_OPERATION = 3;
	
	public static final String NON_FROM_SIGN_UP = "nonFromSignUp";
	
	public static final String KEY_CONTACT_FROM_MESSAGE = "contactFromMessage";
	
	/**
	 * Intent extra key under which AskActivity receives the contact's user id.
	 */
	public static final String KEY_ID = "id";
	
	/**
	 * Kept on the Application instance, so these flags outlive any one activity and reset only
	 * when the process restarts.
	 */
	private boolean refreshContactsList = false;
	private boolean refreshMessagesList = false;
	
	private int screenToShow = SLID_SCREEN;
	
	// Default blurred background for the profile
	public static Bitmap mDefaultBlurredBg;	

	// Provide getter and setter functions to access the global variable
	public static Bitmap getDefaultBlurredBg() {
	    return mDefaultBlurredBg;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Crash reporting is set up first so that failures later in onCreate can be reported.
		Fabric.with(this, new Crashlytics());
		
		mContext = this;
		
		soundUtils = new SoundUtils(this);
		
		mMemoryListener = new MemoryListener();
	    // Lets the listener receive the system's low-memory and trim-memory callbacks for the
	    // whole app.
	    registerComponentCallbacks(mMemoryListener);
	    try {
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        String versionName = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * The Global context
	 */
	public static Context getContext() {
		return mContext;
	}
	
	/**
	 * Sound listening follows app visibility
	 */	
	private static boolean activityVisible = false;
	/**
	 * True between activityResumed and goToBackground; it starts false.
	 */
	public static boolean isActivityVisible() {
		return activityVisible;
	}
	/**
	 * The guard keeps repeated resumes from calling doListen(true) again while the app is already
	 * visible.
	 */
	public static void activityResumed() {
		if (!isActivityVisible()){
			activityVisible = true;	
			soundUtils.doListen(true);
		}		
	}
	/**
	 * Clears the flag and stops listening unconditionally, so the next activityResumed starts
	 * listening again.
	 */
	public static void goToBackground() {
		activityVisible = false;
		soundUtils.doListen(false);
	}
	
	// Google Analytics
	/*
	 * To get the GA tracker, call getTracker() on the application.
	 */	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	
	/**
	 * Analytics event categories, actions and labels, followed by screen names, used when sending
	 * hits through the tracker.
	 */
	public static final String GA_EV_CAT_WELCOME_PAGE = "Welcome Page";
	public static final String GA_EV_CAT_NOTIFICATIONS = "Notifications";
	public static final String GA_EV_CAT_SETTINGS = "Settings";
	
	public static final String GA_EV_AC_LOGIN = "login";
	public static final String GA_EV_AC_LOGIN_FORGOT = "login.forgot";
	public static final String GA_EV_AC_LOGIN_FORGOT_CODE = "login.forgot.code";
	public static final String GA_EV_AC_SIGNUP = "slid.signup";
	public static final String GA_EV_AC_SIGNUP_CODE = "slid.signup.code";		
	public static final String GA_EV_AC_CHANGE_PASSWORD = "settings.password.change";
	public static final String GA_EV_AC_PRIVACY_OFF = "settings.private.off";
	public static final String GA_EV_AC_PRIVACY_ON = "settings.private.on";
	public static final String GA_EV_AC_FEEDBACK = "settings.feedback.send";
	public static final String GA_EV_AC_ERROR = "settings.bug.send";
	public static final String GA_EV_AC_LOGOUT = "settings.logout";
	public static final String GA_EV_AC_NOTIFICATIONS_SHOW_USER = "notifications.query.user";
	public static final String GA_EV_AC_NOTIFICATIONS_ADD_USER = "notifications.add.user";
	public static final String GA_EV_AC_NOTIFICATIONS_DELETE = "notifications.delete";
	
	public static final String GA_EV_SUCCESS_LABEL = "success";
	public static final String GA_EV_KO_LABEL = "non-success";
	
	public static final String GA_SN_LOGIN = "slid.login";
	public static final String GA_SN_LOGIN_FORGOT = "slid.login.forgot";
	public static final String GA_SN_LOGIN_FORGOT_CODE = "slid.login.forgot.code";
	public static final String GA_SN_SIGNUP = "slid.signup";
	public static final String GA_SN_WELCOME_1 = "slid.welcome.1";
	public static final String GA_SN_WELCOME_2 = "slid.welcome.2";
	public static final String GA_SN_WELCOME_3 = "slid.welcome.3";	
	public static final String GA_SN_SIGNUP_CODE = "slid.signup.code";
	public static final String GA_SN_SETTINGS = "slid.settings";
	public static final String GA_SN_SETTINGS_CHANGEPASSWORD = "slid.settings.changepasword";
	public static final String GA_SN_SETTINGS_FEEDBACK = "slid.settings.feedback";
	public static final String GA_SN_SETTINGS_BUGS = "slid.settings.bugs";
	public static final String GA_SN_TERMS = "slid.terms";
	public static final String GA_SN_NOTIFICATIONS = "slid.notifications";
	
	private Tracker tracker;
	/**
	 * Each call asks GoogleAnalytics for a new tracker for PROPERTY_ID and overwrites the field
	 * with it.
	 */
	public Tracker getTracker() {			
		tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		return tracker;
	}
	
	public boolean isRefreshContactsList() {
		return refreshContactsList;
	}

	public void setRefreshContactsList(boolean refreshContactsList) {
		this.refreshContactsList = refreshContactsList;
	}
	
	public boolean isRefreshMessagesList() {
		return refreshMessagesList;
	}

	public void setRefreshMessagesList(boolean refreshMessagesList) {
		this.refreshMessagesList = refreshMessagesList;
	}
	
	public int getScreenToShow() {
		return screenToShow;
	}

	public void setScreenToShow(int screenToShow) {
		this.screenToShow = screenToShow;
	}
	/**
	 * Defaults of 640 by 960 stay in effect until code assigns the real size; CardBioSlideFragment
	 * uses screenWidth as a decode width.
	 */
	public static int screenWidth = 640;
	public static int screenHeight = 960;
	
	/**
	 * Instance access to the static SoundUtils; it returns null before onCreate.
	 */
	public SoundUtils getSoundUtils(){
		return soundUtils;
	}
	
	/**
	 * Empty body; AskActivity calls it from onPause.
	 */
	public static void activityPaused() {
	}
}
