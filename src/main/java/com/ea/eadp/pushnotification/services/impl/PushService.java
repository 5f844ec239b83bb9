package com.ea.eadp.pushnotification.services.impl;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ea.eadp.deviceid.api.IDeviceIdService;
import com.ea.eadp.http.models.api.IHttpRequest;
import com.ea.eadp.http.models.api.IHttpResponse;
import com.ea.eadp.http.services.api.IHttpService;
import com.ea.eadp.pushnotification.lifecycles.PushLifecycleCallbacks;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * Instances of <code>PushService</code> manage push notifications.
 */
public final class PushService implements IPushService {

    /**
     * Without this serializer Gson would reflect over TimeZone's internal fields. This writes only
     * the zone ID string, e.g. "America/New_York".
     */
    private class TimeZoneSerializer implements JsonSerializer<TimeZone> {
        @Override
        public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getID());
        }
    }

    /**
     * The timer that will be used to send in app notification polling request.
     */
    private Timer inAppTimer;

    /**
     * Boolean variable for checking if the application is in foreground.
     */
    public static boolean inForeground = false;

    /**
     * The push notification listener.
     */
    private IPushListener pushListener;

    /**
     * The push notification server URL.
     */
    private String pushNotificationServerUrl;

    /**
     * The Google Cloud Messaging service.
     */
    private GoogleCloudMessaging googleCloudMessaging;

    /**
     * The HTTP service.
     */
    private IHttpService httpService;

    /**
     * The device ID service.
     */
    private IDeviceIdService deviceIdService;

    /**
     * The Application context.
     */
    private Context context;

    /**
     * The EA game ID that has been assigned to this application.
     */
    private String gameId;

    /**
     * The application ID.
     */
    private String appId;

    /**
     * The API key for making requests to the push notification service.
     */
    private String apiKey;

    /**
     * The API secret for making requests to the push notification service.
     */
    private String apiSecret;

    /**
     * The registered GCM sender ID.
     */
    private String senderId;

    /**
     * In app notification polling interval.
     */
    private long inAppNotificationInterval;

    /**
     * The client token for Http client.
     */
    private String startClientToken;

    /**
     * Push config data for startWithConfig.
     */
    private PushNotificationConfig startConfig;

    private final String LOG_TAG = "PushManager";
    /**
     * Both constructors use this preferences file. saveConfigData writes the keys below and
     * loadConfigData reads them back.
     */
    private final String SHARED_PREFS_FILENAME = "PushManagerConfigurationData";
    private final String DEVICE_ID_KEY = "deviceId";
    private final String PUSH_SERVER_URL_KEY = "pushNotificationServerUrl";
    private final String GAME_ID_KEY = "gameId";
    private final String API_KEY_KEY = "apiKey";
    private final String API_SECRET_KEY = "apiSecret";

    /**
     * The authorization header.
     */
    public static final String AUTHORIZATION = "Authorization";

    /**
     * Creates a <code>PushService</code> instance whose server URL, game ID and API credentials
     * are loaded from the shared preferences file.
     *
     * @param context The Application context.
     * @param httpService The HTTP service.
     */
    public PushService(Context context, IHttpService httpService) {
        // This constructor sets only the context, the HTTP service and the four values read from
        // preferences. The GCM service, device ID service, sender ID, app ID and listener stay
        // null, and the polling interval stays 0, so no polling timer is ever started.
        this.context = context;
        this.httpService = httpService;
        // Each value is null if saveConfigData has never stored it.
        pushNotificationServerUrl = loadConfigData(PUSH_SERVER_URL_KEY);
        gameId = loadConfigData(GAME_ID_KEY);
        apiKey = loadConfigData(API_KEY_KEY);
        apiSecret = loadConfigData(API_SECRET_KEY);
    }

    /**
     * Creates a <code>PushService</code> instance.
     *
     * @param gcm The Google Cloud Messaging service.
     * @param httpService The HTTP service.
     * @param deviceIdService The device ID service.
     * @param context The Application context.
     * @param pushListener The listener to a push notification registration.
     * @param senderId The registered GCM sender ID.
     * @param pushNotificationServerUrl The EADP push notification server URL.
     * @param gameId The EA game ID that has been assigned to this application.
     * @param appId The application ID.
     * @param apiKey The API key for making requests to the push notification service.
     * @param apiSecret The API secret for making requests to the push notification service.
     * @param inAppNotificationInterval The polling interval for in app notification, in seconds.
     */
    @Inject
    public PushService(GoogleCloudMessaging gcm, IHttpService httpService, IDeviceIdService deviceIdService,
                       Context context, @Nullable IPushListener pushListener,
                       @Named("gcm.sender.id") String senderId,
                       @Named("push.notification.server.url") String pushNotificationServerUrl,
                       @Named("game.id") String gameId,
                       @Named("app.id") String appId,
                       @Named("auth.api.key") String apiKey,
                       @Named("auth.api.secret") String apiSecret,
                       @Named("in.app.notification.interval") int inAppNotificationInterval) {
        Log.i(LOG_TAG, "Instantiating new push mgr");
        googleCloudMessaging = gcm;
        this.httpService = httpService;
        this.deviceIdService = deviceIdService;
        this.context = context;
        this.pushListener = pushListener;
        this.senderId = senderId;
        this.pushNotificationServerUrl = pushNotificationServerUrl;
        this.gameId = gameId;
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        // Converts seconds to the milliseconds Timer expects, e.g. 30 becomes 30000. The long
        // literal keeps the product from overflowing int for intervals above 2147483 seconds.
        this.inAppNotificationInterval = inAppNotificationInterval * 1000L;
    }

    /**
     * Checks to see if Google Play Services is available on this device. If Google Play Services
     * isn't available then push notifications will be disabled.
     *
     * @return true if Google Play Services is available on this device; otherwise false.
     */
    private boolean checkPlayServices() {
        // Any status other than SUCCESS counts as unavailable, including ones the user could
        // resolve by updating.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Creates the authorization header to be used when making a request to the push notification
     * service.
     *
     * @return The "Authorization" header.
     */
    private String createAuthorizationHeader() {
        //
        // Basic authorization is created by Base64 encoding the apiKey:apiSecret pair then adding
        // the prefix "Basic ".
        //
        String basicAuth = Base64.encodeToString((apiKey + ":" + apiSecret).getBytes(),
                                                 Base64.NO_WRAP);
        // For example, apiKey "k" and apiSecret "s" give "k:s", which encodes to "azpz", so the
        // header is "Basic azpz". NO_WRAP keeps line breaks out of the header value.
        return String.format("Basic %s", basicAuth);
    }

    /**
     * Loads configuration data from the shared preferences file.
     *
     * @param key The name of the item to be retrieved.
     */
    private String loadConfigData(String key) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME,
                                                                                             Context.MODE_PRIVATE);

        // Returns null when the key has never been saved.
        return sharedPrefs.getString(key, null);
    }

    /**
     * Saves configuration data to the shared preferences file. The data is only saved if it is valid.
     *
     * @param pushNotificationConfig The push notification configuration data.
     */
    private void saveConfigData(PushNotificationConfig pushNotificationConfig) {
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFS_FILENAME,
                                                                                             Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // Only non-empty values are written, so a previously saved value is kept rather than
        // overwritten with null or "".
        if ((pushNotificationConfig.getDeviceIdentifier() != null) && !pushNotificationConfig.getDeviceIdentifier().isEmpty()) {
            editor.putString(DEVICE_ID_KEY, pushNotificationConfig.getDeviceIdentifier());
        }
        if ((pushNotificationServerUrl != null) && !pushNotificationServerUrl.isEmpty()) {
            editor.putString(PUSH_SERVER_URL_KEY, pushNotificationServerUrl);
        }
        if ((gameId != null) && !gameId.isEmpty()) {
            editor.putString(GAME_ID_KEY, gameId);
        }
        if ((apiKey != null) && !apiKey.isEmpty()) {
            editor.putString(API_KEY_KEY, apiKey);
        }
        if ((apiSecret != null) && !apiSecret.isEmpty()) {
            editor.putString(API_SECRET_KEY, apiSecret);
        }

        // commit() writes synchronously. Its only caller here runs it on a background thread.
        editor.commit();
    }

    /* (non-Javadoc)
     * @see com.ea.eadp.pushnotification.services.api.IPushService#getInAppNotifications(java.lang.String, java.lang.String)
     */
    @Override
    public void getInAppNotifications(final String userAlias, final String clientToken)
    {
        // Cannot call with null userAlias
        if(userAlias == null) {
            // The null check and this callback run on the caller's thread. Everything after it
            // runs on a new thread.
            if (pushListener != null) {
                pushListener.onConnectionError(0, "UserAlias is null");
            }
            return;
        }

        // Each call starts its own thread, so overlapping calls may deliver listener callbacks out
        // of order.
        new Thread(new Runnable()
        {
            @Override
            public void run() {
                // Stays 0 if an exception is thrown before a response arrives, so listeners see 0
                // for failures with no HTTP status.
                int responseCode = 0;

                try {
                    String resourcePath = String.format("%s/games/%s/users/%s/inapp", pushNotificationServerUrl, gameId, userAlias);
                    IHttpRequest request = httpService.getResource(resourcePath);

                    // The bearer header is sent only when a token is given. Otherwise the request
                    // carries no Authorization header.
                    if(clientToken != null)
                        request.setHeader(AUTHORIZATION, "Bearer " + clientToken);

                    IHttpResponse response = request.get();

                    responseCode = response.getCode();

                    if ((responseCode >= 200) && (responseCode < 300)) {
                        Log.i(LOG_TAG, "Get In-App Notification request successful!");
                        Log.d(LOG_TAG, "response: " + response.getBody());

                        if (pushListener != null) {
                            // Listener callbacks run on this worker thread, not the main thread.
                            pushListener.onGetInAppSuccess(responseCode, response.getBody());
                        }
                    }
                    else {
                        String message = String.format("Get In-App Notification request failed! Status: %s, Message: %s",
                                                        response.getCode(), response.getMessage());

                        Log.e(LOG_TAG, message);
                        Log.d(LOG_TAG, String.format("response: %s", response.getBody()));

                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, message);
                                   }
                               }
                           }
                catch (Exception e) {
                    String msg = String.format("In-App Notification request failed with Exception: %s", e.getMessage());
                    Log.e(LOG_TAG, msg);

                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, msg);
                    }
                }
            }
        }, "getInAppNotifications thread")
        .start();
    }

    /* (non-Javadoc)
     * @see com.ea.eadp.pushnotification.services.api.IPushService#getPushListener()
     */
    @Override
    public IPushListener getPushListener() {
        return pushListener;
    }

    /* (non-Javadoc)
     * @see com.ea.eadp.pushnotification.services.api.IPushService#onRestart()
     */
    @Override
    public void onRestart() {
        // Polling resumes only if startWithConfig created a timer earlier. A cancelled Timer
        // cannot be scheduled again, so a new one replaces it.
        if (inAppTimer != null) {
            if (inAppNotificationInterval > 0) {
                inAppTimer = new Timer();
                // The first poll waits one full interval, then polls repeat every interval.
                inAppTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Uses the alias and token saved by the most recent startWithConfig.
                        getInAppNotifications(startConfig.getUserAlias(), startClientToken);
                    }
                }, inAppNotificationInterval, inAppNotificationInterval);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ea.eadp.pushnotification.services.api.IPushService#onStop()
     */
    @Override
    public void onStop() {
        if (inAppTimer != null) {
            // Cancelling stops future polls but leaves the field non-null, which is how onRestart
            // knows to resume.
            inAppTimer.cancel();
        }
    }

    /**
     *  Register the device with the push notification service.
     */
    @Override
    public void registerDevice(final PushNotificationConfig pushNotificationConfig) {
        if (pushNotificationConfig == null) {
            Log.e(LOG_TAG, "Error: Config data is null.");

            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
        }
        else {
            // Only set the device ID if the push notification config has NOT set
            // a deviceId override
            if (pushNotificationConfig.getDeviceIdentifier() == null) {
                // Runs on the caller's thread before the worker starts, so the config already has
                // a device ID when it is serialized and saved. An empty-string identifier is not
                // null and is kept as is.
                pushNotificationConfig.setDeviceIdentifier(deviceIdService.getDeviceId());
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "Attempt to register device with EADP push notification service");

                    int responseCode = 0;

                    try {
                        String resourcePath = String.format("%s/games/%s/devices", pushNotificationServerUrl, gameId);
                        IHttpRequest request = httpService.getResource(resourcePath);

                        // Device registration authenticates with the API key and secret, not the
                        // client token.
                        request.setHeader(AUTHORIZATION, createAuthorizationHeader());

                        // Set on the caller's config object, so the caller sees appId on it
                        // afterwards.
                        pushNotificationConfig.setAppId(appId);

                        GsonBuilder gsonBuilder = new GsonBuilder();

                        // TimeZone fields in the config are sent as their ID strings.
                        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());

                        request.setJsonBody(gsonBuilder.create().toJson(pushNotificationConfig));

                        IHttpResponse response = request.post();

                        responseCode = response.getCode();

                        String body = response.getBody();

                        if ((responseCode >= 200) && (responseCode < 300)) {
                            Log.i(LOG_TAG, "Registration request successful!");
                            Log.d(LOG_TAG, String.format("response: %s", body));
                            Log.i(LOG_TAG, String.format("Device registration with server complete. Registered id: %s", pushNotificationConfig.getRegistrationIdentifier()));

                            if (pushListener != null) {
                                pushListener.onRegistrationSuccess(responseCode, body);
                            }
                        }
                        else {
                            String message = String.format("Registration request failed! Status: %s, Message: %s", responseCode, response.getMessage());
                            Log.e(LOG_TAG, message);
                            Log.d(LOG_TAG, String.format("response: %s", body));

                            if (pushListener != null) {
                                pushListener.onConnectionError(responseCode, message);
                            }
                        }
                    }
                    catch (Exception e) {
                        String msg = String.format("Failed to register device with Exception: %s", e.getLocalizedMessage());
                        Log.e(LOG_TAG, msg);

                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, msg);
                        }
                    }
                       finally {
                        // Runs on success and on failure alike. This stores the device ID for
                        // sendTrackingEvent, which reads it back from preferences.
                        saveConfigData(pushNotificationConfig);
                           }
                       }
            }, "registerDevice thread")
            .start();
        }
    }

    /**
     * Track push events.
     *
     * @param  pushId The push ID.
     * @param  pnType The push notification type.
     * @param  trackingState The tracking state.
     */
    @Override
    public void sendTrackingEvent(final String pushId, final String pnType, final String trackingState) {
        // Each call starts its own thread, so several events can be posted concurrently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = 0;

                try {
                    String resourcePath = String.format("%s/games/%s/events", pushNotificationServerUrl, gameId);
                    IHttpRequest request = httpService.getResource(resourcePath);
                    // The tracking state becomes the event name. The device ID comes from
                    // preferences and is null until a registerDevice call has saved one.
                    TrackingEvent event = new TrackingEvent(pushId, pnType, trackingState,
                                                            loadConfigData(DEVICE_ID_KEY));

                    request.setHeader(AUTHORIZATION, createAuthorizationHeader());

                    // Plain Gson without excludeFieldsWithoutExpose, so the @Expose marks on
                    // TrackingEvent do not filter anything here.
                    Gson gson = new Gson();

                    request.setJsonBody(gson.toJson(event));

                    IHttpResponse response = request.post();

                    responseCode = response.getCode();

                    if ((responseCode >= 200) && (responseCode < 300)) {
                        Log.i(LOG_TAG, "Tracking request successful!");
                        Log.d(LOG_TAG, String.format("response: %s", response.getBody()));

                        if (pushListener != null) {
                            pushListener.onTrackingSuccess(responseCode, response.getBody());
                        }
                    }
                    else {
                        String message = String.format("Tracking request failed! Status: %s, Message: %s", response.getCode(), response.getMessage());
                        Log.e(LOG_TAG, message);
                        Log.d(LOG_TAG, String.format("response: %s", response.getBody()));

                        if (pushListener != null) {
                            pushListener.onConnectionError(responseCode, message);
                        }
                    }
                }
                catch (Exception e) {
                    String msg = String.format("Tracking request failed with Exception: %s", e.getMessage());
                    Log.e(LOG_TAG, msg);

                    if (pushListener != null) {
                        pushListener.onConnectionError(responseCode, msg);
                    }
                }
            }
        }, "sendTrackingEvent thread")
        .start();
    }


    /*
     * @see com.ea.eadp.pushnotification.services.api.IPushService#setPushListener(com.ea.eadp.pushnotification.listeners.IPushListener)
     */
    @Override
    public void setPushListener(IPushListener pushListener) {
        this.pushListener = pushListener;
    }

    /**
     * Starts the <code>PushService</code> with the specified configuration data.
     *
     * @param pushNotificationConfig The configuration data.
     * @param clientToken The Http client token.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void startWithConfig(final PushNotificationConfig pushNotificationConfig, final String clientToken) {
        if (pushNotificationConfig == null) {
            Log.e(LOG_TAG, "Error: Config data is null.");

            if (pushListener != null) {
                pushListener.onConnectionError(0, "Config data is null");
            }
        }
        else {
            // Kept so onRestart can rebuild polling with the same alias and token.
            this.startClientToken = clientToken;
            this.startConfig = pushNotificationConfig;

            // An interval of 0 or less disables in-app polling. Polling is scheduled before GCM
            // registration finishes, independent of its outcome.
            if (inAppNotificationInterval > 0) {
                // A second start replaces the polling of the first, which would never stop.
                if (inAppTimer != null) {
                    inAppTimer.cancel();
                }
                inAppTimer = new Timer();
                inAppTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getInAppNotifications(pushNotificationConfig.getUserAlias(), clientToken);
                    }
                }, inAppNotificationInterval, inAppNotificationInterval);
            }

            // GCM register() blocks on network I/O, so it runs off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //
                    // Check that Google Play Services is available on this device.
                    //
                    if (checkPlayServices()) {
                        Log.i(LOG_TAG, "Attempt to register device with GCM");

                        try {
                            String registrationIdentifier = googleCloudMessaging.register(senderId);

                            pushNotificationConfig.setRegistrationIdentifier(registrationIdentifier);
                            // Clearing the flag and reason ensures a reason left by an earlier
                            // failed attempt on the same config object is not sent with a
                            // successful registration.
                            pushNotificationConfig.setDisabled(false);
                            pushNotificationConfig.setDisabledReason(null);

                            Log.i(LOG_TAG, String.format("Device registered on GCM. Registration id: %s", registrationIdentifier));

                            try {
                                // registerActivityLifecycleCallbacks exists only from API 14. A
                                // failure here is logged and does not stop server registration.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    //
                                    // Register for activity lifecycle callbacks.
                                    //
                                    ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(new PushLifecycleCallbacks());
                                }
                            }
                            catch (Exception e) {
                                Log.i(LOG_TAG, String.format("Failed to register activity lifecycle callbacks: %s", e.getLocalizedMessage()));
                            }
                        }
                        catch (IOException e) {
                            Log.e(LOG_TAG, String.format("Failed to get registration ID from GCM: %s", e.getLocalizedMessage()));
                            // Only IOException is caught here. Server registration still follows,
                            // reporting the device as disabled.
                            pushNotificationConfig.setDisabled(true);
                            pushNotificationConfig.setDisabledReason("client_register_failure");
                        }
                    }
                    else {
                        //
                        // Google Play Services is NOT available. Set the disabled flag and put
                        // the reason code in the configuration data before sending it to the
                        // server.
                        //
                        pushNotificationConfig.setDisabled(true);
                        pushNotificationConfig.setDisabledReason("client_register_failure");
                    }

                    // Always reached, so the server is told about the device whether or not GCM
                    // registration worked. registerDevice starts yet another thread from this one.
                    registerDevice(pushNotificationConfig);
                }
            }, "startWithConfig thread")
            .start();
        }
    }
}
