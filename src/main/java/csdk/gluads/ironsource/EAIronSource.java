/*
 * Sets up LevelPlay (IronSource) mediation and builds its interstitial and rewarded managers from
 * config maps. createIronSource checks a disable switch, API support and an app key; each failed
 * check broadcasts a "disabled" privacy state and returns a disabled future. Otherwise it
 * registers a privacy listener for every network, and only the ironSource one applies privacy
 * metadata and starts LevelPlay.init once privacy info is delivered. The static disabled-adapter
 * set and AdMob test device ID are filled here and read later by adapterDisabled and
 * onAdMobLoadRequest, so createIronSource has to run first. The manager factories return
 * DummyAdvertising when ironSource is switched off.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.RequestConfiguration;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.segment.LevelPlaySegment;

import csdk.gluads.Consts;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class EAIronSource {

    private final static YLogger log = YLoggerFactory.getLogger(EAIronSource.class);

    /**
     * Adapter class names to turn off, queried through adapterDisabled. Each createIronSource call
     * replaces it with a new set, filled from the age check and from the disabled config.
     */
    private static Set<String> mDisabledAdapters;

    /**
     * Set only inside the ironSource privacy listener when debug or Google test ads are on; while
     * empty, onAdMobLoadRequest adds no test device.
     */
    private static String mAdMobTestDeviceID = "";

    // Network name -> IronSource adapter class name
    private static Map<String, String> mAdapterNames = new HashMap<>();

    static {
        // Keys are the network names used in config and in the age check; getAdapterClassName
        // gives null for any name that is not a key here.
        mAdapterNames.put("appLovin", "com.ironsource.adapters.applovin.AppLovinAdapter");
        mAdapterNames.put("facebookAudienceNetwork", "com.ironsource.adapters.facebook.FacebookAdapter");
        mAdapterNames.put("adMob", "com.ironsource.adapters.admob.AdMobAdapter");
        mAdapterNames.put("unityAds", "com.ironsource.adapters.unityads.UnityAdsAdapter");
        mAdapterNames.put("vungle", "com.ironsource.adapters.vungle.VungleAdapter");
        mAdapterNames.put("bidMachine", "com.ironsource.adapters.bidmachine.BidMachineAdapter");
    }

    /**
     * The early exits return a disabled future. On success it returns a successful "ironSource"
     * future at once, before LevelPlay is initialised, because init waits for the privacy
     * listener.
     */
    public static Future<?> createIronSource(
            Callable<Activity> activity,
            Map<String, Object> parameters,
            boolean isDebug,
            PrivacyStatus privacyStatus,
            AdvertisingImpl advertisingImpl,
            boolean disableAllNetworks
    ) {
        // A fresh set per call, so adapters disabled by an earlier call do not carry over.
        mDisabledAdapters = new HashSet<>();

        // Uses the status passed in at creation; a null status skips the AppLovin block here.
        if (privacyStatus != null && (privacyStatus.underAgeUser || privacyStatus.teenUser)) {
            mDisabledAdapters.add(getAdapterClassName("appLovin"));
            log.i("AppLovin adapter is disabled for underage or teen");
        }

        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(parameters);

        // The resolved activity supplies the preferences, the broadcasts and the init context
        // below.
        Activity act = Common.call(activity);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        // Read only for logging; an absent key yields "".
        String gad_rdp = sharedPreferences.getString("gad_rdp", "");
        log.d("ADMOB RDP at init = ", gad_rdp);

        if (ConfigUtil.getBoolean(disabledConfig, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource",
                    "l", "gluAds", "enabled", false);

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(act, "ironSource", "disabled", null, advertisingImpl);
            return GluAdsFactory.disabledFuture();
        }

        // disableAllNetworks decides whether every network in Consts.SDK_ARRAY_AD_NETWORKS is
        // reported disabled or only ironSource.
        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "ironSource",
                    "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);

            if (disableAllNetworks) {
                for (String adapterName: Consts.SDK_ARRAY_AD_NETWORKS) {
                    AdvertisingUtil.updatePrivacyInfoAndBroadcast(act, adapterName, "disabled", null, advertisingImpl);
                }
            } else {
                AdvertisingUtil.updatePrivacyInfoAndBroadcast(act, "ironSource", "disabled", null, advertisingImpl);
            }
            return GluAdsFactory.disabledFuture();
        }

        // Reported before the app key check, so a missing key reports "started" and then
        // "disabled".
        advertisingImpl.updatePrivacyStage("ironSource", "started");

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(parameters);

        String appKey = ConfigUtil.getString(sdkConfig, "ironSource.appKey");

        if (TextUtils.isEmpty(appKey)) {
            YLoggers.sdkConfiguration(log, "ironSource",
                    "l", "gluAds", "enabled", false, "v", "IronSource AppKey is null or empty");

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(act, "ironSource", "disabled", null, advertisingImpl);
            return GluAdsFactory.disabledFuture();
        }

        // Defaults to false when the key is absent.
        boolean enableGoogleTestAds = ConfigUtil.getBoolean(sdkConfig, "ironSource.enableGoogleTestAds", false);

        // Shared by every run of the listener below. After a successful init, later privacy
        // updates only reapply metadata. onInitFailed resets it, so the next update calls init
        // again.
        final AtomicBoolean isIronSourceInitalized = new AtomicBoolean(false);

        // Registered below as the ironSource privacy callback. It receives the current privacy
        // status and sets all privacy metadata before LevelPlay.init, so adapters start with it.
        IAction1<PrivacyStatus> ironSourceListener = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {

                if (isDebug) {
                    LevelPlay.validateIntegration(act);
                    LevelPlay.setAdaptersDebug(true);
                }


                // Teens count here but not in most COPPA flags, which use underAgeUser alone. For
                // example, a teen gets AppLovin_AgeRestrictedUser "true" but UnityAds_coppa
                // "false".
                boolean isChild = privacyStatus.underAgeUser || privacyStatus.teenUser;

                LevelPlay.setMetaData("AdMob_TFCD", privacyStatus.underAgeUser ? "true" : "false");

                // For GDPR applicable users only.
                if (privacyStatus.gdprApplies) {
                    LevelPlay.setMetaData("AdMob_TFUA", privacyStatus.underAgeUser ? "true" : "false");
                }

                LevelPlay.setMetaData("AppLovin_AgeRestrictedUser", isChild ? "true" : "false");

                // Set only when true; this code never sets these keys to "false".
                if (privacyStatus.underAgeUser) {
                    LevelPlay.setMetaData("DT_IsChild", "true");
                    LevelPlay.setMetaData("DT_COPPA", "true");
                }

                // When only CCPA applies, setConsent is not called and do_not_sell carries the
                // user's choice.
                if (privacyStatus.gdprApplies) {
                    LevelPlay.setConsent(privacyStatus.hasConsent);
                }

                // === Set Do Not Sell according to privacyStatus.ccpaOptOut -->
                if (privacyStatus.ccpaApplies) {
                    LevelPlay.setMetaData("do_not_sell", Boolean.toString(privacyStatus.ccpaOptOut));
                }
                // <-- === Set Do Not Sell according to privacyStatus.ccpaOptOut ===

                if (!privacyStatus.gdprApplies && !privacyStatus.ccpaApplies) {
                    LevelPlay.setConsent(privacyStatus.hasConsent);
                }

                // Both keys follow underAgeUser only, not teen status.
                String strIsChild = Boolean.toString(privacyStatus.underAgeUser);
                LevelPlay.setMetaData("is_deviceid_optout", strIsChild);
                LevelPlay.setMetaData("is_child_directed", strIsChild);
                // Limited Data Use for Meta Audience Network
                if (privacyStatus.ccpaApplies) {
                    // Opted-out users get LDU with country and state 0; others get an empty option
                    // list. Outside CCPA the Meta setting is left as is.
                    if (privacyStatus.ccpaOptOut) {
                        AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
                    } else {
                        AdSettings.setDataProcessingOptions(new String[]{});
                    }
                }

                LevelPlay.setMetaData("META_Mixed_Audience", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Mintegral_COPPA", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("tapjoy_coppa", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Tapjoy_optOutAdvertisingID", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("UnityAds_coppa", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("Vungle_coppa", privacyStatus.underAgeUser ? "true" : "false");
                LevelPlay.setMetaData("BidMachine_COPPA", privacyStatus.underAgeUser ? "true" : "false");

                // The "Child" segment is set only for children; nothing here clears it for other
                // users.
                if (isChild) {
                    LevelPlaySegment myUserStatus = new LevelPlaySegment();
                    myUserStatus.setSegmentName("Child");
                    LevelPlay.setSegment(myUserStatus);
                }

                // Stored for onAdMobLoadRequest, and set before LevelPlay.init so adapters start
                // with them. When neither flag is set it keeps its initial empty value, and AdMob
                // requests get no test device.
                if (isDebug || enableGoogleTestAds) {
                    mAdMobTestDeviceID = Common.getAdMobTestDeviceID(act);
                    LevelPlay.setMetaData("is_test_suite", "enable");
                }

                // Skips init once a success has been recorded.
                if (!isIronSourceInitalized.get()) {
                    // The user ID comes from the privacy status handed to this run, not from the
                    // creation-time status.
                    LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey)
                            .withUserId(privacyStatus.userID)
                            .build();

                    LevelPlayInitListener initializationListener = new LevelPlayInitListener() {
                        @Override
                        public void onInitSuccess(LevelPlayConfiguration configuration) {
                            isIronSourceInitalized.set(true);
                        }

                        @Override
                        public void onInitFailed(LevelPlayInitError error) {
                            isIronSourceInitalized.set(false);
                        }
                    };


                    // Passes the application context so init does not hold the activity.
                    LevelPlay.init(act.getApplicationContext(), initRequest, initializationListener);
                }
            }
        };
        
        // Lets other networks receive the "added" broadcast without acting on privacy updates.
        IAction1<PrivacyStatus> updateNoop = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus value) {

            }
        };

        // Every network is broadcast as "added", including ones switched off in the disabled
        // config; those are only recorded in mDisabledAdapters.
        for (String adapterName: Consts.SDK_ARRAY_AD_NETWORKS) {
            if (ConfigUtil.getBoolean(disabledConfig, adapterName)) {
                mDisabledAdapters.add(getAdapterClassName(adapterName));
            }
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(act, adapterName, "added", TextUtils.equals(adapterName, "ironSource") ? ironSourceListener : updateNoop, advertisingImpl);
        }

        // Logs that init is deferred until privacy info arrives.
        log.d("SDK.VERSION", "ironSource", LevelPlay.getSdkVersion(),
                "m", "Initialization delayed");

        YLoggers.sdkConfiguration(log, "ironSource",
                "l", "gluAds", "enabled", true);

        return Futures.successful("ironSource");
    }

    /**
     * Builds the rewarded manager. The placement mapping is taken from a config variant picked by
     * loadFirstVariant and converted to string pairs. Frequency rules come from the whole
     * "frequency" map, and reward placement names are split with a separator that defaults to ",".
     */
    public static IAdvertising createIronSourceRewardedInterstitialManager(
            Callable<Activity> activity,
            Map<String, Object> parameters,
            boolean loadFirstVariant
    ) {
        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(parameters);

        if (ConfigUtil.getBoolean(disabledConfig, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource",
                    "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(parameters);

        Map<String, Object> rvPlacementMapping = ConfigUtil.getConfigMapVariant(sdkConfig,
                "ironSource.rewardedInterstitialPlacementMapping", loadFirstVariant, null);

        Map<String, String> placementMapping = Common.mapSSFromConfig(rvPlacementMapping);

        Map<String, Object> frequency = ConfigUtil.getMap(sdkConfig, "frequency", null);

        String placementRewardSeparator = ConfigUtil.getString(sdkConfig, "ironSource.placementRewardSeparator", ",");

        // The config key is read with its spelling as it stands; a missing key gives an empty ad
        // unit ID.
        String adUnitId = ConfigUtil.getString(sdkConfig, "ironSource.rewardedInsterstitialAdUnitId", "");

        Map<String, Object> rewardProviderMapping = ConfigUtil.getMap(sdkConfig, "ironSource.rewards");

        boolean shouldSendImpressionData =
                ConfigUtil.shouldSendImpressionData(disabledConfig);

        // Both flags come from the disabled section, not the SDK section, and default to false.
        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabledConfig, "isLoadedIgnoreFrequencyCapping", false);
        boolean useGlobalFrequencyFilter = ConfigUtil.getBoolean(disabledConfig, "globalFrequencyCapping", false);

        return new EAIronSourceRVManager(
                activity, placementMapping, frequency, placementRewardSeparator, rewardProviderMapping, shouldSendImpressionData, isLoadedIgnoreFrequencyCapping, useGlobalFrequencyFilter, adUnitId);
    }

    /**
     * Same as the rewarded factory but reads the interstitial mapping, "frequency.interstitial"
     * and the interstitial ad unit ID, and has no reward or global-frequency options.
     */
    public static IAdvertising createIronSourceInterstitialManager(
            Callable<Activity> activity,
            Map<String, Object> parameters,
            boolean loadFirstAdUnit
    ) {
        Map<String, Object> disabledConfig = ConfigUtil.configDisabled(parameters);

        if (ConfigUtil.getBoolean(disabledConfig, "ironSource")) {
            YLoggers.sdkConfiguration(log, "ironSource",
                    "l", "gluAds", "enabled", false);
            return new DummyAdvertising();
        }

        Map<String, Object> sdkConfig = ConfigUtil.configSdk(parameters);

        Map<String, Object> interstitialPlacementMapping = ConfigUtil.getConfigMapVariant(sdkConfig,
                "ironSource.interstitialPlacementMapping", loadFirstAdUnit, null);

        Map<String, String> placementMapping = Common.mapSSFromConfig(interstitialPlacementMapping);

        String adUnitId = ConfigUtil.getString(sdkConfig, "ironSource.interstitialAdUnitId", "");

        Map<String, Object> frequency = ConfigUtil.getMap(sdkConfig, "frequency.interstitial", null);

        boolean shouldSendImpressionData =
                ConfigUtil.shouldSendImpressionData(disabledConfig);

        boolean isLoadedIgnoreFrequencyCapping = ConfigUtil.getBoolean(disabledConfig, "isLoadedIgnoreFrequencyCapping", false);

        return new EAIronSourceInterstitialManager(
                activity, placementMapping, frequency, shouldSendImpressionData, isLoadedIgnoreFrequencyCapping, adUnitId);
    }

    /**
     * Called with an AdMob request builder; adds the stored test device ID only when one is set
     * and returns the same builder for chaining.
     */
    static public RequestConfiguration.Builder onAdMobLoadRequest(RequestConfiguration.Builder builder) {
        if (!TextUtils.isEmpty(mAdMobTestDeviceID)) {
            builder.setTestDeviceIds(Arrays.asList(mAdMobTestDeviceID));
        }

        return builder;
    }

    /**
     * Expects an adapter class name such as the values of mAdapterNames, not a network name.
     */
    public static boolean adapterDisabled(String adapterName) {
        return mDisabledAdapters.contains(adapterName);
    }

    private static String getAdapterClassName(String adapterName) {
        return mAdapterNames.get(adapterName);
    }

    /**
     * Null or empty IDs are ignored; otherwise the ID is forwarded to LevelPlay Ad Quality and
     * logged.
     */
    public static void setAdQualityUserID(String appLovinUserID) {
        if (appLovinUserID != null && appLovinUserID.length() > 0) {
            IronSourceAdQuality.getInstance().changeUserId(appLovinUserID);
            log.d("AdQuality setUserID", "ironSource", appLovinUserID);
        }
    }
}
