/*
 * Shows a Tapjoy offer wall through the advertising interface and reports each outcome to the
 * current listener as a placement event. internal_setGemsData parses gems JSON into an encoded
 * user identifier and an encoded analytics payload, both kept in atomic references. show() needs
 * both values, a connected SDK and a placement id before it shows the loading screen. It then sets
 * the custom parameter and user ID and requests content. The inner listener shows ready content
 * and turns Tapjoy callbacks into showStarted, showFinished and clicked events. Every failure goes
 * through onOfferWallShowFailed, so setUserIdentifier or internal_setGemsData must run before
 * show.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {

    private static final int TAPJOY_MINIMUM_WORKING_API_LEVEL = 24;

    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());
    /**
     * Starts as the null-object listener, and setAdvertisingListener and destroy keep it non-null,
     * so every mListener.get() call can be made without a null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
    /**
     * Identifier passed to Tapjoy.setUserID at show time; it is null when unset or set to an empty
     * string, and show fails while it is null.
     */
    private final AtomicReference<String> mUserIdentifier;
    /**
     * Maps caller placement names to Tapjoy placement ids; it is filled once from the constructor
     * argument.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();
    /**
     * Base64 payload passed to Tapjoy.setCustomParameter; it stays null until gems data yields at
     * least one analytics field.
     */
    private final AtomicReference<String> mEncodedGemsPayload;
    private final String mDefaultPlacementId;
    /**
     * Extra attached to show events; click events send null instead.
     */
    private final Map<String, Object> mExtra;
    private final Context mApplicationContext;
    private final LoadingScreen mLoadingScreen;
    private final Callable<Activity> mActivityProvider;

    public TapjoyOfferWallManager(Callable<Activity> activityProvider, Map<String, String> placementToPlacementId,
                                  String defaultPlacementId, LoadingScreen loadingScreen) {
        mPlacementToPlacementId.putAll(placementToPlacementId);
        mDefaultPlacementId = defaultPlacementId;
        mLoadingScreen = loadingScreen;
        mExtra = Common.createMap();
        mExtra.put("mediationNetwork", "tapjoy");
        mUserIdentifier = new AtomicReference<String>(null);
        mEncodedGemsPayload = new AtomicReference<String>(null);

        // The activity is asked for again at each show, since it may have been recreated since.
        mActivityProvider = activityProvider;
        // The provider is invoked once here only to take the application context, so it must yield
        // an activity at construction time.
        mApplicationContext = Common.call(activityProvider).getApplicationContext();
    }


    @Override
    public boolean isLoaded(String adType, String placement, Map<String, Object> extra) {
        // Reports only whether the SDK is connected, since load() preloads nothing and content is
        // requested on each show.
        return Tapjoy.isConnected();
    }

    @Override
    public void show(String adType, final String placement, Map<String, Object> extra) {
        mLog.d("OFFER_WALL.SHOW", "l", "tapjoy", "placement", placement); // don't log extra

        // The placement id is resolved through the map, with mDefaultPlacementId passed as the
        // fallback. If that is empty too, the check below fails with "No mapping for".
        final String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);

        // Checks run in order: connection, mapping, user id, payload. The first failure is
        // reported and the loading screen is never shown.
        if (Tapjoy.isConnected() == false) {
            onOfferWallShowFailed(placement, new Exception("Tapjoy is not connected."));
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("No mapping for " + placement));
            return;
        }

        // Both values are read once into locals, so the values checked are the same ones sent to
        // Tapjoy even if the setters run meanwhile.
        final String userId = mUserIdentifier.get();
        final String customParam = mEncodedGemsPayload.get();

        if (TextUtils.isEmpty(userId) == true) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("UserId is empty."));
            return;
        }

        if (TextUtils.isEmpty(customParam) == true) {
            onOfferWallShowFailed(placement, new IllegalArgumentException("GemsPayload is empty."));
            return;
        }

        // The loading screen is posted to the UI thread because show may be called from another
        // thread. It is dismissed later by onContentShow or by a failure.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
            }
        });

        mLog.d("OFFER_WALL.SHOW.SET_CUSTOM_PARAM", "l", "tapjoy", "customParam", customParam);
        // The custom parameter is set before setUserID, so it is already in place when the success
        // callback requests content.
        Tapjoy.setCustomParameter(customParam);

        mLog.d("OFFER_WALL.SHOW.SET_USER_ID", "l", "tapjoy", "userId", userId);
        Tapjoy.setUserID(userId, new TJSetUserIDListener() {
            @Override
            public void onSetUserIDSuccess() {
                // The activity is fetched at this point, inside the success callback, rather than
                // when show was called.
                Tapjoy.setActivity(Common.call(mActivityProvider));
                TapjoyListener listener = new TapjoyListener(placement);
                // A new listener is bound to each show with the caller's placement name, so events
                // report that name rather than the Tapjoy id.
                TJPlacement offerWall = Tapjoy.getPlacement(placementId, listener);
                AdvertisingUtil.broadcastNetworkIntent(mApplicationContext, "tapjoy");
                // The result arrives asynchronously through the TapjoyListener callbacks.
                offerWall.requestContent();
            }

            @Override
            public void onSetUserIDFailure(String errorResponse) {
                mLoadingScreen.dismiss();
                onOfferWallShowFailed(placement, new IllegalArgumentException("Set UserId failed: " + errorResponse));
            }
        });
    }

    @Override
    public void load(String adType, String placement, Map<String, Object> extra) {
    }

    @Override
    public void discard(String adType, String placement, Map<String, Object> extra) {
    }

    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
        // A null listener is replaced with the null object, which keeps the non-null rule for
        // mListener.
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void destroy() {
        // onPause dismisses the loading screen and ends the session. Swapping in the null listener
        // means callbacks from a placement still in flight reach no one. The final call only logs.
        onPause();
        mListener.set(NullAdvertisingListener.INSTANCE);
        onConnectStateChange(false);
    }

    @Override
    public void onPause() {
        mLoadingScreen.dismiss();
        if (Tapjoy.isConnected() == true) {
            // The session is ended only while connected, which mirrors startSession in onResume.
            Tapjoy.endSession();
        }
    }

    @Override
    public void onResume() {
        if (Tapjoy.isConnected() == true) {
            Tapjoy.startSession();
        }
    }

    @Override
    public void internal_onNewSession() {
    }

    @Override
    public void setUserIdentifier(String userIdentifier, Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userIdentifier);
        // An empty string is stored as null, so show treats empty and missing identifiers the same
        // way.
        if (TextUtils.isEmpty(userIdentifier) == true) {
            mUserIdentifier.set(null);
        } else {
            mUserIdentifier.set(userIdentifier);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
    }

    @Override
    public void internal_updateCrossPromotion(String assetKey, Map<String, Object> properties, Map<String, Object> privateProperties) {
    }

    private void setGemsAnalyticsIdentifiers(Map<String, Object> analyticsIdentifiers) {
        mLog.d("OFFER_WALL.UPDATE.GEMS_ANALYTICS_IDS", "l", "tapjoy", "data", analyticsIdentifiers);
        // A null or empty map clears the payload, and show then fails with "GemsPayload is empty."
        if (analyticsIdentifiers == null || analyticsIdentifiers.isEmpty() == true) {
            mEncodedGemsPayload.set(null);
        } else {
            mEncodedGemsPayload.set(GemsDataUtil.base64EncodeMap(analyticsIdentifiers));
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    @Override
    public void internal_updateAdsFrequency(Map<String, Object> properties) {
    }

    @Override
    public void internal_setGemsData(String data, Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.GEMSDATA", "l", "tapjoy", "gemsData", data);
        try {
            Map<String, Object> gemsDataJSON = JsonUtil.parseJsonObject(data);
            // Missing keys come back as "", and the emptiness checks below skip those fields.
            String userId = ConfigUtil.getString(gemsDataJSON, "playerId", "");
            String analyticDeviceId = ConfigUtil.getString(gemsDataJSON, "analyticDeviceId", "");
            String analyticGameName = ConfigUtil.getString(gemsDataJSON, "analyticGameName", "");
            String sessionId = ConfigUtil.getString(gemsDataJSON, "sessionId", "");
            String revisionId = ConfigUtil.getString(gemsDataJSON, "revId", "");

            // Example: playerId "p1" gives {pId: p1, v: "2"}, which is base64-encoded and stored
            // as the user identifier. If playerId is empty, the previous identifier is kept.
            Map<String, Object> userIdContainer = Common.createMap();
            if (TextUtils.isEmpty(userId) == false) {
                userIdContainer.put("pId", userId);
                userIdContainer.put("v", "2");
                setUserIdentifier(GemsDataUtil.base64EncodeMap(userIdContainer), null);
            }

            // Only non-empty fields are added; for example, a sessionId of "s9" alone gives {sId:
            // s9}. If all four fields are empty, the payload is not updated and any earlier value
            // stays.
            Map<String, Object> extraGemsData = Common.createMap();
            if (TextUtils.isEmpty(analyticDeviceId) == false) {
                extraGemsData.put("aId", analyticDeviceId);
            }

            if (TextUtils.isEmpty(analyticGameName) == false) {
                extraGemsData.put("name", analyticGameName);
            }

            if (TextUtils.isEmpty(sessionId) == false) {
                extraGemsData.put("sId", sessionId);
            }

            if (TextUtils.isEmpty(revisionId) == false) {
                extraGemsData.put("revId", revisionId);
            }

            if (extraGemsData.isEmpty() == false) {
                setGemsAnalyticsIdentifiers(extraGemsData);
            }
        } catch (Exception e) {
            // Parse errors are logged at debug level and swallowed. An exception thrown after
            // setUserIdentifier leaves the new identifier in place while the payload is unchanged.
            mLog.d("OFFER_WALL.PARSE.GEMSDATA", "e", e, "l", "tapjoy");
        }
    }

    @Override
    public void onConnectStateChange(boolean isConnected) {
        // Connection changes are only logged; no state depends on them.
        mLog.d("OFFER_WALL", "l", "tapjoy", "Tapjoy is connecting", isConnected);
    }

    @Override
    public Reward getReward(String adType, String placement) {
        // This manager keeps no reward, so callers always get null.
        return null;
    }

    @Override
    public void onAdvertisementClick(String adType, String placement, Map<String, Object> link) {
    }

    @Override
    public void onAdvertisementImpression(String adType, String placement, Map<String, Object> link) {
    }

    /**
     * A failure is reported as a showStarted event carrying the exception, so listeners tell
     * failure from success by whether the exception is null.
     */
    private void onOfferWallShowFailed(String placement, Exception exception) {
        mLoadingScreen.dismiss();
        mLog.e("OFFER_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", exception);
        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", exception, mExtra));
    }

    /**
     * An inner, non-static class, so it can reach mListener, mLoadingScreen and mExtra of the
     * manager that created it.
     */
    private class TapjoyListener implements TJPlacementListener {

        private final String mPlacement;

        public TapjoyListener(String placement) {
            this.mPlacement = placement;
        }

        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // Only the TJError message is kept in the reported exception.
            onOfferWallShowFailed(mPlacement, new Exception(tjError.message));
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            // When content is available but the loading screen is initialized and no longer
            // showing, the wall is not displayed. showFinished is then reported through
            // onContentDismiss without any showStarted.
            if (tjPlacement.isContentAvailable() == true) {
                if (mLoadingScreen.isInitialized() && mLoadingScreen.isShowing() == false) {
                    onContentDismiss(tjPlacement);
                } else {
                    tjPlacement.showContent();
                }
            } else {
                // Unavailable content is routed into the request-failure path with error code 0
                // and the placement name in the message.
                onRequestFailure(tjPlacement, new TJError(0, "Content is not available for " + tjPlacement.getName()));
            }
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // The loading screen is dismissed when the wall appears, and showStarted is sent with
            // no exception.
            mLoadingScreen.dismiss();
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", null, mExtra));
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // This is also reached from onContentReady when the wall is skipped.
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showFinished", null, mExtra));
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
        }

        @Override
        public void onClick(TJPlacement tjPlacement) {
            // Click events carry null in place of mExtra.
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "clicked", null, null));
        }
    }
}
