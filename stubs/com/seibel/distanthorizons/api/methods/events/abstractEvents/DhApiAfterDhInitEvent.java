// Stand-in for Distant Horizons' event fired once DH has finished starting.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiOneTimeEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiAfterDhInitEvent implements IDhApiOneTimeEvent<Void> {
    public abstract void afterDistantHorizonsInit(DhApiEventParam<Void> input);

    @Override
    public final void fireEvent(DhApiEventParam<Void> input) {
        afterDistantHorizonsInit(input);
    }
}
