/*
 * Turns raw server responses into app models and passes them to the callback interfaces declared
 * at the end of the class. Most endpoints reply with "key=value&key=value" text, which is split
 * into a map. That text is URL-decoded only when the current app id equals the LFS app id. The
 * SCORM init reply is JSON and is read key by key into a JSDataModel. Each request's optionalInfo
 * carries the caller's context (credentials or a WBT model), and the matching parser casts it
 * back.
 */
package de.selnoro.freiwerkelearning.api;

import android.util.Log;

import de.selnoro.freiwerkelearning.GlobalConstants;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;
import de.selnoro.freiwerkelearning.datamanager.LoginCredentialsModel;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIParserVDA {
	private static final String LOGGER_TAG = "FWAPP_APIParserVDA";

	/**
	 * Spaces around "&" and "=" are trimmed, and a pair is kept only if it splits into exactly two
	 * parts. For example, "a = 1&b&c=x=y&d=" yields only {a=1}: "d=" loses its trailing empty
	 * part. A later duplicate key overwrites an earlier one, and null input gives an empty map.
	 * Decoding runs after splitting, so an encoded %26 or %3D inside a value does not break the
	 * pairs.
	 */
	private Map<String, String> getParametersFromResponse(String responseStr, boolean doDecode) {
		Map<String, String> result = new HashMap<>();
		if(responseStr != null) {
			List<String> params = Arrays.asList(responseStr.split("\\s*&\\s*"));
			for(String s : params) {
				List<String> keyvalue = Arrays.asList(s.split("\\s*=\\s*"));
				if(keyvalue.size() == 2) {
					String key = keyvalue.get(0);
					String value = keyvalue.get(1);

					if(doDecode) {
						try {
							key = URLDecoder.decode(key, "UTF-8");
							value = URLDecoder.decode(value, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					result.put(key, value);
				}
			}
		}
		return result;
	}

	private Map<String, String> getParametersFromPseudoResponse(String responseStr) {
		return getParametersFromResponse(responseStr, GlobalConstants.CURRENT_APP_ID == GlobalConstants.LFS_APP_ID);
	}

	/**
	 * Returns null both when the key is absent (which is logged) and when getString throws.
	 */
	private String getStringFromJSONForKey(JSONObject jObject, String key) {
		String result = null;
		try {
			if(jObject.has(key))
				result = jObject.getString(key);
			else
				Log.i(LOGGER_TAG, "JSON key missing: " + key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A returned "url" replaces the shared base URL for every request built afterwards. The
	 * callback fires even when "status" is missing, with a null state.
	 */
	public void parseFirstInit(APIResponseVDA response, OnParserFirstInit callback) {
		Map<String, String> responseParams = getParametersFromPseudoResponse(response.getResponseString());
		String url = responseParams.get("url");
		String state = responseParams.get("status");
		if(url != null)
			APIRequestVDA.VDA_BASE_URL = url;

		// login
		if(callback != null) {
			callback.completed((LoginCredentialsModel) response.request.optionalInfo, state);
		}
	}

	/**
	 * Reports nothing for a failed download. On success it passes back the model and the path the
	 * file was saved to.
	 */
	public void parseDownloadWBTThumbnail(APIResponseVDA response, OnParserDownloadWBTThumbnail callback) {
		if(response.success && callback != null) {
			WBTModel wbt = (WBTModel) response.request.optionalInfo;
			callback.completed(wbt, response.request.saveToFilepath);
		}
	}

	public void parseLoginResponse(APIResponseVDA response, OnParserLogin callback) {
		String responseStr = response.getResponseString();
		Map<String, String> params = getParametersFromPseudoResponse(responseStr);

		String state = params.get("status");
		String devicelistValue = params.get("devicelist");
		// A "devicelist" takes priority: only completedDeviceList is called, and any "wbtlist" in
		// the same reply is ignored.
		if(devicelistValue != null) { // multi-device
			List<String> devices = Arrays.asList(devicelistValue.split("\\s*,\\s*"));
			if(callback != null) {
				callback.completedDeviceList(devices);
			}
		} else {
			String wbtlistValue = params.get("wbtlist");
			if(wbtlistValue != null) {
				// Entries are separated by newlines and fields by "##", in the order id, key,
				// name, description, version, mastery score. For example, "7##abc##Intro" gives id
				// "7", wbtKey "abc" and name "Intro". Fields beyond the sixth are ignored, and an
				// empty line still adds a model with id "".
				List<String> wbtsStrings = Arrays.asList(wbtlistValue.split("\\s*\n\\s*"));
				ArrayList<WBTModel> wbtList = new ArrayList<>();
				WBTModel wbt = null;
				for(String s : wbtsStrings) {
					List<String> wbtsStringFields = Arrays.asList(s.split("\\s*##\\s*"));

					int k = 0;
					for(String strField : wbtsStringFields) {
						if(k == 0 || wbt == null) {
							wbt = new WBTModel();
							wbtList.add(wbt);

							wbt.id = strField;
						}

						switch(k) {
							case 1:
								wbt.wbtKey = strField;
								break;
							case 2:
								wbt.name = strField;
								break;
							case 3:
								wbt.description = strField;
								break;
							case 4:
								wbt.version = strField;
								break;
							case 5:
								wbt.masteryScore = strField;
								break;
						}
						k++;
					}
				}

				if(callback != null) {
					callback.completedState((LoginCredentialsModel) response.request.optionalInfo, state, wbtList);
				}
			} else if(response.success) { // a failed request has already reported its error
				if(callback != null) {
					callback.completedState((LoginCredentialsModel) response.request.optionalInfo, state, null);
				}
			}
		}
	}

	/**
	 * Any of the three values passed on is null when its key is missing from the reply.
	 */
	public void parseGetTimestamp(APIResponseVDA response, OnParserGetTimestamp callback) {
		Log.i(LOGGER_TAG, "parseGetTimestamp: " + response.getResponseString());
		Map<String, String> rspValues = getParametersFromPseudoResponse(response.getResponseString());
		if(callback != null) {
			String status = rspValues.get("status");
			String timestamp = rspValues.get("stamp");
			String lessonstatus = rspValues.get("lessonstatus");
			callback.completed(status, timestamp, lessonstatus);
		}
	}

	/**
	 * A JSON parse error, or any other Throwable, returns null. Keys missing from valid JSON only
	 * leave the matching fields null.
	 */
	public JSDataModel parseInitSCORM(APIResponseVDA response) {
		JSDataModel jsScormData = new JSDataModel();
		try {
			try {
				JSONObject jObject = new JSONObject(response.getResponseString());
				jsScormData.cmiCoreLessonStatus = getStringFromJSONForKey(jObject, "cmi.core.lesson_status");
				jsScormData.cmiSuspendData = getStringFromJSONForKey(jObject, "cmi.suspend_data");
				jsScormData.cmiCoreLessonLocation = getStringFromJSONForKey(jObject, "cmi.core.lesson_location");

				jsScormData.wbtFirstScene = getStringFromJSONForKey(jObject, "wbt.firstScene");
				jsScormData.wbtLastScene = getStringFromJSONForKey(jObject, "wbt.lastScene");

				jsScormData.wbtThumbVisible = getStringFromJSONForKey(jObject, "wbt.thumbVisible");
				jsScormData.wbtBtnAudiotextActive = getStringFromJSONForKey(jObject, "wbt.btnAudiotextActive");
				jsScormData.wbtBtnPrintActive = getStringFromJSONForKey(jObject, "wbt.btnPrintActive");

				jsScormData.wbtLesson = getStringFromJSONForKey(jObject, "wbt.lesson");
				jsScormData.wbtTime = getStringFromJSONForKey(jObject, "wbt.time");
				jsScormData.wbtDuration = getStringFromJSONForKey(jObject, "wbt.duration");
				jsScormData.wbtPlayflag = getStringFromJSONForKey(jObject, "wbt.playflag");
				jsScormData.wbtCurrentTime = getStringFromJSONForKey(jObject, "wbt.currentTime");
			} catch (JSONException e) {
				e.printStackTrace();
				jsScormData = null;
			}
		} catch (Throwable e) {
			jsScormData = null;
		}
		return jsScormData;
	}

// callback interfaces

	public interface OnParserFirstInit {
		public void completed(LoginCredentialsModel loginCredentials, String state);
	}
	public interface OnParserDownloadWBTThumbnail {
		public void completed(WBTModel wbt, String filePath);
	}
	/**
	 * Each parseLoginResponse call invokes one of these methods, or neither when the reply has no
	 * device list and no WBT list and the request failed.
	 */
	public interface OnParserLogin {
		public void completedDeviceList(List<String> devices);
		public void completedState(LoginCredentialsModel loginCredentials, String state, ArrayList<WBTModel> wbtList);
	}
	public interface OnParserGetTimestamp {
		public void completed(String status, String timestamp, String lessonState);
	}
}
