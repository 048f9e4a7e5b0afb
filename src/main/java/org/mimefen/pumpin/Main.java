/*
 * Runs as a Velocity proxy plugin that, when the proxy starts, reads or creates a YAML settings
 * file and then registers commands for announcements, a timed proxy restart and its cancellation,
 * server switching by name or by configured shortcut, and a report comparing plugin JARs on disk
 * with loaded plugins. Every command is an inner class that reads the shared settings object, so
 * settings must be loaded before registration, and a load failure registers nothing. The restart
 * command, its scheduled once-a-second tick and the cancel command share the countdown fields.
 * Messages use ampersand color codes, which one helper turns into Adventure components.
 */
package org.mimefen.pumpin;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

@Plugin(
        id = "proxy-utils",
        name = "Proxy-Utils",
        version = "1.2.0",
        authors = "ExampleAuthor"
)
public class Main {

    /**
     * Proxy handle used for command registration, player lists, server lookup, the scheduler and
     * the plugin manager.
     */
    private final ProxyServer server;
    private final Logger logger;
    /**
     * Set once in the constructor to a sibling "proxyutils" folder next to the data directory, not
     * inside it.
     */
    private final Path configPath;
    /**
     * The data directory's parent, the folder that /proxyplugins scans for JAR files.
     */
    private final Path pluginsDirectory;
    /**
     * Null until loadConfig succeeds; each command reads it when it executes, not when it is
     * registered.
     */
    private Settings settings;

    /**
     * Non-null only while a countdown is scheduled; the restart command, the cancel command and
     * the final tick each reset it to null.
     */
    private ScheduledTask restartTask;
    /**
     * Counts down by one per tick, and the tick decrements before it checks the broadcast
     * intervals.
     */
    private int secondsLeft = 0;
    /**
     * Holds a fresh copy of the configured intervals for each countdown, so the tick and
     * broadcastCountdown test the same set; the cancel command clears it.
     */
    private Set<Integer> activeBroadcastIntervals = new HashSet<>();

    /**
     * Only derives paths and does no I/O. If the data directory is plugins/proxy-utils, parentDir
     * is plugins and configPath becomes plugins/proxyutils/settings.yml.
     */
    @Inject
    public Main(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;

        // Parse the plugins directory
        Path parentDir = dataDirectory.getParent();
        // A data directory with no parent leaves nothing to resolve the config and plugin paths
        // against, so construction fails.
        if (parentDir == null) {
            throw new IllegalStateException("Data directory has no parent!");
        }
        // e.g. plugins/proxyutils/settings.yml
        this.configPath = parentDir.resolve("proxyutils").resolve("settings.yml");

        // The same parent folder that holds the proxyutils config folder.
        this.pluginsDirectory = parentDir;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Loading must finish first because registration reads settings; on failure the early
        // return leaves settings null and no commands registered.
        try {
            loadConfig();
        } catch (IOException e) {
            logger.error("Failed to load configuration!", e);
            return;
        }

        // Register commands
        CommandManager commandManager = server.getCommandManager();

        // Each command is an inner class, so it reaches the outer settings, countdown fields and
        // helpers directly.
        commandManager.register(commandManager.metaBuilder("announce").build(), new AnnounceCommand());
        commandManager.register(commandManager.metaBuilder("proxyrestart").build(), new ProxyRestartCommand());
        commandManager.register(commandManager.metaBuilder("cancelproxyrestart").build(), new CancelProxyRestartCommand());
        // ServerCommand keeps the servers map that settings holds at this moment; loadConfig runs
        // only here, so it stays the same map for the plugin's life.
        commandManager.register(commandManager.metaBuilder("server").aliases("srv").build(), new ServerCommand(settings.getServers()));
        // Register mapped commands
        Map<String, String> commandMappings = settings.getCommands();
        // Each mapping becomes its own command, and several keys may point at one server, as the
        // defaults "/lobby" and "/l" both do.
        for (Map.Entry<String, String> entry : commandMappings.entrySet()) {
            // Every "/" is stripped, so "/lobby" registers as "lobby". The value is a key of
            // servers, which names the proxy server to connect to.
            String cmd = entry.getKey().replace("/", "");
            String serverName = entry.getValue();
            // Only the servers key is stored; it is resolved to a proxy server each time the
            // command runs.
            commandManager.register(commandManager.metaBuilder(cmd).build(), new SpecificServerCommand(serverName));
        }

        // Register /proxyplugins
        commandManager.register(commandManager.metaBuilder("proxyplugins").build(), new ProxyPluginsCommand(pluginsDirectory));

        logger.info("[Proxy-Utils] Plugin loaded successfully!");
    }

