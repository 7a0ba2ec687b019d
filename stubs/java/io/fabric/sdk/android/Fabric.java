// Stand-in for Fabric: the kits are accepted and nothing is reported to Fabric.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
