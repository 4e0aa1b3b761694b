/*
 * A Builder gathers the values through chained with-calls, and build copies them into final
 * fields, so a built request cannot change. To travel in an intent, writeToParcel writes the five
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.tapsdk.tapad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ad request: the space it is for and, for reward videos, the reward and the user it goes to.
 * Handed to the ad screens in an intent, so it is Parcelable.
 */
public class AdRequest implements Parcelable {

    public final int spaceId;
    public final String rewardName;
    public final int rewardAmount;
    public final String extra1;
    public final String userId;

    /**
     * Takes the builder's values as they are at build time; later with-calls on the same builder
     * do not reach this request.
     */
    private AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
        extra1 = builder.extra1;
        userId = builder.userId;
    }

    /**
     * Reads in exactly the order writeToParcel writes (int, string, int, string, string); changing
     * the order on one side only would shift every later value into the wrong field.
     */
    protected AdRequest(Parcel in) {
        spaceId = in.readInt();
        rewardName = in.readString();
        rewardAmount = in.readInt();
        extra1 = in.readString();
        userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spaceId);
        dest.writeString(rewardName);
        dest.writeInt(rewardAmount);
        dest.writeString(extra1);
        dest.writeString(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild a request from a parcel, and to make typed arrays of them.
     */
    public static final Creator<AdRequest> CREATOR = new Creator<AdRequest>() {
        @Override
        public AdRequest createFromParcel(Parcel in) {
            return new AdRequest(in);
        }

        @Override
        public AdRequest[] newArray(int size) {
            return new AdRequest[size];
        }
    };

    /**
     * Any value that is never set stays at its Java default, 0 for the ints and null for the
     * strings, and build passes it on unchanged.
     */
    public static class Builder {
        private int spaceId;
        private String rewardName;
        private int rewardAmount;
        private String extra1;
        private String userId;

        public Builder withSpaceId(int spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
