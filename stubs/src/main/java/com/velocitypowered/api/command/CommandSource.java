// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/**
 * Velocity's CommandSource also carries hasPermission; here only Player does.
 */
public interface CommandSource {
    void sendMessage(Component message);
}
