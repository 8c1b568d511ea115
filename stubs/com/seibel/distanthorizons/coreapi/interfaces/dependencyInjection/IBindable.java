// Stand-in for Distant Horizons' marker of what can be bound to its injectors.
package com.seibel.distanthorizons.coreapi.interfaces.dependencyInjection;

public interface IBindable {
}
