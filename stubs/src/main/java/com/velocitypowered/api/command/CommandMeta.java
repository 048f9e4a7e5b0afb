// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    interface Builder {
        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
