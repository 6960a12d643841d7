/*
 * Volley request that builds its URL from a base environment plus a relative path, then sends
 * either form-encoded params or a raw string body. Every response and error goes through the
 * shared WebServicesManager configuration. parseNetworkResponse decodes and logs the body, then
 * asks the configuration's checkError whether it is an error. If not, it hands the text to
 * parseResponse, which subclasses can override to build T. parseNetworkError runs the same check
 * on failed calls and falls back to a default message. Logs go to logcat in 4000-character chunks
 * and, when enabled, are appended to the log file.
 */
package com.tm.datamanager.webservicesmanager.requests;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.tm.datamanager.webservicesmanager.WebServicesManager;
import com.tm.datamanager.webservicesmanager.error.CancelError;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

public class CustomRequest<T> extends JsonRequest<T> {

    private static final String REQUEST_EXCEPTION = "REQUEST_EXCEPTION";
    private static final String RESPONSE = "response";
    /**
     * Relative URL as passed in, without the environment prefix; used in logs.
     */
    private String path;
    private String requestBody;
    private Map<String, String> headers;
    private Map<String, String> params;
    /**
     * Null means the Volley default priority is used.
     */
    private Priority priority;


    private Response.Listener listener;
    private Response.ErrorListener errorListener;

    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The base URL is read from the static configuration at construction, so a request built
        // before an environment switch keeps the old base.
        super(method, WebServicesManager.configuration.getEnvironment() + url, requestBody, listener, errorListener);
        path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, WebServicesManager.configuration.getEnvironment() + url, requestBody, listener, errorListener);
        this.priority = priority;
        path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Takes an explicit base instead of the configured environment.
     */
    public CustomRequest(int method, String environment, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, environment + url, requestBody, listener, errorListener);
        path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public CustomRequest(int method, String environment, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener, Priority priority) {
        super(method, environment + url, requestBody, listener, errorListener);
        this.priority = priority;
        path = url;
        this.requestBody = requestBody;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null parsed result is dropped silently, and neither listener is called.
        if (response != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        String error = "";
        VolleyError parseException = null;
        // Picks the error text in this order: the exception message, then the response body, then
        // only the status code. Only the first two go through checkError. A bare status code such
        // as 500, with no message and no data, therefore always ends as the default error message.
        if (volleyError.getMessage() != null) {
            error = volleyError.getMessage();
            parseException = WebServicesManager.configuration.checkError(error);
        } else if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            error = new String(volleyError.networkResponse.data);
            parseException = WebServicesManager.configuration.checkError(error);
        } else if (volleyError.networkResponse != null) {
            error = volleyError.networkResponse.statusCode + "";
        }
        Log.e("DATAMANAGER", "ERROR: ");
        printLog(error);

        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("ERROR:  " + error);
        }
        // Callers never receive Volley's original error; they get checkError's result or a
        // VolleyError carrying the configured default message.
        return parseException != null ? parseException : new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE());
    }


    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String data;
            // Without a configured charset, the platform default charset decodes the bytes.
            if (WebServicesManager.configuration.getResponseCodification() == null) {
                data = new String(response.data);
            } else {
                data = new String(response.data, WebServicesManager.configuration.getResponseCodification());
            }
            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
                Log.e("DATAMANAGER", "RESPONSE: ");
                printLog(path + " " + data);
            }
            if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
                writeLogInFile("RESPONSE: " + path + " " + data);
            }

            // A body that checkError flags becomes an error even when the HTTP status was
            // successful. On success, the response's cache headers are kept.
            VolleyError error = WebServicesManager.configuration.checkError(data);
            return error != null ? Response.<T>error(error) : Response.success((T) parseResponse(data), HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception e) {
            // Any failure here, such as an unknown charset name or a JSONException from
            // parseResponse, ends as the default error message.
            e.printStackTrace();
            return Response.error(new VolleyError(WebServicesManager.configuration.getDEFAULT_REQUEST_ERROR_MESSAGE()));
        }
    }

    /**
     * Called by WebServicesManager before queueing; getBodyText shows the encoded params when they
     * are set, and the raw body otherwise.
     */
    public void printRequest() {
        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS()) {
            Log.e("DATAMANAGER", "REQUEST: ");
            printLog(path + getBodyText());
        }

        if (WebServicesManager.configuration.isSHOW_REQUEST_LOGS_FILE()) {
            writeLogInFile("REQUEST: " + path + getBodyText());
        }
    }

    private String getBodyText() {
        byte[] body = getBody();
        return body == null ? "" : new String(body);
    }

    /**
     * Logcat cuts long messages, so the text is logged in 4000-character slices: 9000 characters
     * give slices 0-4000, 4000-8000 and 8000-9000. The do-while still logs one empty line for an
     * empty string.
     */
    public void printLog(String text) {
        int cont = 0;
        do {
            Log.e("DATAMANAGER", text.substring(cont, cont + 4000 >= text.length() ? text.length() : (cont + 4000)));
            cont += 4000;
        } while (cont < text.length());
    }

    /**
     * Runs parsing and delivery directly on a given NetworkResponse without a network call. The
     * checkError handling and listener calls are the same as for a real response.
     */
    public void bridgeToParseNetWorkResponse(NetworkResponse networkResponse) {
        Response<T> response = parseNetworkResponse(networkResponse);
        if (response.error != null) {
            deliverError(response.error);
        } else {
            deliverResponse(response.result);
        }
    }

    /**
     * By default the decoded text itself is the result. Because of the unchecked cast in
     * parseNetworkResponse, T must match what this method returns.
     */
    protected Object parseResponse(String s) throws JSONException {
        return s;
    }


    /**
     * Appends one line per call, opening and closing the file each time; write failures are only
     * printed.
     */
    public static void writeLogInFile(String text) {
        File root = Environment.getExternalStorageDirectory();
        File log = new File(root.getAbsolutePath() + "/" + WebServicesManager.configuration.getFILE_LOG());
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.append(text + "\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Priority getPriority() {
        return priority == null ? super.getPriority() : priority;
    }


    @Override
    public Map<String, String> getHeaders() {
        // Explicit headers replace Volley's entirely. If the superclass throws, null is returned.
        Map<String, String> headerMap = null;
        try {
            headerMap = (headers != null) ? headers : super.getHeaders();
        } catch (Exception e) {
            headerMap = null;
        }
        return headerMap;
    }

    @Override
    public byte[] getBody() {
        // Params take precedence over requestBody. Volley's default getParams returns null, so
        // without setParams the raw string is sent as UTF-8.
        if (getParams() != null) {
            return encodeParameters(getParams());
        } else {
            try {
                return requestBody == null ? null : requestBody.getBytes("utf-8");
            } catch (UnsupportedEncodingException uee) {
                return null;
            }
        }
    }

    @Override
    public String getBodyContentType() {
        // Must agree with getBody: the form content type is used whenever params are present.
        return getParams() != null ? "application/x-www-form-urlencoded; charset=UTF-8" : super.getBodyContentType();
    }

    /**
     * Builds URL-encoded key=value pairs joined by &, in the map's iteration order: {a: "x y", b:
     * "1"} gives a=x+y&b=1. A null value becomes the text null through String.valueOf.
     */
    private byte[] encodeParameters(Map<String, String> params) {
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            return postData.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: utf-8", uee);
        }
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> paramsMap = null;
        // An AuthFailureError from the superclass is logged and treated as no params.
        if (params != null) {
            paramsMap = params;
        } else {
            try {
                paramsMap = super.getParams();
            } catch (AuthFailureError e) {
                Log.e(REQUEST_EXCEPTION, "Error en las cabeceras");
            }
        }
        return paramsMap;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Response.Listener getListener() {
        return listener;
    }

    public void setListener(Response.Listener listener) {
        this.listener = listener;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getUrl() {
        // For every method except POST, a non-null requestBody is appended to the URL as plain
        // text. For example, a GET to base/items with body ?id=3 yields base/items?id=3.
        return getMethod() == Method.POST || requestBody == null ? super.getUrl() : super.getUrl() + requestBody;
    }

    @Override
    public void cancel() {
        // The guard means repeated cancels, such as from several cancelAll calls, notify the error
        // listener with CancelError only once.
        if (!isCanceled()) {
            super.cancel();
            errorListener.onErrorResponse(new CancelError());
        }
    }
}
