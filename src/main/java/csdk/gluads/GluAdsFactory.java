/*
 * Builds the advertising object an app talks to. createAdvertising returns a QueuingAdvertising at
 * once, then a background thread builds the real AdvertisingImpl and points the wrapper at it;
 * that thread starts either directly or when a config update arrives over the event bus.
 * doCreateAdvertising leaves the component handlers empty and registers a privacy-status callback.
 * The callback reads the config's components section, starts ironSource, Tapjoy and Anzu as
 * needed, and installs the resulting handlers. The finished object is wrapped in a proxy chain
 * kept in mProxies. Tapjoy connects on the UI thread and reports its outcome through a settable
 * future.
 */
package csdk.gluads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJLogLevel;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import csdk.gluads.eventbus.ConfigGetterEventHandler;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.AdvertisingImpl;
import csdk.gluads.impl.AdvertisingProxy;
import csdk.gluads.impl.DisabledException;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.IllegalConfigurationException;
import csdk.gluads.impl.QueuingAdvertising;
import csdk.gluads.impl.SuppressionRulesProxy;
import csdk.gluads.ironsource.EAIronSource;
import csdk.gluads.tapjoy.TapjoyConnectState;
import csdk.gluads.tapjoy.TapjoyOfferWallManager;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.DeviceUtil;
import csdk.gluads.util.Futures;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.broadcastmanager.DummyBroadcastManger;
import csdk.gluads.util.broadcastmanager.GluBroadcastManager;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;

public class GluAdsFactory {
    private static final String CONSENT_NO = "0";
    private static final String CONSENT_YES = "1";
    /**
     * Proxy chain shared by the privacy callback and the end of doCreateAdvertising. Null means it
     * has not been built yet, so whichever of the two runs first builds it and the other reuses
     * the same proxy objects.
     */
    private List<AdvertisingProxy> mProxies = null;
    private final YLogger log = YLoggerFactory.getLogger(this.getClass());

    public GluAdsFactory() {
    }

    private static Map<String, Object> configSdk(final Map<String, Object> runtimeConfig) {
        return ConfigUtil.configSdk(runtimeConfig);
    }

    private static Map<String, Object> configComponents(final Map<String, Object> runtimeConfig) {
        return ConfigUtil.configComponents(runtimeConfig);
    }

    /**
     * Returns the config section that lists disabled networks and functions. It is consulted by
     * isComponentDisabled, the Anzu check and createTapjoy.
     */
    public static Map<String, Object> configDisabled(final Map<String, Object> runtimeConfig) {
        return ConfigUtil.configDisabled(runtimeConfig);
    }

    /**
     * A future that has already failed with DisabledException. createTapjoy returns it when Tapjoy
     * is switched off, so callers see the disabled state as a failure instead of a value.
     */
    public static Future<?> disabledFuture() {
        return Futures.failed(new DisabledException());
    }

    /**
     * A component is disabled if either its whole network key or the network-plus-component key is
     * true. For example, network "ironSource" with component "interstitial" gives suffix
     * "Interstitial", so it checks "ironSource" and "ironSourceInterstitial". A null or empty
     * componentId makes the second key equal the first. Locale.US keeps the capitalisation
     * independent of the device locale.
     */
    private static boolean isComponentDisabled(final Map<String, Object> runtimeConfig, final String sdkNetwork, final String componentId) {
        final String suffix = componentId == null || componentId.length() <= 0 ? "" : componentId.substring(0, 1).toUpperCase(Locale.US) + componentId.substring(1);
        final String functionKey = sdkNetwork + suffix;

        final Map<String, Object> cfg = configDisabled(runtimeConfig);

        return ConfigUtil.getBoolean(cfg, sdkNetwork) || ConfigUtil.getBoolean(cfg, functionKey);
    }

    /**
     * The component creators return null for components that are off or unsupported; skipping them
     * keeps those keys out of the handler map entirely.
     */
    private static void putIfNotNull(final Map<String, IAdvertising> map, final String key, final IAdvertising handler) {
        if (handler != null) {
            map.put(key, handler);
        }
    }

    /**
     * The list is ordered outermost first, because wireProxies walks it backwards. Here it holds a
     * single SuppressionRulesProxy that receives the config and the creation timestamp.
     */
    private static List<AdvertisingProxy> createProxies(final Callable<Activity> activityGetter, final Map<String, Object> runtimeConfig, final Long initializationTimestamp) {
        final List<AdvertisingProxy> proxies = Arrays.asList(new AdvertisingProxy[]{
            new SuppressionRulesProxy(activityGetter, runtimeConfig, initializationTimestamp),
        });
        return proxies;
    }

