/*
 * Stand-in for the nachos library's terminator behaviours (com.hootsuite.android:nachos); see NachoTextView.
 */
package com.hootsuite.nachos.terminator;

public interface ChipTerminatorHandler {
    int BEHAVIOR_CHIPIFY_ALL = 0;
}
