package de.selnoro.freiwerkelearning.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;
import de.selnoro.freiwerkelearning.datamanager.LoginCredentialsModel;
import de.selnoro.freiwerkelearning.datamanager.SavePathManager;
import de.selnoro.freiwerkelearning.datamanager.WBTModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Die APIInterface Klasse ist für den Abruf der gewünschten REST APIs mit den bestimmten HTTP
 * POST-Parametern zuständig und erstellt daraus APIResponseVDA
 * Die Daten können als String zurückgegeben werden oder als Datei abgespeichert werden
 */
public class APIManagerVDA extends AsyncTask < APIRequestVDA , Void , List<APIResponseVDA> > implements APIRequestController {

	private static final String LOGGER_TAG = "FWAPP_APIManagerVDA";

	private static final String HASH_SALT = "YOUR_HASH_SALT";

	/**
	 * Read timeout in milliseconds (100 s) applies to each blocking read, not to the whole
	 * download; connection setup gets 30 s.
	 */
	private static final int DATARETRIEVAL_TIMEOUT = 100000;
	private static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * With this true, urlEncode escapes every POST value, so "&", "=" and "+" in a value can't
	 * split or change the form body.
	 */
	private static final boolean ENABLE_URL_POST_DATA_ESCAPING = true;
	
	/**
	 * Static, so every manager in the process shares them; firstInit or checkLogin sets them (raw,
	 * as entered), and the other builders read them. Until then String.format writes the text "null".
	 */
	public static String currentUsername = null;
	public static String currentPassword = null;
	/**
	 * Cached for the whole process once computed off the main thread; it is never reset.
	 */
	public static String deviceID = null;
	
	// Für das Erzeugen weiterer Manager wird der Kontext benötigt
	public Context context;
	
	private APIRequestVDA currentRequest;
	
	/**
	 * Checked between requests and between reads, so a stop takes effect at the next check, never
	 * in the middle of a blocking read.
	 */
	private volatile boolean isKilled = false; //wird cancel ausgelöst wird dieses auf true gesetzt
	
	/**
	 * OnProgressListener auf Main Thread, kann genutzt werden um den Download Status in UI anzeigen zu lassen
	 */
	private OnProgressListener mProgressListener;
	
	/**
	 * Eventhandler
	 */
	private OnRequestStateChange mReqStateChange = null;

	public APIManagerVDA(Context context) {
		this.context = context;
	}

	
	@SuppressWarnings("unchecked")
	public APIRequestController execute() {
		// Runs only when a builder method set currentRequest; otherwise this returns without
		// starting anything.
		if (currentRequest != null)
			this.execute(currentRequest);

		return this;
	}

	/**
	 * setzt einen Eventhandler, welcher am Ende oder Anfang jedes abgeschlossenen Requests aufgerufen wird
	 * @param reqStateChange - Eventhandler
	 */
	public APIRequestController setOnRequestStateChange(OnRequestStateChange reqStateChange) {
		mReqStateChange = reqStateChange;
		return this;
	}

	/**
	 * Setzt den Event Handler für die Statusabfrage des Downloads
	 * @param progressListener Handler für den Status des Downloads
	 */
	public APIRequestController setOnProgressListener(OnProgressListener progressListener) {
		mProgressListener = progressListener;
		return this;
	}

	/**
	 * Der Download wird abgebrochen!
	 */
	public APIRequestController stopAllRequestsAndKill() {
		isKilled = true;
		return this;
	}

	/**
	 * Copies only the context, so listeners must be set on the returned controller, not on this
	 * one.
	 */
	private APIManagerVDA managerForRequest() {
		APIManagerVDA result = new APIManagerVDA(context);
				
		return result;
	}
	
