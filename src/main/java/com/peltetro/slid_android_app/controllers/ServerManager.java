/*
 * Performs the app's HTTP calls over HttpURLConnection and carries the login session between them.
 * Each request sends the stored session cookie and uses a 15 s connect and 10 s read timeout. Each
 * request also clears local user data when the server answers 403. Replies are read as text and
 * parsed as JSON, or read as raw bytes by getUrl. Any Set-Cookie header that arrives with a parsed
 * reply is saved to SharedPreferences, so the next request sends it back. Failures inside the
 * request are caught, and callers get an empty SlidServerResponse or null.
 */
package com.peltetro.slid_android_app.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltetro.slid_android_app.database.datasource.UserDataSource;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

public class ServerManager {

	private final String TAG = "ServerManager";
	/**
	 * Gives access to the SharedPreferences, internal files and UserDataSource used for session
	 * handling.
	 */
	private Context context;
	
	public ServerManager(Context context) {
		this.context = context;
	}
	
	/**
	 * GET request whose reply body must be one JSON object.
	 */
	public SlidServerResponse getUrlJSON(String url) throws IOException {

		/* INITIALIZATION */

		System.setProperty("http.keepAlive", "false");
		InputStream is = null;
		SlidServerResponse response = new SlidServerResponse();
		// new URL and openConnection sit outside the try, so a malformed URL or open failure
		// throws IOException to the caller.
		URL urlConnection = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlConnection
				.openConnection();
		
		/* ACTION */

		try {
			conn.setReadTimeout(10000); /* milliseconds */
			conn.setConnectTimeout(15000); /* milliseconds */
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Cookie", getSessionCookie());
			conn.setUseCaches(false);
			conn.connect();
			// On 403 the local session is wiped first; getInputStream then throws for the error
			// status, and the catch returns the empty response.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				clearUserSession();
			}
			is = conn.getInputStream();
			// If the body is not valid JSON, the JSONException skips the cookie step below and
			// leaves the default response.
			response = new SlidServerResponse(new JSONObject(readIt(is)));
			if (conn.getHeaderField("Set-Cookie") != null) {
				saveSessionCookie(conn.getHeaderField("Set-Cookie"));
			}
		} catch (Exception e) {

		} finally {
			if (is != null) {
				is.close();
			}
			// Runs on success and failure alike, so the stream and connection are released before
			// returning.
			conn.disconnect();
		}
		
		/* RESPONSE */
		
