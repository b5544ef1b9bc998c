// Stand-in for ebanx's swipe-button library (not served by the registry): told when the swipe
// button becomes active (swiped to the end) or inactive again.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