	/**
	 * wird aufgerufen wenn ein Request als Error augeführt wurde, error ist ein frei wählbarer String
	 * @param fReq
	 * @param fError
	 */
	private void processRequestError(final APIRequestVDA fReq, final String fError) {
		if (this.mReqStateChange != null) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			Runnable runnable = new Runnable() {
			  @Override
			  public void run() {
			      //wird im Main Thread ausgeführt!
				  mReqStateChange.onRequestError(fReq, fError);
			  }
			};
			mainHandler.post(runnable);			
		}
	}
	
	/**
	 * The prefix is "35" plus seven digits, each a field length mod 10; lengths 7, 5 and 12 give
	 * the digits 7, 5 and 2.
	 */
	private static String getUniquePseudoID() {
        // The ID is based solely on the Android device information,
        // so collisions between devices are possible.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.USER.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial = null;
        try {
            // Read by reflection so a missing field lands in the catch and the fixed fallback
            // serial is used instead.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // String needs to be initialized
            serial = "FreiwerkSerial"; // some value
        }

        // Finally, combine the values we have found by using the UUID class to create a unique identifier
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
	}

	
	 private String getUniqueID() {
		 AdvertisingIdClient.Info adInfo = null;
		 try {
		     // Must run off the main thread; getDeviceID only calls this from a background thread.
		     // Any of the caught failures leaves adInfo null.
		     adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		 } catch (IOException e) {
		     // Unrecoverable error connecting to Google Play services (e.g.,
		     // the old version of the service doesn't support getting AdvertisingId).
		 } catch (GooglePlayServicesNotAvailableException e) {
		     // Google Play services is not available entirely.
		 } catch (GooglePlayServicesRepairableException e) {
		}
		 
		SharedPreferences preferences = context.getSharedPreferences(
				"FreiwerkPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		 // is successfully called from background thread only
		 if(adInfo != null) {
			 String id = adInfo.getId();
			 // Only a non-empty advertising ID is stored; once stored, it wins over the pseudo-ID
			 // on every later call.
			 if(id != null && id.length() > 0) {
				editor.putString("uniqueID", id);
				editor.commit();
				
			 }
		 }
		 
		 String uniquePseudoID = getUniquePseudoID();
		 // Gespeicherte Advertising ID, sonst die Pseudo-ID aus den Geräteinformationen
		 String uniqueID = preferences.getString("uniqueID", uniquePseudoID);
		 return uniqueID;
	}
	
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  // Avoids repeating the maker: with manufacturer "Acme" and model "Acme X1" the result is
		  // "Acme X1", not "Acme Acme X1". The match is case-sensitive.
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
	}

	
	/**
	 * Changes only the first character; null or empty input gives "".
	 */
	private String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  }
		} 
	
	/**
	 * Liefert den String (getDeviceName() + "|" + getUniqueID()), der mit ans AE gesendet wird,
	 * kodiert wie alle POST-Werte
	 * @return die Device ID oder null, falls sie noch nicht außerhalb des Main Threads ermittelt wurde
	 */
	public String getDeviceID() {
		
		// On the main thread nothing is computed and null is returned, so the first call must come
		// from a background thread.
		if (deviceID == null) {
			//nicht im UI Thread
			if(Looper.myLooper() != Looper.getMainLooper())
				deviceID = urlEncode(getDeviceName() + "|" + getUniqueID());
			else 
				Log.i(LOGGER_TAG, "Achtung die Device ID darf nicht im Main Thread ausgelesen werden!");
		}
		return deviceID;
	}

	@Override
	protected List<APIResponseVDA> doInBackground(APIRequestVDA... params) {
		List<APIResponseVDA> responses = new ArrayList<APIResponseVDA>();
		
		for (APIRequestVDA req : params) {
			if (isKilled)
				break;
			else {
				// The {DEVICE_ID} placeholder from checkLogin and changeDeviceList is filled in
				// here, on the worker thread, where getDeviceID can compute the value.
				req.bodyData = req.bodyData.replace("{DEVICE_ID}", getDeviceID());
				APIResponseVDA rsp = executeRequest(req);
				responses.add(rsp);
			}
		}
		return responses;
	}
	
	/**
	 * wertet nach dem Download und Verbindungsabbruch die Daten der API Response aus
	 * @param response
	 */
	private void evaluateResponse(final APIResponseVDA response) {
		if (response.request.getResponseType() == APIResponseVDAType.ARSPT_STRING)
			Log.i(LOGGER_TAG, "Response: " + response.getResponseString());
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		  Runnable runnable = new Runnable() {
		  @Override
		  public void run() {
		      //wird im Main Thread ausgeführt!
			  if (!isKilled) {
				  if (mReqStateChange != null)
					  mReqStateChange.onRequestFinished(response);
			  }
			  else {
				  if (mReqStateChange != null)
					  mReqStateChange.onRequestCancel(response);
			  }
		  }
		};
		mainHandler.post(runnable);
		
	}

	@Override
	protected void onPostExecute(List<APIResponseVDA> response) {
		for (APIResponseVDA rsp : response) {
			evaluateResponse(rsp);
		}

	}
	

	/**
	 * check Netzwerkverbindung via Wifi und Mobile Networks
	 * 
	 * @param context
	 * @return
	 */
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		}
		return false;
	}

	/**
	 * check ob Wifi vorhanden
	 * 
	 * @param context
	 * @return
	 */
	private boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wi != null) {
			return wi.isConnected();
		}
		return false;
	}

	/**
	 * Keeps only the first truncLength bytes; read fills the buffer partly, e.g. 100 of 256 bytes,
	 * and the rest still holds bytes from the previous read.
	 */
	private ArrayList<Byte> byteArray2list(byte[] byteArray, int truncLength) {
		ArrayList<Byte> result = new ArrayList<Byte>();
		int k = 0;
		for (byte b : byteArray) {
			if (truncLength > k++) {
				result.add(b);
			} else
				break;
		}
		return result;
	}

	private byte[] byteArray2prim(ArrayList<Byte> byteArrayList) {
		byte[] result = new byte[byteArrayList.size()];
		int k = 0;
		for (Byte b : byteArrayList)
			result[k++] = b;
		return result;
	}

	/**
	 * entsprechend des Antworttyps wird die Anfrage gestartet
	 * @param req
	 * @return
	 */
	private APIResponseVDA executeRequest(APIRequestVDA req) {
		APIResponseVDA rsp;
		switch (req.getResponseType()) {
		case ARSPT_STRING:
			rsp = requestStringData(req);
			break;
		case ARSPT_FILE:
			rsp = requestFile(req);
			break;
		case ARSPT_ZIPPED_FILE:
			rsp = requestZippedFile(req);
			break;
		default:
			rsp = requestStringData(req);
			break;
		}
		return rsp;
	}
	
	/**
	 * Sends a POST only when bodyData is set; otherwise the connection keeps its default method.
	 */
	private HttpURLConnection startRequest(APIRequestVDA req) throws IOException {
		
		//Erzeugen der URL/URI
		URL urlToRequest = new URL(req.url);
		
		HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(DATARETRIEVAL_TIMEOUT);
		
		//wenn es sich um einen POST handelt - muss enablePost true gesetzt werden und die Parameter codiert und übermittelt werden
		if (req.bodyData != null) {
			if (Log.isLoggable(LOGGER_TAG, Log.INFO))
				Log.i(LOGGER_TAG, "POST parameters: (" + req.bodyData.length() + " Zeichen)");

			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			// The fixed length and the PrintWriter both use the platform default charset, so the
			// announced byte count matches what is written; changing one encoding without the
			// other breaks the request.
			urlConnection.setFixedLengthStreamingMode(req.bodyData.getBytes().length);

			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// Body of a POST-Request
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			out.print(req.bodyData);
			out.close();
		}
		
		//der Eventhandler wird entsprechend auf dem Main Thread der App ausgeführt 
		if (this.mReqStateChange != null) {
			final APIRequestVDA fReq = req;
			Handler mainHandler = new Handler(Looper.getMainLooper());			
			Runnable runnable = new Runnable() {
				  @Override
				  public void run() {
				      //wird im Main Thread ausgeführt!
					  mReqStateChange.onRequestStarted(fReq);
				  }
			};
			mainHandler.post(runnable);			
		}
		return urlConnection;
	}

	private void publishProgress(APIRequestVDA requestVDA, double progress) {
		
		if (this.mProgressListener != null) {
			final APIRequestVDA fReq = requestVDA;
			final double fprogress = progress;
			Handler mainHandler = new Handler(Looper.getMainLooper());
			
			Runnable runnable = new Runnable() {
			  @Override
			  public void run() { //UI Thread
				  mProgressListener.progressChanged(fReq, fprogress);
			  }
			};
			mainHandler.post(runnable);			
		}
	}

	
	/**
	 * Requests data specified by APIRequestVDA object in InputStream format,
	 * starts the request, validates statuscode, returns APIResponseVDA object.
	 * @param req Request to make in InputStream format
	 * @return APIResponseVDA; success is false upon error
	 */
	private APIResponseVDA requestStringData(APIRequestVDA req) {
		APIResponseVDA rsp = new APIResponseVDA();
		rsp.request = req;
		rsp.success = false;
		
		if (Log.isLoggable(LOGGER_TAG, Log.INFO))
			Log.i(LOGGER_TAG, "Requesting service: " + req.url);
		
		HttpURLConnection urlConnection = null;
		InputStream responseIn = null;
		try {
			// HTTP Connection
			disableConnectionReuseIfNecessary(); //ein kleiner Bugfix in der HTTP API
			urlConnection = this.startRequest(req);
			//damit Korrekte Status Info über die Verbindung
			int statusCode = urlConnection.getResponseCode();
			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				this.processRequestError(req, "Error: HTTP Code " + statusCode);
				Log.i(LOGGER_TAG, "Fehler: kein HTTP_OK vom Server!");
				return rsp;
			}
			else {				
				responseIn = new BufferedInputStream(urlConnection.getInputStream());
				// Read in the entire response and dump it into an ArrayList of
				// bytes
				// for conversion to a byte array.
				
				String contentLengthStr = urlConnection.getHeaderField("Content-Length");
				Long contentLength = -1L;
				// A malformed header makes parseLong throw NumberFormatException, which none of
				// the catch blocks below handle.
				if (contentLengthStr != null)
					contentLength = Long.parseLong(contentLengthStr);
				
				//eine Länge von 0 wird als unbekannt behandelt
				if (contentLength == 0)
					contentLength = -1L;
				
				ArrayList<Byte> allData = new ArrayList<Byte>();
				
				byte[] buffer = new byte[256];
				int totalRead = 0;
				int len = 0;
				int countSteps = 0;
				
				while ((len = responseIn.read(buffer)) > 0) {
					if (isKilled) {
						break;
					}
					try {
						countSteps++;
						allData.addAll(byteArray2list(buffer, len));
						// After every 1000 reads, i.e. every 256,000 bytes with this buffer, the
						// thread pauses for 1 ms.
						if ((countSteps % 1000) == 0)
							Thread.sleep(1);
						totalRead += len;
						double progress = (double) totalRead / contentLength;
												
						//erzeugt einem Regulären Handler - nutzt mProgressListener auf Main Thread!!!
						publishProgress(req, progress);
					} catch (Exception ex) {
						ex.printStackTrace();
						//Fehler über UI Thread!
						this.processRequestError(req, "Error: " + ex.getLocalizedMessage());
						return rsp;
					}
				}
				//finish zum Abschluss
				publishProgress(req, 1);
				
				byte[] result = byteArray2prim(allData);
				rsp.responseData = result;
				
				rsp.success = true;
				
			}
		} catch (MalformedURLException ex) {
			this.processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (SocketTimeoutException ex) {
			this.processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (IOException ex) {
			this.processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} finally {
			if (responseIn != null) {
				try {
					responseIn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Close connection
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return rsp;
	}

	/**
	 * Requests data specified by APIRequestVDA object in a normal file,
	 * starts the request, validates statuscode, returns APIResponseVDA object.
	 * @param req Request to make in Normal file format
	 * @return APIResponseVDA; success is false upon error
	 */
	private APIResponseVDA requestFile(APIRequestVDA req) {
		APIResponseVDA rsp = new APIResponseVDA();
		rsp.request = req;
		rsp.success = false;
		String save2FilePath = req.saveToFilepath;
		
		if (Log.isLoggable(LOGGER_TAG, Log.INFO))
			Log.i(LOGGER_TAG, "Requesting service: " + req.url);
		
		HttpURLConnection urlConnection = null;
		InputStream responseIn = null;
		try {
			// HTTP Connection
			this.disableConnectionReuseIfNecessary();
			urlConnection = this.startRequest(req);
			
			//damit Korrekte Status Info über die Verbindung
			int statusCode = urlConnection.getResponseCode();
			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				processRequestError(req, "Error: HTTP Code " + statusCode);
				Log.i(LOGGER_TAG, "Fehler: kein HTTP_OK vom Server!");
				return rsp;
			} else {
				responseIn = new BufferedInputStream(urlConnection.getInputStream());
				
				String contentLengthStr = urlConnection.getHeaderField("Content-Length");
				Long contentLength = -1L;
				if (contentLengthStr != null)
					contentLength = Long.parseLong(contentLengthStr);
				
				//eine Länge von 0 wird als unbekannt behandelt
				if (contentLength == 0)
					contentLength = -1L;
												
				byte[] buffer = new byte[4096];
				int totalRead = 0;
				int len = 0;
				int countSteps = 0;
				
				//eine bestehende Datei wird überschrieben
				FileOutputStream output = new FileOutputStream(save2FilePath, false);
				
				try {
					try {
						while (((len = responseIn.read(buffer)) > 0)) {
							if (isKilled) {
								break;
							}
							
							countSteps++;
							// write data to file
							output.write(buffer, 0, len);
							totalRead += len;
							double progress = (double) totalRead / contentLength;
														
							// Progress is posted every 1000 reads, about every 4,096,000 bytes
							// with this buffer, plus the final 1 below.
							if ((countSteps % 1000) == 0) {
								publishProgress(req, progress);
							}
							
						}
					} catch (Exception ex) {
						//sollte das mal Probleme machen mit Exceptions, gibt Exception mit Cause zurück
						processRequestError(req, "Error: " + ex.getLocalizedMessage());
						ex.printStackTrace();
						return rsp;
					}
				}
				finally {
					// close file output stream
					output.close();
				}
				
				publishProgress(req, 1);
				rsp.success = true;
				
			}
		} catch (MalformedURLException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (SocketTimeoutException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (IOException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} finally {
			if (responseIn != null) {
				try {
					responseIn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Close connection
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return rsp;
	}

	/**
	 * Requests data specified by APIRequestVDA object in streamed zip format,
	 * starts the request, validates statuscode, returns APIResponseVDA object.
	 * @param req Request to make in zip format
	 * @return APIResponseVDA; success is false upon error or request being cancelled
	 */
	private APIResponseVDA requestZippedFile(APIRequestVDA req) {
		APIResponseVDA rsp = new APIResponseVDA();
		rsp.request = req;
		rsp.success = false;
		String save2FilePath = req.saveToFilepath;
		
		if (Log.isLoggable(LOGGER_TAG, Log.INFO))
			Log.i(LOGGER_TAG, "Requesting service: " + req.url);

		HttpURLConnection urlConnection = null;
		InputStream responseIn = null;
		try {
			// HTTP Connection
			this.disableConnectionReuseIfNecessary();
			urlConnection = this.startRequest(req);
			
			//damit Korrekte Status Info über die Verbindung
			int statusCode = urlConnection.getResponseCode();
			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				processRequestError(req, "Error: HTTP Code " + statusCode);
				Log.i(LOGGER_TAG, "Fehler: kein HTTP_OK vom Server!");
				return rsp;
			} else {
				responseIn = new BufferedInputStream(urlConnection.getInputStream());
				// Create a ZipInputStream to read the zip file
				CountingInputStream countingInputStream = new CountingInputStream(responseIn);
				ZipInputStream zipIn = new ZipInputStream(new CountingInputStream(countingInputStream));				
								
				// A buffered view of the current zip entry; each inner loop ends when that entry
				// is exhausted.
				InputStream input = new BufferedInputStream(zipIn);				
				
				String contentLengthStr = urlConnection.getHeaderField("Content-Length");
				Long contentLength = -1L;
				if (contentLengthStr != null)
					contentLength = Long.parseLong(contentLengthStr);
				
				//eine Länge von 0 wird als unbekannt behandelt
				if (contentLength == 0)
					contentLength = -1L;

				
				byte[] buffer = new byte[0x8000];
				int len = 0;
				int countSteps = 0;
								
				ZipEntry entry;
				entry = zipIn.getNextEntry();
				
				// iterates over entries in the zip file
				File f1 = new File(save2FilePath);
				f1.mkdirs();
				String filepathName;
				while (entry != null && !isKilled) {
					
					// Entry names are appended directly, so save2FilePath must end with a
					// separator, as downloadWBT ensures.
					filepathName = save2FilePath + entry.getName();					
					File filename = new File(filepathName);
					// Entries whose canonical path leaves the target folder, such as "../x", abort
					// the whole extraction through the IOException catch below.
					if (!isInsideFolder(f1, filename))
						throw new IOException("Invalid zip entry: " + entry.getName());
					// Parent folders are created for every entry, because an archive may list
					// files without listing their directory entries first.
					filename.getParentFile().mkdirs();					
					if (!entry.isDirectory()) {
						// if the entry is a file, extracts it
						if (filename != null && filename.exists())
							filename.delete();
						Log.i(LOGGER_TAG, "Download + uncompress File " + filepathName);
						FileOutputStream output = new FileOutputStream(filename, true);
						
						try {							
							while (((len = input.read(buffer)) > 0) && !isKilled)
							{
								countSteps++;																
								output.write(buffer, 0, len);
								//Gelesen wird immer mit dem ersten Stream
								long totalRead = countingInputStream.getTotalBytesRead();	
								double progress = (double) totalRead / contentLength;
								publishProgress(req, progress);
							}																		
						} catch (Exception ex) {
							//sollte das mal Probleme machen mit Exceptions, gibt Exception mit Cause zurück
							processRequestError(req, "Error: " + ex.getLocalizedMessage());
							ex.printStackTrace();
							return rsp;
						}
						finally {
							// close file output stream
							output.close();
						}
					}
					else {
						filename.mkdirs();
					}
					//next Entry
					entry = zipIn.getNextEntry();
				}
				publishProgress(req, 1);
				// A stop leaves success false, even though the files extracted so far stay on
				// disk.
				if (!isKilled)
					rsp.success = true;
			}
		} catch (MalformedURLException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (SocketTimeoutException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} catch (IOException ex) {
			processRequestError(req, "Error: " + ex.getLocalizedMessage());
			Log.i(LOGGER_TAG, "Error: " + ex.getLocalizedMessage());
		} finally {
			if (responseIn != null) {
				try {
					responseIn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Close connection
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return rsp;
	}	
	
	
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is added to the prefix so that folder "/d/wbt1" does not accept
        // "/d/wbt10/x"; the folder itself also counts as inside.
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.equals(folderPath) || filePath.startsWith(prefix);
    }

    private boolean isFroyoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
    
    private void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (!isFroyoOrHigher()) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    
    /* -------------------------------------------------------------------
     * Start of specific APIInterface methods
     * ---------------------------------------------------------------- */
    private String getLoginHash(String... toHashStrings) {
    	//values FROM key value pairs in one heap
    	StringBuilder builderConcatStrings = new StringBuilder();
    	for(String s : toHashStrings) {
    		builderConcatStrings.append(s);
    	}
    	String toHashValues = builderConcatStrings.toString();
    	// Salt and values are joined without separators, so ("ab", "c") and ("a", "bc") give the
    	// same hash.
    	String toHash = String.format("%s%s", HASH_SALT, toHashValues);

    	String hashed = null;
		try {
			// On either caught exception the hash stays null, and the caller then appends the text
			// "null" as the API-Key.
			hashed = AeSimpleSHA1.SHA1(toHash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hashed;
    }

    /**
     * Dieser Teil des Strings wird mit dem Hash mit an die URL angehangen
     */
    private String getLoginURLFragment() {
    	return String.format("username=%s&passwd=%s", urlEncode(currentUsername) , urlEncode(currentPassword));
    	
    }

	/**
	 * Kodierung von Sonderzeichen im String mit Encoded URL UTF8 im Vorfeld des Calls
	 * @param string2Encode
	 * @return
	 */
	private String urlEncode(String string2Encode, boolean force) {
		String result = null;

		if (ENABLE_URL_POST_DATA_ESCAPING || force) {
			try {
				// URLEncoder turns spaces into "+"; this converts them to "%20", so "a b" becomes
				// "a%20b". On failure the input is returned unchanged.
				result = URLEncoder.encode(string2Encode, "UTF-8").replaceAll("\\+", "%20");
				
			} catch (UnsupportedEncodingException e) {				
				e.printStackTrace();
			}
			if (result == null)
				result = string2Encode;
		}
		else
			result = string2Encode;
		return result;
	}
	
	private String urlEncode(String string2Encode) {
		return urlEncode(string2Encode, false);
	}
	
	/**
	 *  erster Init der App
	 */
	public APIRequestController firstInit(String username, String password) {
		currentUsername = username;
		currentPassword = password;
		
		//Merken der aktuellen Login-Daten zum erneuten Speichern
		LoginCredentialsModel userlogin = new LoginCredentialsModel();
		// The raw, unencoded credentials are kept here for saving again later.
		userlogin.username = username;
		userlogin.password = password;
						
		// The hash is built from the raw input, not from the escaped form values; the server must
		// compute it the same way.
		String hash = this.getLoginHash(currentUsername, currentPassword);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash);
				
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_FIRST_INIT, postParameters, userlogin);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 *  Login-Prüfung mit der Device ID
	 */
	public APIRequestController checkLogin(String username, String password) {
		currentUsername = username;
		currentPassword = password;
		
		//Merken der aktuellen Login-Daten zum erneuten Speichern
		LoginCredentialsModel userlogin = new LoginCredentialsModel();
		userlogin.username = username;
		userlogin.password = password;
						
		String hash = this.getLoginHash(currentUsername, currentPassword);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&checksumstr={DEVICE_ID}";
			
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_LOGIN, postParameters, userlogin);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
		
	/**
	 * Liste der Devices bearbeiten
	 * @param deviceToDeleteUUID
	 * @return
	 */
	public APIRequestController changeDeviceList(String deviceToDeleteUUID) {
		String hash = this.getLoginHash(currentUsername, currentPassword);
		LoginCredentialsModel userlogin = new LoginCredentialsModel();
		// The static values, raw as firstInit or checkLogin stored them.
		userlogin.username = currentUsername;
		userlogin.password = currentPassword;
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&devicetodelete=" + urlEncode(deviceToDeleteUUID) + "&devicetoregistrate={DEVICE_ID}";

		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_CHANGE_DEVICE_LIST, postParameters, userlogin);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
    
	/*****************************************************************************************************************************
	 * Download + Speichern einer WBT als ZIP Datei
	 * @param wbt
	 */
	public APIRequestController downloadWBT(WBTModel wbt) {
				
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id);
		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_DOWNLOAD_WBT, postParameters, wbt);
		
		SavePathManager savePathManager = new SavePathManager(this.context);
		savePathManager.checkSaveLocation();
		
		// The trailing "/" is required because requestZippedFile appends zip entry names directly
		// to this path.
		req.saveToFilepath = SavePathManager.getSavePath() + "/" + wbt.id + "/";
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	public APIRequestController downloadWBTThumbnail(WBTModel wbt) {		
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id);
		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_DOWNLOAD_THUMBNAIL, postParameters, wbt);
		req.saveToFilepath = context.getFilesDir() + "/" + wbt.id + ".png";
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 * Funktion zum abrufen des Timestamps um die Aktualität der lokalen WBT zu
	 * prüfen
	 * @param wbt
	 * @return
	 */
	public APIRequestController getTimestampForWbt(WBTModel wbt) {
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id);
			
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_GETTIMESTAMP, postParameters, wbt);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 * SCORM INIT
	 * liest die Abarbeitungsinformationen des Users aus
	 */
	public APIRequestController scormInit(WBTModel wbt) {		
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=initialize";
		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_INIT, postParameters, wbt);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 * SCORM GETVALUE
	 * liest eine Bestimmte Zeile der Abarbeitungsinformationen des Users aus
	 * @param wbt
	 * @return
	 */
	public APIRequestController scormGetValue(WBTModel wbt, String element) {
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=getvalue&element=" + urlEncode(element);
		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_GET_VALUE, postParameters, wbt);

		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	} 
	/**
	 * SCORM SETVALUE
	 * setzt den Wert eines Elements der Abarbeitungsinformationen
	 * @param wbt
	 * @return
	 */
	public APIRequestController scormSetValue(WBTModel wbt, String element, String value) {
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=setvalue&element=" + urlEncode(element) + "&value=" + urlEncode(value);
		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_SET_VALUE, postParameters, wbt);
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;

	}
		
	/**
	 * SCORM COMMIT Session Update
	 * @param data
	 * @return null, wenn keine WBT gesetzt ist
	 */
	public APIRequestController scormCommit(JSDataModel data) {
		WBTModel wbt = data.wbtData;
		// Returns no controller when no WBT is set, so callers must check for null before calling
		// execute.
		if (wbt == null)
			return null;
				
		String jsondata = data.getRelevantJSONData().toString();		
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=commit&datastring=" + urlEncode(jsondata) + "&sessiontime=" + urlEncode(data.wbtSessionTime) + "&masteryscore=" + urlEncode(data.masteryScore);		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_COMMIT, postParameters, data);		

		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 * SCORM FINISH
	 * @param data
	 * @return null, wenn keine WBT gesetzt ist
	 */
	public APIRequestController scormFinish(JSDataModel data) {
		WBTModel wbt = data.wbtData;
		if (wbt == null)
			return null;
				
		String jsondata = data.getRelevantJSONData().toString();		
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=finish&datastring=" + urlEncode(jsondata) + "&sessiontime=" + urlEncode(data.wbtSessionTime) + "&masteryscore=" + urlEncode(data.masteryScore);		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_FINISH, postParameters, data);		
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	/**
	 * SCORM Update der SessionTime
	 * @param wbt
	 * @param sessionTimeInMS
	 * @return
	 */
	public APIRequestController scormUpdateSessiontime(WBTModel wbt, String sessionTimeInMS) {
		String hash = this.getLoginHash(currentUsername, currentPassword, wbt.id);
		String postParameters = this.getLoginURLFragment() + "&API-Key=" + urlEncode(hash) + "&wbtid=" + urlEncode(wbt.id) + "&scormversion=1.2&task=updatesessiontime&sessiontime=" + urlEncode(sessionTimeInMS);		
		APIRequestVDA req = new APIRequestVDA(APIRequestVDAType.ART_SCORM_UPDATE_SESSIONTIME, postParameters, wbt);		
		
		APIManagerVDA execManager = this.managerForRequest();
		execManager.currentRequest = req;
		return execManager;
	}
	
	
}
