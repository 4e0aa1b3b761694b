// Stand-in for TapTap achievements' result (com.taptap.sdk.achievement).
package com.taptap.sdk.achievement;

public class TapTapAchievementResult {
    public final String achievementId;
    public final int currentSteps;

    TapTapAchievementResult(String achievementId, int currentSteps) {
        this.achievementId = achievementId;
        this.currentSteps = currentSteps;
    }

    @Override
    public String toString() {
        return achievementId + " steps " + currentSteps;
    }
}
