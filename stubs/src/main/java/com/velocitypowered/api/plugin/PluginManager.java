// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.plugin;

import java.util.Collection;

public interface PluginManager {
    Collection<PluginContainer> getPlugins();
}
