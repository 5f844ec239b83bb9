// Stand-in for Google Play games' achievement.
package com.google.android.gms.games.achievement;

public interface Achievement {
    String getAchievementId();
    int getType();
    int getCurrentSteps();
}
