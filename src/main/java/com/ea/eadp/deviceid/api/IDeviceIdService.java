/*
 * Contract for getting a string that identifies the current device.
 */
package com.ea.eadp.deviceid.api;

public interface IDeviceIdService {
    public String getDeviceId();
}
