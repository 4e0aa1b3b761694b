// Stand-in for TapTap achievements' callback (com.taptap.sdk.achievement).
package com.taptap.sdk.achievement;

public interface TapAchievementCallback {
    void onAchievementFailure(String errorMsg, int achievementStep, String achievementId);

    void onAchievementSuccess(int achievementStep, TapTapAchievementResult result);
}
