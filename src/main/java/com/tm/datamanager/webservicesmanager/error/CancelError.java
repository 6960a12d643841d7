/*
 * Marks an error produced by canceling a request instead of by failure.
 */
package com.tm.datamanager.webservicesmanager.error;

import com.android.volley.VolleyError;

public class CancelError extends VolleyError {
}
