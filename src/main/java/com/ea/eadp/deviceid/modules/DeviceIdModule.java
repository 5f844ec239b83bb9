/*
 * Guice module that makes DeviceIdService the implementation injected wherever IDeviceIdService is
 * requested.
 */
package com.ea.eadp.deviceid.modules;

import com.ea.eadp.deviceid.api.IDeviceIdService;
import com.ea.eadp.deviceid.impl.DeviceIdService;
import com.google.inject.AbstractModule;

public class DeviceIdModule extends AbstractModule {
    @Override
    public void configure() {
        bind(IDeviceIdService.class).to(DeviceIdService.class);
    }
}
