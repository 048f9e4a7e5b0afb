// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    List<String> suggest(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
