// Stand-in for Google Play games' achievements API.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {
    interface LoadAchievementsResult {
        Status getStatus();
        AchievementBuffer getAchievements();
        void release();
    }

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
    void increment(GoogleApiClient client, String id, int numSteps);
    void setSteps(GoogleApiClient client, String id, int numSteps);
    Intent getAchievementsIntent(GoogleApiClient client);
}
