/*
 * Declares the two outcomes of a request: the parsed data, or an error message.
 */
package com.calvatix.update.net;

public interface ResponseCallback {
    void onData(Object data);

    void onError(String msg);
}
