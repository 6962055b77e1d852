/*
 * Declares how the update response text becomes an object, and which user agent and headers the
 * request carries.
 */
package com.calvatix.update.parser;

import java.util.Map;

public interface UpdateParser {
    Object parse(String response);

    String getUserAgent();

    Map getHeaders();
}
