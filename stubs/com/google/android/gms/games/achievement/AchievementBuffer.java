// Stand-in for Google Play games' achievement buffer.
package com.google.android.gms.games.achievement;

public interface AchievementBuffer {
    int getCount();
    Achievement get(int index);
    void release();
}
