/*
 * Counts finished requests in a list of CustomRequests that run side by side. finishRequest is
 * expected to be called once per element. The listener fires on the call that makes the count
 * equal size(): with three requests, on the third call.
 */
package com.tm.datamanager.webservicesmanager.requests;

import java.util.ArrayList;

public class CustomRequestParallelList extends ArrayList<CustomRequest> {

    private int finishedRequests = 0;
    private OnAllRequestsFinishedListener onAllRequestsFinishedListener;

    public CustomRequestParallelList(OnAllRequestsFinishedListener onAllRequestsFinishedListener) {
        this.onAllRequestsFinishedListener = onAllRequestsFinishedListener;
    }

    public void finishRequest() {
        finishedRequests++;
        // A null listener is allowed. With it, the count still advances but nothing is called.
        if (finishedRequests == size() && onAllRequestsFinishedListener != null) {
            onAllRequestsFinishedListener.onAllRequestsFinished();
        }
    }

    public interface OnAllRequestsFinishedListener {
        public void onAllRequestsFinished();
    }
}
