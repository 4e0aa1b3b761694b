// Stand-in for the download core's block info (obfuscated name core.breakpoint.a_2): a download
// here is one block, so the block end callback carries no more than its type.
package com.tapsdk.tapad.internal.download.core.breakpoint;

public class a_2 {
}
