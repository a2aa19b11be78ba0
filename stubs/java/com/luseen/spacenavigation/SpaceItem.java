// Stand-in for SpaceNavigation's SpaceItem (outside library, served by no registry).
// Own code written from the app's callers: a title and an icon resource.
package com.luseen.spacenavigation;

public class SpaceItem {
    final String title;
    final int iconRes;

    public SpaceItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
