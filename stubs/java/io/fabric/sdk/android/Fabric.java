// Stand-in for Fabric's Fabric entry point (outside library, served by no registry).
// Own code written from the app's callers: it starts nothing and keeps nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
