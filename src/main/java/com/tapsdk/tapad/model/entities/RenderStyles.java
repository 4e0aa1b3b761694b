package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * How the ad is laid out: layoutType 0 is the full-screen layout, any other value the half one.
 */
public class RenderStyles implements Serializable {
    public int layoutType;
}
