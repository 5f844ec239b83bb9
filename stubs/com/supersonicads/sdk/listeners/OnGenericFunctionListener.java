// Stand-in for the ad SDK's listener of generic calls; the stand-in makes none.
package com.supersonicads.sdk.listeners;

public interface OnGenericFunctionListener {
}
