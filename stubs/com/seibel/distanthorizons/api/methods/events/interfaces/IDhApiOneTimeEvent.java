// Stand-in for Distant Horizons' event that fires once per session.
package com.seibel.distanthorizons.api.methods.events.interfaces;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;

public interface IDhApiOneTimeEvent<T> extends IBindable {
    void fireEvent(DhApiEventParam<T> input);
}
