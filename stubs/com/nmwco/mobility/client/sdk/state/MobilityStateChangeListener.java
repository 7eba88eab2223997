// Stand-in for the NetMotion mobility client SDK's state listener: told each connection state
// (State, Name and Uuid in the bundle).
package com.nmwco.mobility.client.sdk.state;

import android.os.Bundle;

public interface MobilityStateChangeListener {
    void onStateUpdate(Bundle bundle);
}