		return response;
	}

	/**
	 * Returns the raw body bytes, or null if anything in the try fails.
	 */
	public byte[] getUrl(String url) throws IOException {

		/* INITIALIZATION */

		System.setProperty("http.keepAlive", "false");
		InputStream is = null;
		byte[] response = null;
		URL urlConnection = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlConnection
				.openConnection();
		
		/* ACTION */

		try {
			conn.setReadTimeout(10000); /* milliseconds */
			conn.setConnectTimeout(15000); /* milliseconds */
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Cookie", getSessionCookie());
			conn.setUseCaches(false);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				clearUserSession();
			}
			is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The buffer starts at 50 bytes and grows as 512-byte chunks are appended, so a
			// 1300-byte body takes three reads: 512, 512 and 276.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			byte[] buffer = new byte[512];
			while ((current = bis.read(buffer)) != -1) {
				baf.append(buffer, 0, current);
			}
			response = baf.toByteArray();
			if (conn.getHeaderField("Set-Cookie") != null) {
				saveSessionCookie(conn.getHeaderField("Set-Cookie"));
			}
		} catch (Exception e) {

		} finally {
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
		
		/* RESPONSE */
		
		return response;

	}

	/**
	 * POST with a form-encoded body; callers pass an empty string when all data is in the URL.
	 */
	public SlidServerResponse postUrlJSON(String url, String body)
			throws IOException {

		/* INITIALIZATION */

		System.setProperty("http.keepAlive", "false");
		InputStream is = null;
		DataOutputStream wr = null;
		SlidServerResponse response = new SlidServerResponse();
		URL urlConnection = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlConnection
				.openConnection();
		// The body's bytes in the default charset: the length counts them and they are written.
		byte[] bodyBytes = body.getBytes();
		int contentLength = bodyBytes.length;
		

		/* ACTION */

		try {
			conn.setReadTimeout(10000); /* milliseconds */
			conn.setConnectTimeout(15000); /* milliseconds */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Fixed-length mode requires exactly contentLength bytes to be written; for "a=1" that
			// is 3, and any mismatch makes the request fail.
			conn.setFixedLengthStreamingMode(contentLength);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
			conn.setRequestProperty("Cookie", getSessionCookie());
			conn.setUseCaches(false);
			// The inner finally closes the writer even when the write fails; an error on close is
			// ignored so the outer catch sees the original failure.
			try {
				wr = new DataOutputStream(conn.getOutputStream());
				wr.write(bodyBytes);
				wr.flush();
			} finally {
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException e) {
					}
				}
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				clearUserSession();
			}
			is = conn.getInputStream();
			// As in getUrlJSON, a reply that is not JSON leaves the empty response and no cookie
			// is saved.
			response = new SlidServerResponse(new JSONObject(readIt(is)));
			if (conn.getHeaderField("Set-Cookie") != null) {
				saveSessionCookie(conn.getHeaderField("Set-Cookie"));
			}

		} catch (Exception e) {
			// Unlike the other methods, this one logs the stack trace before returning the default
			// response.
			e.printStackTrace();
		} finally {
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
		
		/* RESPONSE */
		
		return response;
	}

	/**
	 * Uploads one JPEG as multipart form data under the field "imageToAttach" with filename
	 * "image.jpg".
	 */
	public SlidServerResponse postFile(String url, byte[] file)
			throws IOException {

		/* INITIALIZATION */

		System.setProperty("http.keepAlive", "false");
		InputStream is = null;
		DataOutputStream wr = null;
		SlidServerResponse response = new SlidServerResponse();
		URL urlConnection = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) urlConnection
				.openConnection();
		
		/* ACTION */

		try {
			conn.setReadTimeout(10000); /* milliseconds */
			conn.setConnectTimeout(15000); /* milliseconds */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=0x0hHai1CanHazB0undar135");
			conn.setRequestProperty("Cookie", getSessionCookie());
			conn.setUseCaches(false);
			try {
				wr = new DataOutputStream(conn.getOutputStream());
				// Each boundary line must carry the same marker as the Content-Type header; the
				// final one ends in "--" to close the body.
				wr.writeBytes("\r\n--0x0hHai1CanHazB0undar135\r\n");
				wr.writeBytes("Content-Disposition: form-data; name=\"imageToAttach\"; filename=\"image.jpg\"\r\n");
				wr.writeBytes("Content-Type: image/jpeg\r\n\r\n");
				wr.write(file);
				wr.writeBytes("\r\n--0x0hHai1CanHazB0undar135--\r\n");
				wr.flush();
			} finally {
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException e) {
					}
				}
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				clearUserSession();
			}
			is = conn.getInputStream();
			response = new SlidServerResponse(new JSONObject(readIt(is)));
		} catch (Exception e) {

		} finally {
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
		
		/* RESPONSE */
		
		return response;
	}

	/**
	 * Lines are joined with their terminators dropped and decoded in the platform's default
	 * charset, so "{\"a\":\n1}" reads as "{\"a\":1}".
	 */
	private String readIt(InputStream stream) throws IOException,
			UnsupportedEncodingException {
		StringBuilder total = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(stream));
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}

	/**
	 * Saves the whole Set-Cookie header value, attributes included, and it is later sent back
	 * as-is in the Cookie header; commit writes to disk before returning.
	 */
	private void saveSessionCookie(String session_id) {
		SharedPreferences sessionCookies = context.getSharedPreferences("SessionCookie", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sessionCookies.edit();
		editor.putString("session_id", session_id);
		editor.commit();
	}
	
	/**
	 * Returns "" before any cookie has been saved, so the first request sends an empty Cookie
	 * header.
	 */
	private String getSessionCookie() {
		SharedPreferences sessionCookie = context.getSharedPreferences("SessionCookie", Context.MODE_PRIVATE);
		String cookie = sessionCookie.getString("session_id", "");
		return cookie;
	}
	
	/**
	 * Blanks the session in the stored account and saves it, then deletes the three user files
	 * from internal storage.
	 */
	private void clearUserSession() {
		UserDataSource uds = new UserDataSource(context);
		uds.getUserAccount().setUserSession("");
		uds.saveAccount();
		context.deleteFile("UserAccount");
		context.deleteFile("UserImages");
		context.deleteFile("UserProfile");
	}

}
