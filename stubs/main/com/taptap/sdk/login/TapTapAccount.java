// Stand-in for TapTap sign-in's account (com.taptap.sdk.login.TapTapAccount).
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String unionId;

    TapTapAccount(String unionId) {
        this.unionId = unionId;
    }

    /** The user's id across the maker's games, Base64 text. */
    public String getUnionId() {
        return unionId;
    }
}
