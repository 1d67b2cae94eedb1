/*
 * Covers base raids, which start when a player breaks another player's home banner: the break is
 * cancelled, a timer set by raid-timer-minutes runs on scheduler ticks, and the raid either
 * succeeds, paying diamonds and removing the base, or fails when its raiders leave the world, die
 * or quit. A failed raid, like a new base, gives immunity against the next break. Other tests
 * check banner protection, the refusals and loot computed from a data.yml written before the
 * plug-in starts.
 */
package com.garberia.homebase;

import static com.garberia.homebase.Host.has;
import static com.garberia.homebase.Host.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaidTest {
    @TempDir
    File dir;

    @Test
    void aRaidSucceedsWhenARaiderStaysForTheTimer() throws Exception {
        // A one-minute timer is 1200 ticks; nothing pays out at tick 1200 and the raid ends on
        // tick 1201.
        Host host = new Host(dir, "raid-timer-minutes", 1);
        host.run("join alice op", "join bob", "alice move 300 64 300", "alice /sethome Castle", "bob move 320 64 300");
        // The break event is cancelled, so the banner stays while the raid runs and bob, 20 blocks
        // away, is the raider.
        has(host.run("bob break 300 64 300"), "cancelled", "[bob] [RAID] You are now locked in combat for the duration of the raid!",
                "[broadcast] [RAID] Raid begun! bob is raiding alice's base Castle!", "[alice] [RAID] Your base is being raided! Defend it!",
                "[bob] boss bar: RAID IN PROGRESS: Castle | 60s");
        assertEquals(Material.WHITE_BANNER, host.block(300, 64, 300));
        lacks(host.tick(1200), "successfully raided");
        has(host.tick(1), "[world] dropped 3 DIAMOND at 320 64 300", "[bob] [RAID] Raid successful! You received 3 diamonds!",
                "[broadcast] [RAID] alice's base Castle has been successfully raided! Loot: 3 diamonds split between 1 raiders.",
                "[alice] [RAID] Your base Castle has been raided!");
        assertEquals(Material.AIR, host.block(300, 64, 300));
        has(host.run("alice /homeinfo"), "alice does not have a home set.");
        // alice is still at 300 64 300, so the new base takes the old spot and bob's break there
        // meets the new-base immunity.
        has(host.run("alice /sethome New"), "[alice] [BASE] Your new base has 3 hours of raid immunity!");
        has(host.run("bob break 300 64 300"), "[bob] [BASE] This base has raid immunity for ");
    }

    @Test
    void aRaidFailsWhenItsRaidersLeaveForAnotherWorldDieOrQuit_andTheBaseGetsImmunity() throws Exception {
        Host host = new Host(dir);
        host.run("join bob", "join carol", "join dave", "join erin", "carol move 300 64 300", "carol /sethome",
                "dave move 600 64 600", "dave /sethome", "erin move 900 64 900", "erin /sethome");
        // Moving to world_nether at the same x and z takes the only raider out of the raid's
        // world; the failure shows on the next tick.
        host.run("bob move 310 64 300", "bob break 300 64 300", "bob move 300 64 300 world_nether");
        has(host.tick(1), "[broadcast] [RAID] All raiders left the area. Raid failed!", "[bob] [RAID] Raid failed!",
                "[carol] [RAID] The raid on your base has been repelled! Your base has 3 hours of immunity.");
        has(host.run("bob move 310 64 300 world", "bob break 300 64 300"), "[bob] [BASE] This base has raid immunity for ");
        // Death and quitting end the raid at once, within the command's own output, while leaving
        // the world was only seen on a tick.
        has(host.run("bob move 610 64 600", "bob break 600 64 600", "bob die"), "[broadcast] [RAID] All raiders have been eliminated. Raid failed!");
        has(host.run("bob move 910 64 900", "bob break 900 64 900", "quit bob"), "[broadcast] [RAID] All raiders disconnected. Raid failed!");
    }

    @Test
    void bannersResistBreakingPistonsExplosionsAndPlacing_anOpsBreakDeletesTheHome() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "join bob", "bob move 300 64 300", "bob /sethome", "join carol", "carol move 302 64 300");
        // The block under the banner is guarded as its support, and the break is cancelled.
        has(host.run("carol break 300 63 300"), "[carol] [BASE] You cannot destroy a banner support block.", "cancelled");
        has(host.run("piston 300 63 300"), "cancelled");
        has(host.run("piston 300 63 300 pull"), "cancelled");
        // The blast next to the support removes 300 63 301 but spares both the banner and its
        // support, as the checks below show.
        has(host.run("explode 300 63 301"), "explosion destroyed");
        assertEquals(Material.WHITE_BANNER, host.block(300, 64, 300));
        assertEquals(Material.STONE, host.block(300, 63, 300));
        assertEquals(Material.AIR, host.block(300, 63, 301));
        has(host.run("carol place 300 64 300 STONE"), "[carol] [BASE] You cannot place a block on a home banner.", "cancelled");
        has(host.run("alice break 300 64 300"), "[bob] [BASE] Your base has been removed by an admin.");
        assertEquals(Material.AIR, host.block(300, 64, 300));
        has(host.run("bob /homeinfo"), "bob does not have a home set.");
    }

    @Test
    void raidRefusals() throws Exception {
        Host host = new Host(dir);
        host.run("join bob", "join carol", "join dave", "join erin", "bob move 300 64 300", "bob /sethome",
                "bob /createteam Red", "bob /teaminvite carol", "carol /inviteaccept");
        has(host.run("bob break 300 64 300"), "[bob] [BASE] You cannot raid your own base. Use /delhome to remove it.");
        has(host.run("carol break 300 64 300"), "[carol] [TEAM] You cannot destroy your own team's banner.");
        host.run("dave move 310 64 300", "dave break 300 64 300");
        // A base takes one raid at a time; erin, unrelated to dave, cannot join his raid by
        // breaking the banner again.
        has(host.run("erin move 305 64 300", "erin break 300 64 300"), "[erin] [RAID] This base is already being raided.");
        host.run("erin move 600 64 600", "erin /sethome", "quit erin");
        has(host.run("dave move 610 64 600", "dave break 600 64 600"), "[dave] [RAIDS] You cannot offline raid on this server.");
        Host off = new Host(new File(dir, "off"), "base-raids", false);
        off.run("join bob", "join carol", "bob move 300 64 300", "bob /sethome");
        has(off.run("carol break 300 64 300"), "[carol] [RAIDS] Base raids are currently disabled.");
    }

    @Test
    void anOldBasesLootCountsOwnerAndMemberHoursAndLeaks_capsAt30_andIsSplitAmongRaidersInRange() throws Exception {
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        StringBuilder data = new StringBuilder("h:\n");
        for (String[] home : new String[][] {{"alice", "300", "32400000", "2"}, {"frank", "900", "90000000", "0"},
                {"george", "1200", "10800000", "0"}}) {
            String at = "{world: world, x: " + home[1] + ", y: 64, z: " + home[1] + "}";
            // Each seeded home is two days old and keyed by the UUID of an offline-mode player of
            // that name, so the players who join later own them.
            data.append("  ").append(UUID.nameUUIDFromBytes(("OfflinePlayer:" + home[0]).getBytes(StandardCharsets.UTF_8)))
                    .append(":\n    l: ").append(at).append("\n    banner: ").append(at).append("\n    n: Old\n    time: ").append(twoDaysAgo)
                    .append("\n    onlinetime: ").append(home[2]).append("\n    leaks: ").append(home[3]).append('\n');
        }
        Files.createDirectories(new File(dir, "HomeBase").toPath());
        Files.writeString(new File(dir, "HomeBase/data.yml").toPath(), data);
        Host host = new Host(dir, "raid-timer-minutes", 1);
        // data.yml places no blocks, so banners are set by hand; george joins alice's team, bob
        // and carol stand 10 blocks from her banner and dave leaves for the nether.
        host.run("setblock 300 64 300 WHITE_BANNER", "setblock 900 64 900 WHITE_BANNER", "join alice", "join frank", "join george",
                "alice /createteam Blue", "alice /teaminvite george", "george /inviteaccept", "join bob", "join carol", "join dave",
                "bob /createteam Red", "bob /teaminvite carol", "carol /inviteaccept", "bob /teaminvite dave", "dave /inviteaccept",
                "bob move 310 64 300", "carol move 290 64 300", "bob break 300 64 300", "dave move 300 64 300 world_nether");
        // alice's base, with her stored time and 2 leaks plus member george's time, yields 28,
        // split 14 each between the two raiders in range; dave gets nothing.
        has(host.tick(1201), "Loot: 28 diamonds split between 2 raiders.", "[bob] [RAID] Raid successful! You received 14 diamonds!",
                "[carol] [RAID] Raid successful! You received 14 diamonds!", "[dave] [RAID] Raid successful! You were not in the radius");
        host.run("bob move 910 64 900", "carol move 890 64 900", "bob break 900 64 900");
        // frank's base, with more stored time and no leaks, comes out at the cap of 30, or 15 for
        // each raider.
        has(host.tick(1201), "Loot: 30 diamonds split between 2 raiders.", "[bob] [RAID] Raid successful! You received 15 diamonds!");
    }
}
