package com.ea.eadp.pushnotification.services.impl;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Instances of <code>TrackingEvent</code> are used to send push events to the
 * push notification service.
 */
@ToString
@EqualsAndHashCode
class TrackingEvent {

    @Expose
    @Getter
    @Setter
    private String name;

    @Expose
    @Getter
    @Setter
    private Map<String, String> parameters;

    /**
     * Creates a <code>TrackingEvent</code> with the specified push ID, push notification type,
     * device identifier, and tracking event name. The timestamp parameter is also initialized
     * to the current time.
     *
     * @param pushId The push ID.
     * @param pnType The push notification type.
     * @param name The event name.
     * @param deviceIdentifier The device identifier.
     */
    public TrackingEvent(String pushId, String pnType, String name, String deviceIdentifier) {
        // The name is the tracking state passed in by sendTrackingEvent.
        this.name = name;
        parameters = new HashMap<String, String>();
        parameters.put("pushId", pushId);
        parameters.put("pnType", pnType);
        // deviceType is always "android". deviceIdentifier may be null when no ID has been saved.
        parameters.put("deviceType", "android");
        parameters.put("deviceIdentifier", deviceIdentifier);

        // A new formatter per event, since SimpleDateFormat is not thread-safe and events are
        // built on separate threads. The timestamp has millisecond precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        parameters.put("timestamp", sdf.format(new Date()));
    }
}
