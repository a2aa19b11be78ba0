// Stand-in for Fabric's Kit (outside library, served by no registry).
// Own code written from the app's callers: a kit that does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
