package com.ea.eadp.pushnotification.models;

import lombok.Data;

/**
 * The device registration sent to the push notification service, as JSON of these fields.
 */
@Data
public class PushNotificationConfig {
    private String userAlias;
    private String deviceIdentifier;
    private String registrationIdentifier;
    private String appId;
    private boolean disabled;
    private String disabledReason;
}
