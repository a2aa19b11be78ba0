// Stand-in for Crashlytics' CrashlyticsNdk kit (outside library, served by no registry).
// Own code written from the app's callers: it reports nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
