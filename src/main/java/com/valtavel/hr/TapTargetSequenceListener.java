/*
 * Callbacks from TapTargetWithScrolling: each tapped target's position, then the end of the
 * sequence.
 */
package com.valtavel.hr;

public interface TapTargetSequenceListener {
    void onItemClicked(int position);
    void onSequenceFinish();
}
