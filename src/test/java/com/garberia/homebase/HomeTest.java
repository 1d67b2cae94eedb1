/*
 * Drives the home and shop commands end to end: each test starts a Host on its own temporary
 * folder, types player lines into it and checks the chat lines players get and the blocks left
 * behind. /home and /shop run a warmup on scheduler ticks that movement cancels, then a cooldown,
 * and the shop banner marks the safe zone that home refusals measure from.
 */
package com.garberia.homebase;

import static com.garberia.homebase.Host.has;
import static com.garberia.homebase.Host.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeTest {
    /**
     * JUnit gives each test a fresh empty folder, so no config.yml or data.yml from another test
     * is loaded.
     */
    @TempDir
    File dir;

    @Test
    void sethomePlacesABannerAndHomeinfoShowsTheHome() throws Exception {
        Host host = new Host(dir);
        host.run("join alice", "alice move 300 64 300");
        has(host.run("alice /sethome Castle Rock"), "[alice] Home set as Castle Rock.");
        assertEquals(Material.WHITE_BANNER, host.block(300, 64, 300));
        // The banner's pattern count is only bounded, so any count from 2 to 4 passes.
        int layers = host.server.getWorld("world").getPatterns(300, 64, 300).size();
        assertTrue(layers >= 2 && layers <= 4, "layers: " + layers);
        has(host.run("alice /homeinfo"), "Owner: alice", "Name: Castle Rock", "Coordinates: 300, 64, 300", "Times Leaked: 0");
        has(host.run("join bob", "bob move 400 64 400", "bob /setbase"), "[bob] Home set as Home.");
    }

    @Test
    void delhomeRemovesHomeAndBannerAndBlocksSethomeFor30Minutes() throws Exception {
        Host host = new Host(dir);
        host.run("join bob", "bob move 300 64 300", "bob /sethome");
        has(host.run("bob /delhome"), "[bob] Home deleted. You can now set a new home in 30 minutes.");
        assertEquals(Material.AIR, host.block(300, 64, 300));
        has(host.run("bob /homeinfo"), "[bob] bob does not have a home set.");
        // Only the start of the refusal is matched, as has checks substrings and the remaining
        // time changes.
        has(host.run("bob move 400 64 400", "bob /sethome"), "[bob] You cannot set a new home yet. Wait ");
    }

    @Test
    void homeWarmsUpThenTeleportsAndCoolsDown_movingCancelsTheWarmup() throws Exception {
        Host host = new Host(dir);
        host.run("join bob", "bob move 300 64 300", "bob /sethome", "bob move 500 64 500");
        has(host.run("bob /home"), "[bob] Teleporting... Please wait 5s.");
        // The 5s warmup has not finished after 100 ticks; the teleport, its message and the sound
        // all land on the 101st.
        lacks(host.tick(100), "teleported");
        has(host.tick(1), "[bob] teleported to world 300 64 300", "[bob] Teleported!", "[bob] sound ENTITY_ENDERMAN_TELEPORT");
        has(host.run("bob /h"), "[bob] Wait ", "s to Teleport.");
        host.run("join carol", "carol move 600 64 600", "carol /sethome", "carol move 700 64 700", "carol /tohome", "carol move 701 64 700");
        List<String> out = host.tick(200);
        has(out, "[carol] Cancelled.");
        lacks(out, "[carol] teleported");
        host.run("carol /tohome", "carol move 701 64 700 world_nether");
        // Cancelled appears in tick output rather than after the move, so the warmup task checks
        // the position itself; changing world at equal x, y, z counts as moving.
        has(host.tick(1), "[carol] Cancelled.");
    }

    @Test
    void setshopShopAndDelshop() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "join bob");
        has(host.run("alice /setshop"), "[alice] Shop set.");
        // alice never moved, so the shop banner stands at the spot where players join.
        assertEquals(Material.WHITE_BANNER, host.block(0, 64, 0));
        has(host.run("bob move 300 64 300", "bob /spawn"), "[bob] Teleporting...");
        has(host.tick(101), "[bob] teleported to world 0 64 0", "[bob] [SAFE ZONE] You have entered a safe zone.");
        for (String label : List.of("shop", "s", "toshop")) has(host.run("bob /" + label), "to Teleport.");
        has(host.run("alice /delshop"), "[alice] Shop deleted.");
        assertEquals(Material.AIR, host.block(0, 64, 0));
        has(host.run("bob /shop"), "[bob] The shop has not been set.");
    }

    @Test
    void sethomeRefusals() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "alice /setshop", "join bob", "join carol", "setblock 300 64 300 WATER");
        has(host.run("bob move 300 64 300", "bob /sethome"), "[bob] [BASE] You cannot set your home underwater.");
        has(host.run("bob move 300 70 300", "bob /sethome"), "[bob] [BASE] You can only set your home on a solid block.");
        // At x 100 bob is already outside the safe zone, as SafeZoneCombatTest shows, yet still
        // too close to the shop at 0 64 0 to set a base.
        has(host.run("bob move 100 64 0", "bob /sethome"), "[bob] [BASE] Too close to a safe zone to set a base.");
        host.run("bob move 400 64 400", "bob /sethome");
        has(host.run("carol move 420 64 400", "carol /sethome"), "[carol] [BASE] A base is nearby and is occupying the space.");
        host.run("bob /createteam Red", "bob /teaminvite carol", "carol /inviteaccept");
        has(host.run("carol move 700 64 700", "carol /sethome"), "[carol] [TEAM] Only the team owner can set the team territory.");
    }
}