    private static IAdvertising wireProxies(final IAdvertising o, final List<AdvertisingProxy> proxies) {
        IAdvertising next = o;
        // Walking backwards, each proxy is initialised with the next inner object. For a list [A,
        // B], B wraps o, A wraps B, and A is returned, so the first entry is what callers reach
        // first. An empty list returns o unchanged.
        for (int i = proxies.size() - 1; i >= 0; i--) {
            final AdvertisingProxy proxy = proxies.get(i);
            proxy.init(next);
            next = proxy;
        }
        return next;
    }

    private static GluEventBus eventBus(final Map<String, Object> runtimeConfig) {
        // Setting the flag selects the DISCONNECTED bus. createAdvertising's isConnected check
        // then skips the remote config request and builds from the local config.
        return ConfigUtil.getBoolean(runtimeConfig, "csdk.gluAds.disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    /**
     * A fresh list on each call. The privacy callback scans these keys to decide whether any
     * component uses ironSource.
     */
    private static List<String> componentTypes() {
        List<String> componentTypes = new ArrayList<>();
        componentTypes.add("rewardedInterstitial");
        componentTypes.add("interstitial");
        componentTypes.add("offerWall");
        componentTypes.add("banner");
        return componentTypes;
    }

    /**
     * Returns the queuing wrapper immediately, and calls made on it before the real object exists
     * are handed to the wrapper. A null activityGetter or jsonConfig fails the require checks
     * here, on the caller's thread, before anything else runs.
     */
    public IAdvertising createAdvertising(final Callable<Activity> activityGetter, final String jsonConfig, final Map<String, Object> runtimeConfig) {
        YLoggers.sdkVersion(log, "gluAds", "8.3.2-7c6263b");
        Common.require(activityGetter != null, "activityGetter can't be null.");
        Common.require(jsonConfig != null, "jsonConfig can't be null.");

        // Cleared so the build started below creates its own proxy chain rather than reusing one
        // from an earlier createAdvertising call on this factory.
        mProxies = null;

        // Captured before any config wait and passed to the proxies, so it marks this call rather
        // than the moment the background build finishes.
        final long initializationTimestamp = System.currentTimeMillis();

        final Map<String, Object> runtimeConfig2 = Common.shallowClone(runtimeConfig);

        final QueuingAdvertising qad = new QueuingAdvertising();

        // Passed to ConfigGetterEventHandler, which calls it with a config string and its source.
        // The source is uppercased only for the log line.
        final IAction2<String, String> reconfigure = new IAction2<String, String>() {
            @Override
            public void apply(final String config, final String source) {
                log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", source != null ? source.toUpperCase(Locale.US) : null);
                // Parsing and construction happen on a fresh thread. A JSON error therefore ends
                // that thread and is not reported to the code that triggered the reconfigure; as
                // when construction fails, the queuing wrapper is destroyed first.
                new Thread() {
                    @Override
                    public void run() {
                        final Map<String, Object> config2;
                        try {
                            config2 = JsonUtil.parseJsonObject(config);
                        } catch (final JSONException e1) {
                            qad.destroy();
                            throw Common.propagate(e1);
                        }

                        doCreateQueuingAdvertising(qad, activityGetter, config2, runtimeConfig2, initializationTimestamp);
                    }
                }.start();
            }
        };

        final Map<String, Object> config;
        final String config2;
        try {
            // A malformed jsonConfig throws here, synchronously, before any thread starts; parse
            // errors inside reconfigure happen on a worker thread instead. Re-serialising yields
            // the JSON string that is handed to the config getter.
            config = JsonUtil.parseJsonObject(jsonConfig);
            config2 = JsonUtil.toJson(config);
        } catch (final JSONException e) {
            throw Common.propagate(e);
        }

        final boolean configUpdateDisabled = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.configUpdate", false);
        final double configUpdateTimeoutInSec = ConfigUtil.getDouble(config, "csdk.gluAds.configUpdate.timeoutInSec", 5.0);
        // The timeout defaults to 5.0 seconds. For example, 2.5 gives 2500 ms, and the cast drops
        // sub-millisecond fractions, so 0.0015 gives 1.
        final long configUpdateTimeoutInMilli = (long) (configUpdateTimeoutInSec * 1000.0);
        // The bus choice comes from jsonConfig, not from runtimeConfig.
        final GluEventBus bus = eventBus(config);

        // On this path construction starts only when the config getter invokes reconfigure; the
        // local config is not built directly. Otherwise the already parsed local config is built
        // on a new thread.
        if (bus.isConnected() && !configUpdateDisabled) {
            final ConfigGetterEventHandler cfgGetter = ConfigGetterEventHandler.subscribe(bus, GluEventBus.GLOBAL_TOKEN, reconfigure, config2);

            cfgGetter.requestConfig(configUpdateTimeoutInMilli);
        } else {
            log.d("CONFIG.RECONFIGURE", "sdk", "gluAds", "source", "APP-NO-EB");
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAdvertising(qad, activityGetter, config, runtimeConfig2, initializationTimestamp);
                }
            }.start();
        }

        return qad;
    }

