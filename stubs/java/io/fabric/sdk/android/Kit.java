// Stand-in for Fabric's Kit: crash reporting is not rebuilt here.
package io.fabric.sdk.android;

public abstract class Kit {
}
