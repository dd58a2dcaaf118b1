// Stand-in for the ad service's configuration: ads are not part of this build. Only the placement
// the screens name exists.
package com.vallalor.nfsongs2020;

public final class AdConfig {
    public enum Placement { NONE }
}
