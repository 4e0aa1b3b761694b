/*
 * Reads typed interaction settings out of the string map extraInfo. Every getter goes through
 * text, so a null map and a missing key both count as an empty value. Switches go through isOn and
 * numbers go through number, and neither throws on bad input.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a click on the ad does: interactionType 1 downloads the app, any other value opens
 * landingUrl. extraInfo holds the interaction settings by key (switches are "1" when on); the
 * extract methods read them, a missing or unreadable value giving "" or 0.
 */
public class InteractionInfo implements Serializable {
    public int interactionType;
    public String landingUrl;
    public Map<String, String> extraInfo = new HashMap<>();

    public String extractWaitInteractionIconUrl() {
        return text("wait_interaction_icon_url");
    }

    public String extractWaitInteractionDescription() {
        return text("wait_interaction_description");
    }

    public float extractShakeAngle() {
        return number("shake_angle");
    }

    public boolean extractXShakeSpeedEnable() {
        return isOn("x_shake_speed_enable");
    }

    public boolean extractYShakeSpeedEnable() {
        return isOn("y_shake_speed_enable");
    }

    public boolean extractZShakeSpeedEnable() {
        return isOn("z_shake_speed_enable");
    }

    public float extractXShakeSpeed() {
        return number("x_shake_speed");
    }

    public float extractYShakeSpeed() {
        return number("y_shake_speed");
    }

    public float extractZShakeSpeed() {
        return number("z_shake_speed");
    }

    public boolean extractXShakeDegreeEnable() {
        return isOn("x_shake_degree_enable");
    }

    public boolean extractYShakeDegreeEnable() {
        return isOn("y_shake_degree_enable");
    }

    public boolean extractZShakeDegreeEnable() {
        return isOn("z_shake_degree_enable");
    }

    public float extractXShakeDegree() {
        return number("x_shake_degree");
    }

    public float extractYShakeDegree() {
        return number("y_shake_degree");
    }

    public float extractZShakeDegree() {
        return number("z_shake_degree");
    }

    /**
     * Only the exact text "1" is on; "true", " 1" and a missing key are all off.
     */
    public boolean isOn(String key) {
        return "1".equals(text(key));
    }

    /**
     * Looks up the key without failing on null: a null extraInfo and a key mapped to null both
     * give "", never null.
     */
    private String text(String key) {
        String value = extraInfo == null ? null : extraInfo.get(key);
        return value == null ? "" : value;
    }

    /**
     * Parses the text as a float, so "30" gives 30f; "abc" and a missing key both fall back to 0f,
     * since "" does not parse.
     */
    private float number(String key) {
        try {
            return Float.parseFloat(text(key));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
