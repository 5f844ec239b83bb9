// Stand-in for the ad SDK's interstitial listener.
package com.supersonicads.sdk.listeners;

public interface OnInterstitialListener {
    void onISInitSuccess();
    void onISLoaded();
    void onISAdClosed();
}
