// Stand-in for an engine library that is not available: per connection network state (the connection's own object).
package com.simsilica.ethereal;

import com.simsilica.mathd.Vec3d;

public class NetworkStateListener {
    private volatile Long selfId;
    private volatile Vec3d selfPosition;

    public void setSelf( Long selfId, Vec3d selfPosition ) {
        this.selfId = selfId;
        this.selfPosition = selfPosition;
    }
}
