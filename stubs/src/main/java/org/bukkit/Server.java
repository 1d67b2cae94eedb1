// Stand-in for the Minecraft server: loads plug-ins, holds the worlds and players, routes commands and fires
// events; its main method reads one host action a line from standard input and ticks 20 times a second.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private record Registered(JavaPlugin plugin, Command command) {}

    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> seen = new HashMap<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    /** Everything the players would see goes to out, one line each, colours stripped. */
    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
    }

    public synchronized void print(String line) {
        out.accept(ChatColor.stripColor(line));
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /**
     * Only an exact, case-insensitive name matches here, unlike Bukkit, whose getPlayer(String)
     * also returns an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return new OfflinePlayer(seen.get(id));
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    /**
     * A fixed 20 in this stub, unlike a real server, where the limit comes from its settings.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return online.size();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Creates the plug-in as plugin.yml says, registers its command labels and aliases, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsDir) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(loader, pluginsDir);
        plugin.getDescription().getCommands().forEach((name, settings) -> {
            Registered registered = new Registered(plugin, new Command(name));
            commands.put(name.toLowerCase(), registered);
            Object aliases = settings == null ? null : settings.get("aliases");
            List<Object> names = aliases instanceof List ? (List<Object>) aliases : aliases == null ? List.of() : List.of(aliases);
            names.forEach(alias -> commands.put(alias.toString().toLowerCase(), registered));
        });
        plugin.onEnable();
        print("Enabled " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        return plugin;
    }

    /** Fires the event and prints "cancelled" when a listener cancelled it; true when the action goes ahead. */
    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) print("cancelled");
        return !event.isCancelled();
    }

    public void kill(Player player) {
        PlayerDeathEvent event = new PlayerDeathEvent(player, player.getName() + " died");
        pluginManager.callEvent(event);
        print("[broadcast] " + event.getDeathMessage());
    }

    /** Runs one host action, as typed on the console (see README). */
    public void execute(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> quit(player(w[1]));
                case "setblock" -> change(block(worlds.get("world"), w, 1), Material.valueOf(w[4].toUpperCase()));
                case "mob" -> damage(player(w[2]), new EntityDamageByEntityEvent(new Entity(UUID.randomUUID()), player(w[2])));
                case "ignite" -> {
                    Block block = block(worlds.get("world"), w, 1);
                    if (fire(new BlockIgniteEvent(block))) change(block, Material.FIRE);
                }
                case "explode" -> explode(block(worlds.get("world"), w, 1));
                case "piston" -> piston(block(worlds.get("world"), w, 1), w.length > 4 && w[4].equals("pull"));
                default -> act(player(w[0]), w, line);
            }
        } catch (RuntimeException e) {
            print("bad line: " + line + " (" + e + ")");
        }
    }

    private void change(Block block, Material type) {
        block.setType(type);
        Location at = block.getLocation();
        print("[" + at.getWorld() + "] " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " is now " + type);
    }

    private Player player(String name) {
        Player player = getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static Block block(World world, String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** A player joins at 0 64 0 in world; the same name always has the same id, as on an offline-mode server. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (online.containsKey(id)) throw new IllegalArgumentException(name + " is online already");
        Player player = new Player(id, name, op, new Location(worlds.get("world"), 0, 64, 0));
        online.put(id, player);
        seen.put(id, name);
        // The join line is printed before the event and listeners cannot change it, unlike Bukkit,
        // where PlayerJoinEvent carries the join message that is sent after the listeners have
        // run.
        print("[broadcast] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        // The leave line is fixed here, unlike Bukkit, where PlayerQuitEvent carries the quit
        // message that listeners may change or clear.
        print("[broadcast] " + player.getName() + " left the game");
    }

    private void act(Player player, String[] w, String line) {
        String rest = line.trim().substring(w[0].length()).trim();
        if (rest.startsWith("/")) {
            dispatch(player, rest.substring(1));
            return;
        }
        switch (w[1]) {
            case "chat" -> {
                String message = rest.substring(4).trim();
                // Fired on the console thread inside the tick here, whereas a real server usually
                // fires AsyncPlayerChatEvent off the main thread; the line printed uses the typed
                // message, so changes that listeners make to the event's message or format do not
                // show, unlike on a real server.
                if (fire(new AsyncPlayerChatEvent(player, message))) print("<" + player.getName() + "> " + message);
            }
            case "move" -> move(player, Arrays.copyOfRange(w, 2, w.length));
            case "die" -> player.setHealth(0);
            case "break" -> {
                Block block = block(player.getWorld(), w, 2);
                if (fire(new BlockBreakEvent(block, player))) change(block, Material.AIR);
            }
            case "place" -> {
                Block block = block(player.getWorld(), w, 2);
                Material type = Material.valueOf(w[5].toUpperCase());
                if (fire(new BlockPlaceEvent(block, player))) change(block, type);
            }
            case "hit" -> damage(player(w[2]), new EntityDamageByEntityEvent(player, player(w[2])));
            case "burn" -> damage(player, new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FIRE));
            case "hunger" -> {
                if (fire(new FoodLevelChangeEvent(player))) print("[" + player.getName() + "] hungry");
            }
            default -> throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    /** Routes "LABEL ARGS" by the labels and aliases of plugin.yml, with the label as typed. */
    public void dispatch(Player player, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Registered registered = commands.get(words[0].toLowerCase());
        if (registered == null) {
            player.sendMessage("Unknown command");
            return;
        }
        // The boolean that onCommand returns is dropped here, whereas Bukkit sends the command's
        // usage text from plugin.yml when it returns false.
        registered.plugin().onCommand(player, registered.command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** X Y Z, then YAW PITCH and WORLD if given; what is not given stays as it was. */
    private void move(Player player, String[] args) {
        Location from = player.getLocation();
        float yaw = from.getYaw();
        float pitch = from.getPitch();
        int next = 3;
        if (args.length >= 5 && args[3].matches("-?[\\d.]+")) {
            yaw = Float.parseFloat(args[3]);
            pitch = Float.parseFloat(args[4]);
            next = 5;
        }
        World world = args.length > next ? worlds.get(args[next]) : from.getWorld();
        if (world == null) throw new IllegalArgumentException("no world " + args[next]);
        Location to = new Location(world, Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]), yaw, pitch);
        if (fire(new PlayerMoveEvent(player, from, to))) player.setLocation(to);
    }

    private void damage(Player victim, EntityDamageEvent event) {
        if (fire(event)) print("[" + victim.getName() + "] hurt");
    }

    /** The blocks within 2 of the centre that are not air; those left in the list are destroyed. */
    private void explode(Block centre) {
        Location at = centre.getLocation();
        List<Block> blocks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Block block = at.getWorld().getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    if (x * x + y * y + z * z <= 4 && block.getType() != Material.AIR) blocks.add(block);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(new Entity(UUID.randomUUID()), at, blocks);
        if (!fire(event)) return;
        event.blockList().forEach(block -> block.setType(Material.AIR));
        print("explosion destroyed " + event.blockList().size() + " blocks");
    }

    /** Extending pushes the block one step east; pulling draws it one step west. */
    private void piston(Block block, boolean pull) {
        Event event = pull ? new BlockPistonRetractEvent(block, List.of(block)) : new BlockPistonExtendEvent(block, List.of(block));
        if (!fire(event)) return;
        block.getRelative(pull ? BlockFace.WEST : BlockFace.EAST).setType(block.getType());
        block.setType(Material.AIR);
        print("piston moved the block");
    }

    /** Loads each jar in plugins/, then runs the console: one host action a line, between ticks of 50 ms. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out::println);
        File pluginsDir = new File("plugins");
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), pluginsDir);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        long resumeAt = 0;
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            synchronized (server) {
                server.scheduler.tick();
                while (System.currentTimeMillis() >= resumeAt && !lines.isEmpty()) {
                    String line = lines.poll().trim();
                    if (echo) System.out.println("> " + line);
                    if (line.equals("stop")) System.exit(0);
                    if (!line.startsWith("wait ")) server.execute(line);
                    else if (line.substring(5).matches("\\d+(\\.\\d+)?")) resumeAt = System.currentTimeMillis() + (long) (Double.parseDouble(line.substring(5)) * 1000);
                }
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }
}
