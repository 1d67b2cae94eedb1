/*
 * Runs a Bukkit server plugin in which each player can set one home marked by a randomly patterned
 * banner, and teams share their owner's home. Breaking another player's home banner starts a timed
 * raid that can drop diamonds. Hitting another player tags both players for combat, and leaving
 * the server while tagged kills the player and locks their teleports. A shop location anchors a
 * safe zone, an AFK detector works from position and head rotation, and admins can start a
 * countdown that exposes one random home. All state lives in UUID-keyed maps shared by command
 * handling, event handlers and repeating scheduler tasks. A subset of that state is rewritten to
 * data.yml after most changes, and most entry points return early while the plugin lock flag is
 * set.
 */
package com.garberia.homebase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Banner;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class HomeBasePlugin extends JavaPlugin implements Listener {

    /**
     * Home position per owner UUID. For a team, only the owner has an entry here, and members
     * teleport to the owner's entry.
     */
    private final Map<UUID, Location> homes = new HashMap<>();
    /**
     * Display name of each home, defaulting to "Home" when set without arguments.
     */
    private final Map<UUID, String> homeNames = new HashMap<>();
    /**
     * Epoch milliseconds when each home was set. Raid loot uses it to tell bases younger than 24
     * hours apart, and the info commands use it to show age.
     */
    private final Map<UUID, Long> homeSetTime = new HashMap<>();
    /**
     * Count of times a base was exposed by a leak event or successfully raided. Each count adds 3
     * diamonds to the loot of a base at least a day old.
     */
    private final Map<UUID, Integer> homeLeaks = new HashMap<>();
    /**
     * Epoch-millisecond expiry of each player's combat tag. While the expiry is in the future,
     * teleports are refused and quitting counts as combat logging.
     */
    private final Map<UUID, Long> combatCooldown = new HashMap<>();
    /**
     * Expiry of the teleport lock given for combat logging. It is checked before every other
     * teleport condition.
     */
    private final Map<UUID, Long> tpLockPenalty = new HashMap<>();
    /**
     * Expiry of the cooldown that starts after each completed teleport, set from tp-cooldown
     * seconds.
     */
    private final Map<UUID, Long> tpCooldown = new HashMap<>();
    /**
     * Expiry of the 30-minute wait before a player may set a home again. It starts after sethome,
     * delhome or an admin banner removal, and operators skip the check.
     */
    private final Map<UUID, Long> setHomeCooldown = new HashMap<>();
    /**
     * Number of combat-log offences per player, which selects a 15, 30 or 45 minute teleport lock.
     * It is not written to data.yml.
     */
    private final Map<UUID, Integer> combatLogCount = new HashMap<>();
    /**
     * Block position of each owner's home banner. getBannerOwner scans these values to map a
     * broken or exploded block back to its owner.
     */
    private final Map<UUID, Location> bannerLocations = new HashMap<>();
    /**
     * Epoch-millisecond end of raid immunity for a base. It is set after a failed raid or on the
     * first home after a successful one.
     */
    private final Map<UUID, Long> raidImmunity = new HashMap<>();
    /**
     * At most one unread message per player. A later put replaces an earlier unread message, and
     * onJoin delivers and removes it.
     */
    private final Map<UUID, String> offlineNotifications = new HashMap<>();
    /**
     * Owners whose base was successfully raided. Their next sethome grants immunity and removes
     * them from this set.
     */
    private final Set<UUID> pendingImmunity = new HashSet<>();
    /**
     * Running raids keyed by the defending owner's UUID, so a base can have at most one raid at a
     * time.
     */
    private final Map<UUID, ActiveRaid> activeRaids = new HashMap<>();
    /**
     * Online milliseconds from finished sessions. onQuit adds each session to it, and sethome
     * resets it, so raid loot counts only time played since the base was set.
     */
    private final Map<UUID, Long> playerOnlineTime = new HashMap<>();
    /**
     * Start of each player's current session, added to the stored total when a session ends or
     * when loot is priced.
     */
    private final Map<UUID, Long> playerSessionStart = new HashMap<>();

    /**
     * Last moment each player moved or turned, from which the AFK checker measures idle seconds.
     */
    private final Map<UUID, Long> afkTimer = new HashMap<>();
    /**
     * Block position last seen by the AFK checker. Only a change of block counts as movement.
     */
    private final Map<UUID, Location> lastLocation = new HashMap<>();
    private final Map<UUID, Float> lastYaw = new HashMap<>();
    private final Map<UUID, Float> lastPitch = new HashMap<>();
    /**
     * Players currently flagged AFK. They cannot be damaged, and their list and nametag names
     * carry an [AFK] prefix.
     */
    private final Set<UUID> afkPlayers = new HashSet<>();

    /**
     * Players inside the shop radius, updated only by onMove. The HUD, damage, hunger and block
     * handlers read it.
     */
    private final Set<UUID> inSafeZone = new HashSet<>();
    /**
     * Decides whether "Entering combat mode" has already been sent. The real gate for teleporting
     * and combat logging is combatCooldown.
     */
    private final Set<UUID> inCombat = new HashSet<>();
    /**
     * Every player ever seen joining, persisted so a returning player gets the "Welcome back"
     * greeting.
     */
    private final Set<UUID> knownPlayers = new HashSet<>();

    /**
     * Teams keyed by lowercase name. Every lookup through playerTeam must use that same lowercase
     * key.
     */
    private final Map<String, TeamData> teams = new HashMap<>();
    /**
     * Maps the owner and every member to the lowercase key of their team in teams.
     */
    private final Map<UUID, String> playerTeam = new HashMap<>();
    /**
     * One open invite per invitee holding the lowercase team key. A newer invite overwrites an
     * older one.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>();

    /**
     * Shop block and centre of the safe zone. Its banner is kept out of bannerLocations and is
     * recognised by isShopLocation instead.
     */
    private Location shopLocation = null;
    /**
     * True while a leak countdown runs. sethome and delhome refuse changes during it, and the HUD
     * shows a warning.
     */
    private boolean protocolLeakActive = false;
    /**
     * Admin kill switch checked at the top of every handler, the HUD task and every command except
     * lock and unlock.
     */
    private boolean pluginLocked = false;
    /**
     * Read from base-raids at enable, then overridden by any value saved in data.yml. When false,
     * breaking a banner never starts a raid.
     */
    private boolean raidsEnabled = true;
    /**
     * Blocks non-operator /home and /shop, both in onCommand and again in handleTeleport, and is
     * saved across restarts.
     */
    private boolean tpLocked = false;
    /**
     * Boss bar reused by every leak countdown. It is created in onEnable, and players are added
     * when /leakbase starts.
     */
    private BossBar leakBar;
    private long startTime;

    /**
     * State of one running raid. The per-second raid task decrements timeLeft, and raiders shrinks
     * as raiders quit or die.
     */
    public static class ActiveRaid {
        public UUID defenderOwner;
        /**
         * Raiders who were online when the raid started. An empty set ends the raid as a failure
         * in onQuit or onDeath.
         */
        public Set<UUID> raiders = new HashSet<>();
        public BossBar raidBar;
        public int timeLeft;
        public Location baseLocation;

        public ActiveRaid(UUID defenderOwner, Location baseLocation, int timeSeconds) {
            this.defenderOwner = defenderOwner;
            this.baseLocation = baseLocation;
            this.timeLeft = timeSeconds;
        }
    }

    /**
     * One team record. The owner is held apart from members, so the owner never appears in the
     * members list.
     */
    public static class TeamData {
        public String name;
        public UUID owner;
        public List<UUID> members = new ArrayList<>();
        public long createdTime;
        /**
         * Starts as true for new teams and defaults to true when loading. When false, onHit
         * cancels hits between players on this team.
         */
        public boolean friendlyFire = true;

        public TeamData(String name, UUID owner) {
            this.name = name;
            this.owner = owner;
            this.createdTime = System.currentTimeMillis();
        }

        /**
         * Builds a fresh list with the owner first followed by the members, so callers may iterate
         * it while the team changes.
         */
        public List<UUID> getAllMembers() {
            List<UUID> all = new ArrayList<>();
            all.add(owner);
            all.addAll(members);
            return all;
        }
    }

    /**
     * Returns null when the player has no team mapping or when the mapped key has no team in
     * teams.
     */
    private TeamData getPlayerTeamData(UUID id) {
        String teamName = playerTeam.get(id);
        if (teamName == null) return null;
        return teams.get(teamName);
    }

    /**
     * Checks only the membership map, so it also answers true for owners.
     */
    private boolean isOnTeam(UUID id) {
        return playerTeam.containsKey(id);
    }

    private boolean isTeamOwner(UUID id) {
        TeamData t = getPlayerTeamData(id);
        return t != null && t.owner.equals(id);
    }

    /**
     * Delivers to online members directly and queues for offline ones in offlineNotifications,
     * where a message queued earlier for the same member is overwritten. Passing exclude skips one
     * UUID, usually the player who caused the event.
     */
    private void notifyTeamMembers(TeamData team, String message, UUID exclude) {
        for (UUID memberId : team.getAllMembers()) {
            if (exclude != null && memberId.equals(exclude)) continue;
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(message);
            } else {
                offlineNotifications.put(memberId, message);
            }
        }
    }

    /**
     * A defender counts as online when the owner or any team member is online. The online raid
     * mode uses this to forbid raids while the whole defending side is away.
     */
    private boolean isDefenderOnline(UUID ownerUUID) {
        if (Bukkit.getPlayer(ownerUUID) != null) return true;
        if (isOnTeam(ownerUUID)) {
            TeamData team = getPlayerTeamData(ownerUUID);
            for (UUID memberId : team.getAllMembers()) {
                if (Bukkit.getPlayer(memberId) != null) return true;
            }
        }
        return false;
    }

    /**
     * Clears only the member-to-team mapping and any open invite. Callers remove the UUID from
     * TeamData.members themselves when they need to.
     */
    private void removePlayerFromTeam(UUID memberId) {
        playerTeam.remove(memberId);
        pendingInvites.remove(memberId);
    }

    /**
     * Escapes backslashes first, so the backslashes added for quotes and newlines are not doubled
     * again. For example, a"b becomes a\"b and a line break becomes \n.
     */
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /**
     * Sends nothing unless the webhook is enabled and a usable URL is configured. Config values
     * are read on the calling thread, and only the HTTP request runs on an async scheduler thread.
     */
    private void sendToDiscord(String message) {
        if (!getConfig().getBoolean("discord-webhook-enabled", false)) return;

        String webhookUrl = getConfig().getString("discord-webhook-url", "");
        if (webhookUrl.isEmpty() || webhookUrl.equals("https://discord.com/api/webhooks/your/webhook/url")) return;

        String username = getConfig().getString("discord-webhook-username", "HomeBase");
        // Ampersand codes are first turned into section-sign codes and then stripped, so messages
        // using either color style reach the webhook as plain text.
        final String cleanMessage = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', message));

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(webhookUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);

                    // Builds the JSON body by hand, so both fields go through escapeJson to keep
                    // quotes and newlines from breaking the payload.
                    String json = "{\"username\":\"" + escapeJson(username) + "\",\"content\":\"" + escapeJson(cleanMessage) + "\"}";

                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(json.getBytes(StandardCharsets.UTF_8));
                    }

                    // Reading the response code makes the connection send the request and wait for
                    // a reply. Every exception, including non-2xx replies, is ignored.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception ignored) {}
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Sends the message to everyone in game and forwards the same text to the webhook.
     */
    private void broadcastAndDiscord(String message) {
        Bukkit.broadcastMessage(message);
        sendToDiscord(message);
    }

    /**
     * Turns the block at the location into a white banner and adds 2 to 4 layers, since nextInt(3)
     * yields 0 to 2. Each layer picks its color and pattern type independently at random.
     */
    private void placeBanner(Location loc) {
        loc.getBlock().setType(Material.WHITE_BANNER);
        if (loc.getBlock().getState() instanceof Banner) {
            Banner banner = (Banner) loc.getBlock().getState();
            List<Pattern> patterns = new ArrayList<>();
            DyeColor[] colors = DyeColor.values();
            PatternType[] types = PatternType.values();
            Random rand = new Random();
            int count = 2 + rand.nextInt(3);
            for (int i = 0; i < count; i++) {
                patterns.add(new Pattern(colors[rand.nextInt(colors.length)], types[rand.nextInt(types.length)]));
            }
            banner.setPatterns(patterns);
            // Changes to a block state stay local until update() writes them back to the world.
            banner.update();
        }
    }

    /**
     * Clears the block only if it is still some kind of banner, so a null location or a block that
     * was replaced since is left alone.
     */
    private void removeBanner(Location loc) {
        if (loc != null && loc.getBlock().getType().toString().contains("BANNER")) {
            loc.getBlock().setType(Material.AIR);
        }
    }

    /**
     * Scans every stored banner and compares world and block coordinates, so sub-block offsets do
     * not matter. It returns the first owner that matches, or null.
     */
    private UUID getBannerOwner(Location loc) {
        for (Map.Entry<UUID, Location> entry : bannerLocations.entrySet()) {
            Location bl = entry.getValue();
            if (bl.getWorld() != null && bl.getWorld().equals(loc.getWorld())
                    && bl.getBlockX() == loc.getBlockX()
                    && bl.getBlockY() == loc.getBlockY()
                    && bl.getBlockZ() == loc.getBlockZ()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Compares block coordinates only and does not check the world. A block at the same X, Y and Z
     * in another world therefore also matches.
     */
    private boolean isShopLocation(Location loc) {
        return shopLocation != null
                && loc.getBlockX() == shopLocation.getBlockX()
                && loc.getBlockY() == shopLocation.getBlockY()
                && loc.getBlockZ() == shopLocation.getBlockZ();
    }

    /**
     * True when the block directly above is a home banner or the shop banner, because removing the
     * block underneath would pop the banner.
     */
    private boolean isAnyBannerSupportBlock(Location loc) {
        Block above = loc.getBlock().getRelative(BlockFace.UP);
        if (above.getType().toString().contains("BANNER")) {
            if (getBannerOwner(above.getLocation()) != null) return true;
            if (isShopLocation(above.getLocation())) return true;
        }
        return false;
    }

    /**
     * Forbids homes within radius plus buffer of the shop, which is 50 plus 100 = 150 blocks by
     * default. It returns false when no shop is set or when the location is in another world.
     */
    private boolean isInSafeZoneBuffer(Location loc) {
        if (shopLocation == null) return false;
        if (!loc.getWorld().equals(shopLocation.getWorld())) return false;
        double dist = loc.distance(shopLocation);
        int radius = getConfig().getInt("safe-zone-radius", 50);
        int buffer = getConfig().getInt("safe-zone-home-buffer", 100);
        return dist <= radius + buffer;
    }

    /**
     * Collects the raiders, shows a boss bar to both sides, tags the raiders for combat, announces
     * the raid, and starts a one-second task that ends the raid through endRaid.
     */
    private void startRaid(Player raider, UUID defenderOwner) {
        Location baseLoc = bannerLocations.get(defenderOwner);
        String defenderName = Bukkit.getOfflinePlayer(defenderOwner).getName();
        String baseName = homeNames.getOrDefault(defenderOwner, "Home");
        // The config is in minutes, so the default of 5 gives 300 seconds.
        int raidSeconds = getConfig().getInt("raid-timer-minutes", 5) * 60;

        ActiveRaid raid = new ActiveRaid(defenderOwner, baseLoc, raidSeconds);

        // A raider on a team brings along every teammate online at that moment, including the
        // raider, wherever they stand. A raider with no team raids alone.
        if (isOnTeam(raider.getUniqueId())) {
            TeamData raiderTeam = getPlayerTeamData(raider.getUniqueId());
            for (UUID memberId : raiderTeam.getAllMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    raid.raiders.add(memberId);
                }
            }
        } else {
            raid.raiders.add(raider.getUniqueId());
        }

        BossBar bar = Bukkit.createBossBar("§c§lRAID IN PROGRESS: §f" + baseName + " §8| §f" + raidSeconds + "s", BarColor.RED, BarStyle.SOLID);
        for (UUID raiderId : raid.raiders) {
            Player r = Bukkit.getPlayer(raiderId);
            if (r != null) bar.addPlayer(r);
        }
        // The defending side sees the bar only if online now. Defenders who join later are not
        // added.
        if (isOnTeam(defenderOwner)) {
            TeamData defTeam = getPlayerTeamData(defenderOwner);
            for (UUID memberId : defTeam.getAllMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) bar.addPlayer(member);
            }
        } else {
            Player defender = Bukkit.getPlayer(defenderOwner);
            if (defender != null) bar.addPlayer(defender);
        }
        raid.raidBar = bar;
        activeRaids.put(defenderOwner, raid);

        // The combat tag covers the full timer plus 30 seconds. With 300 seconds the expiry is
        // 330,000 ms ahead, so raiders cannot teleport away or log out safely until 5m30s have
        // passed.
        long exp = System.currentTimeMillis() + raidSeconds * 1000L + 30000;
        for (UUID raiderId : raid.raiders) {
            combatCooldown.put(raiderId, exp);
            inCombat.add(raiderId);
            Player r = Bukkit.getPlayer(raiderId);
            if (r != null) r.sendMessage("§c[RAID] §fYou are now locked in combat for the duration of the raid!");
        }

        broadcastAndDiscord("§c§l[RAID] §fRaid begun! §f" + raider.getName() + " §7is raiding §f" + (defenderName != null ? defenderName : "Unknown") + "§7's base §f" + baseName + "§7!");

        if (isOnTeam(defenderOwner)) {
            notifyTeamMembers(getPlayerTeamData(defenderOwner), "§c§l[RAID] §fYour base is being raided! Defend it!", null);
        } else {
            Player defender = Bukkit.getPlayer(defenderOwner);
            if (defender != null) {
                defender.sendMessage("§c§l[RAID] §fYour base is being raided! Defend it!");
            } else {
                offlineNotifications.put(defenderOwner, "§c§l[RAID] §fYour base was raided while you were offline!");
            }
        }

        // Runs immediately and then every 20 ticks, about once a second. It stops itself once
        // endRaid has removed the raid from activeRaids.
        new BukkitRunnable() {
            @Override
            public void run() {
                ActiveRaid r = activeRaids.get(defenderOwner);
                if (r == null) {
                    cancel();
                    return;
                }

                // The raid fails as soon as a tick finds no remaining raider online, in the base's
                // world and within 50 blocks of the banner.
                boolean anyInRadius = false;
                for (UUID raiderId : new HashSet<>(r.raiders)) {
                    Player rp = Bukkit.getPlayer(raiderId);
                    if (rp != null && rp.getWorld().equals(r.baseLocation.getWorld()) && rp.getLocation().distance(r.baseLocation) <= 50) {
                        anyInRadius = true;
                        break;
                    }
                }

                if (!anyInRadius) {
                    endRaid(defenderOwner, false, "§c§l[RAID] §fAll raiders left the area. Raid failed! The base has been granted 3 hours of immunity.");
                    cancel();
                    return;
                }

                // timeLeft is checked before it is decremented, so a 300-second raid succeeds on
                // the 301st run, about 300 seconds after starting.
                if (r.timeLeft <= 0) {
                    endRaid(defenderOwner, true, null);
                    cancel();
                    return;
                }

                // The denominator is reread from config on every tick, not taken from the value
                // used to build the raid, so the progress is capped at full after a reload shortens
                // the timer.
                r.raidBar.setProgress(Math.min(1.0, (double) r.timeLeft / (getConfig().getInt("raid-timer-minutes", 5) * 60)));
                r.raidBar.setTitle("§c§lRAID IN PROGRESS: §f" + baseName + " §8| §f" + r.timeLeft + "s");
                r.timeLeft--;
            }
        }.runTaskTimer(this, 0, 20);
    }

    /**
     * Removing the raid first makes a second call a no-op and lets the raid task cancel itself on
     * its next tick. success pays out loot and deletes the base, while failure grants immunity.
     */
    private void endRaid(UUID defenderOwner, boolean success, String failMessage) {
        ActiveRaid raid = activeRaids.remove(defenderOwner);
        if (raid == null) return;
        raid.raidBar.removeAll();

        if (success) {
            String defenderName = Bukkit.getOfflinePlayer(defenderOwner).getName();
            String baseName = homeNames.getOrDefault(defenderOwner, "Home");

            // A missing set time counts as age zero, which yields the minimum of 3 diamonds.
            long baseAge = System.currentTimeMillis() - homeSetTime.getOrDefault(defenderOwner, System.currentTimeMillis());
            int diamonds;

            // Bases younger than 24 hours pay a flat 3. Older bases pay 10 plus whole hours played
            // by the owner and each member, plus 3 per leak, capped at 30. For example, 5 h and 4
            // h played with one leak give 10 + 5 + 4 + 3 = 22.
            if (baseAge < 86400000L) {
                diamonds = 3;
            } else {
                diamonds = 10;
                long ownerOnlineMs = playerOnlineTime.getOrDefault(defenderOwner, 0L);
                if (playerSessionStart.containsKey(defenderOwner)) {
                    ownerOnlineMs += System.currentTimeMillis() - playerSessionStart.get(defenderOwner);
                }
                diamonds += (int) (ownerOnlineMs / 3600000L);

                if (isOnTeam(defenderOwner)) {
                    TeamData defTeam = getPlayerTeamData(defenderOwner);
                    for (UUID memberId : defTeam.members) {
                        long memberOnlineMs = playerOnlineTime.getOrDefault(memberId, 0L);
                        if (playerSessionStart.containsKey(memberId)) {
                            memberOnlineMs += System.currentTimeMillis() - playerSessionStart.get(memberId);
                        }
                        diamonds += (int) (memberOnlineMs / 3600000L);
                    }
                }

                diamonds += homeLeaks.getOrDefault(defenderOwner, 0) * 3;
                diamonds = Math.min(diamonds, 30);
            }

            // Only raiders standing within 50 blocks of the banner at the moment of success share
            // the loot.
            List<UUID> raidersInRadius = new ArrayList<>();
            for (UUID raiderId : raid.raiders) {
                Player r = Bukkit.getPlayer(raiderId);
                if (r != null && r.getWorld().equals(raid.baseLocation.getWorld()) && r.getLocation().distance(raid.baseLocation) <= 50) {
                    raidersInRadius.add(raiderId);
                }
            }

            // Integer division drops the remainder. For example, 22 diamonds among 3 raiders gives
            // 7 each, and 1 diamond is not handed out. With nobody in range, everyone gets 0.
            int diamondsEach = raidersInRadius.isEmpty() ? 0 : diamonds / raidersInRadius.size();
            for (UUID raiderId : raid.raiders) {
                Player r = Bukkit.getPlayer(raiderId);
                if (raidersInRadius.contains(raiderId) && r != null && diamondsEach > 0) {
                    r.getWorld().dropItemNaturally(r.getLocation(), new ItemStack(Material.DIAMOND, diamondsEach));
                    r.sendMessage("§a[RAID] §fRaid successful! You received §e" + diamondsEach + " diamonds§f!");
                } else if (r != null) {
                    r.sendMessage("§a[RAID] §fRaid successful! You were not in the radius so received no diamonds.");
                }
                // Only the combat-message flag is cleared here. The combat tag itself keeps
                // running until its 30-second tail expires.
                inCombat.remove(raiderId);
            }

            // Wipes the defender's base and online totals but keeps and increments the leak count.
            // Marking the owner for pending immunity makes the next sethome protected.
            removeBanner(bannerLocations.get(defenderOwner));
            bannerLocations.remove(defenderOwner);
            homes.remove(defenderOwner);
            homeNames.remove(defenderOwner);
            homeSetTime.remove(defenderOwner);
            raidImmunity.remove(defenderOwner);
            playerOnlineTime.remove(defenderOwner);
            playerSessionStart.remove(defenderOwner);
            homeLeaks.put(defenderOwner, homeLeaks.getOrDefault(defenderOwner, 0) + 1);
            pendingImmunity.add(defenderOwner);

            // The announcement shows the whole pool, not the per-raider amount actually dropped.
            broadcastAndDiscord("§c§l[RAID] §f" + (defenderName != null ? defenderName : "Unknown") + "§7's base §f" + baseName + " §7has been successfully raided! §eLoot: §f" + diamonds + " diamonds split between " + raidersInRadius.size() + " raiders.");

            String raidMsg = "§c[RAID] §fYour base §f" + baseName + " §chas been raided! Set a new base to rebuild. Your next base will have 3 hours of raid immunity.";
            if (isOnTeam(defenderOwner)) {
                notifyTeamMembers(getPlayerTeamData(defenderOwner), raidMsg, null);
            } else {
                Player defender = Bukkit.getPlayer(defenderOwner);
                if (defender != null) {
                    defender.sendMessage(raidMsg);
                } else {
                    offlineNotifications.put(defenderOwner, raidMsg);
                }
            }
            saveData();
        } else {
            // Immunity length is configured in minutes, and the default of 180 gives 10,800,000
            // ms.
            long immunityDuration = getConfig().getLong("raid-immunity-duration", 180) * 60 * 1000L;
            raidImmunity.put(defenderOwner, System.currentTimeMillis() + immunityDuration);
            saveData();

            for (UUID raiderId : raid.raiders) {
                Player r = Bukkit.getPlayer(raiderId);
                if (r != null) r.sendMessage("§c[RAID] §fRaid failed!");
                inCombat.remove(raiderId);
            }

            broadcastAndDiscord(failMessage);

            String defMsg = "§a[RAID] §fThe raid on your base has been repelled! Your base has 3 hours of immunity.";
            if (isOnTeam(defenderOwner)) {
                notifyTeamMembers(getPlayerTeamData(defenderOwner), defMsg, null);
            } else {
                Player defender = Bukkit.getPlayer(defenderOwner);
                if (defender != null) {
                    defender.sendMessage(defMsg);
                } else {
                    offlineNotifications.put(defenderOwner, defMsg);
                }
            }
        }
    }

    /**
     * Copies the default config first, so getConfig and loadData's fallback for raids-enabled can
     * see defaults. The event listener is registered before the data is loaded, and the leak bar
     * is created last.
     */
    @Override
    public void onEnable() {
        startTime = System.currentTimeMillis();
        saveDefaultConfig();
        raidsEnabled = getConfig().getBoolean("base-raids", true);
        Bukkit.getPluginManager().registerEvents(this, this);
        loadData();
        startHUD();
        startAFKChecker();
        leakBar = Bukkit.createBossBar("§4§lBASE LOCATION LEAK", BarColor.RED, BarStyle.SOLID);
    }

    /**
     * Reads the enable flag and timeout once, so a later /hbreload does not change them. Every
     * second it compares each player with the last recorded block and head angles, then flags or
     * clears AFK.
     */
    private void startAFKChecker() {
        if (!getConfig().getBoolean("afk-enabled", true)) return;
        int timeoutSeconds = getConfig().getInt("afk-timeout", 300);

        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    UUID id = p.getUniqueId();
                    Location loc = p.getLocation();
                    float yaw = loc.getYaw();
                    float pitch = loc.getPitch();

                    Location last = lastLocation.get(id);
                    Float prevYaw = lastYaw.get(id);
                    Float prevPitch = lastPitch.get(id);

                    // The first sighting of a player only records a baseline, so nobody can turn
                    // AFK on the tick they are first seen.
                    if (last == null) {
                        lastLocation.put(id, loc.clone());
                        lastYaw.put(id, yaw);
                        lastPitch.put(id, pitch);
                        afkTimer.put(id, System.currentTimeMillis());
                        continue;
                    }

                    boolean moved = !(last.getBlockX() == loc.getBlockX() &&
                            last.getBlockY() == loc.getBlockY() &&
                            last.getBlockZ() == loc.getBlockZ());
                    // Turning the head more than 1 degree in yaw or pitch also counts as activity,
                    // so a player looking around without walking stays active.
                    boolean rotated = prevYaw != null && prevPitch != null &&
                            (Math.abs(prevYaw - yaw) > 1f || Math.abs(prevPitch - pitch) > 1f);

                    if (moved || rotated) {
                        lastLocation.put(id, loc.clone());
                        lastYaw.put(id, yaw);
                        lastPitch.put(id, pitch);
                        afkTimer.put(id, System.currentTimeMillis());
                        if (afkPlayers.contains(id)) {
                            afkPlayers.remove(id);
                            p.setPlayerListName(p.getName());
                            p.setCustomName(p.getName());
                            p.setCustomNameVisible(true);
                            broadcastAndDiscord("§7[AFK] §f" + p.getName() + " is no longer AFK.");
                        }
                    } else {
                        // Idle time is measured in whole seconds. With the default 300, a player
                        // still in the same block with the same view for five minutes is flagged
                        // once, and the contains check prevents repeat broadcasts.
                        long idle = (System.currentTimeMillis() - afkTimer.getOrDefault(id, System.currentTimeMillis())) / 1000;
                        if (idle >= timeoutSeconds && !afkPlayers.contains(id)) {
                            afkPlayers.add(id);
                            p.setPlayerListName("§7[AFK] §f" + p.getName());
                            p.setCustomName("§7[AFK] §f" + p.getName());
                            p.setCustomNameVisible(true);
                            broadcastAndDiscord("§7[AFK] §f" + p.getName() + " is now AFK.");
                        }
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    /**
     * Every 10 ticks, half a second, it builds one action-bar line per player from whichever
     * status segments apply, joined by grey bars. Nothing is sent when no segment applies.
     */
    private void startHUD() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (pluginLocked) return;

                int minY = getConfig().getInt("min-tp-height", 50);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    UUID id = p.getUniqueId();
                    long now = System.currentTimeMillis();
                    String hudMsg = "";

                    if (protocolLeakActive) hudMsg = "§4§l[BASE LEAK ACTIVE]";
                    if (tpLocked && !p.isOp()) hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§c[TP LOCKED]";
                    // Scans every active raid on each pass, matching the player as a raider or as
                    // the defending owner.
                    if (activeRaids.values().stream().anyMatch(r -> r.raiders.contains(id) || r.defenderOwner.equals(id)))
                        hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§c§l[RAID ACTIVE]";
                    if (afkPlayers.contains(id)) hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§7[AFK]";
                    if (inSafeZone.contains(id)) hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§a[SAFE ZONE]";

                    // Inside the safe zone the combat timer is hidden but keeps running. Operators
                    // never see it.
                    if (combatCooldown.getOrDefault(id, 0L) > now && !inSafeZone.contains(id) && !p.isOp()) {
                        long rem = combatCooldown.get(id) - now;
                        // Splits remaining milliseconds into minutes and seconds. For example,
                        // 95,000 ms shows as 1m 35s.
                        long m = rem / 60000;
                        long s = (rem / 1000) % 60;
                        hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§cCOMBAT: " + m + "m " + s + "s";
                    }

                    if (tpLockPenalty.getOrDefault(id, 0L) > now && !p.isOp()) {
                        long rem = tpLockPenalty.get(id) - now;
                        long m = rem / 60000;
                        long s = (rem / 1000) % 60;
                        hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§4COMBAT LOGGED: " + m + "m " + s + "s";
                    }

                    if (tpCooldown.getOrDefault(id, 0L) > now && !p.isOp()) {
                        long rem = tpCooldown.get(id) - now;
                        long m = rem / 60000;
                        long s = (rem / 1000) % 60;
                        hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§eTP COOLDOWN: " + m + "m " + s + "s";
                    }

                    if (!p.isOp() && p.getLocation().getY() < minY) {
                        hudMsg += (hudMsg.isEmpty() ? "" : " §8| ") + "§4TOO LOW: MIN Y " + minY;
                    }

                    if (!hudMsg.isEmpty()) {
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.translateAlternateColorCodes('&', hudMsg)));
                    }
                }
            }
        }.runTaskTimer(this, 10, 10);
    }

    /**
     * Dispatches on the typed label lowercased, so aliases reach the same branch. Non-player
     * senders and unknown commands are silently accepted by returning true.
     */
    @Override
    public boolean onCommand(CommandSender s, Command c, String label, String[] args) {
        if (!(s instanceof Player p)) return true;
        UUID id = p.getUniqueId();
        String cmd = label.toLowerCase();

        // The lock and unlock branches come before the lock gate, so a locked plugin can still be
        // unlocked.
        if (cmd.equals("pluginlock")) {
            if (!p.hasPermission("homebase.lockdown")) {
                p.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
            if (pluginLocked) {
                p.sendMessage("§c[HOMEBASE] Plugin is already locked.");
                return true;
            }
            pluginLocked = true;
            broadcastAndDiscord("§4§l[HOMEBASE] §cThe plugin has been locked by an administrator. All functions are disabled.");
            p.sendMessage("§a[HOMEBASE] Plugin locked.");
            return true;
        }

        if (cmd.equals("pluginunlock")) {
            if (!p.hasPermission("homebase.lockdown")) {
                p.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
            if (!pluginLocked) {
                p.sendMessage("§c[HOMEBASE] Plugin is not currently locked.");
                return true;
            }
            pluginLocked = false;
            broadcastAndDiscord("§a§l[HOMEBASE] §fThe plugin has been unlocked by an administrator. All functions restored.");
            p.sendMessage("§a[HOMEBASE] Plugin unlocked.");
            return true;
        }

        if (pluginLocked) {
            p.sendMessage("§c[HOMEBASE] The plugin is currently locked by an administrator.");
            return true;
        }

        // Operator-only branches check isOp in the condition. A non-operator falls through every
        // branch and gets no reply.
        if (cmd.equals("tplock") && p.isOp()) {
            if (tpLocked) {
                p.sendMessage("§cTeleportation is already locked.");
                return true;
            }
            tpLocked = true;
            broadcastAndDiscord("§c§l[LOCKDOWN] §fTeleportation has been locked by an administrator.");
            return true;
        }

        if (cmd.equals("tpunlock") && p.isOp()) {
            if (!tpLocked) {
                p.sendMessage("§cTeleportation is not locked.");
                return true;
            }
            tpLocked = false;
            broadcastAndDiscord("§a§l[LOCKDOWN] §fTeleportation has been unlocked by an administrator.");
            return true;
        }

        // Team chat reaches only online team members. The webhook copy drops color codes and adds
        // the team name.
        if (cmd.equals("hbteam")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (args.length == 0) {
                p.sendMessage("§cUsage: /hbteam <message>");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            String message = String.join(" ", args);
            String formatted = "§b[TEAM CHAT] §f" + p.getName() + ": §7" + message;
            for (UUID memberId : team.getAllMembers()) {
                Player member = Bukkit.getPlayer(memberId);
                if (member != null && member.isOnline()) {
                    member.sendMessage(formatted);
                }
            }
            sendToDiscord("[TEAM CHAT] [" + team.name + "] " + p.getName() + ": " + message);
            return true;
        }

        if (cmd.equals("createteam")) {
            if (args.length == 0) {
                p.sendMessage("§cUsage: /createteam <name>");
                return true;
            }
            if (isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are already on a team.");
                return true;
            }
            // Multi-word names are joined with spaces. The stored display name keeps its case,
            // while lookup keys are lowercased, so "Red" and "red" collide.
            String teamName = String.join(" ", args);
            if (teams.containsKey(teamName.toLowerCase())) {
                p.sendMessage("§c[TEAM] §fA team with that name already exists.");
                return true;
            }
            TeamData team = new TeamData(teamName, id);
            teams.put(teamName.toLowerCase(), team);
            playerTeam.put(id, teamName.toLowerCase());
            // The owner's existing home becomes the team base as it is, with no relocation.
            if (homes.containsKey(id)) {
                p.sendMessage("§a[TEAM] §fTeam §f" + teamName + " §acreated! Your existing home is now the team territory.");
                notifyTeamMembers(team, "§a[BASE] §fTeam base has been set: §f" + homeNames.getOrDefault(id, "Home") + " §7" + homes.get(id).getBlockX() + ", " + homes.get(id).getBlockY() + ", " + homes.get(id).getBlockZ(), id);
            } else {
                p.sendMessage("§a[TEAM] §fTeam §f" + teamName + " §acreated! Set your home to establish team territory.");
            }
            sendToDiscord("[TEAM] " + p.getName() + " created team: " + teamName);
            saveData();
            return true;
        }

        if (cmd.equals("delteam")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (!isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can delete the team.");
                return true;
            }
            // Iterates a copy of the members list. Each member loses the team mapping and gets a
            // notice now or on next join. The owner's home is kept as a personal base.
            TeamData team = getPlayerTeamData(id);
            for (UUID memberId : new ArrayList<>(team.members)) {
                removePlayerFromTeam(memberId);
                Player member = Bukkit.getPlayer(memberId);
                if (member != null) {
                    member.sendMessage("§c[TEAM] §fThe team §f" + team.name + " §chas been disbanded by the owner.");
                } else {
                    offlineNotifications.put(memberId, "§c[TEAM] §fThe team §f" + team.name + " §chas been disbanded. You can now set your own home.");
                }
            }
            playerTeam.remove(id);
            teams.remove(team.name.toLowerCase());
            p.sendMessage("§a[TEAM] §fTeam §f" + team.name + " §adisbanded. Your territory remains as your personal home.");
            sendToDiscord("[TEAM] " + p.getName() + " disbanded team: " + team.name);
            saveData();
            return true;
        }

        if (cmd.equals("teaminvite")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (!isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can invite players.");
                return true;
            }
            if (args.length == 0) {
                p.sendMessage("§cUsage: /teaminvite <player>");
                return true;
            }
            // Bukkit.getPlayer matches by name among online players, so only online targets can be
            // invited.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                p.sendMessage("§cPlayer not found or not online.");
                return true;
            }
            if (isOnTeam(target.getUniqueId())) {
                p.sendMessage("§c[TEAM] §f" + target.getName() + " is already on a team.");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            // Only the lowercase key is stored, so if the team is disbanded before acceptance,
            // inviteaccept reports that it no longer exists.
            pendingInvites.put(target.getUniqueId(), team.name.toLowerCase());
            target.sendMessage("§a[TEAM] §fYou have been invited to join §f" + team.name + " §aby §f" + p.getName() + "§a. Type §f/inviteaccept §ato join.");
            p.sendMessage("§a[TEAM] §fInvite sent to §f" + target.getName() + "§a.");
            return true;
        }

        if (cmd.equals("inviteaccept")) {
            if (!pendingInvites.containsKey(id)) {
                p.sendMessage("§c[TEAM] §fYou have no pending invite.");
                return true;
            }
            if (isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are already on a team.");
                return true;
            }
            String teamName = pendingInvites.get(id);
            TeamData team = teams.get(teamName);
            if (team == null) {
                p.sendMessage("§c[TEAM] §fThat team no longer exists.");
                pendingInvites.remove(id);
                return true;
            }
            // A joining player gives up any personal home, including its banner and leak count,
            // because a team shares only the owner's home.
            if (homes.containsKey(id)) {
                removeBanner(bannerLocations.get(id));
                bannerLocations.remove(id);
                homes.remove(id);
                homeNames.remove(id);
                homeSetTime.remove(id);
                homeLeaks.remove(id);
                p.sendMessage("§c[BASE] §fYour personal home has been removed as you have joined a team.");
            }
            team.members.add(id);
            playerTeam.put(id, teamName);
            pendingInvites.remove(id);
            p.sendMessage("§a[TEAM] §fYou have joined §f" + team.name + "§a!");
            notifyTeamMembers(team, "§a[TEAM] §f" + p.getName() + " §ahas joined the team!", id);
            sendToDiscord("[TEAM] " + p.getName() + " joined team: " + team.name);
            saveData();
            return true;
        }

        if (cmd.equals("teamleave")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            // The owner cannot leave, because removing the owner would leave a team with no owner.
            // Disbanding is the only exit for the owner.
            if (isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fYou are the team owner. Use /delteam to disband the team.");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            team.members.remove(id);
            removePlayerFromTeam(id);
            p.sendMessage("§a[TEAM] §fYou have left §f" + team.name + "§a. You can now set your own home.");
            notifyTeamMembers(team, "§c[TEAM] §f" + p.getName() + " §chas left the team.", id);
            sendToDiscord("[TEAM] " + p.getName() + " left team: " + team.name);
            saveData();
            return true;
        }

        if (cmd.equals("teamkick")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (!isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can kick members.");
                return true;
            }
            if (args.length == 0) {
                p.sendMessage("§cUsage: /teamkick <player>");
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                p.sendMessage("§cPlayer not found or not online.");
                return true;
            }
            if (!isOnTeam(target.getUniqueId())) {
                p.sendMessage("§c[TEAM] §f" + target.getName() + " is not on a team.");
                return true;
            }
            TeamData targetTeam = getPlayerTeamData(target.getUniqueId());
            TeamData ownerTeam = getPlayerTeamData(id);
            // Teams are compared by display name ignoring case, matching the lowercase keys used
            // in teams.
            if (!targetTeam.name.equalsIgnoreCase(ownerTeam.name)) {
                p.sendMessage("§c[TEAM] §f" + target.getName() + " is not on your team.");
                return true;
            }
            // An owner naming themselves already passes the same-team check, so this guard is what
            // stops them from kicking themselves.
            if (target.getUniqueId().equals(id)) {
                p.sendMessage("§c[TEAM] §fYou cannot kick yourself.");
                return true;
            }
            ownerTeam.members.remove(target.getUniqueId());
            removePlayerFromTeam(target.getUniqueId());
            target.sendMessage("§c[TEAM] §fYou have been kicked from §f" + ownerTeam.name + "§c. You can now set your own home.");
            notifyTeamMembers(ownerTeam, "§c[TEAM] §f" + target.getName() + " §chas been kicked from the team.", target.getUniqueId());
            p.sendMessage("§a[TEAM] §fKicked §f" + target.getName() + " §afrom the team.");
            sendToDiscord("[TEAM] " + target.getName() + " was kicked from team: " + ownerTeam.name + " by " + p.getName());
            saveData();
            return true;
        }

        if (cmd.equals("teaminfo")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            String ownerName = Bukkit.getOfflinePlayer(team.owner).getName();
            List<String> memberNames = new ArrayList<>();
            for (UUID memberId : team.members) {
                String memberName = Bukkit.getOfflinePlayer(memberId).getName();
                memberNames.add(memberName != null ? memberName : "Unknown");
            }
            // Splits team age into days, hours and minutes. For example, 90,061,000 ms is 1 day,
            // 25 % 24 = 1 hour and 1501 % 60 = 1 minute.
            long diff = System.currentTimeMillis() - team.createdTime;
            long days = diff / 86400000;
            long hours = (diff / 3600000) % 24;
            long minutes = (diff / 60000) % 60;
            String territory = "Not set";
            String territoryCoords = "Not set";
            String territoryAge = "N/A";
            String immunityStr = "§cNone";
            String statusStr = "§cNo territory";
            // Territory details come from the owner's home, since members never hold their own
            // entry in homes.
            if (homes.containsKey(team.owner)) {
                territory = homeNames.getOrDefault(team.owner, "Home");
                Location loc = homes.get(team.owner);
                territoryCoords = loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ();
                long setTime = homeSetTime.getOrDefault(team.owner, System.currentTimeMillis());
                long ageDiff = System.currentTimeMillis() - setTime;
                long ageDays = ageDiff / 86400000;
                long ageHours = (ageDiff / 3600000) % 24;
                territoryAge = ageDays + "d " + ageHours + "h";
                long immunityRem = raidImmunity.getOrDefault(team.owner, 0L) - System.currentTimeMillis();
                if (immunityRem > 0) {
                    immunityStr = "§a" + (immunityRem / 3600000) + "h " + ((immunityRem / 60000) % 60) + "m remaining";
                    statusStr = "§aImmune";
                } else {
                    // Without immunity, the status only reflects the global raid switch. It does
                    // not consider raid-mode or whether defenders are online.
                    statusStr = raidsEnabled ? "§cRaidable" : "§eRaids Off";
                }
            }
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§b§l    T E A M I N F O  §8— §7" + team.name);
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§8> §eTeam Owner: §f" + (ownerName != null ? ownerName : "Unknown"));
            p.sendMessage("§8> §eMembers: §f" + (memberNames.isEmpty() ? "None" : String.join(", ", memberNames)));
            // Adds one for the owner, who is not in the members list.
            p.sendMessage("§8> §eTeam Size: §f" + (team.members.size() + 1));
            p.sendMessage("§8> §eCreated: §f" + days + "d " + hours + "h " + minutes + "m ago");
            p.sendMessage("§8> §eFriendly Fire: " + (team.friendlyFire ? "§aOn" : "§cOff"));
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§8> §eTerritory: §f" + territory);
            p.sendMessage("§8> §eTerritory Coords: §f" + territoryCoords);
            p.sendMessage("§8> §eTerritory Age: §f" + territoryAge);
            p.sendMessage("§8> §eRaid Immunity: " + immunityStr);
            p.sendMessage("§8> §eTerritory Status: " + statusStr);
            p.sendMessage("§0§m                                        ");
            return true;
        }

        if (cmd.equals("friendlyfireon")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (!isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can change friendly fire settings.");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            if (team.friendlyFire) {
                p.sendMessage("§c[TEAM] §fFriendly fire is already enabled.");
                return true;
            }
            team.friendlyFire = true;
            notifyTeamMembers(team, "§a[TEAM] §fFriendly fire has been enabled by the team owner.", null);
            saveData();
            return true;
        }

        if (cmd.equals("friendlyfireoff")) {
            if (!isOnTeam(id)) {
                p.sendMessage("§c[TEAM] §fYou are not on a team.");
                return true;
            }
            if (!isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can change friendly fire settings.");
                return true;
            }
            TeamData team = getPlayerTeamData(id);
            if (!team.friendlyFire) {
                p.sendMessage("§c[TEAM] §fFriendly fire is already disabled.");
                return true;
            }
            team.friendlyFire = false;
            notifyTeamMembers(team, "§c[TEAM] §fFriendly fire has been disabled by the team owner.", null);
            saveData();
            return true;
        }

        if (cmd.equals("serverinfo")) {
            List<String> admins = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.isOp()) admins.add(online.getName());
            }
            long diff = System.currentTimeMillis() - startTime;
            // Uptime hours are not wrapped into days, so 26 hours shows as 26h.
            String uptime = (diff / 3600000) + "h " + ((diff / 60000) % 60) + "m " + ((diff / 1000) % 60) + "s";
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§b§l    H O M E B A S E  §8v§7" + getDescription().getVersion());
            p.sendMessage("§8             Developed by §fHomeBase Team");
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§8> §eAdmins Online: §f" + (admins.isEmpty() ? "None" : String.join(", ", admins)));
            p.sendMessage("§8> §ePlayers Online: §f" + Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers());
            p.sendMessage("§8> §eServer Uptime: §f" + uptime);
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§7Type §f/home §7to return to your base.");
            p.sendMessage("§7Type §f/shop §7to visit the shop.");
            p.sendMessage("§0§m                                        ");
            return true;
        }

        // Without arguments it reports on the sender. Operators may name another online player. A
        // team member with no home of their own gets the "does not have a home" reply.
        if (cmd.equals("homeinfo")) {
            UUID target = id;
            String targetName = p.getName();
            if (args.length > 0) {
                if (!p.isOp()) {
                    p.sendMessage("§cYou do not have permission to view other players home info.");
                    return true;
                }
                Player targetPlayer = Bukkit.getPlayer(args[0]);
                if (targetPlayer == null) {
                    p.sendMessage("§cPlayer not found or not online.");
                    return true;
                }
                target = targetPlayer.getUniqueId();
                targetName = targetPlayer.getName();
            }
            if (!homes.containsKey(target)) {
                p.sendMessage("§c" + targetName + " does not have a home set.");
                return true;
            }
            String name = homeNames.getOrDefault(target, "Home");
            long setTime = homeSetTime.getOrDefault(target, System.currentTimeMillis());
            int leaks = homeLeaks.getOrDefault(target, 0);
            Location loc = homes.get(target);
            long diff = System.currentTimeMillis() - setTime;
            long days = diff / 86400000;
            long hours = (diff / 3600000) % 24;
            long minutes = (diff / 60000) % 60;
            long seconds = (diff / 1000) % 60;
            long immunityRem = raidImmunity.getOrDefault(target, 0L) - System.currentTimeMillis();
            String immunityStr = immunityRem > 0 ? "§a" + (immunityRem / 3600000) + "h " + ((immunityRem / 60000) % 60) + "m remaining" : "§cNone";
            String teamStr = isOnTeam(target) ? getPlayerTeamData(target).name : "None";
            String roleStr = !isOnTeam(target) ? "None" : (isTeamOwner(target) ? "Owner" : "Member");
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§b§l    H O M E I N F O");
            p.sendMessage("§8             Base Details");
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§8> §eOwner: §f" + targetName);
            p.sendMessage("§8> §eName: §f" + name);
            p.sendMessage("§8> §eCoordinates: §f" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
            p.sendMessage("§8> §eSet: §f" + days + "d " + hours + "h " + minutes + "m " + seconds + "s ago");
            p.sendMessage("§8> §eTimes Leaked: §f" + leaks);
            p.sendMessage("§8> §eRaid Immunity: " + immunityStr);
            p.sendMessage("§8> §eTeam: §f" + teamStr);
            p.sendMessage("§8> §eTeam Role: §f" + roleStr);
            p.sendMessage("§0§m                                        ");
            return true;
        }

        if (cmd.equals("hbinfo") && p.isOp()) {
            if (args.length == 0) {
                p.sendMessage("§cUsage: /hbinfo <player>");
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                p.sendMessage("§cPlayer not found or not online.");
                return true;
            }
            UUID targetId = target.getUniqueId();
            long now = System.currentTimeMillis();
            String homeName = homeNames.getOrDefault(targetId, "None");
            String homeCoords = homes.containsKey(targetId) ? homes.get(targetId).getBlockX() + ", " + homes.get(targetId).getBlockY() + ", " + homes.get(targetId).getBlockZ() : "Not set";
            int leaks = homeLeaks.getOrDefault(targetId, 0);
            long penaltyRem = tpLockPenalty.getOrDefault(targetId, 0L) - now;
            String penaltyStr = penaltyRem > 0 ? "§cTP Locked §f" + (penaltyRem / 60000) + "m " + ((penaltyRem / 1000) % 60) + "s" : "§aNone";
            long combatRem = combatCooldown.getOrDefault(targetId, 0L) - now;
            String combatStr = combatRem > 0 ? "§cIn combat §f" + (combatRem / 60000) + "m " + ((combatRem / 1000) % 60) + "s remaining" : "§aNone";
            int offences = combatLogCount.getOrDefault(targetId, 0);
            // Previews the ladder used by onQuit: after 0, 1 and 2 offences the next penalty is
            // 15, 30 and 45 minutes, and any further offence stays at 45.
            String nextPenalty = offences == 0 ? "15 min" : (offences == 1 ? "30 min" : "45 min");
            long immunityRem = raidImmunity.getOrDefault(targetId, 0L) - now;
            String immunityStr = immunityRem > 0 ? "§a" + (immunityRem / 3600000) + "h " + ((immunityRem / 60000) % 60) + "m remaining" : "§cNone";
            String teamStr = isOnTeam(targetId) ? getPlayerTeamData(targetId).name : "None";
            String roleStr = !isOnTeam(targetId) ? "None" : (isTeamOwner(targetId) ? "Owner" : "Member");
            String teamTerritoryStr = "None";
            if (isOnTeam(targetId)) {
                TeamData team = getPlayerTeamData(targetId);
                if (homes.containsKey(team.owner)) {
                    Location tLoc = homes.get(team.owner);
                    teamTerritoryStr = tLoc.getBlockX() + ", " + tLoc.getBlockY() + ", " + tLoc.getBlockZ();
                }
            }
            String afkStr = afkPlayers.contains(targetId) ? "§aYes" : "§cNo";
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§b§l    H B I N F O  §8— §7" + target.getName());
            p.sendMessage("§0§m                                        ");
            p.sendMessage("§8> §eHome Name: §f" + homeName);
            p.sendMessage("§8> §eHome Coords: §f" + homeCoords);
            p.sendMessage("§8> §eTimes Leaked: §f" + leaks);
            p.sendMessage("§8> §ePenalty Status: " + penaltyStr);
            p.sendMessage("§8> §eCombat Status: " + combatStr);
            p.sendMessage("§8> §eCombat Log Offences: §f" + offences);
            p.sendMessage("§8> §eNext Log Penalty: §f" + nextPenalty);
            p.sendMessage("§8> §eRaid Immunity: " + immunityStr);
            p.sendMessage("§8> §eTeam: §f" + teamStr);
            p.sendMessage("§8> §eTeam Role: §f" + roleStr);
            p.sendMessage("§8> §eTeam Territory: §f" + teamTerritoryStr);
            p.sendMessage("§8> §eAFK: " + afkStr);
            p.sendMessage("§0§m                                        ");
            return true;
        }

        // Starts a one-second countdown that ends by exposing one random home. Setting or deleting
        // homes is refused until it ends or /cancelleak clears the flag.
        if (cmd.equals("leakbase") && p.isOp()) {
            if (protocolLeakActive) {
                p.sendMessage("§cA leak event is already active.");
                return true;
            }
            protocolLeakActive = true;
            // Only players online at the start are added to the bar. Players joining mid-countdown
            // see the HUD warning but not the bar.
            Bukkit.getOnlinePlayers().forEach(leakBar::addPlayer);
            new BukkitRunnable() {
                // The countdown value belongs to this task alone and is read from config once when
                // the task is created.
                int count = getConfig().getInt("leak-countdown-duration", 60);
                @Override
                public void run() {
                    // /cancelleak only clears the flag. The task notices on its next tick and then
                    // stops itself.
                    if (!protocolLeakActive) {
                        leakBar.removeAll();
                        cancel();
                        return;
                    }
                    if (count > 0) {
                        leakBar.setProgress((double) count / getConfig().getInt("leak-countdown-duration", 60));
                        leakBar.setTitle("§4§lBASE LOCATIONS LEAKING IN: §f" + count + "s");
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            // In the last 10 seconds a louder bass note plays every tick. Before
                            // that, a softer note plays on every multiple of 10.
                            if (count <= 10) online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                            else if (count % 10 == 0) online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.5f);
                        }
                        // Both opening announcements fire only on the first tick, when the counter
                        // still equals the configured duration.
                        if (count == getConfig().getInt("leak-countdown-duration", 60))
                            broadcastAndDiscord("§4§l[BASE LEAK] §fA base leak event has been initiated. One base will be exposed!");
                        if (count == getConfig().getInt("leak-countdown-duration", 60))
                            broadcastAndDiscord("§c§l[BASE LEAK] §fAll home modifications have been locked.");
                        if (count == 30)
                            broadcastAndDiscord("§4§l[BASE LEAK] §f30 seconds until a base is exposed. Prepare yourself.");
                        if (count == 10)
                            broadcastAndDiscord("§4§l[BASE LEAK] §f10 seconds remaining. Someone's base is about to drop.");
                        if (count == 5) broadcastAndDiscord("§4§l[BASE LEAK] §f5...");
                        if (count == 4) broadcastAndDiscord("§4§l[BASE LEAK] §f4...");
                        if (count == 3) broadcastAndDiscord("§4§l[BASE LEAK] §f3...");
                        if (count == 2) broadcastAndDiscord("§4§l[BASE LEAK] §f2...");
                        if (count == 1) broadcastAndDiscord("§4§l[BASE LEAK] §f1...");
                    } else {
                        leakBar.removeAll();
                        for (Player online : Bukkit.getOnlinePlayers())
                            online.playSound(online.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
                        // Any home owner, solo or team owner, can be chosen with equal chance. The
                        // broadcast gives X and Z but not Y.
                        if (homes.isEmpty()) {
                            broadcastAndDiscord("§c§l[BASE LEAK EVENT] §fNo bases are currently registered.");
                        } else {
                            List<UUID> homeKeys = new ArrayList<>(homes.keySet());
                            UUID target = homeKeys.get(new Random().nextInt(homeKeys.size()));
                            Location loc = homes.get(target);
                            String name = Bukkit.getOfflinePlayer(target).getName();
                            broadcastAndDiscord("§c§l[BASE LEAK EVENT] §fA base location has been exposed!");
                            broadcastAndDiscord("§e> " + (name != null ? name : "Unknown") + ": §c" + loc.getBlockX() + ", " + loc.getBlockZ());
                            broadcastAndDiscord("§4§l[BASE LEAK] §fThe coordinates are out there. Act fast.");
                            // Exposure raises the leak count, which later adds 3 diamonds to raid
                            // loot for this base.
                            homeLeaks.put(target, homeLeaks.getOrDefault(target, 0) + 1);
                            saveData();
                        }
                        protocolLeakActive = false;
                        cancel();
                    }
                    count--;
                }
            }.runTaskTimer(this, 0, 20L);
            return true;
        }

        if (cmd.equals("cancelleak") && p.isOp()) {
            if (!protocolLeakActive) {
                p.sendMessage("§cThere is no active leak event.");
                return true;
            }
            protocolLeakActive = false;
            leakBar.removeAll();
            broadcastAndDiscord("§a§l[BASE LEAK] §fThe leak event has been cancelled by an admin.");
            broadcastAndDiscord("§a§l[BASE LEAK] §fHome modifications have been unlocked.");
            return true;
        }

        // Members of a team go to the owner's home. Owners and solo players go to their own home.
        if (cmd.equals("home") || cmd.equals("h") || cmd.equals("tohome")) {
            if (tpLocked && !p.isOp()) {
                p.sendMessage("§c[LOCKDOWN] §fTeleportation is currently locked by an administrator.");
                return true;
            }
            if (isOnTeam(id) && !isTeamOwner(id)) {
                TeamData team = getPlayerTeamData(id);
                if (!homes.containsKey(team.owner)) {
                    p.sendMessage("§c[TEAM] §fYour team has no territory set.");
                    return true;
                }
                handleTeleport(p, homes.get(team.owner));
                return true;
            }
            if (!homes.containsKey(id)) {
                p.sendMessage("§cYou have not set a home.");
                return true;
            }
            handleTeleport(p, homes.get(id));
            return true;
        }

        // Refuses to set a home for a non-owner team member, during a leak, when a home already
        // exists, during the cooldown, in water, above a non-solid block, near the shop, or within
        // the proximity radius of another home. Operators skip only the cooldown and shop checks.
        if (cmd.equals("sethome") || cmd.equals("setbase")) {
            if (isOnTeam(id) && !isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can set the team territory.");
                return true;
            }
            if (protocolLeakActive) {
                p.sendMessage("§4[BASE LEAK] §cHome modifications are locked during a leak event.");
                return true;
            }
            if (homes.containsKey(id)) {
                p.sendMessage("§cYou already have a home set. Use /delhome to remove it first.");
                return true;
            }
            if (!p.isOp() && setHomeCooldown.getOrDefault(id, 0L) > System.currentTimeMillis()) {
                long rem = setHomeCooldown.get(id) - System.currentTimeMillis();
                long m = rem / 60000;
                long sc = (rem / 1000) % 60;
                p.sendMessage("§cYou cannot set a new home yet. Wait " + m + "m " + sc + "s.");
                return true;
            }
            // Checks the block at the player's feet, so standing in water is refused even if the
            // block below is solid.
            if (p.getLocation().getBlock().getType() == Material.WATER) {
                p.sendMessage("§c[BASE] §fYou cannot set your home underwater.");
                return true;
            }
            Block blockBelow = p.getLocation().getBlock().getRelative(BlockFace.DOWN);
            if (!blockBelow.getType().isSolid()) {
                p.sendMessage("§c[BASE] §fYou can only set your home on a solid block.");
                return true;
            }
            if (!p.isOp() && isInSafeZoneBuffer(p.getLocation())) {
                p.sendMessage("§c[BASE] §fToo close to a safe zone to set a base.");
                return true;
            }
            int proximityRadius = getConfig().getInt("base-proximity-radius", 50);
            // Uses a strict less-than comparison. With the default 50, a home exactly 50 blocks
            // from another is allowed, while one 49.9 blocks away is refused.
            for (Map.Entry<UUID, Location> entry : homes.entrySet()) {
                if (entry.getKey().equals(id)) continue;
                Location homeLoc = entry.getValue();
                if (homeLoc.getWorld() != null && homeLoc.getWorld().equals(p.getWorld())
                        && homeLoc.distance(p.getLocation()) < proximityRadius) {
                    p.sendMessage("§c[BASE] §fA base is nearby and is occupying the space.");
                    return true;
                }
            }
            homes.put(id, p.getLocation());
            homeNames.put(id, args.length > 0 ? String.join(" ", args) : "Home");
            homeSetTime.put(id, System.currentTimeMillis());
            // Keeps an existing leak count, so recreating a base after a leak does not reset it.
            homeLeaks.putIfAbsent(id, 0);
            setHomeCooldown.put(id, System.currentTimeMillis() + 30 * 60 * 1000L);
            // Restarting the online-time count means raid loot counts only play time since this
            // base was set.
            playerOnlineTime.remove(id);
            playerSessionStart.put(id, System.currentTimeMillis());
            placeBanner(p.getLocation());
            bannerLocations.put(id, p.getLocation().clone());
            if (pendingImmunity.contains(id)) {
                long immunityDuration = getConfig().getLong("raid-immunity-duration", 180) * 60 * 1000L;
                raidImmunity.put(id, System.currentTimeMillis() + immunityDuration);
                pendingImmunity.remove(id);
                // The config holds minutes and the message shows whole hours by integer division.
                // For example, 180 shows as 3 and 90 as 1.
                p.sendMessage("§a[BASE] §fYour new base has §e" + (getConfig().getLong("raid-immunity-duration", 180) / 60) + " hours §aof raid immunity!");
            }
            if (isOnTeam(id)) {
                TeamData team = getPlayerTeamData(id);
                notifyTeamMembers(team, "§a[BASE] §fTeam base has been set: §f" + homeNames.get(id) + " §7" + p.getLocation().getBlockX() + ", " + p.getLocation().getBlockY() + ", " + p.getLocation().getBlockZ(), id);
            }
            p.sendMessage("§aHome set as §f" + homeNames.get(id) + "§a.");
            saveData();
            return true;
        }

        // Refused while the sender's base is under raid, for non-owner team members, during a
        // leak, or when no home exists. Deleting also forfeits immunity and resets the leak count
        // and the online-time count.
        if (cmd.equals("delhome")) {
            if (activeRaids.containsKey(id)) {
                p.sendMessage("§c[RAID] §fYour base is currently under attack. Home modifications are locked until the raid is over.");
                return true;
            }
            if (isOnTeam(id) && isTeamOwner(id) && activeRaids.containsKey(getPlayerTeamData(id).owner)) {
                p.sendMessage("§c[RAID] §fYour base is currently under attack. Home modifications are locked until the raid is over.");
                return true;
            }
            if (isOnTeam(id) && !isTeamOwner(id)) {
                p.sendMessage("§c[TEAM] §fOnly the team owner can delete the team territory.");
                return true;
            }
            if (protocolLeakActive) {
                p.sendMessage("§4[BASE LEAK] §cYou cannot delete your home during a leak event.");
                return true;
            }
            if (!homes.containsKey(id)) {
                p.sendMessage("§cYou do not have a home set.");
                return true;
            }
            if (raidImmunity.getOrDefault(id, 0L) > System.currentTimeMillis()) {
                raidImmunity.remove(id);
                p.sendMessage("§c[BASE] §fYou have forfeited your raid immunity by moving your base.");
            }
            if (isOnTeam(id)) {
                TeamData team = getPlayerTeamData(id);
                notifyTeamMembers(team, "§c[BASE] §fTeam base has been deleted.", id);
            }
            removeBanner(bannerLocations.get(id));
            bannerLocations.remove(id);
            homes.remove(id);
            homeNames.remove(id);
            homeSetTime.remove(id);
            homeLeaks.remove(id);
            playerOnlineTime.remove(id);
            playerSessionStart.remove(id);
            // The cooldown applies to operators as well, but they skip the check in sethome.
            setHomeCooldown.put(id, System.currentTimeMillis() + 30 * 60 * 1000L);
            p.sendMessage("§aHome deleted. You can now set a new home in 30 minutes.");
            saveData();
            return true;
        }

        if (cmd.equals("shop") || cmd.equals("spawn") || cmd.equals("s") || cmd.equals("toshop")) {
            if (tpLocked && !p.isOp()) {
                p.sendMessage("§c[LOCKDOWN] §fTeleportation is currently locked by an administrator.");
                return true;
            }
            if (shopLocation == null) {
                p.sendMessage("§cThe shop has not been set.");
                return true;
            }
            handleTeleport(p, shopLocation);
            return true;
        }

        // Removes the old shop banner before placing a new one, so there is at most one shop
        // banner at a time.
        if (cmd.equals("setshop") && p.isOp()) {
            if (shopLocation != null) removeBanner(shopLocation);
            shopLocation = p.getLocation();
            placeBanner(p.getLocation());
            p.sendMessage("§bShop set.");
            saveData();
            return true;
        }

        if (cmd.equals("delshop") && p.isOp()) {
            if (shopLocation == null) {
                p.sendMessage("§cNo shop has been set.");
                return true;
            }
            removeBanner(shopLocation);
            shopLocation = null;
            p.sendMessage("§bShop deleted.");
            saveData();
            return true;
        }

        // Reloads config only. raidsEnabled and the AFK checker keep the values they read at
        // startup.
        if (cmd.equals("hbreload") && p.isOp()) {
            reloadConfig();
            p.sendMessage("§aReloaded.");
            return true;
        }

        // Clears the teleport lock and the offence count but leaves any running combat tag alone.
        if (cmd.equals("hbclearpenalty") && p.isOp()) {
            if (args.length == 0) {
                p.sendMessage("§cUsage: /hbclearpenalty <player>");
                return true;
            }
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                p.sendMessage("§cPlayer not found or not online.");
                return true;
            }
            UUID targetId = target.getUniqueId();
            tpLockPenalty.remove(targetId);
            combatLogCount.remove(targetId);
            target.sendMessage("§aYour penalties have been cleared by an admin.");
            p.sendMessage("§aCleared penalties for §f" + target.getName() + "§a.");
            return true;
        }

        // Unrecognised commands and operator commands sent by non-operators end here without any
        // reply.
        return true;
    }

    /**
     * Non-operators must pass, in order, the lockdown, the combat-log lock, the combat tag, the
     * teleport cooldown and the minimum height. Then a warmup task moves the player once the
     * countdown ends.
     */
    private void handleTeleport(Player p, Location dest) {
        if (!p.isOp()) {
            long now = System.currentTimeMillis();
            if (tpLocked) {
                p.sendMessage("§c[LOCKDOWN] §fTeleportation is currently locked by an administrator.");
                return;
            }
            if (tpLockPenalty.getOrDefault(p.getUniqueId(), 0L) > now) {
                long rem = tpLockPenalty.get(p.getUniqueId()) - now;
                long m = rem / 60000;
                long s = (rem / 1000) % 60;
                p.sendMessage("§cYou are TP Locked! Wait " + m + "m " + s + "s.");
                return;
            }
            if (combatCooldown.getOrDefault(p.getUniqueId(), 0L) > now) {
                long rem = combatCooldown.get(p.getUniqueId()) - now;
                long m = rem / 60000;
                long s = (rem / 1000) % 60;
                p.sendMessage("§cYou recently engaged in combat, wait " + m + "m " + s + "s to teleport.");
                return;
            }
            if (tpCooldown.getOrDefault(p.getUniqueId(), 0L) > now) {
                long rem = tpCooldown.get(p.getUniqueId()) - now;
                long m = rem / 60000;
                long s = (rem / 1000) % 60;
                p.sendMessage("§eWait " + m + "m " + s + "s to Teleport.");
                return;
            }
            // The minimum height applies to where the player stands now, not to the destination.
            if (p.getLocation().getY() < getConfig().getInt("min-tp-height", 50)) {
                p.sendMessage("§cToo low to teleport!");
                return;
            }
        }
        p.sendMessage("§eTeleporting... Please wait " + getConfig().getInt("tp-warmup", 5) + "s.");
        // Runs immediately and then every second. With a warmup of 5, t counts from 5 down to 0,
        // so the teleport happens about 5 seconds after the command.
        new BukkitRunnable() {
            int t = getConfig().getInt("tp-warmup", 5);
            Location start = p.getLocation().clone();
            public void run() {
                if (!p.isOnline()) {
                    cancel();
                    return;
                }
                // Moving more than half a block from the starting point, or to another world, cancels the warmup.
                if (!p.getWorld().equals(start.getWorld()) || p.getLocation().distance(start) > 0.5) {
                    p.sendMessage("§cCancelled.");
                    cancel();
                    return;
                }
                if (t <= 0) {
                    p.teleport(dest);
                    p.sendMessage("§aTeleported!");
                    // The cooldown starts only after a completed teleport, so a cancelled warmup
                    // costs nothing.
                    tpCooldown.put(p.getUniqueId(), System.currentTimeMillis() + getConfig().getInt("tp-cooldown", 60) * 1000L);
                    try {
                        // An unknown sound name in config makes valueOf throw, which is caught so
                        // the teleport still counts.
                        Sound tpSound = Sound.valueOf(getConfig().getString("tp-sound", "ENTITY_ENDERMAN_TELEPORT"));
                        p.playSound(dest, tpSound, 1.0f, 1.0f);
                    } catch (IllegalArgumentException ignored) {}
                    cancel();
                }
                t--;
            }
        }.runTaskTimer(this, 0, 20L);
    }

    /**
     * After 3600 ticks (180 s at 20 ticks per second) the player leaves combat only if no later
     * hit has stored an expiry past the one this task was handed. Otherwise that later hit's own
     * task handles the exit.
     */
    private void scheduleExitMessage(UUID id, long expiry) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Uses a less-than-or-equal comparison, so the task for the most recent hit sees
                // its own expiry and ends combat.
                if (combatCooldown.getOrDefault(id, 0L) <= expiry) {
                    inCombat.remove(id);
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) p.sendMessage("§aExiting combat mode.");
                }
            }
        }.runTaskLater(this, 3600L);
    }

    /**
     * Forwards every chat line to the webhook with the sender's name in bold markdown, and
     * schedules AFK clearing on the main thread.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        if (pluginLocked) return;
        UUID id = e.getPlayer().getUniqueId();
        // Chat arrives off the main thread, so clearing AFK runs on the next tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (afkPlayers.contains(id)) {
                    afkPlayers.remove(id);
                    afkTimer.put(id, System.currentTimeMillis());
                    e.getPlayer().setPlayerListName(e.getPlayer().getName());
                    e.getPlayer().setCustomName(e.getPlayer().getName());
                    e.getPlayer().setCustomNameVisible(true);
                    broadcastAndDiscord("§7[AFK] §f" + e.getPlayer().getName() + " is no longer AFK.");
                }
            }
        }.runTask(this);
        sendToDiscord("**" + e.getPlayer().getName() + "**: " + e.getMessage());
    }

    /**
     * Starts session timing and seeds the AFK baseline, so the checker does not treat the join
     * tick as a first sighting. It then delivers any queued message and sends the configured
     * welcome lines.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (pluginLocked) return;
        UUID id = e.getPlayer().getUniqueId();
        playerSessionStart.put(id, System.currentTimeMillis());
        afkTimer.put(id, System.currentTimeMillis());
        lastLocation.put(id, e.getPlayer().getLocation().clone());
        lastYaw.put(id, e.getPlayer().getLocation().getYaw());
        lastPitch.put(id, e.getPlayer().getLocation().getPitch());
        // Only one queued message exists per player, so delivering and removing it empties the
        // queue. The file is saved so the message is not shown again after a restart.
        if (offlineNotifications.containsKey(id)) {
            e.getPlayer().sendMessage(offlineNotifications.get(id));
            offlineNotifications.remove(id);
            saveData();
        }
        boolean firstTime = !knownPlayers.contains(id);
        if (firstTime) {
            knownPlayers.add(id);
            saveData();
        }
        // The greeting uses ampersand codes because the welcome lines are translated after
        // placeholders are filled in.
        String greeting = firstTime
                ? "&7Welcome to the server, &f&l" + e.getPlayer().getName() + "&7."
                : "&7Welcome back, &f&l" + e.getPlayer().getName() + "&7.";
        List<String> admins = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.isOp()) admins.add(online.getName());
        }
        String adminList = admins.isEmpty() ? "None" : String.join(", ", admins);
        long diff = System.currentTimeMillis() - startTime;
        String uptime = (diff / 3600000) + "h " + ((diff / 60000) % 60) + "m " + ((diff / 1000) % 60) + "s";
        String playerCount = Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers();
        // The penalty line shows remaining minutes and seconds. For example, 125,000 ms left shows
        // as 2m 5s.
        long penaltyRem = tpLockPenalty.getOrDefault(id, 0L) - System.currentTimeMillis();
        String penalty = penaltyRem > 0
                ? "&cTP Locked &7(combat logging) &f" + (penaltyRem / 60000) + "m " + ((penaltyRem / 1000) % 60) + "s"
                : "&aNone";
        try {
            Sound joinSound = Sound.valueOf(getConfig().getString("join-sound", "BLOCK_NOTE_BLOCK_PLING"));
            e.getPlayer().playSound(e.getPlayer().getLocation(), joinSound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
        for (String msg : getConfig().getStringList("welcome-message")) {
            e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&',
                    msg.replace("%player%", e.getPlayer().getName())
                            .replace("[@-greeting]", greeting)
                            .replace("[@-admins]", adminList)
                            .replace("[@-uptime]", uptime)
                            .replace("[@-players]", playerCount)
                            .replace("[@-version]", getDescription().getVersion())
                            .replace("[@-penalty]", penalty)
            ));
        }
    }

    /**
     * Adds the finished session to the online total. It then drops the quitting player from the
     * AFK state and from any raid, and punishes quitting while tagged in combat.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (pluginLocked) return;
        UUID id = e.getPlayer().getUniqueId();

        if (playerSessionStart.containsKey(id)) {
            long sessionTime = System.currentTimeMillis() - playerSessionStart.get(id);
            playerOnlineTime.put(id, playerOnlineTime.getOrDefault(id, 0L) + sessionTime);
            playerSessionStart.remove(id);
        }

        afkPlayers.remove(id);
        afkTimer.remove(id);
        lastLocation.remove(id);
        lastYaw.remove(id);
        lastPitch.remove(id);

        // Iterates a copy of the raids because endRaid removes entries from activeRaids.
        for (Map.Entry<UUID, ActiveRaid> entry : new HashMap<>(activeRaids).entrySet()) {
            ActiveRaid raid = entry.getValue();
            if (raid.raiders.contains(id)) {
                raid.raiders.remove(id);
                if (raid.raiders.isEmpty()) {
                    endRaid(entry.getKey(), false, "§c§l[RAID] §fAll raiders disconnected. Raid failed! The base has been granted 3 hours of immunity.");
                }
            }
        }

        // Quitting with a live combat tag kills the player. The offence count then selects the
        // lock length. For example, a second offence gives 30 minutes, and %time% is filled with
        // 30.
        if (combatCooldown.getOrDefault(id, 0L) > System.currentTimeMillis()) {
            e.getPlayer().setHealth(0);
            String broadcast = getConfig().getString("combat-log-broadcast", "&c&l[PROTOCOL] &f%player% attempted to flee combat and was terminated.");
            broadcastAndDiscord(ChatColor.translateAlternateColorCodes('&', broadcast.replace("%player%", e.getPlayer().getName())));
            int offence = combatLogCount.getOrDefault(id, 0) + 1;
            combatLogCount.put(id, offence);
            long penalty = offence == 1 ? 15 * 60 * 1000L : (offence == 2 ? 30 * 60 * 1000L : 45 * 60 * 1000L);
            tpLockPenalty.put(id, System.currentTimeMillis() + penalty);
            String penaltyMsg = getConfig().getString("tp-lock-penalty-message", "&cYou combat logged! &fYou have been &ctp locked &ffor &c%time% &fminutes.");
            e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', penaltyMsg.replace("%time%", String.valueOf(penalty / 60000))));
        }
    }

    /**
     * A dead raider leaves the raid, and the raid fails once no raiders remain.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (pluginLocked) return;
        UUID id = e.getEntity().getUniqueId();
        sendToDiscord("☠ " + e.getDeathMessage());

        for (Map.Entry<UUID, ActiveRaid> entry : new HashMap<>(activeRaids).entrySet()) {
            ActiveRaid raid = entry.getValue();
            if (raid.raiders.contains(id)) {
                raid.raiders.remove(id);
                if (raid.raiders.isEmpty()) {
                    endRaid(entry.getKey(), false, "§c§l[RAID] §fAll raiders have been eliminated. Raid failed! The base has been granted 3 hours of immunity.");
                }
            }
        }
    }

    /**
     * Updates safe-zone membership on each move by comparing the destination with the shop radius.
     * Entry and exit messages are sent only when membership changes.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (pluginLocked) return;
        if (shopLocation == null) return;
        // A player in another world is never inside the safe zone
        boolean in = e.getTo().getWorld() != null && e.getTo().getWorld().equals(shopLocation.getWorld())
                && e.getTo().distance(shopLocation) <= getConfig().getInt("safe-zone-radius", 50);
        if (in && !inSafeZone.contains(e.getPlayer().getUniqueId())) {
            inSafeZone.add(e.getPlayer().getUniqueId());
            e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("safezone-entry-message", "&a[SAFE ZONE] &fYou have entered a safe zone.")));
        }
        else if (!in && inSafeZone.contains(e.getPlayer().getUniqueId())) {
            inSafeZone.remove(e.getPlayer().getUniqueId());
            e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("safezone-exit-message", "&c[WILDERNESS] &fYou have left the safe zone.")));
        }
    }

    /**
     * For hits between players, it cancels hits on AFK victims, hits where either side is in the
     * safe zone, and team hits with friendly fire off. Otherwise it tags both players for
     * combat-log-time seconds, 180 by default.
     */
    @EventHandler
    public void onHit(EntityDamageByEntityEvent e) {
        if (pluginLocked) return;
        if (e.getEntity() instanceof Player && e.getDamager() instanceof Player) {
            Player victim = (Player) e.getEntity();
            Player attacker = (Player) e.getDamager();

            if (afkPlayers.contains(victim.getUniqueId())) {
                e.setCancelled(true);
                attacker.sendMessage("§c[AFK] §f" + victim.getName() + " is AFK and cannot be attacked.");
                return;
            }

            if (inSafeZone.contains(victim.getUniqueId()) || inSafeZone.contains(attacker.getUniqueId())) {
                e.setCancelled(true);
                attacker.sendMessage("§c[SAFE ZONE] You cannot attack players here.");
                return;
            }

            if (isOnTeam(victim.getUniqueId()) && isOnTeam(attacker.getUniqueId())) {
                String victimTeam = playerTeam.get(victim.getUniqueId());
                String attackerTeam = playerTeam.get(attacker.getUniqueId());
                if (victimTeam.equals(attackerTeam)) {
                    TeamData team = teams.get(attackerTeam);
                    if (team != null && !team.friendlyFire) {
                        e.setCancelled(true);
                        attacker.sendMessage("§c[TEAM] §fFriendly fire is disabled by the team owner.");
                        return;
                    }
                }
            }

            // Both players get the same expiry. A later hit replaces it, and each hit schedules
            // its own exit check.
            long exp = System.currentTimeMillis() + getConfig().getInt("combat-log-time", 180) * 1000L;
            UUID victimId = victim.getUniqueId();
            UUID attackerId = attacker.getUniqueId();
            if (!inCombat.contains(victimId)) {
                victim.sendMessage("§cEntering combat mode.");
                inCombat.add(victimId);
            }
            if (!inCombat.contains(attackerId)) {
                attacker.sendMessage("§cEntering combat mode.");
                inCombat.add(attackerId);
            }
            combatCooldown.put(victimId, exp);
            combatCooldown.put(attackerId, exp);
            scheduleExitMessage(victimId, exp);
            scheduleExitMessage(attackerId, exp);
        } else if (e.getEntity() instanceof Player && !(e.getDamager() instanceof Player)) {
            if (afkPlayers.contains(e.getEntity().getUniqueId())) {
                e.setCancelled(true);
                return;
            }
            if (inSafeZone.contains(e.getEntity().getUniqueId())) {
                e.setCancelled(true);
            }
        }
    }

    /**
     * Cancels fire, burning and lava damage to players inside the safe zone when safezone-no-fire
     * is on.
     */
    @EventHandler
    public void onFireDamage(EntityDamageEvent e) {
        if (pluginLocked) return;
        if (!(e.getEntity() instanceof Player)) return;
        if (!getConfig().getBoolean("safezone-no-fire", true)) return;
        if ((e.getCause() == EntityDamageEvent.DamageCause.FIRE
                || e.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK
                || e.getCause() == EntityDamageEvent.DamageCause.LAVA)
                && inSafeZone.contains(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    /**
     * Cancels any ignition whose block is within the safe-zone radius of the shop, in the shop's
     * world.
     */
    @EventHandler
    public void onIgnite(BlockIgniteEvent e) {
        if (pluginLocked) return;
        if (!getConfig().getBoolean("safezone-no-fire", true)) return;
        if (shopLocation != null && e.getBlock().getWorld().equals(shopLocation.getWorld())
                && e.getBlock().getLocation().distance(shopLocation) <= getConfig().getInt("safe-zone-radius", 50)) {
            e.setCancelled(true);
        }
    }

    /**
     * Checks, in order, a block holding up a banner, the shop banner, a home banner, and the
     * general safe-zone block rule. Breaking a home banner is always cancelled, and for other
     * players it may start a raid instead.
     */
    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        if (pluginLocked) return;
        Player player = e.getPlayer();
        Block block = e.getBlock();
        Location blockLoc = block.getLocation();

        if (isAnyBannerSupportBlock(blockLoc)) {
            e.setCancelled(true);
            player.sendMessage("§c[BASE] §fYou cannot destroy a banner support block.");
            return;
        }

        if (isShopLocation(blockLoc)) {
            e.setCancelled(true);
            if (!player.isOp()) {
                player.sendMessage("§c[SAFE ZONE] §fYou cannot destroy the shop banner.");
            } else {
                player.sendMessage("§c[SAFE ZONE] §fUse /delshop to remove the shop banner.");
            }
            return;
        }

        if (block.getType().toString().contains("BANNER")) {
            UUID ownerUUID = getBannerOwner(blockLoc);
            if (ownerUUID != null) {
                e.setCancelled(true);

                // An operator breaking a banner deletes that base outright. No raid happens and no
                // leak or immunity is awarded.
                if (player.isOp()) {
                    removeBanner(bannerLocations.get(ownerUUID));
                    bannerLocations.remove(ownerUUID);
                    homes.remove(ownerUUID);
                    homeNames.remove(ownerUUID);
                    homeSetTime.remove(ownerUUID);
                    raidImmunity.remove(ownerUUID);
                    playerOnlineTime.remove(ownerUUID);
                    playerSessionStart.remove(ownerUUID);
                    setHomeCooldown.put(ownerUUID, System.currentTimeMillis() + 30 * 60 * 1000L);
                    String ownerMsg = "§c[BASE] §fYour base has been removed by an admin.";
                    Player owner = Bukkit.getPlayer(ownerUUID);
                    if (owner != null) {
                        owner.sendMessage(ownerMsg);
                    } else {
                        offlineNotifications.put(ownerUUID, ownerMsg);
                    }
                    saveData();
                    return;
                }

                if (player.getUniqueId().equals(ownerUUID)) {
                    player.sendMessage("§c[BASE] §fYou cannot raid your own base. Use /delhome to remove it.");
                    return;
                }

                if (isOnTeam(player.getUniqueId()) && isOnTeam(ownerUUID)) {
                    if (playerTeam.get(player.getUniqueId()).equals(playerTeam.get(ownerUUID))) {
                        player.sendMessage("§c[TEAM] §fYou cannot destroy your own team's banner.");
                        return;
                    }
                }

                // Immunity is checked before the raid switch, so players see the remaining
                // immunity time even while raids are off.
                if (raidImmunity.getOrDefault(ownerUUID, 0L) > System.currentTimeMillis()) {
                    long rem = raidImmunity.get(ownerUUID) - System.currentTimeMillis();
                    long h = rem / 3600000;
                    long m = (rem / 60000) % 60;
                    player.sendMessage("§c[BASE] §fThis base has raid immunity for §e" + h + "h " + m + "m§c.");
                    return;
                }

                if (!raidsEnabled) {
                    player.sendMessage("§c[RAIDS] §fBase raids are currently disabled.");
                    return;
                }

                if (activeRaids.containsKey(ownerUUID)) {
                    player.sendMessage("§c[RAID] §fThis base is already being raided.");
                    return;
                }

                // Only the value "online", in any case, requires a defender online. Any other
                // raid-mode value allows raids on empty bases.
                String raidMode = getConfig().getString("raid-mode", "online");
                if (raidMode.equalsIgnoreCase("online") && !isDefenderOnline(ownerUUID)) {
                    player.sendMessage("§c[RAIDS] §fYou cannot offline raid on this server.");
                    return;
                }

                startRaid(player, ownerUUID);
                return;
            }
        }

        if (getConfig().getBoolean("safezone-block-protection", true) && inSafeZone.contains(player.getUniqueId()) && !player.isOp()) {
            e.setCancelled(true);
        }
    }

    /**
     * Refuses non-operators placing a block at a banner position or the shop position, and applies
     * the safe-zone build rule.
     */
    @EventHandler
    public void onBuild(BlockPlaceEvent e) {
        if (pluginLocked) return;
        Location placeLoc = e.getBlock().getLocation();
        if (getBannerOwner(placeLoc) != null && !e.getPlayer().isOp()) {
            e.setCancelled(true);
            e.getPlayer().sendMessage("§c[BASE] §fYou cannot place a block on a home banner.");
            return;
        }
        if (isShopLocation(placeLoc) && !e.getPlayer().isOp()) {
            e.setCancelled(true);
            e.getPlayer().sendMessage("§c[SAFE ZONE] §fYou cannot place a block on the shop banner.");
            return;
        }
        if (getConfig().getBoolean("safezone-block-protection", true) && inSafeZone.contains(e.getPlayer().getUniqueId()) && !e.getPlayer().isOp()) {
            e.setCancelled(true);
        }
    }

    /**
     * Stops hunger loss for players in the safe zone when safezone-no-hunger is on.
     */
    @EventHandler
    public void onHunger(FoodLevelChangeEvent e) {
        if (pluginLocked) return;
        if (getConfig().getBoolean("safezone-no-hunger", true) && inSafeZone.contains(e.getEntity().getUniqueId()))
            e.setCancelled(true);
    }

    /**
     * Inside the safe-zone radius an explosion destroys no blocks. Elsewhere it spares home and
     * shop banners and the blocks directly beneath them.
     */
    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        if (pluginLocked) return;
        if (getConfig().getBoolean("safezone-stop-explosions", true)
                && shopLocation != null && e.getLocation().getWorld().equals(shopLocation.getWorld())
                && e.getLocation().distance(shopLocation) <= getConfig().getInt("safe-zone-radius", 50)) {
            e.blockList().clear();
            return;
        }
        e.blockList().removeIf(block -> {
            if (block.getType().toString().contains("BANNER") && getBannerOwner(block.getLocation()) != null)
                return true;
            Block aboveBlock = block.getRelative(BlockFace.UP);
            if (aboveBlock.getType().toString().contains("BANNER") && getBannerOwner(aboveBlock.getLocation()) != null)
                return true;
            if (isShopLocation(block.getLocation())) return true;
            if (isShopLocation(aboveBlock.getLocation())) return true;
            return false;
        });
    }

    /**
     * Cancels the whole push if any moved block has a home or shop banner directly above it.
     */
    @EventHandler
    public void onPistonExtend(BlockPistonExtendEvent e) {
        if (pluginLocked) return;
        for (Block b : e.getBlocks()) {
            Block above = b.getRelative(BlockFace.UP);
            if (above.getType().toString().contains("BANNER")
                    && (getBannerOwner(above.getLocation()) != null || isShopLocation(above.getLocation()))) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Applies the same rule to pulled blocks, so a sticky piston cannot drag a banner's support
     * away.
     */
    @EventHandler
    public void onPistonRetract(BlockPistonRetractEvent e) {
        if (pluginLocked) return;
        for (Block b : e.getBlocks()) {
            Block above = b.getRelative(BlockFace.UP);
            if (above.getType().toString().contains("BANNER")
                    && (getBannerOwner(above.getLocation()) != null || isShopLocation(above.getLocation()))) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Rebuilds data.yml from scratch on every call. Per-home fields are written only for owners
     * present in homes, and combat, teleport and cooldown timers are not saved. Write errors are
     * ignored.
     */
    private void saveData() {
        File f = new File(getDataFolder(), "data.yml");
        FileConfiguration c = new YamlConfiguration();
        c.set("shop", shopLocation);
        c.set("raids-enabled", raidsEnabled);
        c.set("tp-locked", tpLocked);
        homes.forEach((id, loc) -> {
            c.set("h." + id + ".l", loc);
            c.set("h." + id + ".n", homeNames.get(id));
            c.set("h." + id + ".time", homeSetTime.get(id));
            // Leak counts and online time are saved only under a home entry, so counts kept for
            // players without a home do not survive a restart.
            c.set("h." + id + ".leaks", homeLeaks.get(id));
            if (bannerLocations.containsKey(id)) c.set("h." + id + ".banner", bannerLocations.get(id));
            if (raidImmunity.containsKey(id)) c.set("h." + id + ".immunity", raidImmunity.get(id));
            if (playerOnlineTime.containsKey(id)) c.set("h." + id + ".onlinetime", playerOnlineTime.get(id));
        });
        List<String> known = new ArrayList<>();
        knownPlayers.forEach(id -> known.add(id.toString()));
        c.set("known-players", known);
        List<String> pending = new ArrayList<>();
        pendingImmunity.forEach(id -> pending.add(id.toString()));
        c.set("pending-immunity", pending);
        offlineNotifications.forEach((id, msg) -> c.set("notifications." + id, msg));

        // Teams are stored under their owner's UUID, as a dot in a team name would split the path;
        // loading rebuilds the lowercase key from .name.
        teams.forEach((name, team) -> {
            c.set("teams." + team.owner + ".name", team.name);
            c.set("teams." + team.owner + ".owner", team.owner.toString());
            c.set("teams." + team.owner + ".created", team.createdTime);
            c.set("teams." + team.owner + ".friendlyfire", team.friendlyFire);
            List<String> memberStrings = new ArrayList<>();
            team.members.forEach(m -> memberStrings.add(m.toString()));
            c.set("teams." + team.owner + ".members", memberStrings);
        });

        try { c.save(f); } catch (IOException ignored) {}
    }

    /**
     * Fills the maps once at enable. It returns early when data.yml does not exist yet, leaving
     * defaults and an empty state.
     */
    private void loadData() {
        File f = new File(getDataFolder(), "data.yml");
        if (!f.exists()) return;
        FileConfiguration c = YamlConfiguration.loadConfiguration(f);
        shopLocation = c.getLocation("shop");
        // A value saved in data.yml takes precedence, and the base-raids config value is used only
        // when none was saved.
        raidsEnabled = c.getBoolean("raids-enabled", getConfig().getBoolean("base-raids", true));
        tpLocked = c.getBoolean("tp-locked", false);
        if (c.getConfigurationSection("h") != null) {
            for (String k : c.getConfigurationSection("h").getKeys(false)) {
                UUID id = UUID.fromString(k);
                homes.put(id, c.getLocation("h." + k + ".l"));
                homeNames.put(id, c.getString("h." + k + ".n"));
                homeSetTime.put(id, c.getLong("h." + k + ".time"));
                homeLeaks.put(id, c.getInt("h." + k + ".leaks"));
                if (c.contains("h." + k + ".banner")) bannerLocations.put(id, c.getLocation("h." + k + ".banner"));
                if (c.contains("h." + k + ".immunity")) raidImmunity.put(id, c.getLong("h." + k + ".immunity"));
                if (c.contains("h." + k + ".onlinetime")) playerOnlineTime.put(id, c.getLong("h." + k + ".onlinetime"));
            }
        }
        if (c.getStringList("known-players") != null) {
            for (String k : c.getStringList("known-players")) knownPlayers.add(UUID.fromString(k));
        }
        if (c.getStringList("pending-immunity") != null) {
            for (String k : c.getStringList("pending-immunity")) pendingImmunity.add(UUID.fromString(k));
        }
        if (c.getConfigurationSection("notifications") != null) {
            for (String k : c.getConfigurationSection("notifications").getKeys(false)) {
                offlineNotifications.put(UUID.fromString(k), c.getString("notifications." + k));
            }
        }
        if (c.getConfigurationSection("teams") != null) {
            // Rebuilds each team under its lowercase name and maps the owner and each member to
            // that key, matching how onCommand looks them up.
            for (String key : c.getConfigurationSection("teams").getKeys(false)) {
                String name = c.getString("teams." + key + ".name");
                UUID owner = UUID.fromString(c.getString("teams." + key + ".owner"));
                TeamData team = new TeamData(name, owner);
                team.createdTime = c.getLong("teams." + key + ".created");
                team.friendlyFire = c.getBoolean("teams." + key + ".friendlyfire", true);
                playerTeam.put(owner, name.toLowerCase());
                if (c.getStringList("teams." + key + ".members") != null) {
                    for (String m : c.getStringList("teams." + key + ".members")) {
                        UUID memberId = UUID.fromString(m);
                        team.members.add(memberId);
                        playerTeam.put(memberId, name.toLowerCase());
                    }
                }
                teams.put(name.toLowerCase(), team);
            }
        }
    }
}
