// Stand-in for Distant Horizons' event injector API.
package com.seibel.distanthorizons.api.interfaces.events;

import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;

public interface IDhApiEventInjector {
    void bind(Class<? extends IBindable> event, IBindable handler);
}
