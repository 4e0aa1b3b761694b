// Stand-in for the download core's listener assist; its model is what infoReady hands on, and no
// listener here reads it.
package com.tapsdk.tapad.internal.download.m.i.g;

public class ListenerAssist {
    public static class Model {
    }
}
