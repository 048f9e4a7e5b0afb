// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public interface Player extends CommandSource {
    boolean hasPermission(String permission);

    void showTitle(Title title);

    void disconnect(Component reason);

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
