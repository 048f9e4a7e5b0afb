// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    CommandManager getCommandManager();

    Collection<Player> getAllPlayers();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    PluginManager getPluginManager();

    void shutdown();
}
