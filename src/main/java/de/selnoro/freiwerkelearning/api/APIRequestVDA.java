/*
 * Describes a single server request: its type, target URL, body, and how its response is to be
 * handled. The constructor builds the URL from the static base URL at the moment of construction,
 * so a changed base affects only requests created afterwards. optionalInfo and saveToFilepath
 * carry caller context through to the parser.
 */
package de.selnoro.freiwerkelearning.api;

public class APIRequestVDA {
	/**
	 * Not final: it is overwritten by the first-init parser and by the finish service. The
	 * fragments have no leading slash, so this value must end with "/".
	 */
	public static String VDA_BASE_URL = "https://www.elearning-portal.example/lms/";

	public static final String VDA_FIRST_INIT_URL_FRAGMENT = "elearningapp/firstinit.php";
	public static final String VDA_LOGIN_URL_FRAGMENT = "elearningapp/userlogin.php";
	public static final String VDA_CHANGE_DEVICE_URL_FRAGMENT = "elearningapp/changedevicelist.php";
	public static final String VDA_DOWNLOAD_URL_WBT_FRAGMENT = "elearningapp/downloadwbt.php";
	public static final String VDA_DOWNLOAD_URL_WBT_THUMBNAIL_FRAGMENT = "elearningapp/downloadwbticon.php";
	public static final String VDA_GET_LASTTIMESTAMP_URL_FRAGMENT = "elearningapp/getlasttimestamp.php";

	public static final String VDA_SCORMAPI_URL_FRAGMENT = "courses/scormapi.php";

//	Request
	public String url;
	public APIRequestVDAType type;
	public String bodyData;

	private APIResponseVDAType rspType;

//	Optional Data
	public Object optionalInfo;

	/**
	 * Read by the thumbnail parser and handed to its callback as the location of the downloaded
	 * file.
	 */
	public String saveToFilepath;

	public APIRequestVDA(APIRequestVDAType type, String bodyData) {
		this.bodyData = bodyData;
		this.type = type;

		// Example: ART_LOGIN with the default base gives ".../lms/elearningapp/userlogin.php" and
		// a string response. All SCORM types share one endpoint. A type with no case here would
		// leave url and rspType null.
		switch(type) {
			case ART_FIRST_INIT:
				url = VDA_BASE_URL + VDA_FIRST_INIT_URL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_STRING;
				break;
			case ART_LOGIN:
				url = VDA_BASE_URL + VDA_LOGIN_URL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_STRING;
				break;
			case ART_CHANGE_DEVICE_LIST:
				url = VDA_BASE_URL + VDA_CHANGE_DEVICE_URL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_STRING;
				break;
			case ART_DOWNLOAD_WBT:
				url = VDA_BASE_URL + VDA_DOWNLOAD_URL_WBT_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_ZIPPED_FILE;
				break;
			case ART_DOWNLOAD_THUMBNAIL:
				url = VDA_BASE_URL + VDA_DOWNLOAD_URL_WBT_THUMBNAIL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_FILE;
				break;
			case ART_GETTIMESTAMP:
				url = VDA_BASE_URL + VDA_GET_LASTTIMESTAMP_URL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_STRING;
				break;
			case ART_SCORM_INIT:
			case ART_SCORM_GET_VALUE:
			case ART_SCORM_SET_VALUE:
			case ART_SCORM_COMMIT:
			case ART_SCORM_FINISH:
			case ART_SCORM_UPDATE_SESSIONTIME:
				url = VDA_BASE_URL + VDA_SCORMAPI_URL_FRAGMENT;
				rspType = APIResponseVDAType.ARSPT_STRING;
				break;
		}
	}

	public APIRequestVDA(APIRequestVDAType type, String bodyData, Object optionalInfo) {
		this(type, bodyData);
		this.optionalInfo = optionalInfo;
	}

	public APIResponseVDAType getResponseType() {
		return rspType;
	}
}
