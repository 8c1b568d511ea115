// Stand-in for Distant Horizons' event injector: binds handlers and fires one-time events, calling
// at once a handler bound after its event fired.
package com.seibel.distanthorizons.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiOneTimeEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection.IBindable;

public final class EventInjector implements IDhApiEventInjector {
    private final Map<Class<?>, List<IBindable>> handlers = new HashMap<>();
    private final Map<Class<?>, DhApiEventParam<?>> fired = new HashMap<>();

    @Override
    public synchronized void bind(Class<? extends IBindable> event, IBindable handler) {
        handlers.computeIfAbsent(event, key -> new ArrayList<>()).add(handler);
        DhApiEventParam<?> param = fired.get(event);
        if (param != null) {
            fire(handler, param);
        }
    }

    public synchronized void fireOneTimeEvent(Class<? extends IDhApiOneTimeEvent<?>> event, DhApiEventParam<?> param) {
        if (fired.putIfAbsent(event, param) == null) {
            handlers.getOrDefault(event, List.of()).forEach(handler -> fire(handler, param));
        }
    }

    public synchronized List<IBindable> handlers(Class<?> event) {
        return List.copyOf(handlers.getOrDefault(event, List.of()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void fire(IBindable handler, DhApiEventParam<?> param) {
        ((IDhApiOneTimeEvent) handler).fireEvent(param);
    }
}
