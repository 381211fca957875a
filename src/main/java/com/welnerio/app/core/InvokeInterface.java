/*
 * Receives one string result of an invoked call.
 */
package com.welnerio.app.core;

public interface InvokeInterface {
    void onResult(String result);
}
