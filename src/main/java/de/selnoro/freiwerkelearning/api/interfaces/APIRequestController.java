/*
 * Declares a chainable controller for a single API request. The setters and execute return the
 * controller, and two nested callback interfaces report the request's start, finish, error and
 * cancel, and its progress as a double.
 */
package de.selnoro.freiwerkelearning.api.interfaces;

import de.selnoro.freiwerkelearning.api.APIRequestVDA;
import de.selnoro.freiwerkelearning.api.APIResponseVDA;

public interface APIRequestController {
    public APIRequestController stopAllRequestsAndKill();
    public APIRequestController setOnRequestStateChange(OnRequestStateChange cb);
    public APIRequestController setOnProgressListener(OnProgressListener progressListener);
    /**
     * The callers shown set their listeners in the same chain, before execute() is called.
     */
    public APIRequestController execute();

    interface OnRequestStateChange {
        public void onRequestStarted(APIRequestVDA req);
        public void onRequestFinished(APIResponseVDA res);
        public void onRequestError(APIRequestVDA req, String errorMessage);
        public void onRequestCancel(APIResponseVDA res);
    }

    interface OnProgressListener {
        public void progressChanged(APIRequestVDA apiRequestVDA, double progress);
    }
}
