/*
 * Holds one server reply. The constructor pulls error_code, status, error_msg and data from the
 * slidresponse object, and the getters read them back; getDataValue and getUserValue reach into
 * the container and user objects of data. Defaults of empty strings, status -1 and null data
 * remain for any field not reached.
 */
package com.peltetro.slid_android_app.controllers;

import org.json.JSONObject;

public class SlidServerResponse {

	private String errorCode="";
	private int status=-1;
	private String errorMsg="";
	private JSONObject rawResponse=new JSONObject();
	private JSONObject data;

	public SlidServerResponse(){}

	public SlidServerResponse(JSONObject jsonResponse) {
		this.rawResponse = jsonResponse;

		//catch json fields
		try {
		    // Lookups run in order and stop at the first failure, so a reply lacking error_msg
		    // still sets errorCode and status but leaves errorMsg empty and data null.
		    JSONObject handle = jsonResponse.getJSONObject("slidresponse");

		    JSONObject operationHandle = handle.getJSONObject("operation");

		    this.errorCode = operationHandle.getString("error_code");
		    status =  operationHandle.getInt("status");
		    this.errorMsg =  operationHandle.getString("error_msg");


		    this.data = handle.getJSONObject("data");

		} catch (Exception e) { }

	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String error_code) {
		this.errorCode = error_code;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	public String getErrorMsgHtml() {
		// Each parenthesis becomes a bold tag: "Code (X) wrong" gives "Code <b>X</b> wrong".
		return errorMsg.replace("(", "<b>").replace(")", "</b>");
	}

	public void setErrorMsg(String error_msg) {
		this.errorMsg = error_msg;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return this.rawResponse.toString();
	}
	
	public Object getDataValue(String key) {
		// Returns "" rather than null when data is null or when the container or key is missing.
		Object o = "";
		try {
		    JSONObject container = this.data.getJSONObject("container");
		    o = container.get(key);
		} catch (Exception e) { }
		
		return o;
		
	}
	
	public Object getUserValue(String key) {
    Object o = "";
    try {
        JSONObject container = this.data.getJSONObject("user");
        o = container.get(key);
    } catch (Exception e) { }
    
    return o;
    
  }
}
