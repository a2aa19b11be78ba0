// Stand-in for SpaceNavigation's SpaceOnLongClickListener (outside library, served by no
// registry). Own code written from the app's callers.
package com.luseen.spacenavigation;

public interface SpaceOnLongClickListener {
    void onCentreButtonLongClick();

    void onItemLongClick(int itemIndex, String itemName);
}
