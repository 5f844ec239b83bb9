/*
 * Opens Google Play Games leaderboard and achievement screens on behalf of a caller and reports
 * each outcome through a GameServiceInterface. getGSAIntent must run before the activity starts,
 * because it stores the API client and callback in static fields and builds the intent that
 * carries the request code and optional identifier. onCreate reads those extras, picks the
 * matching Games intent and starts it for result. onActivityResult turns the result into a
 * callback and finishes. onDestroy clears the shared statics.
 */
package com.ea.gpgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameServiceActivity extends Activity {
    private static final String IDENTIFIER_KEY = "com.ea.gpgs.identifier_key";
    private static final String REQUEST_KEY = "com.ea.gpgs.request_key";
    /**
     * These are static rather than intent extras, so every instance shares them; a later
     * getGSAIntent call overwrites them, and any instance's onDestroy clears them.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static GameServiceInterface mGsi;

    /**
     * The identifier is only read for LEADERBOARD_REQUEST_CODE. Passing null leaves the extra out,
     * so that request reports GAME_CENTER_VIEW_FAILED and finishes.
     */
    public static Intent getGSAIntent(Context context, GoogleApiClient googleApiClient, GameServiceInterface gameServiceInterface, int requestCode, String leaderboardOrAchID) {
        mGoogleApiClient = googleApiClient;
        mGsi = gameServiceInterface;
        Intent intent = new Intent(context, GameServiceActivity.class);
        intent.putExtra(REQUEST_KEY, requestCode);
        if (leaderboardOrAchID != null) {
            intent.putExtra(IDENTIFIER_KEY, leaderboardOrAchID);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mGsi != null && mGoogleApiClient != null) {
            Intent intent = getIntent();
            // A missing request code falls back to ERROR_REQUEST_CODE, which hits the default
            // branch and reports GAME_CENTER_VIEW_FAILED.
            int requestCode = intent.getIntExtra(REQUEST_KEY, GameServiceImpl.ERROR_REQUEST_CODE);
            Intent gamesIntent = null;
            switch (requestCode) {
                case GameServiceImpl.ALL_LEADERBOARDS_REQUEST_CODE:
                    gamesIntent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
                    break;
                // A missing identifier leaves gamesIntent null, which falls through to the failure
                // report below.
                case GameServiceImpl.LEADERBOARD_REQUEST_CODE: {
                    String identifier = intent.getStringExtra(IDENTIFIER_KEY);
                    if (identifier != null) {
                        gamesIntent = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, identifier);
                        break;
                    }
                    gamesIntent = null;
                    break;
                }
                case GameServiceImpl.ACHIEVEMENT_REQUEST_CODE:
                    gamesIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                    break;
                // Nothing is launched here. The callback gets this activity to start the
                // resolution itself, and the activity stays open so the result comes back through
                // onActivityResult with the raw resultCode.
                case GameServiceImpl.REQUEST_CODE_RESOLVE_ERR:
                    mGsi.OnActivityStarted(this, GameServiceImpl.REQUEST_CODE_RESOLVE_ERR);
                    return;
                default:
                    mGsi.OnServiceActivityClosed(GameServiceImpl.GAME_CENTER_VIEW_FAILED);
                    finish();
                    return;
            }
            if (gamesIntent != null) {
                // GAME_CENTER_VIEW_PRESENTED is reported before the Games UI is launched; the
                // request code doubles as the result request code.
                mGsi.OnServiceActivityClosed(GameServiceImpl.GAME_CENTER_VIEW_PRESENTED);
                startActivityForResult(gamesIntent, requestCode);
                return;
            }
            mGsi.OnServiceActivityClosed(GameServiceImpl.GAME_CENTER_VIEW_FAILED);
            finish();
            return;
        }
        // Without a client or callback there is nothing to launch and no one to notify, so the
        // activity closes silently.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared at destroy, not at stop: the Games UI covers this activity, so its result
        // arrives after onStop.
        mGoogleApiClient = null;
        mGsi = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // If the callback was cleared, for example by another instance's onDestroy, the result is
        // dropped and the activity just closes.
        if (mGsi == null) {
            finish();
            return;
        }
        switch (requestCode) {
            case GameServiceImpl.REQUEST_CODE_RESOLVE_ERR:
                mGsi.OnServiceActivityClosed(GameServiceImpl.REQUEST_CODE_RESOLVE_ERR, resultCode);
                break;
            case GameServiceImpl.ALL_LEADERBOARDS_REQUEST_CODE:
            case GameServiceImpl.LEADERBOARD_REQUEST_CODE:
            case GameServiceImpl.ACHIEVEMENT_REQUEST_CODE:
                // Any result other than RESULT_OK reports GAME_CENTER_VIEW_FAILED.
                if (resultCode == RESULT_OK) {
                    mGsi.OnServiceActivityClosed(GameServiceImpl.GAME_CENTER_VIEW_DISMISSED);
                    break;
                } else {
                    mGsi.OnServiceActivityClosed(GameServiceImpl.GAME_CENTER_VIEW_FAILED);
                    break;
                }
            // Unknown request codes get no callback but still reach finish below.
            default:
                break;
        }
        finish();
    }
}