    /**
     * Runs on a worker thread. On success the wrapper forwards to the built object. On a
     * RuntimeException the wrapper is destroyed before the rethrow ends the thread, so it is not
     * left waiting for a delegate.
     */
    private void doCreateQueuingAdvertising(final QueuingAdvertising qad, final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig2, final long initializationTimestamp) {
        try {
            final IAdvertising ad = doCreateAdvertising(activityGetter, config, runtimeConfig2, initializationTimestamp);

            qad.delegateTo(ad);
        } catch (final RuntimeException e) {
            qad.destroy();

            throw Common.propagate(e);
        }
    }

    /**
     * Both early returns give a DummyAdvertising without proxies. Otherwise it builds an
     * AdvertisingImpl with empty handlers, registers the privacy callback that fills them in
     * later, and subscribes the event handler. It then initialises the object, applies the runtime
     * privacy status, user id and gems data, and returns the object wrapped in the proxy chain.
     */
    private IAdvertising doCreateAdvertising(final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final long initializationTimestamp) {
        // disabled check.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAds")) {
            YLoggers.sdkConfiguration(log, "gluAds", "enabled", false);

            return new DummyAdvertising();
        }

        if (!AdvertisingUtil.isAPIEnabled()) {
            YLoggers.sdkConfiguration(log, "gluAds", "DISABLE", "API", "v", Build.VERSION.SDK_INT);

            return new DummyAdvertising();
        }

        // Only the application context is kept; it is used for the tablet check, the broadcasts
        // and AdvertisingImpl.
        final Context context = Common.call(activityGetter).getApplicationContext();
        final boolean tablet = DeviceUtil.isTablet(context);

        // Collects the start-up futures that the privacy callback assigns from createIronSource
        // and createTapjoy.
        final KillSwitch killSwitch = new KillSwitch();
        final DebugSettings debugSettings = new DebugSettings();
        {
            // "debug.all" in the sdk section becomes the debug flag passed to every network
            // creator. For Tapjoy it also selects DEBUG logging.
            debugSettings.isToastEnabled = ConfigUtil.getBoolean(configSdk(config), "debug.all");
        }

        boolean iUAInterceptorDisabled = ConfigUtil.getBoolean(configSdk(config), "disabled.callTracking", false);
        if (iUAInterceptorDisabled) {
            GluAdsNativeBridge.disableCallTracking();
        }

        final CustomSettings customSettings = new CustomSettings();

        final IBroadcastManger bcm;
        if (GluBroadcastManager.isSupported()) {
            bcm = GluBroadcastManager.getInstance(Common.call(activityGetter).getApplicationContext());
        } else {
            bcm = DummyBroadcastManger.INSTANCE;
        }

        final AdvertisingImpl o = new AdvertisingImpl(bcm, context);

