// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
