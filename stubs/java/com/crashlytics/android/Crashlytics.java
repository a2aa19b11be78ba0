// Stand-in for Crashlytics' Crashlytics kit (outside library, served by no registry).
// Own code written from the app's callers: it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