    /**
     * Only logs the shutdown.
     */
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        logger.info("[Proxy-Utils] Proxy is shutting down.");
    }

    /**
     * Loads or creates the settings.yml from proxyutils folder,
     * with defaults for servers, commands, restart time, broadcast intervals and messages.
     */
    private void loadConfig() throws IOException {
        // Defaults are written only when the file is absent; an existing file is read as is and
        // never merged with the defaults.
        if (!Files.exists(configPath)) {
            Files.createDirectories(configPath.getParent()); // e.g. proxyutils
            // Settings already sets defaultRestartTime and broadcastIntervals to these same
            // values, while its three maps start empty and are filled here.
            Settings defaultSettings = new Settings();

            // default servers
            defaultSettings.getServers().put("lobby", "lobby-server");
            defaultSettings.getServers().put("smp", "smp-server");
            defaultSettings.getServers().put("hub", "hub-server");

            // default command mappings
            defaultSettings.getCommands().put("/lobby", "lobby");
            defaultSettings.getCommands().put("/l", "lobby");
            defaultSettings.getCommands().put("/smp", "smp");
            defaultSettings.getCommands().put("/hub", "hub");

            // default restart time 600 seconds => 10 minutes
            defaultSettings.setDefaultRestartTime(600);

            // default broadcast intervals
            defaultSettings.setBroadcastIntervals(Arrays.asList(600, 300, 60, 50, 25, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1));

            // default messages
            defaultSettings.getMessages().put("announce", "&a[Announcement] &f{message}");
            // Placeholders such as {message} and {timeLeft} are filled by plain string replacement
            // before colorize turns the & codes into formatting.
            defaultSettings.getMessages().put("restartKick", "&cWe are restarting, please rejoin.");
            defaultSettings.getMessages().put("restartCancelled", "&cThe proxy restart has been &lCANCELLED!");
            defaultSettings.getMessages().put("restartCountdown", "&cRestart in {timeLeft}...");

            // configure block-style output
            DumperOptions options = new DumperOptions();
            // Block style writes nested maps and lists one entry per line instead of inline braces
            // and brackets.
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            options.setPrettyFlow(true);

            Yaml yaml = new Yaml(options);
            // Try-with-resources closes and flushes the writer before the method goes on.
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                yaml.dump(defaultSettings, writer);
            }
            // The object just dumped also becomes the live settings, so nothing is re-read on
            // first start.
            this.settings = defaultSettings;
            logger.info("[Proxy-Utils] Created default settings.yml at proxyutils/settings.yml");
        } else {
            // load existing
            Yaml yaml = new Yaml(new Constructor(Settings.class));
            try (InputStream in = Files.newInputStream(configPath)) {
                // SnakeYAML returns null for an empty document, which the check below catches.
                this.settings = yaml.load(in);
                // Raised as IOException so onProxyInitialization logs it and skips registration.
                if (this.settings == null) {
                    throw new IOException("settings.yml is empty or malformed.");
                }
            }
            logger.info("[Proxy-Utils] Loaded settings.yml from proxyutils/settings.yml");
        }
    }

    // --- /announce ---
    private class AnnounceCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();

            // Only players are permission-checked; the console and any other non-player source
            // always pass.
            if (source instanceof Player player) {
                if (!player.hasPermission("proxyutils.announce")) {
                    player.sendMessage(colorize("&cYou do not have permission to use this command!"));
                    return;
                }
            }

            String[] args = invocation.arguments();
            // With no arguments the usage text is shown and nothing is broadcast.
            if (args.length == 0) {
                source.sendMessage(colorize("&cUsage: /announce <message>"));
                return;
            }

            // Join all args => raw message
            String joined = String.join(" ", args);
            // Use the "announce" message format
            String announceTemplate = settings.getMessages().getOrDefault("announce", "&a[Announcement] &f{message}");
            // Replace {message} with the actual text
            String announceMessage = announceTemplate.replace("{message}", joined);

            // Now colorize the final string
            Component message = colorize(announceMessage);

            // The arguments are joined with single spaces and put into the "announce" template, so
            // "server restarting soon" becomes "&a[Announcement] &fserver restarting soon".
            // Colorizing after the replacement means & codes typed by the sender are applied too.
            for (Player player : server.getAllPlayers()) {
                player.sendMessage(message);
            }

            // Sent even when no players are online; a player sender has also just received the
            // announcement itself.
            source.sendMessage(colorize("&aAnnouncement sent!"));
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            return Collections.emptyList();
        }
    }

    // --- /proxyrestart ---
    private class ProxyRestartCommand implements SimpleCommand {
        /**
         * Starts a countdown that broadcasts at configured remaining times, then disconnects every
         * player and shuts the proxy down.
         */
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            if (source instanceof Player p) {
                // check perms
                if (!p.hasPermission("proxyutils.proxyrestart")) {
                    p.sendMessage(colorize("&cYou do not have permission to use this command!"));
                    return;
                }
            }

            String[] args = invocation.arguments();
            int timeInSeconds;
            // No argument uses the configured default, one argument must parse as a positive
            // integer, and more than one shows usage. "0" and "abc" both end in the same error
            // message.
            if (args.length == 0) {
                // default to defaultRestartTime
                timeInSeconds = settings.getDefaultRestartTime();
            } else if (args.length == 1) {
                try {
                    timeInSeconds = Integer.parseInt(args[0]);
                    // Throwing here lets zero and negative values share the catch, and so the
                    // error message, of unparsable input.
                    if (timeInSeconds <= 0) {
                        throw new NumberFormatException("Time must be positive.");
                    }
                } catch (NumberFormatException e) {
                    source.sendMessage(colorize("&cPlease provide a valid positive number of seconds."));
                    return;
                }
            } else {
                source.sendMessage(colorize("&cUsage: /proxyrestart [timeInSeconds]"));
                return;
            }

            // If there's an existing restart countdown, cancel it
            if (restartTask != null) {
                restartTask.cancel();
                restartTask = null;
            }

            // The start message reports the full count before any tick runs.
            secondsLeft = timeInSeconds;
            source.sendMessage(colorize("&aProxy restart countdown started: " + secondsLeft + " seconds!"));
            // Cancelling cleared the previous set, so each countdown takes a new copy from
            // settings.
            activeBroadcastIntervals = new HashSet<>(settings.getBroadcastIntervals());

            Scheduler scheduler = server.getScheduler();
            // The task belongs to this plugin instance, first runs one second after scheduling and
            // then every second. With 3 seconds the ticks see 2, 1 and 0, and the proxy shuts down
            // on the third tick.
            restartTask = scheduler.buildTask(Main.this, () -> {
                        // Decrementing first means the starting value is never broadcast: a
                        // 600-second countdown first sees 599, so its first broadcast comes at
                        // 300.
                        secondsLeft--;
                        // If current time matches any broadcast interval, show countdown
                        if (activeBroadcastIntervals.contains(secondsLeft)) {
                            broadcastCountdown(secondsLeft);
                        }
                        // The task is cancelled and nulled first, so no further tick runs and
                        // /cancelproxyrestart reports nothing to cancel; then every player is
                        // kicked with the restartKick message and the proxy shuts down.
                        if (secondsLeft <= 0) {
                            // Time's up
                            restartTask.cancel();
                            restartTask = null;
                            for (Player player : server.getAllPlayers()) {
                                // The kick text is read again for each player but is the same each
                                // time.
                                String kickReason = settings.getMessages()
                                        .getOrDefault("restartKick", "&cWe are restarting, please rejoin.");
                                player.disconnect(colorize(kickReason));
                            }
                            // Runs only after the loop has disconnected every player.
                            server.shutdown();
                        }
                    })
                    .delay(1, TimeUnit.SECONDS)
                    .repeat(1, TimeUnit.SECONDS)
                    .schedule();
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            return Collections.emptyList();
        }
    }

    // --- /cancelproxyrestart ---
    private class CancelProxyRestartCommand implements SimpleCommand {
        /**
         * A null restartTask means no countdown was started, one was already cancelled, or the
         * final tick reached zero.
         */
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            if (source instanceof Player p) {
                // check perms
                if (!p.hasPermission("proxyutils.cancelproxyrestart")) {
                    p.sendMessage(colorize("&cYou do not have permission to use this command!"));
                    return;
                }
            }

            if (restartTask == null) {
                source.sendMessage(colorize("&cNo active restart countdown to cancel!"));
                return;
            }

            // Resets all countdown state, and the next /proxyrestart rebuilds the interval set.
            restartTask.cancel();
            restartTask = null;
            secondsLeft = 0;
            activeBroadcastIntervals.clear();

            String cancelMessage = settings.getMessages()
                    .getOrDefault("restartCancelled", "&cThe proxy restart has been &lCANCELLED!");
            // A player sender gets the message twice, once here and once through broadcastToAll; a
            // console sender gets it once.
            source.sendMessage(colorize(cancelMessage));
            broadcastToAll(cancelMessage);
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            return Collections.emptyList();
        }
    }

    // --- /server <serverName> ---
    private class ServerCommand implements SimpleCommand {
        /**
         * The live servers map from settings; keys are the names players type, values the proxy
         * server names.
         */
        private final Map<String, String> servers;

        public ServerCommand(Map<String, String> servers) {
            this.servers = servers;
        }

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            // Only players can be sent a connection request, so other sources are turned away
            // before the permission check.
            if (!(source instanceof Player player)) {
                source.sendMessage(colorize("&cOnly players can use this command."));
                return;
            }

            if (!player.hasPermission("proxyutils.server")) {
                player.sendMessage(colorize("&cYou do not have permission to use this command!"));
                return;
            }

            String[] args = invocation.arguments();
            // With no arguments the configured keys are listed instead of connecting.
            if (args.length == 0) {
                // If no arguments provided, list available servers
                if (servers.isEmpty()) {
                    player.sendMessage(colorize("&cNo servers are currently available."));
                    return;
                }
                // Keys come in HashMap iteration order, and each is followed by ", ". The map is
                // not empty here, so trimming two characters turns "lobby, smp, " into "lobby,
                // smp".
                StringBuilder serverList = new StringBuilder("&aAvailable Servers: ");
                for (String serverKey : servers.keySet()) {
                    serverList.append(serverKey).append(", ");
                }
                // Remove the last comma and space
                String list = serverList.substring(0, serverList.length() - 2);
                player.sendMessage(colorize(list));
                return;
            }

            if (args.length != 1) {
                player.sendMessage(colorize("&cUsage: /server <serverName>"));
                return;
            }

            // Lowercasing means only lowercase keys can match what the player types; "Lobby" is
            // looked up as "lobby".
            String target = args[0].toLowerCase();
            // The lowercased argument is a key of servers, which names the proxy server; a name that
            // is not a key is looked up among the proxy's own registered servers as is.
            server.getServer(servers.getOrDefault(target, target)).ifPresentOrElse(serverInfo -> {
                // The message names the typed key, not the proxy server it resolved to.
                player.sendMessage(colorize("&aConnecting to " + target + "..."));
                // The future that connect() returns is not inspected, so this reports only that a
                // connection is starting.
                player.createConnectionRequest(serverInfo).connect();
            }, () -> player.sendMessage(colorize("&cServer '" + target + "' not found!")));
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            String[] args = invocation.arguments();
            // With zero or one argument every configured key is offered, not filtered by what has
            // been typed.
            if (args.length == 0 || args.length == 1) {
                // Provide suggestions based on server names
                return new ArrayList<>(servers.keySet());
            }
            return Collections.emptyList();
        }
    }

    // --- Mapped Commands ---
    private class SpecificServerCommand implements SimpleCommand {
        /**
         * A key of servers, taken from a value in the commands map.
         */
        private final String serverName;

        public SpecificServerCommand(String serverName) {
            this.serverName = serverName;
        }

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            if (!(source instanceof Player player)) {
                source.sendMessage(colorize("&cOnly players can use this command."));
                return;
            }

            // Dynamic permission based on server name
            String permission = "proxyutils.server." + serverName;
            // The node is built per server, so the value "lobby" checks proxyutils.server.lobby,
            // separate from the proxyutils.server node that /server checks.
            if (!player.hasPermission(permission)) {
                player.sendMessage(colorize("&cYou do not have permission to use this command!"));
                return;
            }

            // serverName is used exactly as configured, without lowercasing, both for the
            // permission node and for the servers lookup; a name that is not a key is used as is.
            server.getServer(settings.getServers().getOrDefault(serverName, serverName)).ifPresentOrElse(serverInfo -> {
                // The servers map is read from settings on each run rather than held in a field.
                player.sendMessage(colorize("&aConnecting to " + serverName + "..."));
                player.createConnectionRequest(serverInfo).connect();
            }, () -> player.sendMessage(colorize("&cServer '" + serverName + "' not found!")));
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            // No tab-completion for specific server commands
            return Collections.emptyList();
        }
    }

    // --- /proxyplugins ---
    private class ProxyPluginsCommand implements SimpleCommand {
        /**
         * The folder passed in from Main, scanned anew on each run.
         */
        private final Path pluginsDirectory;

        public ProxyPluginsCommand(Path pluginsDirectory) {
            this.pluginsDirectory = pluginsDirectory;
        }

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            if (source instanceof Player player) {
                if (!player.hasPermission("proxyutils.proxyplugins")) {
                    player.sendMessage(colorize("&cYou do not have permission to use this command!"));
                    return;
                }
            }

            // Checked on each run, so a folder removed after startup gives this message instead of
            // an exception.
            if (!Files.exists(pluginsDirectory) || !Files.isDirectory(pluginsDirectory)) {
                source.sendMessage(colorize("&cPlugins directory does not exist or is not a directory."));
                return;
            }

            // Collect all JAR files in the plugins directory
            List<Path> pluginJars;
            // Files.list is not recursive, the try closes its stream, and the suffix test ignores
            // case, so "Tool.JAR" is included.
            try (Stream<Path> files = Files.list(pluginsDirectory)) {
                pluginJars = files
                        .filter(path -> path.toString().toLowerCase().endsWith(".jar"))
                        .collect(Collectors.toList());
            } catch (IOException e) {
                source.sendMessage(colorize("&cFailed to access the plugins directory."));
                logger.error("[Proxy-Utils] Error accessing plugins directory:", e);
                return;
            }

            // When the folder holds no JARs, nothing but this error is sent.
            if (pluginJars.isEmpty()) {
                source.sendMessage(colorize("&cNo plugin JAR files found in the plugins directory."));
                return;
            }

            // Collect names of currently loaded plugins
            Set<String> loadedPluginNames = server.getPluginManager().getPlugins().stream()
                    .map(plugin -> plugin.getDescription().getName().orElse("Unknown"))
                    .collect(Collectors.toSet());

            // Header
            source.sendMessage(colorize("&a&lProxy Plugins Status:"));

            // Iterate and compare
            for (Path jarPath : pluginJars) {
                // Each JAR is opened once per helper, three times in all. A JAR without a descriptor
                // is named after its file and listed as loaded.
                boolean hasDescriptor = hasDescriptor(jarPath);
                // Falls back to the file name without ".jar" when there is no descriptor or it
                // cannot be read.
                String pluginName = getPluginName(jarPath);
                // A missing or non-string version becomes the literal "Unknown", which the
                // branches below test for.
                String pluginVersion = getPluginVersion(jarPath).orElse("Unknown");

                // JARs without a velocity-plugin.json or plugin.yml are always treated as loaded
                boolean isLoaded = true;
                // Loaded names come from the descriptions of the plugins Velocity has loaded, with
                // a nameless one counted as "Unknown". The descriptor name must match one of them
                // exactly, including case.
                if (hasDescriptor) {
                    isLoaded = loadedPluginNames.contains(pluginName);
                }

                // For the plugin name
                String nameColor = isLoaded ? "&a" : "&c";
                // Color and status both come from isLoaded, so the name and the tag always agree.
                String status = isLoaded ? "&a[Loaded]" : "&c[Not Loaded]";

                // Build the display name
                String displayName = nameColor + capitalize(pluginName);

                // Build the entire line in one string, adding the version if loaded
                String pluginInfo;
                // The version is left out only for a loaded plugin with an unknown version; a
                // loaded "1.2.0" gives " - &aName 1.2.0 &a[Loaded]".
                if (isLoaded) {
                    if (!pluginVersion.equals("Unknown")) {
                        // e.g. " - Proxyutils 1.2.0 [Loaded]"
                        pluginInfo = String.format(" - %s %s %s", displayName, pluginVersion, status);
                    } else {
                        // e.g. " - Proxyutils [Loaded]"
                        pluginInfo = String.format(" - %s %s", displayName, status);
                    }
                } else {
                    // Not loaded, so the version is always shown
                    pluginInfo = String.format(" - %s %s %s", displayName, pluginVersion, status);
                }

                // Each JAR gets its own chat line, in the order Files.list returned them.
                source.sendMessage(colorize(pluginInfo));
            }
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            // Usually no tab-completion needed
            return Collections.emptyList();
        }

        /**
         * Checks if the JAR file contains a velocity-plugin.json or plugin.yml.
         */
        private boolean hasDescriptor(Path jarPath) {
            // A JAR that cannot be opened gives false here, which execute then counts as loaded.
            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                return getDescriptor(jarFile) != null;
            } catch (IOException e) {
                logger.warn("[Proxy-Utils] Failed to read " + jarPath.getFileName() + ": " + e.getMessage());
                return false;
            }
        }

        /**
         * Extracts the plugin name from the descriptor within the JAR file.
         */
        private String getPluginName(Path jarPath) {
            // replace removes every ".jar" in the name and matches case, so "Tool.JAR" is shown
            // whole.
            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                ZipEntry entry = getDescriptor(jarFile);
                if (entry == null) {
                    // If no descriptor, fallback to the file name minus .jar
                    return jarPath.getFileName().toString().replace(".jar", "");
                }
                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    Yaml yaml = new Yaml();
                    // The descriptor is read as a generic map; a name that is not a string, such
                    // as a number, gets a warning and the file-name fallback.
                    Map<String, Object> pluginData = yaml.load(inputStream);
                    Object nameObj = pluginData.get("name");
                    if (nameObj instanceof String name) {
                        return name;
                    } else {
                        logger.warn("[Proxy-Utils] 'name' field missing or not a string in plugin.yml of " + jarPath.getFileName());
                        return jarPath.getFileName().toString().replace(".jar", "");
                    }
                }
            } catch (IOException e) {
                logger.warn("[Proxy-Utils] Failed to read plugin.yml from " + jarPath.getFileName() + ": " + e.getMessage());
                return jarPath.getFileName().toString().replace(".jar", "");
            }
        }

        /**
         * Extracts the plugin version from the descriptor within the JAR file.
         *
         * @return An Optional containing the version string if found, otherwise Optional.empty().
         */
        private Optional<String> getPluginVersion(Path jarPath) {
            // Only string versions count: an unquoted YAML version such as 1.2 parses as a number,
            // so it gives Optional.empty() and shows as "Unknown".
            try (JarFile jarFile = new JarFile(jarPath.toFile())) {
                ZipEntry entry = getDescriptor(jarFile);
                if (entry == null) {
                    // No descriptor, so no version found
                    return Optional.empty();
                }
                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    Yaml yaml = new Yaml();
                    Map<String, Object> pluginData = yaml.load(inputStream);
                    Object versionObj = pluginData.get("version");
                    if (versionObj instanceof String version) {
                        return Optional.of(version);
                    } else {
                        return Optional.empty();
                    }
                }
            } catch (IOException e) {
                logger.warn("[Proxy-Utils] Failed to read plugin.yml from " + jarPath.getFileName() + ": " + e.getMessage());
                return Optional.empty();
            }
        }

        /**
         * Finds Velocity's velocity-plugin.json in the JAR file, else a plugin.yml. YAML also reads
         * the JSON one.
         */
        private ZipEntry getDescriptor(JarFile jarFile) {
            // When a JAR has both files, velocity-plugin.json is used.
            ZipEntry entry = jarFile.getEntry("velocity-plugin.json");
            return entry != null ? entry : jarFile.getEntry("plugin.yml");
        }

        /**
         * Capitalizes the first letter of a given string.
         */
        private String capitalize(String str) {
            // Only the first character changes, so "proxyutils" becomes "Proxyutils"; null and
            // empty strings are returned unchanged.
            if (str == null || str.isEmpty()) {
                return str;
            }
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        }
    }

    /**
     * Broadcasts the countdown to every player:
     * - If timeLeft >= 60 => chat message with minutes/seconds,
     *   e.g. "Restart in 1m 29s..." or "Restart in 5 minutes...".
     * - If timeLeft < 60 => chat message with seconds only.
     * Also shows a title to every player.
     */
    private void broadcastCountdown(int timeLeft) {
        // Broadcast the message
        String msg;
        // 89 gives "1m 29s...", 300 gives "5 minutes..." and 60 gives "1 minute..."; below 60 the
        // text always says "seconds", even for 1.
        if (timeLeft >= 60) {
            // Show in long format with minutes/seconds
            int minutes = timeLeft / 60;
            int seconds = timeLeft % 60;
            if (seconds == 0) {
                msg = "&cRestart in " + minutes + (minutes == 1 ? " minute..." : " minutes...");
            } else {
                msg = "&cRestart in " + minutes + "m " + seconds + "s...";
            }
        } else {
            // Under 1 min => keep the message short => "Restart in X seconds..."
            msg = "&cRestart in " + timeLeft + " seconds...";
        }

        // The chat line is fixed text and ignores the messages map; only the title uses the
        // restartCountdown template.
        broadcastToAll(msg);

        // Then show a Title with color codes
        if (activeBroadcastIntervals.contains(timeLeft)) {
            // The caller has already checked the same set, so from the tick this always holds. The
            // title fades in over 0.5 s, stays 2 s and fades out over 0.5 s, with {timeLeft}
            // filled by fancyTime, so 90 shows "1m 30s".
            for (Player player : server.getAllPlayers()) {
                // The main title text
                String titleText = settings.getMessages()
                        .getOrDefault("restartCountdown", "&cRestart in {timeLeft}...");

                // We replace {timeLeft} with the fancyTime
                titleText = titleText.replace("{timeLeft}", fancyTime(timeLeft));

                // Bold red subtitle "remaining..."
                Title title = Title.title(
                        colorize(titleText),
                        colorize("&c&lremaining..."),
                        Title.Times.of(Duration.ofMillis(500), Duration.ofSeconds(2), Duration.ofMillis(500))
                );
                // Each player gets the same title, rebuilt inside the loop.
                player.showTitle(title);
            }
        }
    }

    /**
     * Converts seconds => "1m 31s", "10s", etc.
     * (Used in the *title*, but the full chat broadcast is built above.)
     */
    private String fancyTime(int seconds) {
        // 0 gives "0s", 60 gives "1 minute", 125 gives "2m 5s" and 45 gives "45s".
        if (seconds == 0) {
            return "0s";
        }
        int min = seconds / 60;
        int sec = seconds % 60;
        if (min > 0 && sec == 0) {
            // e.g. exactly X minute(s)
            return (min == 1 ? "1 minute" : (min + " minutes"));
        } else if (min > 0) {
            // e.g. 1m 20s
            return min + "m " + sec + "s";
        } else {
            // under 60s => just show seconds
            return sec + "s";
        }
    }

    /**
     * Colorizes once and sends the same component to every online player.
     */
    private void broadcastToAll(String message) {
        Component component = colorize(message);
        for (Player player : server.getAllPlayers()) {
            player.sendMessage(component);
        }
    }

    /**
     * Converts a legacy color-coded string into an Adventure Component.
     * It uses the legacy ampersand (&) serializer.
     */
    private Component colorize(String input) {
        // Codes such as &a for color and &l for bold become formatting; text without codes comes
        // out plain.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(input);
    }

    /**
     * The contents of settings.yml: servers, commands and
     *  - defaultRestartTime
     *  - broadcastIntervals
     *  - messages
     */
    public static class Settings {
        /**
         * SnakeYAML fills these through the setters, and each initializer stays when its key is
         * missing from the file.
         */
        private Map<String, String> servers = new HashMap<>();
        private Map<String, String> commands = new HashMap<>();
        /**
         * Used when /proxyrestart has no argument; 600 seconds is ten minutes.
         */
        private int defaultRestartTime = 600; // e.g. 600 => 10 minutes
        /**
         * Remaining-second values that trigger a broadcast; the restart command copies them into a
         * set, so order and duplicates do not matter.
         */
        private List<Integer> broadcastIntervals = Arrays.asList(600, 300, 60, 50, 25, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
        private Map<String, String> messages = new HashMap<>();

        // Getters & Setters

        public Map<String, String> getServers() {
            // Returns the live map, which loadConfig fills through this getter when it builds the
            // defaults.
            return servers;
        }

        public void setServers(Map<String, String> servers) {
            this.servers = servers;
        }

        public Map<String, String> getCommands() {
            return commands;
        }

        public void setCommands(Map<String, String> commands) {
            this.commands = commands;
        }

        public int getDefaultRestartTime() {
            return defaultRestartTime;
        }

        public void setDefaultRestartTime(int defaultRestartTime) {
            this.defaultRestartTime = defaultRestartTime;
        }

        public List<Integer> getBroadcastIntervals() {
            return broadcastIntervals;
        }

        public void setBroadcastIntervals(List<Integer> broadcastIntervals) {
            this.broadcastIntervals = broadcastIntervals;
        }

        public Map<String, String> getMessages() {
            return messages;
        }

        public void setMessages(Map<String, String> messages) {
            this.messages = messages;
        }
    }
}
