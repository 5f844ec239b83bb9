/*
 * Tests the push-notification client built by Guice against a local PushServer: registration,
 * in-app polling, tracking events, error reporting and the device-id lookup order. The client
 * reports through IPushListener callbacks on its own threads; the listener turns each callback
 * into a line in a blocking queue, and next() waits up to ten seconds for the next line. Request
 * bodies and headers are then read back from the server's log of requests. startServer and
 * stopServer give each test a fresh server and set the static Play Services status back to
 * success.
 */
package com.ea.eadp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ea.eadp.deviceid.impl.DeviceIdService;
import com.ea.eadp.deviceid.modules.DeviceIdModule;
import com.ea.eadp.http.modules.HttpServiceModule;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.modules.PushServiceModule;
import com.ea.eadp.pushnotification.server.PushServer;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * The client calls back from other threads, so results go through a blocking queue and not a
     * plain list.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    private Application app;
    private PushServer server;

    private final IPushListener listener = new IPushListener() {
        public void onRegistrationSuccess(int code, String body) {
            heard.add("registered " + code);
        }

        public void onGetInAppSuccess(int code, String body) {
            heard.add("inapp " + code + " " + body);
        }

        public void onTrackingSuccess(int code, String body) {
            heard.add("tracked " + code);
        }

        public void onConnectionError(int code, String message) {
            heard.add("error " + code + " " + message);
        }
    };

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PushServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // GoogleApiAvailability.status is static; it is reset so a test that marks services
        // missing does not affect the next test.
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
    }

    /**
     * Builds one IPushService with the server URL and in-app polling interval chosen by the test,
     * and every other named setting fixed.
     */
    private IPushService push(final String url, final int interval) {
        return Guice.createInjector(new PushServiceModule(app, listener), new HttpServiceModule(), new DeviceIdModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Context.class).toInstance(app);
                        bind(Application.class).toInstance(app);
                        bindConstant().annotatedWith(Names.named("gcm.sender.id")).to("sender-1");
                        bindConstant().annotatedWith(Names.named("push.notification.server.url")).to(url);
                        bindConstant().annotatedWith(Names.named("game.id")).to("g1");
                        bindConstant().annotatedWith(Names.named("app.id")).to("app-1");
                        bindConstant().annotatedWith(Names.named("auth.api.key")).to("key");
                        // The secret must reach the server as part of the standard Base64
                        // "key:secret>?" Basic header checked below.
                        bindConstant().annotatedWith(Names.named("auth.api.secret")).to("secret>?");
                        bindConstant().annotatedWith(Names.named("in.app.notification.interval")).to(interval);
                    }
                }).getInstance(IPushService.class);
    }

    private String next() throws InterruptedException {
        return heard.poll(10, TimeUnit.SECONDS);
    }

    /** The device id that registration saves once the listener has heard of it. */
    private String savedDeviceId() throws InterruptedException {
        String saved = null;
        for (int i = 0; i < 50 && saved == null; i++) {
            Thread.sleep(100);
            saved = app.getSharedPreferences("PushManagerConfigurationData", Context.MODE_PRIVATE).getString("deviceId", null);
        }
        return saved;
    }

    private static PushNotificationConfig config(String alias) {
        PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias(alias);
        return config;
    }

    /**
     * Searches from the newest request backwards, so the last matching body wins; returns null if
     * no path matches.
     */
    private JsonObject lastBody(String pathEnd) {
        List<PushServer.Request> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.endsWith(pathEnd)) {
                return JsonParser.parseString(requests.get(i).body).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void startRegistersTheTokenAndPolls() throws Exception {
        // Sets ANDROID_ID so that the registration can send a known device identifier.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        IPushService push = push(server.url(), 1);
        push.startWithConfig(config("player1"), "client-token");
        assertEquals("registered 200", next());

        // Registration is the first request sent, and it uses the API key and secret as Basic
        // auth.
        PushServer.Request registration = server.requests().get(0);
        assertEquals("/games/g1/devices", registration.path);
        String basic = Base64.getEncoder().encodeToString("key:secret>?".getBytes(StandardCharsets.UTF_8));
        assertEquals("Basic " + basic, registration.authorization);
        JsonObject body = lastBody("/devices");
        // The token sent to the server is prefixed with the package name and a colon.
        assertTrue(body.get("registrationIdentifier").getAsString().startsWith(app.getPackageName() + ":"));
        assertEquals("app-1", body.get("appId").getAsString());
        assertEquals(false, body.get("disabled").getAsBoolean());
        assertEquals("android-id", body.get("deviceIdentifier").getAsString());
        assertEquals("android-id", savedDeviceId());

        assertEquals("inapp 200 []", next());
        // The in-app poll that follows is the second request and uses the client token as a Bearer
        // token.
        assertEquals("Bearer client-token", server.requests().get(1).authorization);

        push.onStop();
        // Waits out any poll already in flight, then drops what it heard, so the 1.5 s of silence
        // that follows shows that polling stopped.
        Thread.sleep(300);
        heard.clear();
        assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
        push.onRestart();
        assertEquals("inapp 200 []", next());
        // Stopped again so the poller does not keep running after the test.
        push.onStop();
    }

    @Test
    public void withoutPlayServicesTheDeviceIsRegisteredAsDisabled() throws Exception {
        // With Play Services missing, registration still succeeds but marks the device disabled
        // with "client_register_failure" and sends no registration identifier.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        push(server.url(), 0).startWithConfig(config("player1"), null);
        assertEquals("registered 200", next());
        JsonObject body = lastBody("/devices");
        assertEquals(true, body.get("disabled").getAsBoolean());
        assertEquals("client_register_failure", body.get("disabledReason").getAsString());
        assertNull(body.get("registrationIdentifier"));
        // Nothing follows the registration, so no in-app poll is reported.
        assertNull(heard.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void connectionErrors() throws Exception {
        IPushService push = push(server.url(), 0);
        // A null config is reported through onConnectionError with code 0 and not thrown.
        push.startWithConfig(null, null);
        assertEquals("error 0 Config data is null", next());
        push.getInAppNotifications(null, "t");
        assertEquals("error 0 UserAlias is null", next());
        push.getInAppNotifications("stranger", null);
        // An alias the server does not know gets a 404 through the error callback.
        assertTrue(next().startsWith("error 404 "));
        // With a null token the in-app request carries no Authorization header at all.
        assertNull(server.requests().get(0).authorization);

        // With the server gone, the tracking call fails to connect and is reported with code 0.
        server.stop();
        push.sendTrackingEvent("p", "local", "opened");
        assertTrue(next().startsWith("error 0 "));
    }

    @Test
    public void registerKeepsTheGivenDeviceIdAndTrackingSendsIt() throws Exception {
        IPushService push = push(server.url(), 0);
        PushNotificationConfig config = config("player2");
        // A device identifier given in the config replaces the lookup, and it is what gets stored.
        config.setDeviceIdentifier("my-device");
        push.registerDevice(config);
        assertEquals("registered 200", next());
        assertEquals("my-device", lastBody("/devices").get("deviceIdentifier").getAsString());
        assertEquals("my-device", savedDeviceId());

        // The server returns the queued messages as a JSON array, which reaches the listener as
        // the body.
        server.queueInApp("g1", "player2", "Sale today");
        push.getInAppNotifications("player2", "t");
        assertEquals("inapp 200 [\"Sale today\"]", next());

        TimeZone zone = TimeZone.getDefault();
        // Sets a zone that is not UTC, so a timestamp written in local time but read as UTC would
        // fall outside the window checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        long before = System.currentTimeMillis();
        try {
            push.sendTrackingEvent("push-7", "local", IPushService.NOTIFICATION_TYPE_OPENED);
            assertEquals("tracked 200", next());
        } finally {
            TimeZone.setDefault(zone);
        }
        JsonObject event = lastBody("/events");
        // The opened notification type is sent as the event name "NOTIFICATION_OPENED".
        assertEquals("NOTIFICATION_OPENED", event.get("name").getAsString());
        JsonObject parameters = event.getAsJsonObject("parameters");
        assertEquals("push-7", parameters.get("pushId").getAsString());
        assertEquals("local", parameters.get("pnType").getAsString());
        assertEquals("my-device", parameters.get("deviceIdentifier").getAsString());
        long sent = Instant.parse(parameters.get("timestamp").getAsString()).toEpochMilli();
        assertTrue(sent >= before && sent <= System.currentTimeMillis());
    }

    @Test
    public void deviceIdSourcesInOrder() {
        DeviceIdService ids = new DeviceIdService(app);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "serial-1");
        // Build.SERIAL is tried first when it holds a real value.
        assertEquals("serial-1", ids.getDeviceId());

        // "unknown" as the serial makes the lookup fall through to ANDROID_ID.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "unknown");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        assertEquals("android-id", ids.getDeviceId());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no ANDROID_ID, the telephony device id is used.
        shadowOf(telephony).setDeviceId("imei-1");
        assertEquals("imei-1", ids.getDeviceId());

        shadowOf(telephony).setReadPhoneStatePermission(false);
        String random = ids.getDeviceId();
        assertNotNull(random);
        // Without the phone-state permission a random id is made, and a new one on each call.
        assertNotEquals(random, ids.getDeviceId());
    }
}
