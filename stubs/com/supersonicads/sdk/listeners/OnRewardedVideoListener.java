// Stand-in for the ad SDK's rewarded video listener.
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
    void onRVInitSuccess(AdUnitsReady adUnits);
    void onRVNoMoreOffers();
    void onRVAdCredited(int credits);
    void onRVAdClosed();
}
