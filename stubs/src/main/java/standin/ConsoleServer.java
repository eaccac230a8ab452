// Stand-in for the host server: a console that loads the plug-in and plays the server's part.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in named by the main entry of plugin.yml, gives it the commands that file
 * declares and enables it, then turns console lines into logins, chat, kicks, bans, quits and
 * commands, firing the matching events through its plugin manager; the online map and ban set back
 * both the server and its players.
 */
public class ConsoleServer implements Server {
    private final File dataFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> online = new ConcurrentSkipListMap<String, Player>();
    private final Set<String> banned = ConcurrentHashMap.<String>newKeySet();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            out.println("[console] " + ChatColor.stripColor(message));
        }
    };
    private JavaPlugin plugin;

    public ConsoleServer(File dataFolder, PrintStream out) {
        this.dataFolder = dataFolder;
        this.out = out;
    }

    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Bukkit.setServer(this);
        ClassLoader loader = getClass().getClassLoader();
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new FileNotFoundException("plugin.yml is not on the classpath");
            }
            description = new Yaml().load(in);
        }
        Map<String, Object> commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, dataFolder, commands == null ? Collections.<String>emptySet() : commands.keySet());
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        String verb = words[0];
        String name = words.length > 1 ? words[1] : "";
        Player player = online.get(name);
        String rest = String.join(" ", Arrays.copyOfRange(words, Math.min(2, words.length), words.length));
        if (verb.isEmpty()) {
            return;
        } else if (verb.startsWith("/")) {
            runCommand(console, words, 0);
        } else if (words.length == 1 && verb.equals("players")) {
            out.println("online (" + online.size() + "/" + getMaxPlayers() + "): " + String.join(", ", online.keySet()));
        } else if (words.length == 1 && verb.equals("stop")) {
            pluginManager.disablePlugin(plugin);
        } else if (words.length == 2 && verb.equals("login")) {
            if (player != null) {
                out.println(name + " is already online");
            } else if (banned.contains(name)) {
                out.println(name + " is banned");
                pluginManager.callEvent(new PlayerLoginEvent(new ConsolePlayer(name), PlayerLoginEvent.Result.KICK_BANNED));
            } else {
                player = new ConsolePlayer(name);
                online.put(name, player);
                out.println(name + " logged in");
                pluginManager.callEvent(new PlayerLoginEvent(player, PlayerLoginEvent.Result.ALLOWED));
            }
        } else if (words.length < 2 || !verb.matches("chat|kick|ban|quit|as")) {
            out.println("unknown line: " + line.trim());
        } else if (player == null) {
            out.println("no such player online: " + name);
        } else if (verb.equals("chat") && !rest.isEmpty()) {
            out.println("<" + name + "> " + rest);
            // The line is printed before the event, and nothing listeners do to the event is
            // applied afterwards, unlike Bukkit, where a cancelled chat is not shown.
            pluginManager.callEvent(new AsyncPlayerChatEvent(player, rest));
        } else if (verb.equals("as") && rest.startsWith("/")) {
            runCommand(player, words, 2);
        } else if (verb.matches("kick|ban|quit")) {
            if (verb.equals("ban")) {
                banned.add(name);
            }
            out.println(name + " left (" + verb + (rest.isEmpty() ? "" : ": " + rest) + ")");
            pluginManager.callEvent(verb.equals("quit") ? new PlayerQuitEvent(player) : new PlayerKickEvent(player));
            online.remove(name);
        } else {
            out.println("usage: " + verb + " <name> " + (verb.equals("as") ? "/<command> [args...]" : "<text...>"));
        }
    }

    private void runCommand(CommandSender sender, String[] words, int start) {
        String name = words[start].substring(1);
        PluginCommand command = plugin == null ? null : plugin.getCommand(name);
        if (command == null || !pluginManager.isPluginEnabled(plugin)) {
            out.println("unknown command: /" + name);
            return;
        }
        command.execute(sender, Arrays.copyOfRange(words, start + 1, words.length));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<Player>(online.values());
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, unlike Bukkit, which takes the limit from the server's settings.
        return 20;
    }

    @Override
    public void broadcastMessage(String message) {
        // Only printed to the console, unlike Bukkit, which also delivers the message to each
        // online player.
        out.println("[broadcast] " + ChatColor.stripColor(message));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    private class ConsolePlayer implements Player {
        private final String name;

        ConsolePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean isBanned() {
            return banned.contains(name);
        }
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "plugins/AdminBuddy"), System.out);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                e.printStackTrace(server.out);
            }
        }
        server.handle("stop");
        System.exit(0);
    }
}
