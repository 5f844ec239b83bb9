// Stand-in for the ad SDK's interstitial listener.
package com.supersonicads.sdk.listeners;

public interface OnInterstitialListener {
    void onISInitSuccess();
    void onISInitFail(String error);
    void onISLoaded();
    void onISLoadedFail(String error);
    void onISAdClosed();
    void onISGeneric(String arg0, String arg1);
}
