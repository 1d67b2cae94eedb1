/*
 * Follows one team from creation to deletion and then checks the refusals, covering invites
 * accepted with /inviteaccept, team chat, friendly fire and territory. A team takes over its
 * owner's home as territory, and a player who joins loses a personal home.
 */
package com.garberia.homebase;

import static com.garberia.homebase.Host.has;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamTest {
    @TempDir
    File dir;

    @Test
    void aTeamFromCreationToDeletion() throws Exception {
        Host host = new Host(dir);
        host.run("join alice", "join bob", "alice move 300 64 300", "alice /sethome Fort", "bob move 600 64 600", "bob /sethome");
        has(host.run("alice /createteam Red Wolves"), "[alice] [TEAM] Team Red Wolves created! Your existing home is now the team territory.");
        has(host.run("alice /teaminvite bob"), "[bob] [TEAM] You have been invited to join Red Wolves by alice. Type /inviteaccept to join.",
                "[alice] [TEAM] Invite sent to bob.");
        // Joining removes bob's own home, and the check below finds its banner gone at 600 64 600.
        has(host.run("bob /inviteaccept"), "[bob] [BASE] Your personal home has been removed as you have joined a team.",
                "[bob] [TEAM] You have joined Red Wolves!", "[alice] [TEAM] bob has joined the team!");
        assertEquals(Material.AIR, host.block(600, 64, 600));
        has(host.run("bob /hbteam hello all"), "[alice] [TEAM CHAT] bob: hello all", "[bob] [TEAM CHAT] bob: hello all");
        has(host.run("bob /teaminfo"), "T E A M I N F O  — Red Wolves", "Team Owner: alice", "Members: bob", "Team Size: 2",
                "Territory: Fort", "Territory Coords: 300, 64, 300");
        host.run("bob /home");
        // bob's /home now goes to the team territory at alice's banner after the usual 101 ticks.
        has(host.tick(101), "[bob] teleported to world 300 64 300");
        has(host.run("alice /friendlyfireoff"), "[bob] [TEAM] Friendly fire has been disabled by the team owner.");
        // With friendly fire off, bob's hit on his owner is cancelled; turned back on, the same
        // hit tags both players.
        has(host.run("bob hit alice"), "[bob] [TEAM] Friendly fire is disabled by the team owner.", "cancelled");
        has(host.run("alice /friendlyfireon"), "[bob] [TEAM] Friendly fire has been enabled by the team owner.");
        has(host.run("bob hit alice"), "[alice] Entering combat mode.");
        has(host.run("alice /teamkick bob"), "[bob] [TEAM] You have been kicked from Red Wolves. You can now set your own home.",
                "[alice] [TEAM] Kicked bob from the team.");
        // Kicking leaves bob free to be invited again, and after rejoining he can leave on his
        // own.
        has(host.run("alice /teaminvite bob", "bob /inviteaccept", "bob /teamleave"),
                "[bob] [TEAM] You have left Red Wolves. You can now set your own home.", "[alice] [TEAM] bob has left the team.");
        has(host.run("alice /delteam"), "[alice] [TEAM] Team Red Wolves disbanded. Your territory remains as your personal home.");
        has(host.run("alice /teaminfo"), "[alice] [TEAM] You are not on a team.");
    }

    @Test
    void teamRefusals() throws Exception {
        Host host = new Host(dir);
        host.run("join alice", "join bob", "join carol", "join dave", "alice /createteam Red", "alice /teaminvite bob", "bob /inviteaccept",
                "carol /createteam Blue");
        has(host.run("bob /teaminvite dave"), "[bob] [TEAM] Only the team owner can invite players.");
        // A member is refused a new team while still on one.
        has(host.run("bob /createteam Green"), "[bob] [TEAM] You are already on a team.");
        has(host.run("alice /teamkick carol"), "[alice] [TEAM] carol is not on your team.");
        has(host.run("alice /teamkick alice"), "[alice] [TEAM] You cannot kick yourself.");
        // carol deletes Blue after inviting dave, so the pending invite finds no team when
        // accepted.
        has(host.run("carol /teaminvite dave", "carol /delteam", "dave /inviteaccept"), "[dave] [TEAM] That team no longer exists.");
    }
}
