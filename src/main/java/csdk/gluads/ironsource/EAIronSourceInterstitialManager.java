/*
 * Manages interstitials over a single LevelPlayInterstitialAd. load and show handle a test-suite
 * placement, frequency caps and readiness, then record the placement in a loading or showing slot.
 * The IntListener callbacks read those slots back to report loadFinished, showStarted,
 * showFinished and clicked for that placement. Since one ad object and one loading slot are
 * shared, a newer load replaces the placement that the next load callback is reported under.
 */
package csdk.gluads.ironsource;

import android.app.Activity;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import csdk.gluads.max.EAPlacementListener;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceInterstitialManager extends EAIronSourceManagerBase {
    /**
     * Events are attributed to whatever placement is stored when the callback fires, not when the
     * request was made.
     */
    class IntListener extends EAPlacementListener implements LevelPlayInterstitialAdListener {

        @Override
        public void onAdLoaded(LevelPlayAdInfo adInfo) {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(EAIronSourceInterstitialManager.this.loadingPlacement(), "loadFinished", null, null);
        }

        @Override
        public void onAdLoadFailed(LevelPlayAdError levelPlayError) {
            IllegalStateException exception = new IllegalStateException("Failed to load ad: " + levelPlayError.toString());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(EAIronSourceInterstitialManager.this.loadingPlacement(), "loadFinished", exception, null);
        }

        @Override
        public void onAdClosed(LevelPlayAdInfo adInfo) {
            // Counts the impression before reporting showFinished, then clears the showing slot to
            // "".
            EAIronSourceInterstitialManager.this.frequencyController().increaseCount(false, showingPlacement());
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            setShowingPlacement("");
        }

        @Override
        public void onAdDisplayed(LevelPlayAdInfo adInfo) {
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError levelPlayError, LevelPlayAdInfo adInfo) {
            IllegalStateException exception = new IllegalStateException("Failed to show ad: " + levelPlayError.toString());
            // A display failure is reported as a failed showStarted; the showing slot is left set.
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "showStarted", exception, null);
        }

        @Override
        public void onAdClicked(LevelPlayAdInfo adInfo) {
            EAIronSourceInterstitialManager.this.sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }
    }

    private final AtomicReference<String> mLoadingPlacement = new AtomicReference<>();
    /**
     * Created with the manager and attached to the ad in the constructor; the null check in
     * setShowingPlacement guards reads of this reference.
     */
    private final AtomicReference<IntListener> mListener = new AtomicReference<>(new IntListener());
    private final LevelPlayInterstitialAd interstitialAd;
    private final boolean mIsLoadedIgnoreFrequencyCapping;

    /**
     * Keeps the listener's copy of the showing placement, which its callbacks may read, in step
     * with the base class copy.
     */
    @Override
    protected void setShowingPlacement(String placement) {
        IntListener listener = mListener.get();

        if (listener != null) {
            listener.setShowingPlacement(placement);
        }

        super.setShowingPlacement(placement);
    }

    String loadingPlacement() {
        return mLoadingPlacement.get();
    }

    void setLoadingPlacement(String placement) {
        mLoadingPlacement.set(placement);
    }

    /**
     * Capped if either the local frequency limit or LevelPlay's own placement cap is hit.
     */
    private boolean isCapped(String placement) {
        return frequencyController().isLimitReached(placement) ||
               LevelPlayInterstitialAd.isPlacementCapped(placement);
    }


    public EAIronSourceInterstitialManager(
            Callable<Activity> activityCallable,
            Map<String, String> placementMapping,
            Map<String, Object> frequency,
            boolean shouldSendImpressionData,
            boolean isLoadedIgnoreFrequencyCapping,
            String adUnitId) {
        super(activityCallable, placementMapping, frequency, shouldSendImpressionData);
        // The ad unit ID may be "" when the factory found no config value.
        this.interstitialAd = new LevelPlayInterstitialAd(adUnitId);
        this.interstitialAd.setListener(mListener.get());

        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    protected String adType() {
        return "interstitial";
    }

    @Override
    public void destroy() {
        // Detaches the listener before base teardown so no callbacks reach a destroyed manager.
        this.interstitialAd.setListener(null);
        super.destroy();
    }

    @Override
    public boolean isLoaded(
            String adUnitId,
            String placement,
            Map<String, Object> extra
    ) {
        // For example, a ready ad on a capped placement gives false, but true when
        // mIsLoadedIgnoreFrequencyCapping is set.
        return this.interstitialAd.isAdReady() &&
                (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    @Override
    public void load(
            String adUnitId,
            String placement,
            Map<String, Object> extra
    ) {
        // Special placement that opens the LevelPlay test suite
        if (placement.equals("IS_debugger")) {
            // Returns without loading and without sending any event.
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // Only the local limit is checked here; a LevelPlay-capped placement still loads.
        if (frequencyController().isLimitReached(placement)) {
            sendPlacementEvent(placement, "loadFinished",
                    new IllegalArgumentException("FrequencyCap limit."),
                    extra);

            return;
        }

        // Reports success at once without a new load when the ad is ready and not capped.
        if (isLoaded(adUnitId, placement, extra)) {
            sendPlacementEvent(placement, "loadFinished", null, extra);
            return;
        }

        // Stored before loadAd so the load callbacks report this placement.
        setLoadingPlacement(placement);

        this.interstitialAd.loadAd();
    }

    @Override
    public void show(String adUnitId, String placement, Map<String, Object> extra) {
        if (placement.equals("IS_debugger")) {
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // Passes adType() as the ad unit ID, an argument isLoaded does not use.
        if (!isLoaded(adType(), placement, extra)) {
            sendPlacementEvent(placement, "showStarted", new IllegalStateException("Not ready"), null);
            return;
        }

        // Stored before showAd so the display, click and close callbacks find it.
        setShowingPlacement(placement);

        mLog.d("INTERSTITIAL.SHOW", "v", placement, "l", "ironSource");

        this.interstitialAd.showAd(mActivity, placement);
    }

}
