/*
 * Connects an analytics implementation to a shared event bus in both directions. Inbound,
 * handleEvent reads commands from three subscribed channels, pulls typed values out of each
 * event's data map through ConfigUtil and calls the matching Analytics or AnalyticsHelper method.
 * Outbound, the IAnalyticsCallback methods turn init, destroy, id, session, consent and push-token
 * notifications into events, mostly on CHANNEL_SDK_EVT. They publish with the token that subscribe
 * stores. Some identifiers are also written to StringStore as they go out, and the last published
 * session id is kept so repeats can be skipped.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAnalyticsEventHandler implements
    GluEventBus.IEventHandler,
    IAnalyticsCallback
{
    /**
     * Handler id given to the bus in subscribe. Of the channel constants below, three are the
     * channels subscribe registers, while CHANNEL_SDK_EVT is only ever published to in this class
     * and is never subscribed.
     */
    private static final String ID_HANDLER = "@csdk.gluAnalytics";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    /**
     * Last session id sent by publishSessionId. It starts as "" so that the first non-empty id
     * seen by onUpdateSessionId always counts as new.
     */
    private String mPreviousSessionID;
    /**
     * Token used as the publisher for every outbound event except the getConfig reply. Only
     * subscribe assigns it, so a handler made through the constructor alone publishes with null.
     */
    private Object mToken;
    /**
     * Sent as RevSDKVersion in the initialized event built by onInit.
     */
    private String mRevSDKVersion;

    /**
     * Sets up state but leaves mToken unset; subscribe is the path that also registers the handler
     * and stores its token.
     */
    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics, String revSDKVersion)
    {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mPreviousSessionID = "";
        mRevSDKVersion = revSDKVersion;
    }

    /**
     * Subscribe to the event bus on the {@link #ID_HANDLER} handler
     * and on the following channels:
     * <ul>
     *     <li>{@link #CHANNEL_SDK}</li>
     *     <li>{@link #CHANNEL_LIFECYCLE}</li>
     *     <li>{@link #CHANNEL_GLOBAL_SDK}</li>
     * </ul>
     *
     * @param eventBus     Central event bus of the CSDK.
     * @param sender       Sender identifier.
     * @param analytics    {@link Analytics} implementation.
     * @param revSDKVersion Version reported as RevSDKVersion on init.
     * @return The subscribed event handler, never null.
     */
    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object sender,
        Analytics analytics, String revSDKVersion)
    {
        // The handler is built before subscribing because it is itself the IEventHandler handed to
        // the bus. The token the bus returns is stored on it before the caller gets it back.
        GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics,
            revSDKVersion);

        handler.mToken = eventBus.subscribe(sender, ID_HANDLER, Arrays.asList(CHANNEL_SDK,
            CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), handler);
        return handler;
    }

    // IAnalyticsCallback implementation:
    @Override
    public void onInit(String analyticsDeviceId, String idSource, String revenueId,
        String gaid, String androidId, String appSetId)
    {
        // Announces initialization on "#sdk.evt", a different channel from the CHANNEL_SDK_EVT
        // used by the id events that follow. The data holds a fixed name, a fixed version string
        // and the version given at construction.
        Map<String, Object> eventData = CollectionUtil.createMap();

        eventData.put("name", "GluAnalytics");
        eventData.put("version", "7.6.0-256b3b8");
        eventData.put("RevSDKVersion", mRevSDKVersion);

        GluEventBus.Event event = new GluEventBus.Event("#sdk.evt",
            "initialized", null, eventData);

        mEventBus.publish(mToken, event);

        // Each identifier then goes out as its own event, in this order. Of these, only the
        // helpers for the analytics device id and the revenue id also save the value to
        // StringStore.
        publishAnalyticsDeviceId(analyticsDeviceId, idSource);
        publishRevenueId(revenueId);
        publishGAID(gaid);
        publishAndroidId(androidId);
        publishAppSetId(appSetId);
    }

    @Override
    public void onDestroy()
    {
        // Sends a destroyed notice carrying only the name, then releases the subscription taken in
        // subscribe. The publish comes first because it uses the same token that unsubscribe is
        // given.
        Map<String, Object> eventData = CollectionUtil.createMap();

        eventData.put("name", "GluAnalytics");

        GluEventBus.Event event = new GluEventBus.Event("#sdk.evt",
            "destroyed", null, eventData);

        mEventBus.publish(mToken, event);
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void onUserIdChanged(String newUserID, String newRevID)
    {
        // Both new ids travel together in one userIDChanged event, so listeners never see one
        // changed without the other.
        Map<String, Object> eventData = CollectionUtil.createMap();

        eventData.put("userID", newUserID);
        eventData.put("revID", newRevID);

        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT,
            "userIDChanged", null, eventData);

        mEventBus.publish(mToken, event);
    }

    @Override
    public void recordAnalyticsRequest(String association, String fieldName,
        String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId)
    {
        // Republishes a recorded request as a flat map. Its keys (fieldName, fieldType,
        // fieldValue, writeOperation) differ from the inbound keys field, type, val and agg that
        // the updatePPSValue/updateDPSValue case reads.
        Map<String, Object> eventData = CollectionUtil.createMap();
        eventData.put("association", association);
        eventData.put("fieldName", fieldName);
        eventData.put("fieldType", fieldType);
        eventData.put("fieldValue", fieldValue);
        eventData.put("mapKeyName", mapKeyName);
        eventData.put("writeOperation", writeOperation);
        eventData.put("requestId", requestId);

        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, eventData);

        mEventBus.publish(mToken, event);
    }

    // IEventHandler implementation:
    @Override
    public void handleEvent(GluEventBus eventBus, Object sender, String handlerId,
        GluEventBus.Event event)
    {
        // Dispatch is by channel first, then by action. Events on any other channel fall through
        // with no effect.
        final Map<String, Object> data = event.data;
        String val;

        // Calling equals on the constant keeps a null channel from throwing here. The inner
        // switches on a String action do throw NullPointerException if the action is null.
        if (CHANNEL_SDK.equals(event.channel))
        {
            // Unknown actions on this channel reach the default and throw
            // UnsupportedOperationException. The lifecycle and global channels ignore unknown
            // actions instead.
            switch (event.action)
            {
                case "setUserID":
                {
                    setUserIdentifier(data);
                }
                break;

                case "setRevID":
                {
                    // synced is read with true as the fallback, so a message that omits it is
                    // passed on as synced.
                    val = ConfigUtil.getString(data, "revID");
                    final String initialPlatform = ConfigUtil.getString(data, "initialPlatform");
                    final boolean synced = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(val, initialPlatform, synced);
                }
                break;

                case "setUserConsentAttributes":
                {
                    // Only the exact string "true" in teen or underAge counts, and both fall back
                    // to "false". For example, teen "true" with underAge absent turns targeted
                    // marketing off. Teen "TRUE", or both "false", leaves it as it is, because
                    // this case never turns it back on.
                    val = ConfigUtil.getString(data, "teen", "false");

                    final String userUnderAge = ConfigUtil.getString(data, "underAge", "false");

                    final boolean itIsATeen = val.equals("true");

                    if (userUnderAge.equals("true") || itIsATeen)
                    {
                        mAnalytics.shortcircuitEATargetedMarketingOff();
                    }
                }
                break;

                case "setEATargetedMarketing":
                {
                    // A missing value falls back to "true", so a message without the key opts in,
                    // and any other string, such as "yes", opts out.
                    val = ConfigUtil.getString(data, "eaTargetedMarketing", "true");
                    final boolean statedOptIn = val.equals("true");

                    mAnalytics.setEATargetedMarketing(statedOptIn);
                }
                break;

                case "getAnalyticsDeviceID":
                {
                    // Replies with the current id and passes null as the source, unlike onInit,
                    // which forwards the source it was given.
                    publishAnalyticsDeviceId(mAnalytics.getAnalyticsDeviceIdentifier(), null);
                }
                break;

                case "getRevenueID":
                {
                    publishRevenueId(mAnalytics.getRevenueIdentifier());
                }
                break;

                case "getSessionID":
                {
                    // Publishes even when the id matches the last one, and records it, so a later
                    // onUpdateSessionId with the same id is skipped.
                    publishSessionId(mAnalytics.getSessionIdentifier());
                }
                break;

                case "logAdvertisementLoaded":
                {
                    // success falls back to true when absent. This and the following ad cases read
                    // game_placement, network and ad_type plus an optional data map, in the order
                    // each AnalyticsHelper method takes them.
                    AnalyticsHelper.logAdvertisementLoaded(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "network"),
                        ConfigUtil.getBoolean(data, "success", true),
                        ConfigUtil.getString(data, "ad_type"),
                        ConfigUtil.getString(data, "errorCode"),
                        ConfigUtil.getMap(data, "data")
                    );
                }
                break;

                case "logAdvertisementShown":
                {
                    AnalyticsHelper.logAdvertisementShown(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "network"),
                        ConfigUtil.getString(data, "ad_type"),
                        ConfigUtil.getDouble(data, "pub_rev"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logAdvertisementShowAttempt":
                {
                    AnalyticsHelper.logAdvertisementShowAttempt(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "network"),
                        ConfigUtil.getString(data, "ad_type"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logAdvertisementClicked":
                {
                    AnalyticsHelper.logAdvertisementClicked(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "network"),
                        ConfigUtil.getString(data, "ad_type"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logAdvertisementDismissed":
                {
                    AnalyticsHelper.logAdvertisementDismissed(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "network"),
                        ConfigUtil.getString(data, "ad_type"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logAdvertisementOpportunity":
                {
                    AnalyticsHelper.logAdvertisementOpportunity(
                        mAnalytics,
                        ConfigUtil.getString(data, "game_placement"),
                        ConfigUtil.getString(data, "reward_item"),
                        ConfigUtil.getLong(data, "reward_amount"),
                        ConfigUtil.getBoolean(data, "missed"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logCrossPromoShown":
                {
                    AnalyticsHelper.logCrossPromoShown(
                        mAnalytics,
                        ConfigUtil.getString(data, "placementName"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logCrossPromoClicked":
                {
                    AnalyticsHelper.logCrossPromoClicked(
                        mAnalytics,
                        ConfigUtil.getString(data, "placementName"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logCrossPromoBlocked":
                {
                    // Reads placement, adType and extra, not the placementName and data keys used
                    // by the other two cross-promo cases.
                    AnalyticsHelper.logCrossPromoBlocked(
                        mAnalytics,
                        ConfigUtil.getString(data, "placement"),
                        ConfigUtil.getString(data, "adType"),
                        ConfigUtil.getMap(data, "extra"));
                }
                break;

                case "logCpuEvent":
                {
                    // The whole data map is passed through without being parsed here.
                    mAnalytics.internal_logCpuEvent(data);
                }
                break;

                case "logFirebaseEvent":
                {
                    // eventName is pulled out for the first argument, but the full map, still
                    // holding eventName, is passed along as well.
                    val = ConfigUtil.getString(data, "eventName");
                    mAnalytics.internal_logFirebaseEvent(val, data);
                }
                break;

                case "updateFirebaseAdsConsentStatus":
                {
                    boolean userGDRPRelated =
                        ConfigUtil.getBoolean(data, "gdprApplies");
                    boolean userHasConsent =
                        ConfigUtil.getBoolean(data, "hasConsent");
                    boolean userUnderAge =
                        ConfigUtil.getBoolean(data, "underAgeUser", false);
                    // Treat non-GDPR users as if they have consented to collection.
                    final boolean gdprUserWithNoConsent = userGDRPRelated && !userHasConsent;
                    // Worked cases: gdprApplies true with hasConsent false gives false.
                    // gdprApplies false gives true whatever hasConsent says. Both true also gives
                    // true. underAgeUser falls back to false and is sent before the ads flag.
                    final boolean userAllowsPersonalizedAds = !gdprUserWithNoConsent;

                    mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(userUnderAge);
                    mAnalytics.internal_firebaseAllowPersonalizedAds(userAllowsPersonalizedAds);
                }
                break;

                case "logInAppPurchaseEvent":
                {
                    val = ConfigUtil.getString(data, "name");
                    AnalyticsHelper.logInAppPurchaseEvent(
                        mAnalytics,
                        val,
                        ConfigUtil.getMap(data, "event"));
                }
                break;

                case "updatePPSValue":
                case "updateDPSValue":
                {
                    // Both actions share one body. The action name alone picks the DPS or PPS
                    // target through isDps, and the userID carried in the message is forwarded
                    // rather than any id held in this class.
                    final boolean isDps = event.action.equals("updateDPSValue");

                    final String field = ConfigUtil.getString(
                        data,
                        "field");
                    final String mapKey = ConfigUtil.getString(
                        data,
                        "mapKey");
                    final String fieldType = ConfigUtil.getString(
                        data,
                        "type");
                    final String fieldValue = ConfigUtil.getString(
                        data,
                        "val");
                    final String writeOperation = ConfigUtil.getString(
                        data,
                        "agg");
                    final String requestId = ConfigUtil.getString(
                        data,
                        "requestId");
                    final String userIdInMessage = ConfigUtil.getString(
                        data,
                        "userID");

                    mAnalytics.internal_updatePSValue(userIdInMessage, isDps, field, mapKey,
                        fieldType, fieldValue, writeOperation, requestId);
                }
                break;

                case "logMissionStarted":
                {
                    // Every numeric field goes through getLong, and the optional data map rides
                    // along as the last argument, as in the mission, currency and purchase cases
                    // below.
                    mAnalytics.logMissionStarted(
                        ConfigUtil.getString(data,
                            "missionID"),
                        ConfigUtil.getString(data,
                            "missionType"),
                        ConfigUtil.getString(data,
                            "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data,
                            "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logMissionFinished":
                {
                    // Determine whether mission finished or mission failed.
                    final String failure = ConfigUtil.getString(data,
                        "failure");
                    // TextUtils.isEmpty treats null and "" alike. A failure of "timeout" logs a
                    // failed mission with that reason, while a missing or empty failure logs a
                    // completed one. Both branches read the same remaining keys.
                    if (!TextUtils.isEmpty(failure))
                    {
                        mAnalytics.logMissionFailed(
                            failure,
                            ConfigUtil.getString(data,
                                "missionID"),
                            ConfigUtil.getString(data,
                                "missionType"),
                            ConfigUtil.getString(data,
                                "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data,
                                "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    }
                    else
                    {
                        mAnalytics.logMissionCompleted(
                            ConfigUtil.getString(data,
                                "missionID"),
                            ConfigUtil.getString(data,
                                "missionType"),
                            ConfigUtil.getString(data,
                                "missionTier"),
                            ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data,
                                "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    }
                }
                break;

                case "logTutorialStepCompleted":
                {
                    // No key is read for the step feature, so that argument is always null.
                    mAnalytics.logTutorialStepCompleted(
                        ConfigUtil.getString(data,
                            "stepName"),
                        ConfigUtil.getLong(data,
                            "stepNumber"),
                        null /*stepFeature*/,
                        ConfigUtil.getLong(data,
                            "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logCurrencySink":
                {
                    // Sink and source differ only in reading item/itemCategory versus
                    // source/sourceType. The amount, currency, mission, hc, sc and
                    // cumulativeSeconds keys are read the same way in both.
                    mAnalytics.logCurrencySink(
                        ConfigUtil.getLong(data, "amount"),
                        ConfigUtil.getString(data,
                            "currency"),
                        ConfigUtil.getString(data,
                            "item"),
                        ConfigUtil.getString(data,
                            "itemCategory"),
                        ConfigUtil.getString(data,
                            "missionID"),
                        ConfigUtil.getString(data,
                            "missionType"),
                        ConfigUtil.getString(data,
                            "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data,
                            "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                }
                break;

                case "logCurrencySource":
                {
                    mAnalytics.logCurrencySource(
                        ConfigUtil.getLong(data, "amount"),
                        ConfigUtil.getString(data,
                            "currency"),
                        ConfigUtil.getString(data,
                            "source"),
                        ConfigUtil.getString(data,
                            "sourceType"),
                        ConfigUtil.getString(data,
                            "missionID"),
                        ConfigUtil.getString(data,
                            "missionType"),
                        ConfigUtil.getString(data,
                            "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data,
                            "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                }
                break;

                case "destroy":
                {
                    // Same call as the destroy action on the lifecycle channel, so a destroy on
                    // either channel reaches the analytics instance.
                    mAnalytics.destroy();
                }
                break;

                case "logInAppPurchaseInUSD":
                {
                    mAnalytics.logInAppPurchaseInUsd(
                        ConfigUtil.getDouble(data, "price"),
                        ConfigUtil.getString(data, "sku"),
                        ConfigUtil.getString(data, "missionID"),
                        ConfigUtil.getString(data, "missionType"),
                        ConfigUtil.getString(data, "missionTier"),
                        ConfigUtil.getLong(data, "hc"),
                        ConfigUtil.getLong(data, "sc"),
                        ConfigUtil.getLong(data, "cumulativeSeconds"),
                        ConfigUtil.getMap(data, "data"));
                }
                break;

                case "getConfig":
                {
                    // Reads the app name and environment once, so the reply and the stored values
                    // match.
                    final String appName = mAnalytics.getAnalyticsApplicationName();
                    final String env = mAnalytics.getAnalyticsEnvironment();
                    Map<String, Object> eventData2 = CollectionUtil.createMap(
                        "appName",
                        appName,
                        "env",
                        env);
                    GluEventBus.Event configEvent = new GluEventBus.Event(CHANNEL_SDK_EVT,
                        "config", null, eventData2);
                    // Publishes with the sender passed into handleEvent rather than mToken, unlike
                    // every other outbound event here.
                    eventBus.publish(sender, configEvent);

                    // Store values.
                    StringStore.set(
                        StringStore.Key.ANALYTICS_APP_NAME,
                        appName);
                    StringStore.set(
                        StringStore.Key.ANALYTICS_ENV,
                        env);
                }
                break;

                case "logEvent":
                {
                    final String n = ConfigUtil.getString(data, "n");
                    final String st1 = ConfigUtil.getString(data, "st1");
                    final String st2 = ConfigUtil.getString(data, "st2");
                    final String st3 = ConfigUtil.getString(data, "st3");
                    // v and l are read with null as the fallback, so an absent value can reach
                    // internal_logEvent as null.
                    final Long v = ConfigUtil.getNullableLong(data, "v", null);
                    final Long l = ConfigUtil.getNullableLong(data, "l", null);
                    final Map<String, Object> reservedValues = ConfigUtil.getMap(data, "data");
                    mAnalytics.internal_logEvent(n, st1, st2, st3, v, l, reservedValues);
                }
                break;

                case "reconfigure":
                {
                    String jsonConfig = ConfigUtil.getString(data, "jsonConfig");
                    // Only writes the raw JSON string to a cache file under a fixed name. Nothing
                    // in this case applies it to the running analytics instance.
                    Common.saveStringToCacheFile("gasdkrmtcfg", jsonConfig);
                }
                break;

                default:
                {
                    throw new UnsupportedOperationException();
                }
            }
        }
        else if (CHANNEL_LIFECYCLE.equals(event.channel))
        {
            // There is no default here, so unknown lifecycle actions are ignored without an error.
            switch (event.action)
            {
                case "pause":
                {
                    mAnalytics.onPause();
                }
                break;

                case "resume":
                {
                    mAnalytics.onResume();
                }
                break;

                case "destroy":
                {
                    mAnalytics.destroy();
                }
                break;
            }
        }
        else if (CHANNEL_GLOBAL_SDK.equals(event.channel))
        {
            switch (event.action)
            {
                // Handled the same way as setUserID on CHANNEL_SDK, so either channel can set the
                // user id.
                case "setUserID":
                {
                    setUserIdentifier(data);
                }
                break;
            }
        }
    }

    // Private:
    private void publishAnalyticsDeviceId(String id, String source)
    {
        // An empty id or source is left out of the map rather than sent, yet the id is still
        // written to StringStore exactly as given.
        Map<String, Object> eventData = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(eventData, "id", id);
        CollectionUtil.putIfNotEmpty(eventData, "source", source);

        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "analyticsDeviceID", null,
                eventData));

        StringStore.set(StringStore.Key.ANALYTICS_ID, id);
    }

    private void publishRevenueId(String id)
    {
        // singletonMap builds a fixed one-entry map and accepts a null value, so the event is
        // published even when no revenue id is available.
        Map<String, Object> eventData = Collections.singletonMap("id", id);
        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "revenueID", null, eventData));

        StringStore.set(StringStore.Key.REV_ID, id);
    }

    private void publishGAID(String id)
    {
        // Unlike the revenue and device ids, this id and the two below are published but never
        // stored in StringStore.
        Map<String, Object> eventData = Collections.singletonMap("id", id);
        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "advertisingID", null, eventData));
    }

    private void publishAndroidId(String id)
    {
        Map<String, Object> eventData = Collections.singletonMap("id", id);
        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "androidID", null, eventData));
    }

    private void publishAppSetId(String id)
    {
        Map<String, Object> eventData = Collections.singletonMap("id", id);
        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "appSetId", null, eventData));
    }

    /**
     * Publishes, then stores the id, then records it as the latest. Because of that last step,
     * onUpdateSessionId compares new ids against it.
     */
    private void publishSessionId(String id)
    {
        Map<String, Object> eventData = Collections.singletonMap("id", id);
        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT, "sessionID", null, eventData));

        StringStore.set(StringStore.Key.SESSION_ID, id);
        mPreviousSessionID = id;
    }

    @Override
    public void onUpdateSessionId()
    {
        // Only a non-null, non-empty id that differs from the last published one goes out.
        // Example: last "s1" and current "s1" publishes nothing, while current "s2" publishes and
        // makes "s2" the new last.
        String id = mAnalytics.getSessionIdentifier();
        if (id != null
            && id.length() > 0
            && !id.equals(mPreviousSessionID)
            )
        {
            publishSessionId(mAnalytics.getSessionIdentifier());
        }
    }

    @Override
    public void internalTargetedAdsChanged(boolean internalTargetedAdsOn)
    {
        // The on/off state is carried in the action name alone, so the data map stays empty.
        Map<String, Object> eventData = CollectionUtil.createMap();

        mEventBus.publish(
            mToken,
            new GluEventBus.Event(
                CHANNEL_SDK_EVT,
                internalTargetedAdsOn ?
                    "internalTargetedAdsOn" :
                    "internalTargetedAdsOff",
                null, eventData));
    }

    @Override
    public void setPushToken(String val) {
        // Passes the token through unchanged, to be sent as a publishPushToken event on
        // CHANNEL_SDK_EVT.
        publishPushToken(val);
    }

    // Private:
    private void setUserIdentifier(Map<String, Object> data)
    {
        // The id is read under the key "id". Both the SDK channel and the global channel route
        // their setUserID actions here.
        String value = ConfigUtil.getString(data, "id");
        mAnalytics.setUserIdentifier(value);
    }

    private void publishPushToken(String val) {
        Map<String, Object> eventData = CollectionUtil.createMap();
        eventData.put("pushToken", val);

        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, eventData));
    }

}
