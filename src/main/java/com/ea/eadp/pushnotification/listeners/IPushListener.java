package com.ea.eadp.pushnotification.listeners;

/**
 * Hears the outcome of the push service's requests; called on the requests' worker threads.
 * code is the HTTP status, or 0 when no response arrived.
 */
public interface IPushListener {
    public void onRegistrationSuccess(int code, String body);
    public void onGetInAppSuccess(int code, String body);
    public void onTrackingSuccess(int code, String body);
    public void onConnectionError(int code, String message);
}
