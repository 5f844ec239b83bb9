// Stand-in for the ad SDK's publisher, an ad service that is not rebuilt here: it holds a small
// fixed stock of rewarded videos and offer wall credits, and answers each call through the
// listener it was given, on the calling thread. It logs what it is sent, as the requests it stands for.
package com.supersonicads.sdk;

import android.app.Activity;
import android.util.Log;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnInterstitialListener;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.Map;

public class SSAPublisher {
    private static final String TAG = "SSAPublisher";
    static final int VIDEO_AD_UNITS = 3;
    static final int CREDITS_PER_VIDEO = 10;
    static final int CREDITS_PER_OFFER = 25;

    private OnInterstitialListener interstitialListener;
    private OnRewardedVideoListener rewardedVideoListener;
    private int videosLeft = VIDEO_AD_UNITS;
    private int offerWallTotal;

    SSAPublisher() {
    }

    public void initInterstitial(String applicationKey, String applicationUserId, Map<String, String> params,
                                 OnInterstitialListener listener) {
        Log.i(TAG, "initInterstitial " + applicationKey + " " + applicationUserId + " " + params);
        interstitialListener = listener;
        listener.onISInitSuccess();
    }

    public void loadInterstitial() {
        if (interstitialListener != null) {
            interstitialListener.onISLoaded();
        }
    }

    public void showInterstitial() {
        if (interstitialListener != null) {
            interstitialListener.onISAdClosed();
        }
    }

    public void initRewardedVideo(String applicationKey, String applicationUserId, Map<String, String> params,
                                  OnRewardedVideoListener listener) {
        Log.i(TAG, "initRewardedVideo " + applicationKey + " " + applicationUserId + " " + params);
        rewardedVideoListener = listener;
        listener.onRVInitSuccess(new AdUnitsReady(videosLeft, videosLeft * CREDITS_PER_VIDEO, CREDITS_PER_VIDEO));
    }

    /**
     * No video plays: each call uses one of the three fixed units and credits 10 at once, then
     * reports it closed, so the fourth call gets onRVNoMoreOffers.
     */
    public void showRewardedVideo() {
        if (rewardedVideoListener == null) {
            return;
        }
        if (videosLeft == 0) {
            rewardedVideoListener.onRVNoMoreOffers();
            return;
        }
        videosLeft--;
        rewardedVideoListener.onRVAdCredited(CREDITS_PER_VIDEO);
        rewardedVideoListener.onRVAdClosed();
    }

    public void showOfferWall(String applicationKey, String applicationUserId, Map<String, String> params,
                              OnOfferWallListener listener) {
        Log.i(TAG, "showOfferWall " + applicationKey + " " + applicationUserId + " " + params);
        listener.onOWShowSuccess();
        // No offers are shown, yet each call credits 25, so the total runs 25, 50, 75.
        offerWallTotal += CREDITS_PER_OFFER;
        listener.onOWAdCredited(CREDITS_PER_OFFER, offerWallTotal, true);
    }

    public void getOfferWallCredits(String applicationKey, String applicationUserId, OnOfferWallListener listener) {
        listener.onOWAdCredited(0, offerWallTotal, true);
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void release(Activity activity) {
        SSAFactory.release(this);
    }
}
