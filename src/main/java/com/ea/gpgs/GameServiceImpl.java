/*
 * Connects a Unity game to Google Play Games and reports each outcome to Unity as a numeric status
 * string sent through UnitySendMessage. GMSetupCallback creates one static instance that holds a
 * GoogleApiClient. Unity calls the static GS methods, and each of them returns quietly while no
 * instance exists. A successful connect loads achievement progress into a local map, and success
 * is reported only after that load. A failed connect is either ignored (the automatic attempt),
 * resolved inside GameServiceActivity, or reported. Posts turn JSON into leaderboard submissions
 * or achievement increments, and resets are handed to GooglePlayHelper.
 */
package com.ea.gpgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main GooglePlayServices implementation.
 */
public class GameServiceImpl implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GameServiceInterface {
	
	/*
	 * Requests & view codes
	 */
	public static final int ERROR_REQUEST_CODE = 9530;
	public static final int ALL_LEADERBOARDS_REQUEST_CODE = 9531;
	public static final int LEADERBOARD_REQUEST_CODE = 9532;
	public static final int ACHIEVEMENT_REQUEST_CODE = 9533;
	/**
	 * Each request code is passed to GameServiceActivity.getGSAIntent to choose what that activity
	 * runs; REQUEST_CODE_RESOLVE_ERR is matched again in OnActivityStarted and
	 * OnServiceActivityClosed.
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 9534;
	
	/*
	 * States
	 */
	public static final String AUTHENTICATING = "0";
	/**
	 * These states go to Unity as the text argument of the callback, so changing a value changes
	 * what the receiving script gets.
	 */
	public static final String AUTHENTICATION_SUCCESS = "1";
	public static final String AUTHENTICATION_FAILED = "2";
	public static final String AUTHENTICATION_AUTO_LOGIN = "3";
	
	public static final String GAME_CENTER_VIEW_DISMISSED = "4";
	public static final String GAME_CENTER_VIEW_PRESENTED = "5";
	public static final String GAME_CENTER_VIEW_FAILED = "6";
	
	public static final String GAME_CENTER_LEADERBOARD_REPORTING_FAILED = "7";
	public static final String GAME_CENTER_LEADERBOARD_REPORTING_SUCCESS = "8";
	public static final String GAME_CENTER_REPORTING_WITHOUT_USER = "9";
	
	public static final String GAME_CENTER_ACHIEVEMENT_REPORTING_SUCCESS = "10";
	public static final String GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED = "11";
	public static final String GAME_CENTER_ACHIEVEMENT_RESET_FAILED = "12";
	public static final String GAME_CENTER_ACHIEVEMENT_RESET_SUCCESS = "13";
	
	public static final String GAME_CENTER_BANNER_FAILED = "14";
	public static final String GAME_CENTER_BANNER_DISMISSED  = "15";
	
	public static final String GAME_CENTER_USER_INFO_REQUEST_IN_PROGRESS = "16";
	public static final String GAME_CENTER_USER_INFO_REQUEST_SUCCESS = "17";
	public static final String GAME_CENTER_USER_INFO_REQUEST_FAILED = "18";
	/**
	 * Sent by onConnectionSuspended before any reconnect attempt.
	 */
	public static final String GAME_SERVICE_TEMPORARILY_DISCONNECTED = "19";
	
	/*
	 * Constants
	 */
	private static final long WAIT_TIME = 30;
	
	/**
	 * These values are GSPost's type argument; ACHIEVEMENT_TYPE is also compared with
	 * Achievement.getType() in LoadAchivements, where the Games API uses 1 for incremental
	 * achievements.
	 */
	private static final int ACHIEVEMENT_TYPE = 1;
	private static final int LEADER_BOARD_TYPE = 0;

	/**
	 * These values are GSShow's type argument; any other value opens nothing and sends no
	 * callback.
	 */
	private static final int ACHIEVEMENTS_VIEW = 2;
	private static final int LEADER_BOARDS_VIEW = 1;

