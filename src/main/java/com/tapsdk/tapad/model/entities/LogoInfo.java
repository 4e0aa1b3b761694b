package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

/**
 * The ad mark: logoStatus 1 shows the logo image; logoTitle replaces the default label.
 */
public class LogoInfo implements Serializable {
    public int logoStatus;
    public String logoTitle;
}
