/*
 * Covers the plug-in across a server's life: two Hosts on the same folder stand for a restart,
 * joins show welcome lines and stored notices, and admin commands run base leaks, locks, info
 * screens and config reloads. One test starts a local HTTP server to receive the Discord webhook
 * posts made for chat and broadcasts.
 */
package com.garberia.homebase;

import static com.garberia.homebase.Host.has;
import static com.garberia.homebase.Host.lacks;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {
    @TempDir
    File dir;

    @Test
    void enablingWritesConfig_andTheNextStartLoadsTheData() throws Exception {
        Host first = new Host(dir);
        assertTrue(new File(dir, "HomeBase/config.yml").exists());
        first.run("join alice op", "alice /setshop", "alice move 300 64 300", "alice /sethome Castle", "alice /createteam St. Louis",
                "join bob", "alice /teaminvite bob", "bob /inviteaccept", "quit bob", "alice /friendlyfireoff");
        // The first Host is never shut down, so everything the second one loads was already
        // written to disk while commands ran.
        Host next = new Host(dir);
        // bob was offline when friendly fire was turned off, so the notice waits until his next
        // join.
        has(next.run("join bob"), "[bob] Welcome back, bob.", "[bob] [TEAM] Friendly fire has been disabled by the team owner.");
        has(next.run("bob /teaminfo"), "T E A M I N F O  — St. Louis", "Friendly Fire: Off", "Territory: Castle", "Territory Coords: 300, 64, 300");
        next.run("join alice op", "alice /s");
        // The shop position at 0 64 0 survived the restart, and /s teleports there after the usual
        // 101 ticks.
        has(next.tick(101), "[alice] teleported to world 0 64 0");
    }

    @Test
    void joiningShowsTheWelcomeLines_andAStoredNotificationOnce() throws Exception {
        Host host = new Host(dir);
        // With alice joined as op, bob's welcome lists her as the admin online and counts 2 of 20
        // players.
        has(host.run("join alice op", "join bob"), "[bob] sound BLOCK_NOTE_BLOCK_PLING", "[bob] Welcome to the server, bob.",
                "[bob] HomeBase v1.0 | Players: 2/20 | Uptime: 0h 0m", "[bob] Admins online: alice", "[bob] TP penalty: None");
        host.run("alice /createteam Red", "alice /teaminvite bob", "bob /inviteaccept", "quit bob", "alice /delteam");
        has(host.run("join bob"), "[bob] Welcome back, bob.", "[bob] [TEAM] The team Red has been disbanded. You can now set your own home.");
        // The stored disband notice is removed once shown, so a second rejoin does not repeat it.
        lacks(host.run("quit bob", "join bob"), "disbanded");
    }

    @Test
    void leakbaseExposesAHomeAfterTheCountdown_cancelleakStopsIt() throws Exception {
        Host host = new Host(dir, "leak-countdown-duration", 3);
        host.run("join alice op", "join bob", "bob move 300 64 300", "bob /sethome");
        has(host.run("alice /leakbase"), "[alice] boss bar: BASE LOCATION LEAK");
        has(host.tick(1), "[broadcast] [BASE LEAK] A base leak event has been initiated.", "[boss bar] BASE LOCATIONS LEAKING IN: 3s");
        has(host.run("bob /sethome"), "[bob] [BASE LEAK] Home modifications are locked during a leak event.");
        has(host.run("bob /delhome"), "[bob] [BASE LEAK] You cannot delete your home during a leak event.");
        // Within 60 ticks the countdown ends, bob's home is broadcast with its x and z only, and
        // bob hears a growl.
        has(host.tick(60), "[broadcast] > bob: 300, 300", "[bob] sound ENTITY_ENDER_DRAGON_GROWL");
        has(host.run("bob /homeinfo"), "Times Leaked: 1");
        host.run("alice /leakbase");
        host.tick(1);
        has(host.run("alice /cancelleak"), "[broadcast] [BASE LEAK] The leak event has been cancelled by an admin.");
        // The second leak is cancelled after its first tick, so no position is broadcast in the
        // next 100 ticks.
        lacks(host.tick(100), "> bob:");
    }

    @Test
    void pluginlockRefusesAllElse_tplockRefusesNonOpTeleports() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "alice /setshop", "join bob", "bob move 300 64 300", "bob /sethome");
        has(host.run("bob /pluginlock"), "[bob] You do not have permission to use this command.");
        has(host.run("alice /pluginlock"), "[broadcast] [HOMEBASE] The plugin has been locked by an administrator.", "[alice] [HOMEBASE] Plugin locked.");
        has(host.run("bob /home"), "[bob] [HOMEBASE] The plugin is currently locked by an administrator.");
        has(host.run("alice /pluginunlock"), "[alice] [HOMEBASE] Plugin unlocked.");
        has(host.run("alice /tplock"), "[broadcast] [LOCKDOWN] Teleportation has been locked by an administrator.");
        has(host.run("bob /home"), "[bob] [LOCKDOWN] Teleportation is currently locked by an administrator.");
        has(host.run("alice /shop"), "[alice] Teleporting...");
        has(host.run("alice /tpunlock", "bob /home"), "[broadcast] [LOCKDOWN] Teleportation has been unlocked", "[bob] Teleporting...");
    }

    @Test
    void serverinfoForAll_hbinfoForOpsOnly() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "join bob");
        has(host.run("bob /serverinfo"), "H O M E B A S E  v1.0", "Admins Online: alice", "Players Online: 2/20");
        // A non-op's /hbinfo prints nothing at all, unlike /pluginlock, which answers with a
        // permission message.
        assertEquals(0, host.run("bob /hbinfo alice").size());
        has(host.run("alice /hbinfo bob"), "H B I N F O  — bob", "Home Coords: Not set", "Penalty Status: None",
                "Combat Log Offences: 0", "Next Log Penalty: 15 min", "AFK: No");
    }

    @Test
    void theDiscordRelayPostsChatAndBroadcastsAsJson_thePlaceholderUrlSendsNothing() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for the webhook URL below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            Host host = new Host(dir, "discord-webhook-enabled", true, "discord-webhook-url", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook");
            host.run("join alice op", "alice chat say \"hi\"");
            // poll waits up to 5 seconds because the post need not arrive before run returns; the
            // quotes in the chat text reach the JSON escaped.
            assertEquals("{\"username\":\"HomeBase\",\"content\":\"**alice**: say \\\"hi\\\"\"}", posts.poll(5, SECONDS));
            host.run("alice /tplock");
            assertEquals("{\"username\":\"HomeBase\",\"content\":\"[LOCKDOWN] Teleportation has been locked by an administrator.\"}", posts.poll(5, SECONDS));
            // With this placeholder URL set, a reload turns posting off, so the next chat sends
            // nothing within a second.
            host.config("discord-webhook-url", "https://discord.com/api/webhooks/your/webhook/url");
            host.run("alice /hbreload", "alice chat quiet");
            assertNull(posts.poll(1, SECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    void hbreloadRereadsConfig() throws Exception {
        Host host = new Host(dir);
        host.run("join alice op", "alice /setshop");
        host.config("tp-warmup", 2);
        // After /hbreload the new tp-warmup of 2 is used for the shop.
        has(host.run("alice /hbreload", "alice /shop"), "[alice] Reloaded.", "[alice] Teleporting... Please wait 2s.");
    }
}
