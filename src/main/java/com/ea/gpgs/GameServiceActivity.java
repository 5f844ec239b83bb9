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
    private static GoogleApiClient mGoogleApiClient;
    private static GameServiceInterface mGsi;

    /**
     * Client and callback are kept in static fields because they cannot travel in the Intent; the
     * last call wins if two requests overlap.
     */
    public static Intent getGSAIntent(Context context, GoogleApiClient googleApiClient, GameServiceInterface gameServiceInterface, int i, String leaderboardOrAchID) {
        mGoogleApiClient = googleApiClient;
        mGsi = gameServiceInterface;
        Intent intent = new Intent(context, GameServiceActivity.class);
        intent.putExtra(REQUEST_KEY, i);
        if (leaderboardOrAchID != null) {
            intent.putExtra(IDENTIFIER_KEY, leaderboardOrAchID);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        GameServiceInterface gameServiceInterface = mGsi;
        if (gameServiceInterface != null && mGoogleApiClient != null) {
            Intent intent = getIntent();
            // A missing request code falls back to 9530, which hits the default branch and reports
            // "6".
            int intExtra = intent.getIntExtra(REQUEST_KEY, 9530);
            Intent intent2 = null;
            // 9531: all leaderboards, 9532: one leaderboard, 9533: achievements, 9534: notify caller
            switch (intExtra) {
                case 9531:
                    intent2 = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient);
                    break;
                case 9532: {
                    String stringExtra = intent.getStringExtra(IDENTIFIER_KEY);
                    if (stringExtra != null) {
                        intent2 = Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, stringExtra);
                        break;
                    }
                    intent2 = null;
                    break;
                }
                case 9533:
                    intent2 = Games.Achievements.getAchievementsIntent(mGoogleApiClient);
                    break;
                case 9534:
                    // The activity stays open here, and the caller drives it from the callback.
                    gameServiceInterface.OnActivityStarted(this, 9534);
                    return;
                default:
                    mGsi.OnServiceActivityClosed("6");
                    finish();
                    return;
            }
            if (intent2 != null) {
                // "5" is reported before the Games UI is launched; the request code doubles as the
                // result request code.
                mGsi.OnServiceActivityClosed("5");
                startActivityForResult(intent2, intExtra);
                return;
            }
            mGsi.OnServiceActivityClosed("6");
            finish();
            return;
        }
        // Finishes silently when no client or callback was handed over.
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
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        GameServiceInterface gameServiceInterface = mGsi;
        if (gameServiceInterface == null) {
            finish();
            return;
        }
        switch (i) {
            case 9534:
                gameServiceInterface.OnServiceActivityClosed(9534, i2);
                break;
            case 9531:
            case 9532:
            case 9533:
                // -1 is Activity.RESULT_OK; any other result reports "6".
                if (i2 == -1) {
                    gameServiceInterface.OnServiceActivityClosed("4");
                    break;
                } else {
                    gameServiceInterface.OnServiceActivityClosed("6");
                    break;
                }
            default:
                break;
        }
        finish();
    }
}
