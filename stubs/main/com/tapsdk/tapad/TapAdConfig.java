// Stand-in for the ad SDK's configuration (com.tapsdk.tapad.TapAdConfig).
package com.tapsdk.tapad;

public class TapAdConfig {
    final int mediaId;
    final String mediaName;
    final String mediaKey;
    final String mediaVersion;
    final String tapClientId;
    final String gameChannel;
    final boolean shakeEnabled;
    final TapAdCustomController customController;

    private TapAdConfig(Builder b) {
        mediaId = b.mediaId;
        mediaName = b.mediaName;
        mediaKey = b.mediaKey;
        mediaVersion = b.mediaVersion;
        tapClientId = b.tapClientId;
        gameChannel = b.gameChannel;
        shakeEnabled = b.shakeEnabled;
        customController = b.customController;
    }

    public static class Builder {
        private int mediaId;
        private String mediaName;
        private String mediaKey;
        private String mediaVersion;
        private String tapClientId;
        private String gameChannel;
        private boolean shakeEnabled = true;
        private TapAdCustomController customController;

        public Builder withMediaId(int mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withMediaVersion(String mediaVersion) {
            this.mediaVersion = mediaVersion;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder shakeEnabled(boolean shakeEnabled) {
            this.shakeEnabled = shakeEnabled;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
