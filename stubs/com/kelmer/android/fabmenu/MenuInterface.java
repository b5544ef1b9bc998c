// Stand-in for kelmer's fab menu library (not served by the registry): told when an AdvancedFabMenu
// opens or closes.
package com.kelmer.android.fabmenu;

public interface MenuInterface {
    void menuOpen();

    void menuClose();
}
