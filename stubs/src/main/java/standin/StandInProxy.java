// Stand-in for the Velocity proxy, which no reachable registry serves: it loads one plug-in through
// Guice, runs the lines typed at its console (commands, and players joining and typing), runs
// scheduled tasks on the real clock, and shuts down. It does only what Proxy-Utils calls.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandInProxy implements ProxyServer, CommandManager, Scheduler, PluginManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> serverNames;
    private final String pluginName;
    private final Object plugin;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final CommandSource console = message -> print("console", message);

    /**
     * Usage: StandInProxy PLUGINS_FOLDER PLUGIN_CLASS SERVER... , then console lines on standard input:
     * a command, "join NAME [PERMISSION...]", "as NAME LINE", "tab [as NAME] LINE" or "shutdown".
     */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(args[0]), Class.forName(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    proxy.console(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            proxy.shutdown();
        });
        // The proxy may shut itself down (a finished /proxyrestart) while this thread waits for input.
        input.setDaemon(true);
        input.start();
        proxy.stopped.await();
    }

    /** Loads the plug-in with its data folder PLUGINS/<plugin id> and starts it. */
    public StandInProxy(Path pluginsDirectory, Class<?> pluginClass, String... serverNames) {
        Plugin description = pluginClass.getAnnotation(Plugin.class);
        this.pluginName = description.name();
        this.serverNames = Set.of(serverNames);
        this.plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(description.name()));
            binder.bind(Path.class).annotatedWith(DataDirectory.class)
                    .toInstance(pluginsDirectory.resolve(description.id()));
        }).getInstance(pluginClass);
        fire(new ProxyInitializeEvent());
    }

    /** Runs one console line. */
    public void console(String line) {
        boolean tab = line.startsWith("tab ");
        if (tab) {
            line = line.substring(4);
        }
        CommandSource source = console;
        if (line.startsWith("as ")) {
            String[] parts = line.split(" ", 3);
            source = players.get(parts[1]);
            line = parts.length > 2 ? parts[2] : "";
        }
        // A trailing space starts a new, empty argument for tab completion.
        String[] words = tab ? line.split(" ", -1) : line.trim().split(" +");
        if (words[0].equals("join")) {
            players.put(words[1], new StandInPlayer(words[1], new HashSet<>(Arrays.asList(words).subList(2, words.length))));
            System.out.println(words[1] + " joined");
            return;
        }
        if (words[0].equals("shutdown")) {
            shutdown();
            return;
        }
        SimpleCommand command = commands.get(words[0].replaceFirst("^/", ""));
        if (command == null || source == null) {
            System.out.println("Unknown command or player: " + line);
            return;
        }
        Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (tab) {
            System.out.println("[tab] " + String.join(", ", command.suggest(invocation)));
        } else {
            command.execute(invocation);
        }
    }

    /** Waits until the proxy has shut down, at most the given time; true if it has. */
    public boolean awaitShutdown(long time, TimeUnit unit) throws InterruptedException {
        return stopped.await(time, unit);
    }

    @Override
    public synchronized void shutdown() {
        if (stopped.getCount() == 0) {
            return;
        }
        // Players stay connected here, whereas Velocity's own shutdown disconnects everyone
        // online.
        fire(new ProxyShutdownEvent());
        clock.shutdownNow();
        stopped.countDown();
    }

    private void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == event.getClass()) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void print(String receiver, Component message) {
        System.out.println("[" + receiver + "] " + text(message));
    }

    private static String text(Component message) {
        return LegacyComponentSerializer.legacyAmpersand().serialize(message);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias, command));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        // A copy, since players are kicked while the caller goes through them.
        return List.copyOf(players.values());
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        // Names must match exactly here, while Velocity looks servers up regardless of case. Each
        // call also builds a new Server, where Velocity returns the registered instance.
        return serverNames.contains(name) ? Optional.of(new Server(name)) : Optional.empty();
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private long delay;
            private long period;

            @Override
            public TaskBuilder delay(long time, TimeUnit timeUnit) {
                delay = timeUnit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit timeUnit) {
                period = timeUnit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                // A task that throws is reported and keeps its schedule, as on a real proxy.
                ScheduledFuture<?> future = clock.scheduleAtFixedRate(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }, delay, period, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<PluginContainer> getPlugins() {
        // Only the plug-in loaded here is listed, and its description gives nothing but the name
        // from its @Plugin annotation, unlike Velocity's full plug-in list and descriptions.
        return List.of(() -> () -> Optional.of(pluginName));
    }

    private record Server(String name) implements RegisteredServer {
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final Set<String> permissions;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void showTitle(Title title) {
            System.out.println("[" + name + " title] " + text(title.title()) + " / " + text(title.subtitle()));
        }

        @Override
        public void disconnect(Component reason) {
            players.remove(name);
            print(name + " kicked", reason);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
            // Connecting only prints a line, whereas Velocity moves the player to the server.
            return () -> System.out.println(name + " connected to " + ((Server) server).name());
        }
    }
}
