/*
 * Checks the protections around the shop, which an op sets at the join point so that 10 64 0 lies
 * inside the safe zone and 100 64 0 outside, and the combat rules: a hit tags both players,
 * quitting while tagged kills and adds a growing teleport lock, and an admin clears it. Idle
 * players turn AFK on a tick check, and the action bar shows running timers.
 */
package com.garberia.homebase;

import static com.garberia.homebase.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeZoneCombatTest {
    @TempDir
    File dir;

    @Test
    void theSafeZoneStopsPvpFireHungerBreakingAndExplosions() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "alice /setshop", "join bob", "join carol");
        has(host.run("bob move 10 64 0"), "[bob] [SAFE ZONE] You have entered a safe zone.");
        has(host.run("carol move 12 64 0", "carol hit bob"), "[carol] [SAFE ZONE] You cannot attack players here.", "cancelled");
        has(host.run("bob burn"), "cancelled");
        has(host.run("bob hunger"), "cancelled");
        has(host.run("ignite 5 64 5"), "cancelled");
        has(host.run("bob break 10 63 0"), "cancelled");
        assertEquals(Material.STONE, host.block(10, 63, 0));
        // Inside the zone the blast goes through but removes no blocks.
        has(host.run("explode 10 63 5"), "explosion destroyed 0 blocks");
        has(host.run("bob move 100 64 0"), "[bob] [WILDERNESS] You have left the safe zone.");
        // The same three actions outside the zone go through: bob is hurt, gets hungry and the
        // stone breaks.
        has(host.run("bob burn", "bob hunger", "bob break 100 63 0"), "[bob] hurt", "[bob] hungry");
        assertEquals(Material.AIR, host.block(100, 63, 0));
    }

    @Test
    void aHitTagsBoth_quittingTaggedKillsAndTpLocks15Then30Minutes_hbclearpenaltyClears() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "join bob", "join carol", "carol move 300 64 300", "carol /sethome");
        has(host.run("bob hit carol"), "[carol] Entering combat mode.", "[bob] Entering combat mode.", "[carol] hurt");
        has(host.run("carol /home"), "[carol] You recently engaged in combat, wait ");
        has(host.run("quit carol"), "[broadcast] carol died", "[broadcast] [PROTOCOL] carol attempted to flee combat and was terminated.",
                "[carol] You combat logged! You have been tp locked for 15 minutes.");
        // A second combat log while tagged doubles the lock from 15 to 30 minutes.
        has(host.run("join carol", "bob hit carol", "quit carol"), "[carol] You combat logged! You have been tp locked for 30 minutes.");
        has(host.run("join carol"), "[carol] TP penalty: TP Locked (combat logging) ");
        has(host.run("carol /home"), "[carol] You are TP Locked! Wait ");
        has(host.run("alice /hbclearpenalty carol"), "[carol] Your penalties have been cleared by an admin.", "[alice] Cleared penalties for carol.");
        // Clearing the penalty lifts the TP lock, but carol's combat tag from the last hit
        // survived the rejoin and still blocks /home.
        has(host.run("carol /home"), "[carol] You recently engaged in combat");
    }

    @Test
    void combatModeEndsAfter3600Ticks_theNextHitEntersItAgain() throws Exception {
        Host host = new Host(dir);
        host.run("join alice", "join bob", "alice hit bob");
        // Neither player is hit again, so both tags expire within those 3600 ticks.
        has(host.tick(3600), "[alice] Exiting combat mode.", "[bob] Exiting combat mode.");
        has(host.run("bob hit alice"), "[alice] Entering combat mode.", "[bob] Entering combat mode.");
    }

    @Test
    void idlePlayersTurnAfkAndCannotBeHit_movingOrChattingClearsIt() throws Exception {
        Host host = new Host(dir, "afk-timeout", 1);
        host.run("join alice", "join bob");
        // The idle time is measured in real time, so the test sleeps past the timeout of 1 before
        // the ticks run the AFK check.
        Thread.sleep(1100);
        has(host.tick(20), "[broadcast] [AFK] bob is now AFK.", "[bob] list name: [AFK] bob", "[bob] custom name: [AFK] bob");
        has(host.run("alice hit bob"), "[alice] [AFK] bob is AFK and cannot be attacked.", "cancelled");
        host.run("bob move 0 64 3");
        has(host.tick(20), "[broadcast] [AFK] bob is no longer AFK.", "[bob] list name: bob");
        Thread.sleep(1100);
        has(host.tick(20), "[broadcast] [AFK] bob is now AFK.");
        host.run("bob chat back");
        has(host.tick(1), "[broadcast] [AFK] bob is no longer AFK.");
    }

    @Test
    void theActionBarShowsCombatAndTpCooldownTimersAndTooLow() throws Exception {
        Host host = new Host(dir);
        host.run("join bob", "join carol", "join dave", "dave move 300 64 300", "dave /sethome", "dave /home");
        host.tick(101);
        host.run("bob hit carol", "dave move 300 40 300");
        // After 10 ticks bob's bar shows his combat timer, and dave's shows the cooldown from his
        // finished teleport together with the low-height warning at y 40.
        has(host.tick(10), "[bob] action bar: COMBAT: ", "[dave] action bar: TP COOLDOWN: ", "| TOO LOW: MIN Y 50");
        host.run("join erin", "erin move 600 64 600", "erin /sethome", "erin move 600 40 600");
        // Below the minimum y of 50 a new /home is refused at once, before any warmup.
        has(host.run("erin /home"), "[erin] Too low to teleport!");
    }
}
