// Stand-in for the download core's listener assist (obfuscated name m.i.g.c_2); its model b_2 is
// what infoReady hands on, and no listener here reads it.
package com.tapsdk.tapad.internal.download.m.i.g;

public class c_2 {
    public static class b_2 {
    }
}
