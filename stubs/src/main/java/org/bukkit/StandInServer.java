// RenteNo's stand-in for the Paper server API.
package org.bukkit;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

// The runnable server: its one main thread runs every console line and scheduler task.
public class StandInServer {
    private final File folder;
    private final ClassLoader loader;
    private final PrintStream out;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final ExecutorService main = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, queue, r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final Server server;
    private JavaPlugin plugin;

    public StandInServer(File folder, ClassLoader pluginLoader, PrintStream out) {
        this.folder = folder;
        this.loader = pluginLoader;
        this.out = out;
        // Scheduled tasks all run in order on the one main thread; the lambda ignores its first
        // argument.
        server = new Server(out, (p, task) -> main.execute(guard(task)));
        Bukkit.server = server;
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace(out);
            }
        };
    }

    // Runs the task on the main thread, then waits until no task is queued there.
    private void runAndWait(Runnable task) {
        main.execute(guard(task));
        try {
            // The check itself runs on the main thread. It therefore sees an empty queue only
            // after every earlier task has run, including tasks that those tasks queued.
            while (!main.submit(queue::isEmpty).get()) {
                // tasks were queued meanwhile: wait for them too
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void enable() {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile d = new PluginDescriptionFile(in);
            plugin = (JavaPlugin) loader.loadClass(d.getMain()).getDeclaredConstructor().newInstance();
            plugin.initStandIn(server, d, new File(folder, "plugins/" + d.getName()), loader);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        Bukkit.server = server;
        server.pluginManager = new PluginManager();
        server.plugin = plugin;
        runAndWait(plugin::onEnable);
    }

    public void disable() {
        runAndWait(plugin::onDisable);
        server.plugin = null;
        server.pluginManager = new PluginManager();
    }

    public void execute(String line) { runAndWait(() -> handle(line)); }

    private void handle(String line) {
        String[] a = line.trim().split(" +");
        if (a[0].equals("login") && a.length > 1) {
            UUID id = a.length > 2 ? UUID.fromString(a[2]) : Server.offlineId(a[1]);
            Player player = new Player(a[1], id);
            boolean listed = server.whitelist.stream()
                    .anyMatch(p -> id.equals(p.getUniqueId()) || a[1].equalsIgnoreCase(p.getName()));
            // Only the whitelist sets the starting result; unlike a real server, no ban or
            // player-limit check runs here.
            PlayerLoginEvent event = new PlayerLoginEvent(player,
                    server.whitelistOn && !listed ? Result.KICK_WHITELIST : Result.ALLOWED);
            server.pluginManager.callEvent(event);
            out.println("login " + a[1] + ": " + event.getResult());
            // Nothing here removes a player again; there is no quit.
            if (event.getResult() == Result.ALLOWED) server.players.put(a[1].toLowerCase(), player);
        } else if (a[0].equals("tab") && a.length > 1) {
            String[] t = line.stripLeading().substring(4).split(" ", -1);
            JavaPlugin pl = server.plugin;
            PluginCommand cmd = pl == null ? null : pl.getCommand(t[0]);
            out.println(cmd != null && cmd.getExecutor() instanceof TabCompleter c
                    ? c.onTabComplete(server.console, cmd, t[0], Arrays.copyOfRange(t, 1, t.length)) : List.of());
        } else if (!server.dispatchCommand(server.console, line)) {
            out.println("Unknown command");
        }
    }

    public Server getServer() { return server; }
    public JavaPlugin getPlugin() { return plugin; }
    public void shutdown() { main.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        URL[] jar = {new File(args[0]).toURI().toURL()};
        StandInServer s = new StandInServer(new File("").getAbsoluteFile(),
                new URLClassLoader(jar, StandInServer.class.getClassLoader()), System.out);
        s.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) s.execute(line);
        }
        s.disable();
        s.shutdown();
        System.exit(0);
    }
}
