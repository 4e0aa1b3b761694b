package com.tapsdk.tapad.exceptions;

/**
 * An ad screen could not be built from the ad.
 */
public class AdRenderException extends RuntimeException {
}