        final PrivacyStatus privacyStatus;
        // The flag defaults to true, so privacy flags are read from runtimeConfig only when the
        // config sets "disabled.privacyFlagsInRTConfig" to false. The defaults are consent true,
        // every other flag false, and userID "". The status is applied only after initialize,
        // further down.
        final boolean setPrivacyStatusFromRTConf = !ConfigUtil.getBoolean(configSdk(config), "disabled.privacyFlagsInRTConfig", true);
        {
            final boolean disabledIS = ConfigUtil.getBoolean(configSdk(config), "disabled.ironSourceAsMediator", false);
            if (setPrivacyStatusFromRTConf) {
                final boolean gdprApplies = ConfigUtil.getBoolean(runtimeConfig, "gdprApplies", false);
                final boolean hasConsent = ConfigUtil.getBoolean(runtimeConfig, "hasConsent", true);
                final boolean ccpaApplies = ConfigUtil.getBoolean(runtimeConfig, "ccpaApplies", false);
                final boolean ccpaOptOut = ConfigUtil.getBoolean(runtimeConfig, "ccpaOptOut", false);
                final boolean underAgeUser = ConfigUtil.getBoolean(runtimeConfig, "underAgeUser", false);
                final boolean teenUser = ConfigUtil.getBoolean(runtimeConfig, "teen", false);
                final String userId = ConfigUtil.getString(runtimeConfig, "userID", "");
                privacyStatus = new PrivacyStatus(gdprApplies, hasConsent, ccpaApplies, ccpaOptOut, underAgeUser, teenUser, userId);
            } else {
                privacyStatus = null;
            }
        }

