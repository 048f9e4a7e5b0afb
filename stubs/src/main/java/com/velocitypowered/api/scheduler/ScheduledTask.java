// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
