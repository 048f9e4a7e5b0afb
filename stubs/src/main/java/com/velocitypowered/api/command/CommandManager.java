// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    /**
     * Takes only a SimpleCommand here, whereas Velocity's register accepts any Command.
     */
    void register(CommandMeta meta, SimpleCommand command);
}