        final LoadingScreen loadingScreen = new LoadingScreen();
        // The indicator is on unless "disabled.offerWallLoadingIndicator" is true. The FutureTask
        // holds any exception rethrown from call, and this method does not wait on it, so a failed
        // setup is only logged.
        final boolean offerWallLoadingIndicator = !ConfigUtil.getBoolean(configSdk(config), "disabled.offerWallLoadingIndicator", false);
        if (offerWallLoadingIndicator) {
            // the loading screen has to be set up on the UI thread.
            Common.runOnUIThread(new FutureTask<>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        loadingScreen.initialize(activityGetter);
                        return null;
                    } catch (final Throwable e) {
                        YLoggers.sdkConfigurationError(log, "offerWall", "l", "gluAds", "e", e);
                        throw e;
                    }
                }
            }));
        }
        // Needs both the offer wall indicator and the in-app message indicator. If
        // "disabled.offerWallLoadingIndicator" is true, showLoading is false whatever the second
        // flag says; onInit then gets null instead of the loading screen.
        final boolean showLoading = offerWallLoadingIndicator && !ConfigUtil.getBoolean(configSdk(config), "disabled.inAppMessageAdLoadingIndicator", false);

        final Map<String, Object> components = configComponents(config);

        // Registered for every network in SDK_ARRAY_AD_NETWORKS below. Each run builds a new
        // handler map from the given status and replaces o's handlers, rewires listeners and
        // rewires the proxy chain.
        final IAction1<PrivacyStatus> onPrivacyStatus = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus status) {
                {
                    boolean ironSourceUsed = false;
                    // If any of the four component types names ironSource, the first branch builds
                    // the interstitial, rewarded and offer wall handlers. For example,
                    // {interstitial: ironSource, offerWall: tapjoy} takes that branch, while
                    // {offerWall: tapjoy} alone takes the else branch.
                    for (final String componentType : componentTypes()) {
                        final String componentNetwork = ConfigUtil.getString(components, componentType);

                        if (TextUtils.equals(componentNetwork, "ironSource")) {
                            ironSourceUsed = true;
                            break;
                        }
                    }

                    final Map<String, IAdvertising> m = Common.createMap();

                    // maybe some components may use ironSource.
                    if (ironSourceUsed) {
                        // createTapjoy must run before createOfferWallOrDie, because it sets
                        // customSettings.tapjoyConnectState, which the offer wall manager
                        // registers itself on. An IllegalConfigurationException from any creator
                        // leaves this callback before the handlers are installed.
                        killSwitch.ironSourceEnabled = EAIronSource.createIronSource(activityGetter, config, debugSettings.isToastEnabled, status, o, true);
                        killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, o);
                        final IAdvertising interstitialHandler = createInterstitialOrDie(activityGetter, config, killSwitch, debugSettings, tablet, customSettings, status);
                        final IAdvertising rewardedInterstitialHandler = createRewardedInterstitialOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, customSettings, status);
                        final IAdvertising offerWallHandler = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);

                        putIfNotNull(m, "interstitial", interstitialHandler);
                        putIfNotNull(m, "rewardedInterstitial", rewardedInterstitialHandler);
                        putIfNotNull(m, "offerWall", offerWallHandler);
                    } else {
                        // Without ironSource, only a "tapjoy" offer wall gets a handler on this
                        // path; "moPub" or "fyber" values, which createOfferWallOrDie would
                        // accept, produce nothing here.
                        final String offerWallNetwork = ConfigUtil.getString(components, "offerWall");

                        if (TextUtils.equals(offerWallNetwork, "tapjoy")) {
                            final IAction1<PrivacyStatus> on = new IAction1<PrivacyStatus>() {
                                @Override
                                public void apply(final PrivacyStatus value) {
                                }
                            };

                            // Marks every network as disabled using a do-nothing action.
                            // createTapjoy then registers Tapjoy again with stage "added" and its
                            // own action.
                            for (String i : Consts.SDK_ARRAY_AD_NETWORKS) {
                                AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, i, "disabled", on, o);
                            }

                            killSwitch.tapjoyEnabled = createTapjoy(activityGetter, config, runtimeConfig, customSettings, debugSettings.isToastEnabled, status, o);
                            final IAdvertising offerWallHandler = createOfferWallOrDie(activityGetter, config, runtimeConfig, killSwitch, debugSettings, tablet, loadingScreen, customSettings);

                            putIfNotNull(m, "offerWall", offerWallHandler);
                        }
                    }

                    {
                        // Anzu is decided separately from the ironSource check: it needs "anzu"
                        // not disabled and components.nativeAd equal to "anzu".
                        if (!ConfigUtil.getBoolean(configDisabled(config), "anzu")) {
                            final String nativeAdType = ConfigUtil.getString(components, "nativeAd");
                            if (TextUtils.equals(nativeAdType, "anzu")) {
                                EAAnzu.createAnzu(activityGetter, config, customSettings, debugSettings.isToastEnabled, status, o);
                                IAdvertising nativeAdAdvertisingHandler = EAAnzu.createNativeAdManager(activityGetter, config, debugSettings.isToastEnabled);

                                putIfNotNull(m, "nativeAd", nativeAdAdvertisingHandler);
                            }
                        }
                    }

                    // Replaces the handlers in full. A config with no usable component leaves o
                    // with an empty map.
                    o.setComponentHandlers(m);
                }

                // Runs after the new handlers are in place, so listeners attach to the handlers
                // from this run.
                o.rewireListeners();

                // all components creation are done above.
                if (mProxies == null) {
                    mProxies = createProxies(activityGetter, config, initializationTimestamp);
                }

                // The return value is not needed, because the caller already holds the outermost
                // proxy; this call re-initialises the same proxies around o.
                wireProxies(o, mProxies);
            }
        };

        // Passes stage "disabled" and onPrivacyStatus to AdvertisingUtil for each listed network;
        // the component handlers are built only inside onPrivacyStatus.
        for (final String conf : Consts.SDK_ARRAY_AD_NETWORKS) {
            AdvertisingUtil.updatePrivacyInfoAndBroadcast(context, conf, "disabled", onPrivacyStatus, o);
        }

        {
            final YLogger logger = log;
            // Starts o with an empty handler map, so the logged handler set is empty at this
            // point; the privacy callback fills it later.
            final Map<String, IAdvertising> handlers = Common.createMap();
            o.setComponentHandlers(handlers);
            YLoggers.sdkConfiguration(logger, "gluAds", "handlers", handlers.keySet());
        }

        // finally create GluAdsEventHandler
        final GluAdsEventHandler eventHandler;
        {
            final String componentPlatform = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");
            // The rewards config is keyed by the rewarded interstitial network. For example,
            // "ironSource" reads "ironSource.rewards" from the sdk section, with an empty map as
            // the default.
            final Map<String, Object> rewardsConf = ConfigUtil.getMap(configSdk(config), componentPlatform + ".rewards", Collections.emptyMap());

            final Map<String, Object> frequencyConf = ConfigUtil.getMap(configSdk(config), "frequency", Collections.emptyMap());

            final GluEventBus bus = eventBus(config);
            eventHandler = GluAdsEventHandler.subscribe(bus, GluEventBus.GLOBAL_TOKEN, o);
            final boolean disabledAutoFetchRulesTagOnShow = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.autoFetchRulesTagOnShow", false);
            if (!disabledAutoFetchRulesTagOnShow) {
                eventHandler.enableAutoRulesTagFetchOnShow();
            }

            final boolean disabledImpressionMapping = ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.xpv2ImpressionMapping", false);
            if (!disabledImpressionMapping) {
                eventHandler.enableImpressionMapping();
            }

            final LoadingScreen __loadingScreen = loadingScreen;
            final boolean __showLoading = showLoading;

            // The first runnable reports init, passing the loading screen only when showLoading is
            // true, and then requests the reward and rules configs as JSON. The second runnable
            // forwards destruction to the event handler.
            o.initialize(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onInit("8.3.2-7c6263b", __showLoading ? __loadingScreen : null);
                    eventHandler.requestRewardConfig(JsonUtil.toJson(rewardsConf));
                    eventHandler.requestRulesConfig(JsonUtil.toJson(frequencyConf), null);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    eventHandler.onDestroy();
                }
            }, eventHandler);
        }

        // Applied after initialize and only when the runtime-config privacy path is on;
        // privacyStatus is non-null exactly in that case.
        if (setPrivacyStatusFromRTConf) {
            o.internal_updatePrivacyStatus(privacyStatus);
        }

        {
            // The flag defaults to true, so the user id from runtimeConfig is used only when the
            // config sets it to false and "userIdentifier" is present. gemsData has no such flag
            // and is applied whenever it is present.
            final boolean setUserIdentifier2 = !ConfigUtil.getBoolean(config, "csdk.gluAds.disabled.setUIDFromRTConf", true);
            final String userIdentifier = ConfigUtil.getString(runtimeConfig, "userIdentifier");

            if (setUserIdentifier2 && userIdentifier != null) {
                o.setUserIdentifier(userIdentifier, null);
            }

            final String gemsData = ConfigUtil.getString(runtimeConfig, "gemsData");
            if (gemsData != null) {
                o.internal_setGemsData(gemsData, null);
            }
        }

        // Whichever of this line and the privacy callback runs first builds the chain. The
        // outermost proxy returned here is what the queuing wrapper delegates to.
        if (mProxies == null) {
            mProxies = createProxies(activityGetter, config, initializationTimestamp);
        }
        return wireProxies(o, mProxies);
    }

    /**
     * Returns null when the status is null, when no network is set, or when the network is
     * anything but ironSource. It throws when ironSource is chosen but "ironSource" or
     * "ironSourceInterstitial" is disabled.
     */
    private IAdvertising createInterstitialOrDie(final Callable<Activity> activityGetter, final Map<String, Object> config, final KillSwitch killSwitch, final DebugSettings debugSettings, final boolean tablet, final CustomSettings customSettings, final PrivacyStatus status) {
        if (status == null) {
            log.d("Can't create Interstitial component since the privacy status is null");

            return null;
        }

        final String sdkType = ConfigUtil.getString(configComponents(config), "interstitial");

        if (TextUtils.isEmpty(sdkType)) {
            YLoggers.componentConfiguration(log, "interstitial", "enabled", false);
            return null;
        }

        // this component can use ironSource as a handler.
        if (TextUtils.equals(sdkType, "ironSource")) {
            final boolean componentDisabled = isComponentDisabled(config, "ironSource", "interstitial");
            if (componentDisabled) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            return EAIronSource.createIronSourceInterstitialManager(activityGetter, config, tablet);
        }

        YLoggers.componentConfiguration(log, "interstitial", "l", "gluAds", "i", "unsupportedType", "v", sdkType);
        return null;
    }

    /**
     * Follows the same rules as the interstitial creator; the disable key checked is
     * "ironSourceRewardedInterstitial".
     */
    private IAdvertising createRewardedInterstitialOrDie(final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final KillSwitch killSwitch, final DebugSettings debugSettings, final boolean tablet, final CustomSettings customSettings, final PrivacyStatus status) {
        if (status == null) {
            log.d("Can't create rewarded interstitial component since the privacy status is null");

            return null;
        }

        final String sdkType = ConfigUtil.getString(configComponents(config), "rewardedInterstitial");

        if (TextUtils.isEmpty(sdkType)) {
            YLoggers.componentConfiguration(log, "rewardedInterstitial", "enabled", false);
            return null;
        }

        if (TextUtils.equals(sdkType, "ironSource")) {
            final boolean componentDisabled = isComponentDisabled(config, "ironSource", "rewardedInterstitial");

            if (componentDisabled) {
                throw new IllegalConfigurationException("IronSource is disabled.");
            }

            return EAIronSource.createIronSourceRewardedInterstitialManager(activityGetter, config, tablet);
        }

        YLoggers.componentConfiguration(log, "rewardedInterstitial", "l", "gluAds", "i", "unsupportedType", "v", sdkType);
        return null;
    }

    /**
     * Needs no privacy status. The disable check always uses the "tapjoy" and "tapjoyOfferWall"
     * keys, whatever network is named. The accepted names "tapjoy", "moPub" and "fyber" all build
     * a Tapjoy offer wall manager; any other non-empty name throws.
     */
    private IAdvertising createOfferWallOrDie(Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final KillSwitch killSwitch, final DebugSettings debugSettings, final boolean tablet, final LoadingScreen loadingScreen, final CustomSettings customSettings) {
        final String sdkType = ConfigUtil.getString(configComponents(config), "offerWall");

        if (TextUtils.isEmpty(sdkType) || isComponentDisabled(config, "tapjoy", "offerWall")) {
            YLoggers.componentConfiguration(log, "offerWall", "enabled", false);
            return null;
        }

        if (TextUtils.equals(sdkType, "tapjoy") || TextUtils.equals(sdkType, "moPub") || TextUtils.equals(sdkType, "fyber")) { } else {
            YLoggers.componentConfigurationError(log, "offerWall", "l", "gluAds", "e", "unsupportedType", "v", sdkType);
            throw new IllegalConfigurationException("Unsupported offerWall type: " + sdkType + ".");
        }

        YLoggers.componentConfiguration(log, "offerWall", "l", "gluAds", "v", sdkType);
        return createTapjoyOfferWallManager(activityGetter, config, runtimeConfig, loadingScreen, tablet, customSettings);
    }

    /**
     * Returns null in both cases: an empty value is logged as disabled, and any other value is
     * logged as unsupportedType.
     */
    private IAdvertising createBannerOrDie(Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final KillSwitch killSwitch, final DebugSettings debugSettings, final boolean tablet, final CustomSettings customSettings) {
        final String sdkNetwork = ConfigUtil.getString(configComponents(config), "banner");

        if (TextUtils.isEmpty(sdkNetwork)) {
            YLoggers.componentConfiguration(log, "banner", "enabled", false);
            return null;
        }

        YLoggers.componentConfiguration(log, "banner", "l", "gluAds", "i", "unsupportedType", "v", sdkNetwork);
        return null;
    }

    /**
     * Depends on createTapjoy having set customSettings.tapjoyConnectState, which both callers do
     * first. When the API check fails, it returns a DummyAdvertising instead.
     */
    private IAdvertising createTapjoyOfferWallManager(final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final LoadingScreen loadingScreen, final boolean tablet, final CustomSettings customSettings) {
        if (!AdvertisingUtil.isAPIEnabled()) {
            return new DummyAdvertising();
        }

        // The tablet flag selects the mapping variant. A missing or empty mapping is a
        // configuration error.
        final Map<String, Object> offerWallPlacementMapping2 = ConfigUtil.getConfigMapVariant(configSdk(config), "tapjoy.offerWallPlacementMapping", tablet, null);
        if (Common.isEmpty(offerWallPlacementMapping2)) {
            throw new IllegalConfigurationException("Tapjoy does not have offer wall placement mapping.");
        }
        final Map<String, String> offerWallPlacementMapping = Common.mapSSFromConfig(offerWallPlacementMapping2);
        // the "*" entry holds the default placement.
        final String defaultPlacement = offerWallPlacementMapping.remove("*");

        final TapjoyOfferWallManager ret = new TapjoyOfferWallManager(activityGetter, offerWallPlacementMapping, defaultPlacement, loadingScreen);
        // The manager listens to the connect state; createTapjoy clears this listener once connect
        // succeeds or fails.
        customSettings.tapjoyConnectState.setListener(ret);
        return ret;
    }

    /**
     * The result fails with DisabledException when Tapjoy is disabled or the API check fails. It
     * is set to "tapjoy" at once when no SDK key is configured, and otherwise when Tapjoy connect
     * succeeds; a connect failure sets it exceptionally. Each call replaces
     * customSettings.tapjoyConnectState.
     */
    private Future<?> createTapjoy(final Callable<Activity> activityGetter, final Map<String, Object> config, final Map<String, Object> runtimeConfig, final CustomSettings customSettings, final boolean debug, final PrivacyStatus status2, final AdvertisingImpl o) {

        log.d("SDK.VERSION", "tapjoy", Tapjoy.getVersion());

        final Map<String, Object> cfgDisabled = configDisabled(config);
        final String sdkKey = ConfigUtil.getString(configSdk(config), "tapjoy.sdkKey");
        final Activity activity = Common.call(activityGetter);

        customSettings.tapjoyConnectState = new TapjoyConnectState();

        // Both disabled paths report Tapjoy as "disabled" with no action, so no privacy policy is
        // applied.
        if (ConfigUtil.getBoolean(cfgDisabled, "tapjoy")) {
            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false);

            AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, o);

            return disabledFuture();
        }

        {
            if (!AdvertisingUtil.isAPIEnabled()) {
                YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);

                AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "disabled", null, o);

                return disabledFuture();
            }
        }

        // The stage is marked "started" before the privacy action is registered with stage
        // "added".
        o.updatePrivacyStage("tapjoy", "started");

        // Maps PrivacyStatus onto Tapjoy's policy. Consent is set either way, but GDPR is set only
        // when it applies and is never set to false. The advertising ID is opted out for under-age
        // or teen users. For example, a teen who is not under age gets setBelowConsentAge FALSE
        // but still the advertising ID opt-out.
        final IAction1<PrivacyStatus> on = new IAction1<PrivacyStatus>() {
            @Override
            public void apply(final PrivacyStatus status) {
                final TJPrivacyPolicy policy = Tapjoy.getPrivacyPolicy();

                if (status.hasConsent) {
                    log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                    policy.setUserConsent(TJStatus.TRUE);
                } else {
                    log.d("ADS.CONSENT", "tapjoy", "No getter provided by the SDK.");
                    policy.setUserConsent(TJStatus.FALSE);
                }

                if (status.gdprApplies) {
                    log.d("GDPR.APPLIES", "tapjoy", "No getter provided by the SDK.");
                    policy.setSubjectToGDPR(TJStatus.TRUE);
                }

                if (status.ccpaApplies) {
                    // # CCPA SUPPORT.
                    if (status.ccpaOptOut) {
                        policy.setUSPrivacy("1YY-");

                        if (debug) {
                            log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                        }
                    } else {
                        policy.setUSPrivacy("1YN-");

                        if (debug) {
                            log.d("CCPA", "l", "tapjoy", "optOut", "No getter provided by the SDK.");
                        }
                    }
                } else {
                    // CCPA doesn't apply: send the no-notice string.
                    policy.setUSPrivacy("1---");
                }

                policy.setBelowConsentAge(status.underAgeUser ? TJStatus.TRUE : TJStatus.FALSE);
                Tapjoy.optOutAdvertisingID(activity, status.underAgeUser || status.teenUser);
            }
        };

        AdvertisingUtil.updatePrivacyInfoAndBroadcast(activity, "tapjoy", "added", on, o);

        final Futures.SettableFuture result = Futures.settable();

        // With no key, Tapjoy.connect is never called, so no session starts, yet the future still
        // reports "tapjoy".
        if (TextUtils.isEmpty(sdkKey)) {
            result.set("tapjoy");
        } else {
            final Hashtable<String, Object> connectFlags = new Hashtable<>();
            if (debug) {
                connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.DEBUG);
            } else {
                connectFlags.put("TJC_OPTION_LOGGING_LEVEL", TJLogLevel.INFO);
            }

            // The connect state is true while connect is pending; both callbacks reset it to false
            // and detach the offer wall listener.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    customSettings.tapjoyConnectState.set(true);
                    Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            YLoggers.sdkConfiguration(log, "tapjoy", "l", "gluAds", "enabled", true);
                            result.set("tapjoy");

                            if (debug) {
                                // Enable if you want to see Tapjoy logs in your app's console
                                Tapjoy.setLoggingLevel(TJLogLevel.DEBUG);
                            }

                            // The activity is set and the session started only after a successful
                            // connect.
                            Tapjoy.setActivity(activity);

                            Tapjoy.startSession();

                            log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false);

                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }

                        @Override
                        public void onConnectFailure(final int i, final String s) {
                            // Folds Tapjoy's error code and message into the exception that the
                            // returned future fails with.
                            final Exception e = new Exception("Tapjoy SDK is not initialized. code=" + i + ", m=" + s);
                            YLoggers.sdkConfigurationError(log, "tapjoy", "l", "gluAds", "e", e);
                            result.setException(e);

                            log.d("TAPJOY.CONNECT", "l", "tapjoy", "m", false, "tj-c", i, "tj-m", s);

                            customSettings.tapjoyConnectState.set(false);
                            customSettings.tapjoyConnectState.setListener(null);
                        }
                    });
                }
            });
        }

        return result;
    }


}