	private static final String TAG = "GameServiceImpl";
	
	/**
	 * GSGetLicenseStatus returns these values; the status stays unknown until the first connection
	 * result arrives.
	 */
	private static final int LEGITIMATE_COPY = 0;
	private static final int PIRATED_COPY = 1;
	private static final int LICENSE_STATUS_UNKNOWN = -1;
	
	
	private AppCompatActivity mActivity;
	private GoogleApiClient mGoogleApiClient;
	
	// Unity callback
	private String mCallbackObjectName;
	private String mCallbackFunctionName;
	/**
	 * Starts true, so the first connection failure is handled as the silent automatic attempt
	 * whichever method started the connection.
	 */
	private boolean mAutoStartSignInFlow = true;
	private int mPiratedCopy = LICENSE_STATUS_UNKNOWN;
	/**
	 * Set only when a failed connection has a resolution; OnActivityStarted consumes it and clears
	 * it.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * Maps achievement id to its last known step count. A load fills it, and ReportAchievement
	 * advances it locally, so GSPost can turn an absolute progress value into an increment. No
	 * entries are removed.
	 */
	private HashMap<String, Integer> mAchivementsMap = new HashMap<String, Integer>();
	/**
	 * GSIsAuthenticated requires this flag. It is cleared when a load starts, when a connection
	 * fails and when the connection is suspended.
	 */
	private boolean mAchivementsLoaded = false;
	/**
	 * Only SignOut clears this flag, and nothing in this class sets it back.
	 */
	private boolean mReconnectWhenDisconnected = true;
	
	/**
	 * Private, so instances come only from GMSetupCallback. The Plus API is added alongside Games
	 * because GooglePlayHelper reads the account name through Plus. The client is built here but
	 * not connected.
	 */
	private GameServiceImpl(AppCompatActivity _activity) {
		mActivity = _activity;
		mCallbackObjectName = null;
		mCallbackFunctionName = null;
		// Create the client
		mGoogleApiClient = new GoogleApiClient.Builder(_activity)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.build();
	}
	
	private void CleanUp() {
		// Disconnects without signing out and leaves the reconnect flag as it is.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	private void SignOut() {
		// The flag is cleared before disconnecting, so a later suspension does not reconnect the
		// signed-out player.
		mReconnectWhenDisconnected = false;
		if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}
		
	// Send a callback to unity
	private void CallBack(String status) {
		// Until SetupCallBack has stored both names, each status is dropped.
		if (null != mCallbackObjectName && null != mCallbackFunctionName) {
			UnityPlayer.UnitySendMessage(mCallbackObjectName, mCallbackFunctionName, status);
		}
	}
	
