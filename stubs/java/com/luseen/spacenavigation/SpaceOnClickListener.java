// Stand-in for SpaceNavigation's SpaceOnClickListener (outside library, served by no registry).
// Own code written from the app's callers.
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
