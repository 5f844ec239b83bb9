// Stand-in for Google Play games, which can't be had here. Its calls need a connected client,
// which the stand-in client never is; the games screens are plain intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public interface LeaderboardsApi {
        void submitScore(GoogleApiClient client, String leaderboardId, long score);
        Intent getAllLeaderboardsIntent(GoogleApiClient client);
        Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);
    }

    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi() {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            // Only the client check runs here; no score is sent, whereas Play games submits the
            // score to the leaderboard.
            client.checkConnected();
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    };

    public static final Achievements Achievements = new Achievements() {
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            client.checkConnected();
            // Gives null after the client check, where Play games returns a pending result that
            // carries the loaded achievements.
            return null;
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            client.checkConnected();
        }

        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            client.checkConnected();
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }
    };

    public static void signOut(GoogleApiClient client) {
        client.checkConnected();
    }
}
