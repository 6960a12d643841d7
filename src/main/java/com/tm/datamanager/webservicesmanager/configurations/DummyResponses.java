package com.tm.datamanager.webservicesmanager.configurations;

import java.util.HashMap;

/**
 * The map is static, so every DummyRequestQueue in the process shares it.
 */
public class DummyResponses {

    // path of a request (without the environment) -> body that answers it
    public static HashMap<String, String> DUMMY_RESPONSES = new HashMap<>();
}
