/*
 * Exercises the plug-in's console and player commands end to end, with the proxy holding the
 * servers lobby-server and smp-server. Before each test, standard output and error are both sent
 * into one buffer, so the plug-in's log lines and the proxy's printed messages end up in a single
 * text. start and type return whatever was printed since the last read, and lines splits that text
 * into its lines, so each assertion sees only the output of its own step. After each test the
 * proxy is shut down and the streams are put back. Every test must therefore call start, since
 * proxy is only set there.
 */
package org.mimefen.pumpin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/** Each test loads Main in the stand-in proxy, types console lines and reads what is printed and logged. */
class MainTest {

    /**
     * Colour codes stay in ampersand form because the proxy prints components through the legacy
     * ampersand serializer.
     */
    private static final String REFUSED = "&cYou do not have permission to use this command!";

    /**
     * JUnit gives each test a new empty folder, so every test starts with no settings file unless
     * it writes one itself; the tests expect the plug-in's files under proxyutils.
     */
    @TempDir
    Path plugins;

    /**
     * One sink for both streams, drained by read.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The real streams, restored in release.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private StandInProxy proxy;

    @BeforeEach
    void capture() {
        // autoFlush is true, so every println reaches the buffer at once and read never misses
        // buffered text.
        PrintStream both = new PrintStream(output, true);
        System.setOut(both);
        System.setErr(both);
    }

    @AfterEach
    void release() {
        // Shutting down first stops the scheduler thread, so no countdown from this test can print
        // into the next one.
        proxy.shutdown();
        System.setOut(out);
        System.setErr(err);
    }

    private String start() {
        // Building the proxy loads the plug-in and fires its initialise event before returning, so
        // load-time log lines such as a configuration error are in the returned text. getServer
        // knows only these two names; any other server named in the settings is reported as not
        // found.
        proxy = new StandInProxy(plugins, Main.class, "lobby-server", "smp-server");
        return read();
    }

    /**
     * Each line runs on the test thread, so command output is complete when read is called; only
     * scheduled ticks print later, from the proxy's clock thread.
     */
    private String type(String... lines) {
        for (String line : lines) {
            proxy.console(line);
        }
        return read();
    }

    /**
     * Empty output gives an empty list, which the equality checks rely on to prove nothing else
     * was printed.
     */
    private List<String> lines(String... lines) {
        return type(lines).lines().toList();
    }

    /**
     * Reading also empties the buffer, so a second read with nothing new in between gives "".
     */
    private String read() {
        String text = output.toString();
        output.reset();
        return text;
    }

    @Test
    void firstStartWritesDefaultsAndLaterStartReadsEdits() throws IOException {
        start();
        Path settings = plugins.resolve("proxyutils/settings.yml");
        String written = Files.readString(settings);
        assertTrue(written.contains("announce: '&a[Announcement] &f{message}'"), written);
        assertTrue(written.contains("/lobby: lobby"), written);
        // The first proxy is stopped by hand; start then replaces the field, and release shuts
        // down only the second proxy.
        proxy.shutdown();

        // Changing the announce format proves that the second start reads the existing file
        // instead of writing defaults again: "{message}" is replaced by the typed text "Hi".
        Files.writeString(settings, written.replace("&a[Announcement] &f{message}", "&e[News] {message}"));
        start();
        assertTrue(type("join Bob", "announce Hi").contains("[Bob] &e[News] Hi"));
    }

    @Test
    void emptySettingsRegisterNoCommand() throws IOException {
        Files.createDirectories(plugins.resolve("proxyutils"));
        // An empty file is expected to be logged as a load failure and to leave every command
        // unregistered, so announce falls through to the proxy's "Unknown command or player" line.
        Files.writeString(plugins.resolve("proxyutils/settings.yml"), "");
        assertTrue(start().contains("Failed to load configuration!"));
        assertTrue(type("announce Hi").contains("Unknown command"));
    }

    @Test
    void announceReachesEveryPlayer() {
        start();
        // The words after announce are joined again with single spaces, and the &b inside the
        // message is passed through unchanged.
        String printed = type("join Alice", "join Bob", "announce Hello &bworld");
        assertTrue(printed.contains("[Alice] &a[Announcement] &fHello &bworld"), printed);
        assertTrue(printed.contains("[Bob] &a[Announcement] &fHello &bworld"), printed);
        assertTrue(printed.contains("[console] &aAnnouncement sent!"), printed);
    }

    @Test
    void announceNeedsWordsAndThePermission() {
        start();
        // Words after the name are the player's permissions: Alice holds proxyutils.announce and
        // Bob holds none.
        type("join Alice proxyutils.announce", "join Bob");
        // The console gets the usage line, not a refusal, when no words follow.
        assertEquals(List.of("[console] &cUsage: /announce <message>"), lines("announce"));
        assertEquals(List.of("[Bob] " + REFUSED), lines("as Bob announce Hi"));
        assertTrue(type("as Alice announce Hi").contains("[Alice] &aAnnouncement sent!"));
    }

    @Test
    void restartCountsDownKicksAndShutsDown() throws InterruptedException {
        start();
        type("join Alice");
        // Typed through proxy.console rather than type, so the countdown output stays in the
        // buffer until the proxy has stopped.
        proxy.console("proxyrestart 2");
        // With 2 seconds there is one tick at 1 second left, then the kick and the shutdown; 5
        // seconds bounds the wait if the countdown never ends.
        assertTrue(proxy.awaitShutdown(5, TimeUnit.SECONDS));
        String printed = read();
        assertTrue(printed.contains("[console] &aProxy restart countdown started: 2 seconds!"), printed);
        assertTrue(printed.contains("[Alice] &cRestart in 1 seconds..."), printed);
        assertTrue(printed.contains("[Alice title] &cRestart in 1s... / &c&lremaining..."), printed);
        assertTrue(printed.contains("[Alice kicked] &cWe are restarting, please rejoin."), printed);
        assertTrue(printed.contains("Proxy is shutting down."), printed);
    }

