/*
 * Guice module for push notifications: it holds an Android context and an optional listener, binds
 * IPushService to PushService, and supplies the GoogleCloudMessaging instance from the application
 * context. Lombok generates the two-argument constructor and the accessors.
 */
package com.ea.eadp.pushnotification.modules;

import android.content.Context;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.ea.eadp.pushnotification.services.impl.PushService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.util.Providers;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class PushServiceModule extends AbstractModule {
    private Context context;
    private IPushListener pushListener;

    public PushServiceModule(Context c) {
        this(c, null);
    }

    @Override
    protected void configure() {
        // With no listener given, the binding goes to a provider of null, so anything that injects
        // IPushListener still builds and receives null.
        if(pushListener != null) {
            bind(IPushListener.class).toInstance(pushListener);
        }else{
            bind(IPushListener.class).toProvider(Providers.of(null));
        }

        bind(IPushService.class).to(PushService.class);
    }

    @Provides
    GoogleCloudMessaging provideGcm()
    {
        return GoogleCloudMessaging.getInstance(context.getApplicationContext());
    }
}
