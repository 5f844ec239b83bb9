/*
 * Connects the Supersonic ads SDK to a Unity game on Android. The first instance() call creates
 * one static plugin object and builds the SDK publisher on the activity's UI thread. Most calls
 * from Unity (init, load, show, pause, resume, destroy) are posted to the current activity's UI
 * thread and forwarded to the publisher that getInstance() returns. The plugin registers itself as
 * the listener for interstitial, offer wall, rewarded video and generic callbacks. Each callback
 * becomes a UnitySendMessage to the "SupersonicEvents" object, with results that have several
 * values packed as JSON strings.
 */
package com.supersonic;

import android.app.Activity;
import android.util.Log;

import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnGenericFunctionListener;
import com.supersonicads.sdk.listeners.OnInterstitialListener;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupersonicPlugin implements OnInterstitialListener, OnOfferWallListener, OnGenericFunctionListener, OnRewardedVideoListener {

	/**
	 * Publisher from the SDK. instance() sets it later, on the UI thread, and getInstance()
	 * replaces it when it is null or after a release.
	 */
	private SSAPublisher ssaAg;
	private static SupersonicPlugin _instance;
	/**
	 * Last offer wall total that onOWAdCredited reported. It is shared by all callers and starts
	 * at 0, so a first callback with a total of 0 sends nothing.
	 */
	private static int totalCredits = 0;
	/**
	 * Set to true after release so that the next getInstance() builds a fresh publisher.
	 */
	private Boolean didRls = false;
	/**
	 * Kept from the first instance() call and reused each time getInstance() rebuilds the
	 * publisher.
	 */
	static String cdnDomain;
	/**
	 * A value above 0 selects the SDK's test publisher with cdnDomain; 0 or less selects the
	 * normal publisher.
	 */
	static int debugMode = 0;

	/**
	 * Messages are dropped, not queued, while Unity has no current activity.
	 */
	private void UnitySendMessage(String obj, String method, String msg) {
		if (getActivity() != null) {
			UnityPlayer.UnitySendMessage(obj, method, msg);
		}
	}

	/**
	 * Returns null for null or empty input and for text that isn't a JSON object. Otherwise it
	 * maps each top-level key to its string value, so {"a":"x"} yields a→x. A key whose value
	 * getString rejects is logged and left out.
	 */
	private Map<String, String> fromJSON(String jsonParamsStr) {
		if (jsonParamsStr == null || jsonParamsStr.length() == 0) {
			return null;
		}

		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = null;

		try {
			json = new JSONObject(jsonParamsStr);
		} catch (JSONException e) {
			Log.i("SSA SDK Unity", "failed to parse userInfoJSON: " + e.getMessage());
			return null;
		}

		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			try {
				params.put(key, json.getString(key));
			} catch (JSONException e) {
				Log.i("SSA SDK Unity", "failed to extract userInfo paramter for key: "
						+ key + ", error: " + e.getMessage());
			}
		}

		return params;
	}

	private Activity getActivity() {

		return UnityPlayer.currentActivity;
	}

	/**
	 * Uses an empty domain and debug mode 0, so a first call through this overload gets the normal
	 * publisher.
	 */
	public static SupersonicPlugin instance(Activity activity) {
		return instance(activity, "", 0);
	}

	public static SupersonicPlugin instance(final Activity activity, String cdnDomain_, int debugMode_) {
		
		// Only the first call has any effect. Later calls ignore their arguments and return the
		// existing object. The publisher is assigned asynchronously, so ssaAg can still be null
		// right after this returns; getInstance() covers that case by creating one.
		if (_instance == null) {
			_instance = new SupersonicPlugin();
			cdnDomain = cdnDomain_;
			debugMode = debugMode_;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (debugMode > 0){
						_instance.ssaAg = SSAFactory.getPublisherTestInstance(activity, cdnDomain, debugMode);			
					} else {
						_instance.ssaAg = SSAFactory.getPublisherInstance(activity);
					}
				}
			});
		}

		return _instance;
	}

	public void applicationDestroyed() {

		// Releases on the UI thread and then flags the release so that later calls get a rebuilt
		// publisher.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				getInstance().release(getActivity());
				didRls = true;
			}
		});

	}

	public void applicationPaused() {

		// Forwards pause to the publisher on the UI thread; getInstance() may first rebuild the
		// publisher if it was released.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				getInstance().onPause(getActivity());
			}
		});
	}

	public void applicationResumed() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				getInstance().onResume(getActivity());
			}
		});
	}

	/**
	 * Rebuilds the publisher when none exists or after a release, using the same test or normal
	 * choice as instance(), and clears the flag. It returns the singleton's field, which is this
	 * object's field whenever the plugin was obtained through instance().
	 */
	public SSAPublisher getInstance() {

		if (didRls || ssaAg == null) {
			if (debugMode > 0){
				ssaAg = SSAFactory.getPublisherTestInstance(getActivity(), cdnDomain, debugMode);			
			} else {
				ssaAg = SSAFactory.getPublisherInstance(getActivity());
			}
			didRls = false;
		}
		return _instance.ssaAg;
	}

	public void getOfferWallCredits(final String applicationKey,
			final String applicationUserId) {

		// This object is passed as the listener, so results come back through the callbacks below,
		// such as onGetOWCreditsFailed.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				getInstance().getOfferWallCredits(applicationKey,
						applicationUserId, SupersonicPlugin.this);
			}
		});
	}

	public void initInterstitial(final String applicationKey, final String applicationUserId, final String ssaPrefix) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				Map<String, String> params;
				
				// ssaPrefix is read as a JSON object of extra parameters. If it is empty or can't
				// be parsed, an empty map is used. SDKPluginType is always set to Unity and
				// overrides any value of that key from the JSON.
				if (ssaPrefix!=null && ssaPrefix.length()>0){
					params = fromJSON(ssaPrefix);
				} else {
					params = new HashMap<String, String>();			
				}
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("SDKPluginType", "Unity");		
				
				getInstance().initInterstitial(applicationKey, applicationUserId, params, SupersonicPlugin.this);
				
			}
		});
	}

	public void initRewardedVideo(final String applicationKey, final String applicationUserId, final String ssaPrefix) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				Map<String, String> params;

				// Same parameter building as initInterstitial.
				if (ssaPrefix!=null && ssaPrefix.length()>0){
					params = fromJSON(ssaPrefix);
				} else {
					params = new HashMap<String, String>();				
				}
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("SDKPluginType", "Unity");
			
				getInstance().initRewardedVideo(applicationKey, applicationUserId,
						params, SupersonicPlugin.this);
			}
		});
	}

	public void loadInterstitial() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Loading needs initInterstitial to have run on this publisher; a rebuilt
				// publisher after a release starts uninitialised.
				getInstance().loadInterstitial();
			}
		});
	}

	public void onGFFail(String errorMessage) {

		UnitySendMessage("SupersonicEvents", "onGFFail", errorMessage);
	}

	public void onGFSuccess() {
		UnitySendMessage("SupersonicEvents", "onGFSuccess", "");
	}

	public void onGetOWCreditsFailed(String errorMessage) {

		UnitySendMessage("SupersonicEvents", "onGetOWCreditsFailed", errorMessage);
	}

	public void onISAdClosed() {
		// The Unity method name differs from the callback name, and the C# side must match
		// onISDidClose.
		UnitySendMessage("SupersonicEvents", "onISDidClose", "");
	}

	public void onISGeneric(String arg0, String arg1) {

		// Sent as a JSON object with the keys arg0 and arg1, so Unity can read both values from
		// one string.
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("arg0", arg0);
		messageMap.put("arg1", arg1);
		String jsonString = new JSONObject(messageMap).toString();

		UnitySendMessage("SupersonicEvents", "onISGeneric", jsonString);
	}

	public void onISInitFail(String errorMessage) {

		UnitySendMessage("SupersonicEvents", "onISInitFail", errorMessage);
	}

	public void onISInitSuccess() {

		UnitySendMessage("SupersonicEvents", "onISInitSuccess", "");
	}

	public void onISLoaded() {

		UnitySendMessage("SupersonicEvents", "onISLoaded", "");
	}

	public void onISLoadedFail(String errorMessage) {

		UnitySendMessage("SupersonicEvents", "onISLoadedFail", errorMessage);
	}

	public void onOWAdClosed() {
		UnitySendMessage("SupersonicEvents", "onOWDidClose", "");
	}

	public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditFlag) {

		// Reports only when the total changes. Totals 5, 5, 8 send two messages, for 5 and for 8.
		// It returns true in every case, including the cases that send nothing.
		if (SupersonicPlugin.totalCredits != totalCredits) {

			SupersonicPlugin.totalCredits = totalCredits;
			Map<String, Object> messageMap = new HashMap<String, Object>();
			messageMap.put("credits", credits);
			messageMap.put("totalCredits", totalCredits);
			messageMap.put("totalCreditsFlag", totalCreditFlag);
			String jsonString = new JSONObject(messageMap).toString();

			UnitySendMessage("SupersonicEvents", "onOWAdCredited",
					jsonString);
		}
		return true;
	}

	public void onOWGeneric(String arg0, String arg1) {

		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("arg0", arg0);
		messageMap.put("arg1", arg1);
		String jsonString = new JSONObject(messageMap).toString();

		UnitySendMessage("SupersonicEvents", "onOWGeneric", jsonString);
	}

	public void onOWShowFail(String errorMessage) {
		UnitySendMessage("SupersonicEvents", "onOWShowFail", errorMessage);
	}

	/**
	 * Sends nothing to Unity, unlike the other callbacks.
	 */
	public void onOWShowSuccess() {

	}

	public void onRVAdClosed() {
		UnitySendMessage("SupersonicEvents", "onRVDidClose", "");
	}

	public void onRVAdCredited(int credits) {
		// Credits are sent as a plain decimal string such as "10", not as JSON.
		UnitySendMessage("SupersonicEvents", "onRVAdCredited",
				String.valueOf(credits));
	}

	public void onRVGeneric(String arg0, String arg1) {
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("arg0", arg0);
		messageMap.put("arg1", arg1);
		String jsonString = new JSONObject(messageMap).toString();

		UnitySendMessage("SupersonicEvents", "onRVGeneric", jsonString);
	}

	public void onRVInitFail(String errorMessage) {
		UnitySendMessage("SupersonicEvents", "onRVInitFail", errorMessage);
	}

	public void onRVInitSuccess(AdUnitsReady adunits) {

		// Sends the ad unit count, total credits and first campaign credits as one JSON object.
		Map<String, Object> messageMap = new HashMap<String, Object>();
		messageMap.put("numOfAdUnits", adunits.getNumOfAdUnits());
		messageMap
				.put("totalNumberCredits", adunits.getTotalNumberCredits());
		messageMap.put("firstCampaignCredits",
				adunits.getFirstCampaignCredits());
		String jsonString = new JSONObject(messageMap).toString();

		UnitySendMessage("SupersonicEvents", "onRVInitSuccess", jsonString);
	}

	public void onRVNoMoreOffers() {

		UnitySendMessage("SupersonicEvents", "onRVNoMoreOffers", "");
	}

	/**
	 * Runs on the calling thread, unlike applicationDestroyed, which posts to the UI thread.
	 */
	public void release() {

		getInstance().release(getActivity());
		didRls = true;
	}

	public void reportAppStarted(Activity activity) {
		// Uses the SDK's advertiser instance, which is separate from the publisher in ssaAg.
		SSAFactory.getAdvertiserInstance().reportAppStarted(activity);
	}

	public void showInterstitial() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				getInstance().showInterstitial();

			}
		});
	}

	public void showOfferWall(final String applicationKey, final String applicationUserId, final String ssaPrefix) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Map<String, String> params;

				// Same parameter building as initInterstitial.
				if (ssaPrefix!=null && ssaPrefix.length()>0){
					params = fromJSON(ssaPrefix);
				} else {
					params = new HashMap<String, String>();			
				}
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put("SDKPluginType", "Unity");		
				
				getInstance().showOfferWall(applicationKey, applicationUserId, params, SupersonicPlugin.this);				
			}
		});
	}

	public void showRewardedVideo() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Like showInterstitial, this relies on an earlier init call on the current
				// publisher.
				getInstance().showRewardedVideo();

			}
		});
	}

}
