/*
 * Integration tests that start a TestServer on a temporary data folder and drive it with console
 * command lines through s.run, searching the returned text. Assertions check both RenteNo's
 * DataManager and the server's own whitelist through Bukkit. Each test closes its server with
 * try-with-resources. One test disables and re-enables the same server to show that data persists
 * and that startup sync rewrites the server list.
 */
package com.renteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-5 and 9: enable, the two commands, tab completion, the login check, restart. */
class RenteNoTest {

    /**
     * JUnit gives each test a new empty directory, so every test starts without plugin data.
     */
    @TempDir
    File dir;

    @Test
    void startupSyncAppliesRenteNoWhitelistAndDataSurvivesRestart() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            assertTrue(new File(s.dataFolder, "font").isDirectory());
            s.run("renteno-admin addwl Steve");
            s.run("renteno-admin addbl Griefer spawn");
            s.run("whitelist on");
            s.run("whitelist add Alex");
            // Disable then enable acts as a restart, and whitelist.json must already exist after
            // the disable.
            s.server.disable();
            assertTrue(new File(s.dataFolder, "data/whitelist.json").isFile());

            s.server.enable();
            String status = s.run("renteno status");
            assertTrue(status.contains("Whitelist: 1 players"), status);
            assertTrue(status.contains("Blacklist: 1 players"), status);
            // Alex was added only through the server's own command, yet after enable the server
            // list holds just Steve. Startup sync replaced it with RenteNo's list, and the
            // blacklisted Griefer is not on it.
            assertEquals(Set.of("Steve"), Bukkit.getWhitelistedPlayers().stream()
                    .map(OfflinePlayer::getName).collect(Collectors.toSet()));
        }
    }

    @Test
    void renteNoCommand() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            assertTrue(s.run("renteno").contains("/renteno reload"));
            assertTrue(s.run("renteno status").contains("Applications: 0 total (0 pending)"));
            assertTrue(s.run("renteno admin").contains("Admin panel: http://127.0.0.1:" + s.port));
            assertTrue(s.run("renteno bogus").contains("Unknown sub-command. Use /renteno for help."));

            Path config = new File(s.dataFolder, "config.yml").toPath();
            Files.writeString(config, Files.readString(config).replace("127.0.0.1", "0.0.0.0"));
            assertTrue(s.run("renteno reload").contains("Configuration reloaded!"));
            assertTrue(s.run("renteno admin").contains("Admin panel: http://localhost:" + s.port));

            // sync applies RenteNo's list to the server's whitelist once it is on
            s.run("renteno-admin addwl Steve");
            s.run("whitelist on");
            // Steve was added while the server whitelist was off, and turning it on did not add
            // him; only renteno sync puts him on the server list.
            assertFalse(Bukkit.getWhitelistedPlayers().stream().anyMatch(p -> "Steve".equals(p.getName())));
            assertTrue(s.run("renteno sync").contains("Whitelist synchronized"));
            assertTrue(Bukkit.getWhitelistedPlayers().stream().anyMatch(p -> "Steve".equals(p.getName())));
        }
    }

    @Test
    void adminCommandChangesBothLists() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            s.run("whitelist on");
            assertTrue(s.run("renteno-admin addwl Steve").contains("Added Steve to whitelist."));
            assertTrue(s.plugin().getDataManager().isWhitelisted("Steve"));
            assertTrue(s.run("whitelist list").contains("Steve"));
            assertTrue(s.run("renteno-admin removewl Steve").contains("Removed Steve from whitelist."));
            assertFalse(s.plugin().getDataManager().isWhitelisted("Steve"));
            assertFalse(s.run("whitelist list").contains("Steve"));

            // addbl takes a whitelisted player off RenteNo's and the server's list
            s.run("renteno-admin addwl Alex");
            assertTrue(s.run("renteno-admin addbl Alex griefing at spawn").contains("Added Alex to blacklist."));
            assertFalse(s.plugin().getDataManager().isWhitelisted("Alex"));
            assertFalse(s.run("whitelist list").contains("Alex"));
            // A blacklisted player cannot be put back on the whitelist until removed from the
            // blacklist.
            assertTrue(s.run("renteno-admin addwl Alex").contains("Failed to add to whitelist."));
            assertTrue(s.run("renteno-admin status").contains("Blacklist: 1 players"));
            assertTrue(s.run("renteno-admin removebl Alex").contains("Removed Alex from blacklist."));
            // The second removal fails because the player is no longer listed.
            assertTrue(s.run("renteno-admin removebl Alex").contains("Failed to remove from blacklist."));

            assertTrue(s.run("renteno-admin addbl").contains("Usage: /renteno-admin addbl <player> [reason]"));
            assertTrue(s.run("renteno-admin frob").contains("Unknown sub-command. Available:"));

            List<String> told = new ArrayList<>();
            // A sender lacking every permission must get exactly one refusal message and leave the
            // data unchanged.
            CommandSender player = new CommandSender() {
                public void sendMessage(String message) { told.add(message); }
                public boolean hasPermission(String permission) { return false; }
                public String getName() { return "Nobody"; }
            };
            s.plugin().getCommand("renteno-admin").execute(player, "renteno-admin", new String[]{"addwl", "Nobody"});
            assertEquals(List.of("§cYou do not have permission to use this command."), told);
            assertFalse(s.plugin().getDataManager().isWhitelisted("Nobody"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            // Sub-commands complete by prefix in list order, while player names after addwl
            // complete to nothing here.
            assertTrue(s.run("tab renteno s").contains("[status, sync]"));
            assertTrue(s.run("tab renteno-admin add").contains("[addwl, addbl]"));
            assertTrue(s.run("tab renteno-admin addwl St").contains("[]"));
        }
    }

    @Test
    void uuidOnRenteNoWhitelistPassesServerWhitelistOnly() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            // With the server whitelist off, anyone may log in.
            assertTrue(s.run("login Steve").contains("ALLOWED"));
            // Steve is online: notify-on-add tells him
            assertTrue(s.run("renteno-admin addwl Steve").contains("You have been added to the whitelist!"));
            s.run("whitelist on");
            s.run("whitelist remove Steve");
            // Steve is no longer on the server list but his UUID is on RenteNo's, so he is
            // allowed; Alex is on neither and is kicked.
            assertTrue(s.run("login Steve").contains("ALLOWED"));
            assertTrue(s.run("login Alex").contains("KICK_WHITELIST"));

            // The stored UUID is parsed back to build a login event already marked KICK_BANNED.
            // RenteNo leaves that result alone, so it overrides only whitelist kicks.
            UUID steve = UUID.fromString(s.plugin().getDataManager().getWhitelist().get(0).getUuid());
            PlayerLoginEvent banned = new PlayerLoginEvent(new Player("Steve", steve), PlayerLoginEvent.Result.KICK_BANNED);
            Bukkit.getPluginManager().callEvent(banned);
            assertEquals(PlayerLoginEvent.Result.KICK_BANNED, banned.getResult());
        }
    }
}