    @Test
    void restartRefusesBadTimes() {
        start();
        String invalid = "[console] &cPlease provide a valid positive number of seconds.";
        // Zero and a non-number both get the invalid-seconds message, while two arguments get the
        // usage line.
        assertEquals(List.of(invalid, invalid, "[console] &cUsage: /proxyrestart [timeInSeconds]"),
                lines("proxyrestart 0", "proxyrestart x", "proxyrestart 1 2"));
    }

    @Test
    void cancelStopsTheDefaultCountdown() throws InterruptedException {
        start();
        type("join Alice");
        // With no argument the countdown is 600 seconds, far longer than the test, so only the
        // cancel can end it.
        assertTrue(type("proxyrestart").contains("countdown started: 600 seconds!"));
        String printed = type("cancelproxyrestart");
        assertTrue(printed.contains("[console] &cThe proxy restart has been &lCANCELLED!"), printed);
        assertTrue(printed.contains("[Alice] &cThe proxy restart has been &lCANCELLED!"), printed);
        // A countdown left running would tick again within a second.
        Thread.sleep(1500);
        // An empty buffer after 1.5 seconds shows that no tick ran after the cancel.
        assertEquals("", read());
        // A second cancel finds no countdown.
        assertEquals(List.of("[console] &cNo active restart countdown to cancel!"), lines("cancelproxyrestart"));
    }

    @Test
    void serverListsConnectsAndCompletes() {
        start();
        type("join Alice proxyutils.server");
        // With no argument, server lists the names from the settings, hub included, even though
        // the proxy has no such server.
        String list = type("as Alice server");
        assertTrue(list.startsWith("[Alice] &aAvailable Servers: ") && list.contains("lobby")
                && list.contains("smp") && list.contains("hub"), list);
        // srv is an alias, and the name SMP is still matched to smp-server.
        assertTrue(type("as Alice srv SMP").contains("Alice connected to smp-server"));
        // The trailing space gives the command one empty argument, for which all three names are
        // suggested.
        String suggested = type("tab as Alice server ");
        assertTrue(suggested.contains("lobby") && suggested.contains("smp") && suggested.contains("hub"), suggested);
    }

    @Test
    void serverRefusesUnknownNamesTheConsoleAndPlayersWithoutPermission() {
        start();
        type("join Alice proxyutils.server", "join Bob");
        // hub passes the name lookup but not the proxy's, which knows only lobby-server and
        // smp-server.
        assertEquals(List.of("[Alice] &cServer 'hub' not found!"), lines("as Alice server hub"));
        // The console is refused before any server name is looked at.
        assertEquals(List.of("[console] &cOnly players can use this command."), lines("server lobby"));
        assertEquals(List.of("[Bob] " + REFUSED), lines("as Bob server lobby"));
    }

    @Test
    void mappedCommandsNeedTheServersPermission() {
        start();
        // Per-server commands check proxyutils.server.<name>: Alice holds the lobby and hub ones
        // but not smp.
        type("join Alice proxyutils.server.lobby proxyutils.server.hub");
        // l is mapped to lobby and connects without a server argument.
        assertTrue(type("as Alice l").contains("Alice connected to lobby-server"));
        assertEquals(List.of("[Alice] " + REFUSED), lines("as Alice smp"));
        assertEquals(List.of("[Alice] &cServer 'hub' not found!"), lines("as Alice hub"));
    }

    @Test
    void proxyPluginsListsJarsAgainstLoadedPlugins() throws IOException {
        start();
        // The proxyutils folder already exists, but only jar files are counted.
        assertEquals(List.of("[console] &cNo plugin JAR files found in the plugins directory."), lines("proxyplugins"));
        // utils.jar declares the loaded plug-in's own name, so it is shown as loaded. The others
        // are expected to appear with a capitalised first letter: other becomes Other, and
        // bare.jar, which has no descriptor, is listed by its file name as Bare.
        jar("utils.jar", "plugin.yml", "name: Proxy-Utils\nversion: '1.2.0'\n");
        jar("other.jar", "plugin.yml", "name: other\nversion: '2.0'\n");
        jar("bare.jar", "README", "");
        // A velocity-plugin.json descriptor is read as well, giving the name Extra and the version
        // 3.1.
        jar("extra.jar", "velocity-plugin.json", "{\"id\":\"extra\",\"name\":\"Extra\",\"version\":\"3.1\"}");
        List<String> listed = lines("proxyplugins");
        assertEquals("[console] &a&lProxy Plugins Status:", listed.get(0));
        assertTrue(listed.containsAll(List.of("[console]  - &aProxy-Utils 1.2.0 [Loaded]",
                "[console]  - &cOther 2.0 [Not Loaded]", "[console]  - &aBare [Loaded]",
                "[console]  - &cExtra 3.1 [Not Loaded]")), listed.toString());
    }

    @Test
    void shutdownLogsItsLine() {
        start();
        // The shutdown line is handled by the proxy itself, which fires the shutdown event; the
        // plug-in's log line shows that it received the event.
        assertTrue(type("shutdown").contains("Proxy is shutting down."));
    }

    /**
     * Writes a one-entry jar straight into the plugins folder; the text is encoded with the
     * platform's default charset.
     */
    private void jar(String name, String entry, String text) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve(name)))) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.write(text.getBytes());
        }
    }
}