	// Helper to read a string to a map
	private static HashMap<String, Object> ParseJSONString(String json) {
		// Only top-level entries are copied; nested objects and arrays remain org.json values.
		// Malformed JSON is logged and yields null, and GSPost reports that as a failure.
		try {
			JSONObject object = new JSONObject(json);
			
			// Populate data
			Iterator<?> keys = object.keys();
			HashMap<String, Object> data = new HashMap<String, Object>();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				data.put(key, object.get(key));
			}
			
			return data;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Helper to connect if not already connected
	private void AutoConnect() {
		// Marks the next connection failure as silent. onConnectionFailed or onConnected then
		// clears the flag, so only a later, explicit Connect shows the resolution UI.
		mAutoStartSignInFlow = true;
		// If the client is already connected, nothing happens and no callback is sent. The flag
		// set above still stays true, so the next failure will be silent.
		if (null != mGoogleApiClient && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
		
	}
		
	/**
	 * Set up Unity callback
	 */
	private void SetupCallBack(String _objectName, String _functionName) {
		mCallbackObjectName = _objectName;
		mCallbackFunctionName = _functionName;		
	}
	
	/**
	 * Connect to Google Play Services
	 */
	@Override
	public void Connect() {
		// The outcome arrives later in onConnected or onConnectionFailed. If the client is already
		// connected, or no client exists, AUTHENTICATION_FAILED is sent instead of success.
		if (null != mGoogleApiClient && !mGoogleApiClient.isConnected()) {
			// Callback
			CallBack(AUTHENTICATING); // authenticating
			mGoogleApiClient.connect();
		}
		else {
			CallBack(AUTHENTICATION_FAILED);
		}
	}
	
	private void LoadAchivements() {
		// Clearing the flag first keeps GSIsAuthenticated false until the asynchronous load
		// finishes. The false argument lets the Games API answer from its cache.
		mAchivementsLoaded = false;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Achievements.load(mGoogleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
				@Override
				public void onResult(Achievements.LoadAchievementsResult result) {
					// Check if we successfully loaded the achievements
					if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
						// After a failed load the client stays connected but the loaded flag stays
						// false, and no status reaches Unity.
						result.release();
						return;
					}
					
					
				    // Remember the current steps of every incremental achievement
				    AchievementBuffer ab = result.getAchievements();
				    for (int i = 0; i < ab.getCount(); i++) {
				    	Achievement a = ab.get(i);
				    	String id = a.getAchievementId();
				    	int type = a.getType();
				    	// Achievements of other types never enter the map, so GSPost reports
				    	// failure for them.
				    	if (type == ACHIEVEMENT_TYPE) {
				    		int currentSteps = a.getCurrentSteps();
				    		mAchivementsMap.put(id, Integer.valueOf(currentSteps));
				    	}						
				    }
				    // The steps are copied into the map before the buffers are released, because
				    // buffer data is not usable after release.
				    ab.release();
				    result.release();
				    mAchivementsLoaded = true;
				    // This is the only place AUTHENTICATION_SUCCESS is sent.
				    CallBack(AUTHENTICATION_SUCCESS); //connected
				}
			});
		}
	}
	
	private boolean IsAuthenticated() {
		// Reports the connection alone; GSIsAuthenticated also requires the achievement load.
		if (null != mGoogleApiClient)
			return mGoogleApiClient.isConnected();
		else 
			return false;
	}
	
	private boolean ReportLeaderBoardScore(final String _category, long _score) {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// submitScore does not wait for a result, so true only means the request was issued.
			Games.Leaderboards.submitScore(mGoogleApiClient, _category, _score);
			return true;
		}
		return false;
	}
	
	private boolean ReportAchievement(String _achievementId, boolean _reset, int _step) {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Precondition: the id must be in the map, because get returns null for an absent key
			// and intValue would throw. GSPost checks containsKey before calling.
			int current = mAchivementsMap.get(_achievementId).intValue();
			Games.Achievements.increment(mGoogleApiClient, _achievementId, _step);
			// The map is updated without waiting for the server. For example, current 30 and step
			// 20 store 50, so a later post of 50 gives an increment of 0 and is rejected.
			mAchivementsMap.put(_achievementId, Integer.valueOf(current+_step));
				
			return true;
		}
		return false;
	}

	private void SetAchievementSteps(String achievementID, int steps) {
		// Sets an absolute step count, does not touch mAchivementsMap, and does nothing while
		// disconnected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Achievements.setSteps(mGoogleApiClient, achievementID, steps);
		}
	}
	
	private void LoginFailedResolution(AppCompatActivity activity) {
		// Each of these screen helpers starts GameServiceActivity with a request code and passes
		// this instance as its GameServiceInterface.
		activity.startActivity(
				GameServiceActivity.getGSAIntent(activity, mGoogleApiClient, this, REQUEST_CODE_RESOLVE_ERR, null));
	}
	private void ShowAllLeaderBoards(AppCompatActivity activity) {
		activity.startActivity(
				GameServiceActivity.getGSAIntent(activity, mGoogleApiClient, this, ALL_LEADERBOARDS_REQUEST_CODE, null));
	}

	private void ShowLeaderBoard(AppCompatActivity activity, String category) {
		// A null category is routed to ShowAllLeaderBoards by GSShow, not here.
		activity.startActivity(
				GameServiceActivity.getGSAIntent(activity, mGoogleApiClient, this, LEADERBOARD_REQUEST_CODE, category));
	}
	
	private void ShowAchievements(AppCompatActivity activity) {
		activity.startActivity(
				GameServiceActivity.getGSAIntent(activity, mGoogleApiClient, this, ACHIEVEMENT_REQUEST_CODE, null));
	}
	
	private void Reset(Boolean leaderBoard, String identifier) {
		// A new helper is made for each reset. The outcome is not reported to Unity, and
		// mAchivementsMap keeps its old step counts until the next load.
		GooglePlayHelper helper = new GooglePlayHelper(mActivity, mGoogleApiClient);
		if (leaderBoard == true) {
			helper.ResetLeaderboard(identifier);
		}
		else if (identifier != null) {
			helper.ResetAchievement(identifier);
		}
		else {
			helper.ResetAllAchievements();
		}
	}
	
	
	/**
	 * on Successfuly connected
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (mAutoStartSignInFlow) {
			// An automatic sign-in therefore sends AUTHENTICATION_AUTO_LOGIN first, and then
			// AUTHENTICATION_SUCCESS once LoadAchivements finishes.
			CallBack(AUTHENTICATION_AUTO_LOGIN); //connected auto login
			// The auto sign-in has ended, so a later failure (say, an explicit Connect after
			// SignOut) is reported.
			mAutoStartSignInFlow = false;
		}
		LoadAchivements();
		// Every successful connection marks the copy as legitimate, even if an earlier failure
		// marked it pirated.
		mPiratedCopy = LEGITIMATE_COPY;

	}

	/**
	 * on Failed connecting
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mAchivementsLoaded = false;
		// Only the first failure while the status is unknown decides the status. For example, a
		// first LICENSE_CHECK_FAILED gives PIRATED_COPY; any other first error gives
		// LEGITIMATE_COPY, and later license failures then change nothing.
		if (result.getErrorCode() == ConnectionResult.LICENSE_CHECK_FAILED && mPiratedCopy == LICENSE_STATUS_UNKNOWN) {
			mPiratedCopy = PIRATED_COPY;
		} else if (mPiratedCopy == LICENSE_STATUS_UNKNOWN) {
			mPiratedCopy = LEGITIMATE_COPY;
		}
		
        // The automatic attempt ends with no callback to Unity at all.
        if (mAutoStartSignInFlow) {
            // Not authenticated by default so return
        	mAutoStartSignInFlow = false;
        	return;
        }
        
        // Try to resolve the issue.
        if (result.hasResolution()) {
        	// Authentication error
        	mConnectionResult = result;
        	LoginFailedResolution(mActivity);
        	return;
        }
        
		// Reached only for an explicit attempt whose error has no resolution.
		CallBack(AUTHENTICATION_FAILED); //authentication failed
	}

	@Override
	public void onConnectionSuspended(int cause) {
		CallBack(GAME_SERVICE_TEMPORARILY_DISCONNECTED);
		// The reconnect leads back to onConnected, which reloads achievements and so sets the
		// loaded flag again.
		if (mGoogleApiClient != null && mReconnectWhenDisconnected) {
			mAchivementsLoaded = false;
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void OnServiceActivityClosed(String state) {
		// The state string is forwarded unchanged.
		CallBack(state);
	}

	@Override
	public void OnActivityStarted(Activity theActivity, int requestId) {
		if (requestId == REQUEST_CODE_RESOLVE_ERR) {
			// The resolution reports to theActivity under the same request code, which ends in
			// OnServiceActivityClosed below.
			if (mConnectionResult != null) {
				try
				{
					mConnectionResult.startResolutionForResult(theActivity, requestId);
				} catch (IntentSender.SendIntentException e) {
					Log.d(TAG, "Resolution path failed");
					CallBack(AUTHENTICATION_FAILED);//failed
				}	
			}
		}
		// Cleared for every request code, so a stored result is never reused by a later activity.
		mConnectionResult = null;			
	}
	
	@Override
	public void OnServiceActivityClosed(int requestId, int responseCode) {
		if (requestId == REQUEST_CODE_RESOLVE_ERR) {
			// Only RESULT_OK retries the connection. Any other result sends nothing here, and
			// Unity is left with the earlier AUTHENTICATING state. If the retry fails, the
			// resolution flow is started again.
			if (mGoogleApiClient != null && responseCode == AppCompatActivity.RESULT_OK) {
				// Retry the connection after a successful resolution
				mGoogleApiClient.connect();
			}
		}
	}
	
	/*
	 * Static implementations for access by Unity
	 */
	private static GameServiceImpl instance; 
	
	/**
	 * Setup the GooglePlayServices instance
	 * @param activity the activity used for Gpgs
	 * @param _objectName Name of the game object to call back
	 * @param _functionName Name of the function to call back
	 */
	public static void GMSetupCallback(final AppCompatActivity activity, String _objectName, String _functionName) {
		// Any availability result other than SERVICE_VERSION_UPDATE_REQUIRED still creates the
		// instance, and other problems surface later as connection failures. When an update is
		// required, the dialog is shown and the instance is left unchanged; on a first call it
		// stays null, so every GS method does nothing.
		GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
		if (null == mGoogleApiAvailability) {
			Log.wtf(TAG, "mGoogleApiAvailability is null"); //GameServiceAPI is not available
			return;
		}
		int isAvailable = mGoogleApiAvailability.isGooglePlayServicesAvailable(activity);
		if(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED != isAvailable){
			instance = new GameServiceImpl(activity);
			instance.SetupCallBack(_objectName, _functionName);
		}
		else {
			try {
				Dialog dialog = mGoogleApiAvailability.getErrorDialog(activity, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 0);
				dialog.show();				
			}
			catch (Exception e) {
				Log.d(TAG, "isGooglePlayServicesAvailable has an error");
				e.printStackTrace();
			}
		}
	
	}
	
	
	/**
	 * Cleanup play services
	 */
	public static void GSCleanUp() {
		// As in every static entry point, calls made before setup succeeds are ignored without a
		// callback.
		if (null == instance)
			return;
		
		instance.CleanUp();
	}

	/**
	 * Connect to google play services
	 */
	public static void GSAuthenticate() {
		if (null == instance)
			return;
		
		instance.Connect();
	}
	
	/**
	 * Attempt to connect to google play services if not already connected
	 */
	public static void GSAutoConnect() {
		if (null == instance)
			return;
		
		instance.AutoConnect();
	}
	
	/**
	 * Return true if user is authenticated with google play services
	 */
	public static boolean GSIsAuthenticated() {
		if (null == instance)
			return false;
		// True only after achievements have loaded, so posting and showing are refused between
		// connect and the end of that load.
		return instance.IsAuthenticated() && instance.mAchivementsLoaded;
	}

	public static void GSPost(final int type, final String category, final String json) {
		GSPost(type, category, json, 100);
	}
	
	/**
	 * Post values to google play services
	 * @param category Category code to post data to
	 * @param type Leaderboard (0) or Achievement (1)
	 * @param json Data to post
	 */
	public static void GSPost(final int type, final String category, final String json, final int maxSteps)
	{
		// Is the service there?
		if (null == instance)
			return;
		
		// Authentication is checked before the JSON is parsed, so a bad payload sent while signed
		// out reports REPORTING_WITHOUT_USER.
		if (!GSIsAuthenticated()) {
			instance.CallBack(GAME_CENTER_REPORTING_WITHOUT_USER);
			return;			
		}
		
		// Try parsing the JSON input
		HashMap<String, Object> data = ParseJSONString(json);
		
		switch (type) {
			case LEADER_BOARD_TYPE: {
				// Check our data was returned
				if (data == null) {
					instance.CallBack(GAME_CENTER_LEADERBOARD_REPORTING_FAILED);
					return;
				}
				
				// Get required values
				Object category_id = data.get("category");
				Object score = data.get("score");
				if (category_id == null || score == null) {
					instance.CallBack(GAME_CENTER_LEADERBOARD_REPORTING_FAILED);
					return;
				}
				
				String cat = (String)category_id;
				// Going through toString accepts both a JSON number and a numeric string, such as
				// 1200 or "1200". A value like 12.5 throws NumberFormatException out of GSPost,
				// and a non-string category throws ClassCastException on the cast above.
				long sc = Long.parseLong(score.toString());
				if (instance.ReportLeaderBoardScore(cat, sc)) {
					instance.CallBack(GAME_CENTER_LEADERBOARD_REPORTING_SUCCESS);
				}
				else {
					instance.CallBack(GAME_CENTER_LEADERBOARD_REPORTING_FAILED);
				}
			}
			break;
			case ACHIEVEMENT_TYPE: {
				// Achievement posts need the loaded map to compute increments.
				if (data == null || instance.mAchivementsLoaded == false) {
					instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
					return;
				}
				
				Object reset = data.get("reset");
				Object percent_complete = data.get("percentComplete");
				Object identifier = data.get("identifier");
				// parseBoolean ignores case, so "TRUE" also resets. A reset sends no callback, and
				// without an identifier it resets all achievements.
				if (reset != null && Boolean.parseBoolean(reset.toString())) {
					// Reset achivement
					instance.Reset(false, identifier != null ? (String)identifier : null);
				}
				else if (identifier == null) {
					instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
					return;
				}
				else if (percent_complete == null) {
					instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
					return;
				}
				else {
					// percentComplete is truncated and used as an absolute step count; for
					// example, 62.9 becomes 62.
					int steps = (int) (Double.parseDouble(percent_complete.toString()));
					String id = (String)identifier;
					
					if (!instance.mAchivementsMap.containsKey(id)) {
						instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
						return;
					}
					
					int current = instance.mAchivementsMap.get(id).intValue();
					// For example, a target of 62 with 40 stored gives an increment of 22; with 62
					// or more stored the increment is 0 or negative, and the post is rejected
					// below.
					int increment = steps - current;
					
					if (increment > 0)
					{						
						if (instance.ReportAchievement(id, false, increment)) {
							instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_SUCCESS);
						}
						else {
							instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
						}
					}
					else {
						// Re-posting the same progress also lands here, as an increment of 0.
						Log.w(TAG, "Attempted to post invalid progress " + increment + " for achievement " + id);
						instance.CallBack(GAME_CENTER_ACHIEVEMENT_REPORTING_FAILED);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Display social view
	 * @param type Leader boards or achievements
	 * @param category Category to display
	 */
	public static void GSShow(AppCompatActivity activity, final int type, final String category) {
		// Is the service there?
		if (null == instance)
			return;
		
		if (!GSIsAuthenticated())
		{
			instance.CallBack(GAME_CENTER_VIEW_FAILED);
			return;			
		}
		
		switch (type) {
			case ACHIEVEMENTS_VIEW: {
				instance.ShowAchievements(activity);
			}
			break;
			case LEADER_BOARDS_VIEW: {
				// A null category shows all leaderboards; a non-null one shows only that
				// leaderboard.
				if (category == null)
					instance.ShowAllLeaderBoards(activity);
				else
					instance.ShowLeaderBoard(activity, category);
			}
			break;
		}
	}
	
	public static int	GSGetLicenseStatus() {
		if (instance == null) {
			// Returns -1 before setup, and also afterwards until the first connection result
			// arrives.
			return LICENSE_STATUS_UNKNOWN;
		}
		else {
			return instance.mPiratedCopy;
		}
	}
	
	public static void GSSignOut() {
		if (instance != null) {
			// The instance is kept, so GSAuthenticate can connect again later, but reconnect on
			// suspension stays off.
			instance.SignOut();
		}
	}
}
