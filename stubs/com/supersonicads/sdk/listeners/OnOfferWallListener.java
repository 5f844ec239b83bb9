// Stand-in for the ad SDK's offer wall listener.
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
    void onOWShowSuccess();
    boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
}
