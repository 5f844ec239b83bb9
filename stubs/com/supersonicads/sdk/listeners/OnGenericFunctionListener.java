// Stand-in for the ad SDK's listener of generic calls.
package com.supersonicads.sdk.listeners;

public interface OnGenericFunctionListener {
    void onGFSuccess();
    void onGFFail(String error);
}
