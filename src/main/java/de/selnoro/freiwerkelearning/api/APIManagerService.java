/*
 * Android service that, when started with an intent whose "method" extra is "finish", sends a
 * learning session's saved state to the server and then closes that session there. onCreate builds
 * the APIManagerVDA helper, so it exists before any start command is handled. onStartCommand posts
 * the work to a Handler. The posted work copies the base URL and login data from the intent into
 * static fields, sends one set-value request per non-empty SCORM field, and then sends a finish
 * request. Every end state of the finish request (done, error, cancel) calls stopSelf for that
 * start id.
 */
package de.selnoro.freiwerkelearning.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.selnoro.freiwerkelearning.api.interfaces.APIRequestController;
import de.selnoro.freiwerkelearning.datamanager.JSDataModel;

public class APIManagerService extends Service {
	protected Handler handler;
	private APIManagerVDA apiManagerVDA;

	// Binder given to clients
	private final LocalBinder mBinder = new LocalBinder();
	/**
	 * Lets clients in the same process get the service instance directly, without going through
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		public APIManagerService getService() { return APIManagerService.this; }
	}

	@Override
	public IBinder onBind(Intent intent) { return mBinder; }

	@Override
	public void	onCreate() {
		super.onCreate();
		apiManagerVDA = new APIManagerVDA(this);
	}

	@Override
	public void onDestroy() { super.onDestroy(); }

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The no-argument Handler uses the looper of the calling thread, which for onStartCommand
		// is the main thread. The posted work therefore runs after onStartCommand has returned.
		handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				String method = intent.getStringExtra("method");
				if(method != null) {
					if(method.equals("finish")) {

						// These values are static, so they must be set before any request below is
						// built; APIRequestVDA reads VDA_BASE_URL in its constructor.
						APIRequestVDA.VDA_BASE_URL = intent.getStringExtra("baseurl");

						final JSDataModel wbtData = (JSDataModel) intent.getSerializableExtra("wbtData");

						APIManagerVDA.currentUsername = intent.getStringExtra("username");
						APIManagerVDA.currentPassword = intent.getStringExtra("password");
						APIManagerVDA.deviceID = intent.getStringExtra("deviceID");

						// Each of the four SCORM fields is sent only when it is non-null and
						// non-empty. Each request is started on its own by execute(), and the
						// finish request is started without waiting for them.
						if(wbtData.cmiCoreExit != null && wbtData.cmiCoreExit.length() > 0)
							apiManagerVDA.scormSetValue(wbtData.wbtData, "cmi.core.exit", wbtData.cmiCoreExit).execute();

						if(wbtData.cmiCoreLessonLocation != null && wbtData.cmiCoreLessonLocation.length() > 0)
							apiManagerVDA.scormSetValue(wbtData.wbtData, "cmi.core.lesson_location", wbtData.cmiCoreLessonLocation).execute();

						if(wbtData.cmiCoreLessonStatus != null && wbtData.cmiCoreLessonStatus.length() > 0)
							apiManagerVDA.scormSetValue(wbtData.wbtData, "cmi.core.lesson_status", wbtData.cmiCoreLessonStatus).execute();

						if(wbtData.cmiSuspendData != null && wbtData.cmiSuspendData.length() > 0)
							apiManagerVDA.scormSetValue(wbtData.wbtData, "cmi.suspend_data", wbtData.cmiSuspendData).execute();

						apiManagerVDA.scormFinish(wbtData).setOnRequestStateChange(
								new APIRequestController.OnRequestStateChange() {
									@Override
									public void onRequestStarted(APIRequestVDA requestVDA) {
										Log.i("APIManagerService", "finish Request - Started!");
									}

									@Override
									public void onRequestFinished(APIResponseVDA responseVDA) {
										// Only a successful finish resets the stored session time
										// to "0" and writes the model back to its temp file.
										// Errors and cancels leave the saved data unchanged.
										if(responseVDA.success) {
											wbtData.wbtSessionTime = "0";
											wbtData.save2TempFilePath();
										}
										// stopSelf(startId) stops the service only if startId is
										// the most recent start. Overlapping finish intents
										// therefore keep the service alive until the last one
										// ends.
										stopSelf(startId);

										Log.i("APIManagerService", "finish Request - Finsihed!");
										Log.i("APIManagerService", "Response Str: >>>>" + responseVDA.getResponseString() + "<<<<");
									}

									@Override
									public void onRequestError(APIRequestVDA requestVDA, String msg) {
										Log.i("APIManagerService", "finish Request - Error! " + msg);
										stopSelf(startId);
									}

									@Override
									public void onRequestCancel(APIResponseVDA responseVDA) {
										Log.i("APIManagerService", "finish Request - Cancel! ");
										stopSelf(startId);
									}
								}
						).execute();
					}
				}
			}
		});
		// If the process is killed before stopSelf runs, the system restarts the service and
		// delivers the same intent again.
		return START_REDELIVER_INTENT;
	}

}
