/*
 * Holds the settings a subclass supplies: dummy mode, request logs and their file, cookie saving,
 * Volley retry values, the list of environments, the default error text, the response charset, an
 * optional BaseCertified and the environment now in use. Retry values start from Volley's
 * DefaultRetryPolicy constants. The only abstract member is checkError, which tells an error body
 * from an answer.
 */
package com.tm.datamanager.webservicesmanager.configurations;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.tm.datamanager.webservicesmanager.certifieds.BaseCertified;

public abstract class WebServicesConfiguration {

    /**
     * When true, requests are answered from DummyResponses instead of the network.
     */
    private boolean DUMMY = false;
    private boolean SHOW_REQUEST_LOGS = false;
    private boolean SHOW_REQUEST_LOGS_FILE = false;
    private boolean SAVECOOKIES = false;
    /**
     * The tests open this name under the external storage directory.
     */
    private String FILE_LOG = "datamanager_log.txt";
    private int TIMEOUT = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private int ATTEMPTS = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    private float BACKOFFMULTIPLIER = DefaultRetryPolicy.DEFAULT_BACKOFF_MULT;
    /**
     * Read in parallel with ENVIRONMENTS_NAMES: index i of one pairs with index i of the other, as
     * in LOCAL with the first URL.
     */
    private String[] ENVIRONMENTS;
    private String[] ENVIRONMENTS_NAMES;
    private String DEFAULT_REQUEST_ERROR_MESSAGE = "An error has occurred";
    /**
     * A charset name for Charset.forName. When it is null, DummyRequestQueue decodes with the
     * platform default charset.
     */
    private String responseCodification;
    /**
     * Stays null unless set. The tests set a BaseCertified to reach a self-signed HTTPS server.
     */
    private BaseCertified certified;
    /**
     * The base URL in use, with environmentName as its label. The tests expect the manager's
     * constructor to fill both from the saved choice.
     */
    private String environment;
    private String environmentName;

    // The VolleyError that a response body stands for, or null when it is no error
    public abstract VolleyError checkError(String response);

    public boolean isDUMMY() {
        return DUMMY;
    }

    public void setDUMMY(boolean DUMMY) {
        this.DUMMY = DUMMY;
    }

    public boolean isSHOW_REQUEST_LOGS() {
        return SHOW_REQUEST_LOGS;
    }

    public void setSHOW_REQUEST_LOGS(boolean SHOW_REQUEST_LOGS) {
        this.SHOW_REQUEST_LOGS = SHOW_REQUEST_LOGS;
    }

    public boolean isSHOW_REQUEST_LOGS_FILE() {
        return SHOW_REQUEST_LOGS_FILE;
    }

    public void setSHOW_REQUEST_LOGS_FILE(boolean SHOW_REQUEST_LOGS_FILE) {
        this.SHOW_REQUEST_LOGS_FILE = SHOW_REQUEST_LOGS_FILE;
    }

    public boolean isSAVECOOKIES() {
        return SAVECOOKIES;
    }

    public void setSAVECOOKIES(boolean SAVECOOKIES) {
        this.SAVECOOKIES = SAVECOOKIES;
    }

    public String getFILE_LOG() {
        return FILE_LOG;
    }

    public void setFILE_LOG(String FILE_LOG) {
        this.FILE_LOG = FILE_LOG;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public void setTIMEOUT(int TIMEOUT) {
        this.TIMEOUT = TIMEOUT;
    }

    public int getATTEMPTS() {
        return ATTEMPTS;
    }

    public void setATTEMPTS(int ATTEMPTS) {
        this.ATTEMPTS = ATTEMPTS;
    }

    public float getBACKOFFMULTIPLIER() {
        return BACKOFFMULTIPLIER;
    }

    public void setBACKOFFMULTIPLIER(float BACKOFFMULTIPLIER) {
        this.BACKOFFMULTIPLIER = BACKOFFMULTIPLIER;
    }

    public String[] getENVIRONMENTS() {
        return ENVIRONMENTS;
    }

    /**
     * The array is stored and returned as given, not copied.
     */
    public void setENVIRONMENTS(String[] ENVIRONMENTS) {
        this.ENVIRONMENTS = ENVIRONMENTS;
    }

    public String[] getENVIRONMENTS_NAMES() {
        return ENVIRONMENTS_NAMES;
    }

    public void setENVIRONMENTS_NAMES(String[] ENVIRONMENTS_NAMES) {
        this.ENVIRONMENTS_NAMES = ENVIRONMENTS_NAMES;
    }

    public String getDEFAULT_REQUEST_ERROR_MESSAGE() {
        return DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public void setDEFAULT_REQUEST_ERROR_MESSAGE(String DEFAULT_REQUEST_ERROR_MESSAGE) {
        this.DEFAULT_REQUEST_ERROR_MESSAGE = DEFAULT_REQUEST_ERROR_MESSAGE;
    }

    public String getResponseCodification() {
        return responseCodification;
    }

    public void setResponseCodification(String responseCodification) {
        this.responseCodification = responseCodification;
    }

    public BaseCertified getCertified() {
        return certified;
    }

    public void setCertified(BaseCertified certified) {
        this.certified = certified;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }
}
