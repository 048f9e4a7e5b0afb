// Stand-in for Velocity's API, which no reachable registry serves: only what Proxy-Utils calls.
package com.velocitypowered.api.proxy.server;

/** A server the proxy can send players to; the proxy knows its own kind. */
public interface RegisteredServer {
}
