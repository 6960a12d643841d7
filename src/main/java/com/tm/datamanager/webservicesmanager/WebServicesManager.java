/*
 * Sends Volley requests against a base environment the user can select, with a dummy mode that
 * swaps in a DummyRequestQueue. The constructor stores the configuration in a static field, which
 * CustomRequest reads to prefix URLs, log, and parse errors. It then restores the saved
 * environment index, builds the queue and registers itself as the finish listener. Each add method
 * tags the request, applies the configured retry policy and logs the request before queueing it.
 * Parallel requests go through a queue from generateRequestQueue, which is tracked until the
 * request finishes. cancelRequest reaches the main queue, every tracked parallel queue and the
 * waiting list by tag.
 */
package com.tm.datamanager.webservicesmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tm.datamanager.DataManager;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

import com.tm.datamanager.webservicesmanager.configurations.DummyResponses;
import com.tm.datamanager.webservicesmanager.configurations.WebServicesConfiguration;
import com.tm.datamanager.webservicesmanager.requests.CustomRequest;
import com.tm.datamanager.webservicesmanager.requests.CustomRequestParallelList;
import com.tm.datamanager.webservicesmanager.requests.DummyRequestQueue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class WebServicesManager implements RequestQueue.RequestFinishedListener {


    // REQUEST
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Requests waiting their turn on requestQueue; onRequestFinished moves the head of this list
     * onto requestQueue each time a request there finishes.
     */
    private LinkedList<Request> queue = new LinkedList<>();
    /**
     * Queues that hold parallel requests still running, so cancelRequest can reach them. In
     * non-dummy mode every entry is the same shared Volley queue, so that queue may appear several
     * times.
     */
    private ArrayList<RequestQueue> parallelRequestQueues = new ArrayList<>();


    //CERTIFIEDS
    private BaseCertified certified;


    //CONFIGURATION
    public static WebServicesConfiguration configuration;
    /**
     * Volley queue shared by every instance in the process; it is created once and reused whenever
     * dummy mode is off.
     */
    static RequestQueue requestQueueInstance;


    /**
     * The static configuration must be assigned before selectEnvironment runs, because that method
     * and generateRequestQueue both read it. dummyResponses replaces the global dummy table only
     * when it is non-null.
     */
    public WebServicesManager(Context context, WebServicesConfiguration webservicesConfiguration, HashMap<String, String> dummyResponses) {
        this.context = context;
        configuration = webservicesConfiguration;
        if (dummyResponses != null) {
            DummyResponses.DUMMY_RESPONSES = dummyResponses;
        }


        // Restores the environment index that selectEnvironment saved; -1 selects dummy mode.
        selectEnvironment(DataManager.getPreferencesManagerInstance().getIntValue("ENVIRONMENT"));

        // Rebuilt after selectEnvironment so that the listener below is registered on the queue
        // matching the restored mode.
        requestQueue = generateRequestQueue();
        requestQueue.addRequestFinishedListener(this);
        // Truncates the log file once per construction; CustomRequest then appends to it.
        if (webservicesConfiguration.isSHOW_REQUEST_LOGS_FILE()) {
            generateLogFile();
        }

        if (webservicesConfiguration.isSAVECOOKIES()) {
            // Installs a process-wide default cookie handler that accepts cookies from every host.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }


    private void generateLogFile() {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + configuration.getFILE_LOG());
        // Opened with append set to false, so writing an empty string empties any previous log.
        try (FileWriter writer = new FileWriter(log, false)) {
            writer.append("");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * In dummy mode a new DummyRequestQueue is returned on every call. Otherwise the static Volley
     * queue is created lazily from the application context and then reused.
     */
    private RequestQueue generateRequestQueue() {
        RequestQueue requestQueue;
        if (configuration.isDUMMY()) {
            requestQueue = new DummyRequestQueue();
        } else if (requestQueueInstance != null) {
            requestQueue = requestQueueInstance;
        } else {
            requestQueueInstance = Volley.newRequestQueue(context.getApplicationContext());
            requestQueue = requestQueueInstance;
        }
        return requestQueue;
    }


    @Override
    public void onRequestFinished(Request request) {
        // Any finished request pulls the oldest waiting request onto the queue; nothing happens
        // when the waiting list is empty.
        if (queue.size() != 0) {
            requestQueue.add(queue.removeFirst());
        }
    }

    /**
     * The request must be a CustomRequest, since the cast used for logging throws otherwise. It
     * goes straight to the queue when nothing is waiting, and to the end of the waiting list
     * otherwise.
     */
    public void addRequest(Request request, String TAG) {
        request.setTag(TAG);

        configureRetryPolicy(request);

        if (request.getUrl().contains("https://") && certified != null) {
            certified.allowAllSSL();
        }
        ((CustomRequest) request).printRequest();

        if (queue.size() == 0) {
            requestQueue.add(request);
        } else {
            queue.addLast(request);
        }
    }

    public void addParallelRequest(final Request request, String TAG) {
        // In non-dummy mode this is the shared Volley queue, so the request is only tracked
        // separately for cancellation.
        final RequestQueue requestQueue = generateRequestQueue();


        request.setTag(TAG);

        configureRetryPolicy(request);

        if (request.getUrl().contains("https://") && certified != null) {
            certified.allowAllSSL();
        }
        ((CustomRequest) request).printRequest();

        requestQueue.add(request);
        // Comparing by identity stops other requests finishing on a shared queue from removing
        // this entry. remove drops only one occurrence.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request finishedRequest) {
                if (finishedRequest == request) {
                    parallelRequestQueues.remove(requestQueue);
                }
            }
        });
        parallelRequestQueues.add(requestQueue);
    }


    /**
     * Each request in the list gets its own tracked queue entry and listener.
     * requestList.finishRequest is called once for each request of the list that finishes.
     */
    public void addParallelRequestList(final CustomRequestParallelList requestList, String TAG) {
        for (final CustomRequest request : requestList) {
            final RequestQueue requestQueue = generateRequestQueue();
            request.setTag(TAG);
            configureRetryPolicy(request);

            request.printRequest();
            requestQueue.add(request);
            if (request.getUrl().contains("https://") && certified != null) {
                certified.allowAllSSL();
            }
            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
                @Override
                public void onRequestFinished(Request finishedRequest) {
                    if (finishedRequest == request) {
                        parallelRequestQueues.remove(requestQueue);
                        requestList.finishRequest();
                    }
                }
            });
            parallelRequestQueues.add(requestQueue);
        }
    }

    /**
     * Timeout, attempt count and backoff multiplier all come from the configuration, so every
     * request added here shares one retry policy.
     */
    private void configureRetryPolicy(Request request) {
        //----------  RETRY POLICY CONFIGURATION -------------//
        request.setRetryPolicy(new DefaultRetryPolicy(
                configuration.getTIMEOUT(),
                configuration.getATTEMPTS(),
                configuration.getBACKOFFMULTIPLIER()));
    }


    /**
     * Volley's cancelAll calls cancel on matching requests, which in CustomRequest notifies the
     * error listener with a CancelError. Only the first waiting request with the tag is removed,
     * and the break also stops the loop from iterating over the list it just modified.
     */
    public void cancelRequest(String tag) {

        requestQueue.cancelAll(tag);
        for (RequestQueue parallelRequestQueue : parallelRequestQueues) {
            parallelRequestQueue.cancelAll(tag);
        }
        for (Request r : queue) {
            if (r.getTag().equals(tag)) {
                queue.remove(r);
                break;
            }
        }
    }

    public void configureEnvironment(final Context context, final OnEnvironmentSelectedListener onEnvironmentSelectedListener) {
        // Position 0 of the list is always DUMMY, so configured environment i appears at i + 1.
        // For example, names {"DEV", "PRO"} produce the list {"DUMMY", "DEV", "PRO"}.
        String[] environmentNames = {"DUMMY"};
        if (configuration.getENVIRONMENTS_NAMES() != null) {
            environmentNames = new String[configuration.getENVIRONMENTS_NAMES().length + 1];
            environmentNames[0] = "DUMMY";
            for (int i = 0; i < configuration.getENVIRONMENTS_NAMES().length; i++) {
                environmentNames[i + 1] = configuration.getENVIRONMENTS_NAMES()[i];
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle("ENVIRONMENTS");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice, environmentNames);
        b.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Undoes the DUMMY offset: tapping PRO (which = 2) selects index 1, and tapping
                // DUMMY (which = 0) gives -1, which is dummy mode.
                selectEnvironment(which - 1);
                if (onEnvironmentSelectedListener != null) {
                    onEnvironmentSelectedListener.onEnvironmentSelected(configuration.getEnvironmentName());
                }
                // Shows the selected base URL, which is an empty string in dummy mode.
                Toast.makeText(context, configuration.getEnvironment(), Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog d = b.create();
        d.show();
    }


    public interface OnEnvironmentSelectedListener {
        public void onEnvironmentSelected(String environmentName);
    }


    /**
     * environmentPos indexes both ENVIRONMENTS and ENVIRONMENTS_NAMES, so the two arrays must line
     * up; -1 means dummy. setDUMMY runs before generateRequestQueue so the queue type matches the
     * new mode. The index is saved so the next construction restores it.
     */
    private void selectEnvironment(int environmentPos) {
        configuration.setDUMMY(environmentPos == -1);
        requestQueue = generateRequestQueue();
        configuration.setEnvironment(environmentPos == -1 ? "" : (configuration.getENVIRONMENTS()[environmentPos]));
        configuration.setEnvironmentName(environmentPos == -1 ? "DUMMY" : configuration.getENVIRONMENTS_NAMES()[environmentPos]);
        DataManager.getPreferencesManagerInstance().setValue(environmentPos, "ENVIRONMENT");
        // The configuration's certified replaces any value set earlier through setCertified.
        certified = configuration.getCertified();
    }


    public void setCertified(BaseCertified certified) {
        this.certified = certified;
    }
}
