// Stand-in for the download core's block info: a download here is one block, so the block end
// callback carries no more than its type.
package com.tapsdk.tapad.internal.download.core.breakpoint;

public class BlockInfo {
}
