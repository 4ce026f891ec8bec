package com.peltetro.slid_android_app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.SlidServer;

/**
 * Shared by the tests: the server stand-in, accounts made on it as a person would make them, a
 * signed-in device, and waiting for the app's background work.
 */
final class TestSupport {

	static final Path OUTBOX = Paths.get("target/outbox.txt");

	/** An account on the server. */
	static final class Account {
		int id;
		String name, email, password, cookie;
	}

	private TestSupport() {
	}

	static void startServer() throws Exception {
		SlidServer.start(80, OUTBOX);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A condition a test waits for; one that throws does not hold yet. */
	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper and lets background work go on until the condition holds; the app's
	 * clock moves on with the real one.
	 */
	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				if (condition.holds())
					return;
			} catch (Exception e) {
				last = e;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what, last);
	}

	/** Waits until the activity starts another one, of the given class, and answers its intent. */
	static Intent waitForStart(Activity activity, Class<? extends Activity> started) {
		waitFor(started.getSimpleName(), () -> {
			Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(started.getName());
		});
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The main screen of a device where the account has logged in, once its first sync has stored
	 * the account again (the app writes its account file on a background thread, and a read meanwhile
	 * would find it empty).
	 */
	static MainActivity mainScreen(Account account) {
		return mainScreen(account, null).get();
	}

	/** The same, started by the intent (null for the launcher's), with its lifecycle at hand. */
	static org.robolectric.android.controller.ActivityController<MainActivity> mainScreen(Account account, Intent intent) {
		signIn(account);
		org.robolectric.android.controller.ActivityController<MainActivity> controller =
				org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor("the first sync", () -> !new UserDataSource(app()).getUserAccount().getUserHash().isEmpty());
		return controller;
	}

	/** Opens a drawer entry as a person does: the drawer open, the entry tapped, the drawer closed. */
	static void openDrawerEntry(MainActivity activity, int position) {
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.left_drawer_list);
		drawer.openDrawer(list, false);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(position), position, position);
		drawer.closeDrawer(list, false);
		ShadowLooper.idleMainLooper();
	}

	/** A JPEG picture in the app's files, as the camera or the gallery hands it over. */
	static android.net.Uri picture(int color) throws Exception {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(90, 60, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.File file = new java.io.File(app().getFilesDir(), "picture" + color + ".jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		return android.net.Uri.fromFile(file);
	}

	/**
	 * The account adds the other to its collection on the server, and the device stores the card
	 * that comes back, as on hearing the other's sound. The device must be signed in as the account.
	 */
	static void addToCollection(Account me, Account him) throws Exception {
		JSONObject reply = call("POST", "/addslidcollection/" + me.id + "/" + him.id + "/1", "", me.cookie);
		com.peltetro.slid_android_app.database.datasource.ContactsDataSource cds =
				new com.peltetro.slid_android_app.database.datasource.ContactsDataSource(app());
		cds.open();
		cds.addContactFromJSON(data(reply), app());
		cds.close();
	}

	/** A contact row of the given type, with only a name, stored on the device. */
	static void addContactRow(int me, int him, String name, int type, int agendaRef) {
		addContactRow(me, him, name, "", "", type, agendaRef);
	}

	/** The same, with a mobile and a home phone. */
	static void addContactRow(int me, int him, String name, String mobile, String home, int type, int agendaRef) {
		com.peltetro.slid_android_app.database.datasource.ContactsDataSource cds =
				new com.peltetro.slid_android_app.database.datasource.ContactsDataSource(app());
		cds.open();
		cds.addContact(me, him, name, "", mobile, home, "", "", "", "", "", "", "", "", "", "", "", "[]", type, agendaRef, "",
				false, false, false, false, "", "", 1, null, null, null, "1", 0);
		cds.close();
	}

	/** The relation from the account to the other, as the server's sync returns it; null if none. */
	static JSONObject slidOnServer(Account me, Account him) throws Exception {
		org.json.JSONArray users = data(call("POST", "/getslidsync/" + me.id + "?device=null&version=200", "", me.cookie))
				.getJSONObject("container").getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("id_user").equals(String.valueOf(him.id)))
				return users.getJSONObject(i).getJSONObject("tbl_slid");
		return null;
	}

	/** The account's messages on the server. */
	static org.json.JSONArray messagesOnServer(Account me) throws Exception {
		return data(call("POST", "/get-notifications200/" + me.id, "", me.cookie)).getJSONObject("container")
				.getJSONArray("notifications");
	}

	/** The user's card as the server keeps it, read back through a login. */
	static JSONObject cardOnServer(Account account) throws Exception {
		return data(call("POST", "/login", "email=" + account.email + "&password=" + account.password, null))
				.getJSONObject("user");
	}

	/** Whether the server holds an image of that type for the user. */
	static boolean imageOnServer(Account account, int type) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url("/getimage/" + account.id + "/" + type)).openConnection();
		return conn.getResponseCode() == 200;
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String string(int id) {
		return app().getString(id);
	}

	static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static String url(String path) {
		return SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST
				+ SlidProperties.CONTROLLERS_ENDPOINT + "/en" + path;
	}

	/** A call to the server, as the account holding the cookie; answers the envelope. */
	static JSONObject call(String method, String path, String body, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod(method);
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (body != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		String setCookie = conn.getHeaderField("Set-Cookie");
		JSONObject reply = new JSONObject(read(conn.getInputStream()));
		if (setCookie != null)
			reply.put("cookie", setCookie.split(";")[0]);
		return reply;
	}

	static int status(JSONObject reply) throws Exception {
		return reply.getJSONObject("slidresponse").getJSONObject("operation").getInt("status");
	}

	static JSONObject data(JSONObject reply) throws Exception {
		return reply.getJSONObject("slidresponse").getJSONObject("data");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	/** The last code that the outbox shows for the address. */
	static String codeFromOutbox(String email) throws Exception {
		String outbox = new String(Files.readAllBytes(OUTBOX), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("To: " + Pattern.quote(email) + "\\n[^\\n]*\\n\\n[^\\n]* is (\\S+)").matcher(outbox);
		String code = null;
		while (m.find())
			code = m.group(1);
		assertTrue("no mail to " + email, code != null);
		return code;
	}

	/** Signs up on the server as the sign-up screens do: booking, the mailed code, signup. */
	static Account newAccount(String name) throws Exception {
		Account account = new Account();
		account.name = name;
		account.email = name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com";
		account.password = "secret1";
		JSONObject booking = call("POST", "/booking",
				"email=" + account.email + "&password=" + account.password + "&name=" + name.replace(" ", "%20"), null);
		String bookingId = data(booking).getJSONObject("user").getString("id");
		new URL(SlidProperties.CONTROLLERS_DEFAULT_PROTOCOL + SlidProperties.CONTROLLERS_HOST + "/tools/sendemails")
				.openStream().close();
		JSONObject signup = call("POST", "/signup", "id=" + bookingId + "&code=" + codeFromOutbox(account.email), null);
		account.id = Integer.parseInt(data(signup).getJSONObject("user").getString("id"));
		account.cookie = signup.getString("cookie");
		return account;
	}

	/** The device as after the account logged in: its account, profile and session cookie. */
	static void signIn(Account account) {
		UserDataSource uds = new UserDataSource(app());
		uds.getUserAccount().setUserId(String.valueOf(account.id));
		uds.getUserAccount().setUserEmail(account.email);
		uds.getUserAccount().setUserSession("logged");
		uds.getUserProfile().setUserName(account.name);
		uds.saveAccount();
		uds.saveProfile();
		app().getSharedPreferences("SessionCookie", Context.MODE_PRIVATE).edit()
				.putString("session_id", account.cookie).commit();
	}
}
