/*
 * Answers are posted to the main looper, so they arrive after add returns, and a request can be
 * canceled until its task runs. pendingRequests holds exactly the requests whose task has not run
 * yet, which is what cancelAll scans. Finished listeners are called for every request, canceled or
 * not.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

// A RequestQueue with no network: each request is answered from DummyResponses by its path
public class DummyRequestQueue extends RequestQueue {

    private Handler handler = new Handler(Looper.getMainLooper());
    private HashSet<Request> pendingRequests = new HashSet<>();
    private ArrayList<RequestFinishedListener> finishedListeners = new ArrayList<>();

    public DummyRequestQueue() {
        // The network is null because add never hands a request to the base queue.
        super(new NoCache(), null);
    }

    @Override
    public <T> Request<T> add(final Request<T> request) {
        pendingRequests.add(request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingRequests.remove(request);
                if (!request.isCanceled()) {
                    // Every request added here must be a CustomRequest, or this cast throws
                    // ClassCastException.
                    CustomRequest customRequest = (CustomRequest) request;
                    String response = DummyResponses.DUMMY_RESPONSES.get(customRequest.getPath());
                    // Read when the answer is built, not at add time, so a charset set after add
                    // still applies.
                    String codification = WebServicesManager.configuration.getResponseCodification();
                    if (response != null) {
                        customRequest.bridgeToParseNetWorkResponse(new NetworkResponse(response.getBytes(
                                codification == null ? Charset.defaultCharset() : Charset.forName(codification))));
                    } else {
                        // A path missing from the map is delivered as an error built from an empty
                        // VolleyError.
                        customRequest.deliverError(customRequest.parseNetworkError(new VolleyError()));
                    }
                }
                // The loop runs over a copy, so a listener that adds another listener does not
                // disturb it.
                for (RequestFinishedListener listener : new ArrayList<>(finishedListeners)) {
                    listener.onRequestFinished(request);
                }
            }
        });
        return request;
    }

    @Override
    public void cancelAll(Object tag) {
        for (Request request : new ArrayList<>(pendingRequests)) {
            // The tag must not be null, since equals is called on it.
            if (tag.equals(request.getTag())) {
                request.cancel();
            }
        }
    }

    @Override
    public <T> void addRequestFinishedListener(RequestFinishedListener<T> listener) {
        // Kept in this class because add calls these listeners itself from the posted task.
        finishedListeners.add(listener);
    }
}
