/*
 * Drives the plug-in end to end through TestServer: each test starts a server in its own temporary
 * folder, calls the HTTP API as an anonymous, player or admin caller, and checks status codes,
 * error names, JSON fields and the plug-in's DataManager. Some tests also type console lines, such
 * as a player login or the server's own whitelist commands, to set up state that the web interface
 * then reads. obj is the gate for calls expected to succeed.
 */
package com.renteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renteno.libs.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6-8: the web interface and the manager rules it reaches. */
class WebServerTest {

    /**
     * JUnit supplies a new empty folder for each test method, so data files written by one test
     * are not seen by the next.
     */
    @TempDir
    File dir;

    private static JsonObject obj(TestServer.Response r) {
        // The body is the failure message, so a refused call shows the server's own error text.
        assertEquals(200, r.status(), r.body());
        return r.json().getAsJsonObject();
    }

    @Test
    void pageAndFontsAreServed() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            TestServer.Response page = s.call("GET", "/", null, null);
            assertEquals(200, page.status());
            assertTrue(page.body().contains("/font/font.ttf"));
            // The font is written after start-up, so the test expects it to be read from the data
            // folder when it is requested.
            Files.writeString(new File(s.dataFolder, "font/font.ttf").toPath(), "glyphs");
            assertEquals("glyphs", s.call("GET", "/font/font.ttf", null, null).body());
            assertEquals(404, s.call("GET", "/font/other.ttf", null, null).status());
            // A path that steps out of font/ with .. must not reach config.yml, which lies one
            // level above it in the data folder.
            assertEquals(404, s.call("GET", "/font/../config.yml", null, null).status());
        }
    }

    @Test
    void firstAdminSetupRegisterLoginAndLogout() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            // With no admin yet and none in config.yml, setup is open.
            assertTrue(obj(s.call("GET", "/api/status", null, null)).get("setupOpen").getAsBoolean());
            // Letters only is weak here, as digits only is at registration below, while abc123
            // passes both checks.
            assertEquals("weak_password", s.call("POST", "/api/setup", null, "{'username':'boss','password':'abcdef'}").error());
            assertEquals("invalid_username", s.call("POST", "/api/setup", null, "{'username':'b-s','password':'abc123'}").error());
            obj(s.call("POST", "/api/setup", null, "{'username':'boss','password':'abc123','contact':'qq'}"));
            assertFalse(obj(s.call("GET", "/api/status", null, null)).get("setupOpen").getAsBoolean());
            // Once one admin exists, a second setup with a new name is refused with 403.
            TestServer.Response again = s.call("POST", "/api/setup", null, "{'username':'boss2','password':'abc123'}");
            assertEquals(403, again.status());
            assertEquals("setup_closed", again.error());

            // a regular account cannot take an admin's name
            assertEquals("registration_failed", s.call("POST", "/api/register", null, "{'username':'Boss','password':'abc123'}").error());
            // Digits only is expected to be refused with status 400.
            assertEquals(400, s.call("POST", "/api/register", null, "{'username':'Steve','password':'123456'}").status());
            obj(s.call("POST", "/api/register", null, "{'username':'Steve','password':'abc123'}"));

            TestServer.Response wrong = s.call("POST", "/api/login", null, "{'username':'boss','password':'abc124'}");
            assertEquals(401, wrong.status());
            assertEquals("invalid_credentials", wrong.error());
            JsonObject admin = obj(s.call("POST", "/api/login", null, "{'username':'boss','password':'abc123'}"));
            assertTrue(admin.get("admin").getAsBoolean());
            String user = s.login("Steve", "abc123");
            assertFalse(obj(s.call("GET", "/api/me", user, null)).get("admin").getAsBoolean());
            // A player token is valid but not an admin's, so this gives 403; with no token at all
            // the same call gives 401.
            assertEquals(403, s.call("GET", "/api/whitelist", user, null).status());
            assertEquals(401, s.call("GET", "/api/whitelist", null, null).status());

            String bossToken = admin.get("token").getAsString();
            // Logout ends only the caller's token. logout-all is then sent with the admin's own
            // token and must end that token too.
            obj(s.call("POST", "/api/logout", user, null));
            assertEquals(401, s.call("GET", "/api/me", user, null).status());
            obj(s.call("POST", "/api/sessions/logout-all", bossToken, null));
            assertEquals(401, s.call("GET", "/api/me", bossToken, null).status());
        }
    }

    @Test
    void configAdminLogsInAndSessionsExpire() throws Exception {
        // A session saved before start-up, with a createdAt of only 1000, which the plug-in is
        // expected to treat as expired when it loads sessions.json.
        String old = "[{'token':'old-token','username':'boss','createdAt':1000}]".replace('\'', '"');
        new File(dir, "plugins/RenteNo/data").mkdirs();
        Files.writeString(new File(dir, "plugins/RenteNo/data/sessions.json").toPath(), old);
        // An admin defined in config.yml counts as existing, so setup is closed and that name is
        // reserved against registration.
        try (TestServer s = new TestServer(dir, "admin:\n  username: boss\n  password: secret\n")) {
            assertEquals(401, s.call("GET", "/api/me", "old-token", null).status());
            assertFalse(obj(s.call("GET", "/api/status", null, null)).get("setupOpen").getAsBoolean());
            String token = s.login("boss", "secret");
            assertTrue(obj(s.call("GET", "/api/me", token, null)).get("admin").getAsBoolean());
            assertEquals("registration_failed", s.call("POST", "/api/register", null, "{'username':'boss','password':'abc123'}").error());
        }
    }

    @Test
    void playerAppliesAndAdminReviews() throws Exception {
        // With a 10-character limit, the 11-character message 01234567890 is refused, while hi is
        // accepted.
        try (TestServer s = new TestServer(dir, "applications:\n  max-message-length: 10\n")) {
            obj(s.call("POST", "/api/setup", null, "{'username':'boss','password':'abc123'}"));
            String boss = s.login("boss", "abc123");
            for (String name : new String[]{"Steve", "Alex", "Herobrine"}) {
                obj(s.call("POST", "/api/register", null, "{'username':'" + name + "','password':'abc123'}"));
            }
            String steve = s.login("Steve", "abc123");
            // Before the player applies, application is present as a JSON null; a missing field
            // would make get return null and fail here.
            assertTrue(obj(s.call("GET", "/api/me", steve, null)).get("application").isJsonNull());
            assertEquals("message_too_long", s.call("POST", "/api/applications", steve, "{'contact':'x','message':'01234567890'}").error());
            JsonObject app = obj(s.call("POST", "/api/applications", steve, "{'contact':'d#1','contactType':'Discord','message':'hi'}"));
            assertEquals("PENDING", app.get("status").getAsString());
            // A second application while one is pending is refused, whatever its content.
            assertEquals("already_applied", s.call("POST", "/api/applications", steve, "{'contact':'x','message':'again'}").error());

            // approve stores the server's cached UUID and whitelists the player
            s.run("login Steve");
            // The console login has put Steve, with the offline UUID of his name, into the
            // server's player map before this approval.
            obj(s.call("POST", "/api/applications/" + app.get("id").getAsString() + "/approve", boss, null));
            JsonObject mine = obj(s.call("GET", "/api/me", steve, null)).getAsJsonObject("application");
            assertEquals("APPROVED", mine.get("status").getAsString());
            // Same derivation as Server.offlineId, which the console login used; for an ASCII name
            // the default charset and UTF-8 give the same bytes.
            String offlineUuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();
            assertEquals(offlineUuid, mine.get("uuid").getAsString());
            assertTrue(s.plugin().getDataManager().isWhitelisted(UUID.fromString(offlineUuid)));
            assertEquals("not_pending", s.call("POST", "/api/applications/" + app.get("id").getAsString() + "/approve", boss, null).error());

            // a blacklisted applicant is refused and stays pending
            String alex = s.login("Alex", "abc123");
            // Contact alone is enough for an application; message and contactType are optional.
            String alexId = obj(s.call("POST", "/api/applications", alex, "{'contact':'a'}")).get("id").getAsString();
            obj(s.call("POST", "/api/blacklist", boss, "{'playerName':'Alex','reason':'grief'}"));
            // Blacklisting after the application was filed still blocks its approval.
            assertEquals("blacklisted", s.call("POST", "/api/applications/" + alexId + "/approve", boss, null).error());
            assertEquals("PENDING", obj(s.call("GET", "/api/me", alex, null)).getAsJsonObject("application").get("status").getAsString());
            assertFalse(s.plugin().getDataManager().isWhitelisted("Alex"));

            String hero = s.login("Herobrine", "abc123");
            String heroId = obj(s.call("POST", "/api/applications", hero, "{'contact':'h'}")).get("id").getAsString();
            // The rejection reason is stored and shown back to the applicant through /api/me.
            obj(s.call("POST", "/api/applications/" + heroId + "/reject", boss, "{'reason':'too spooky'}"));
            JsonObject rejected = obj(s.call("GET", "/api/me", hero, null)).getAsJsonObject("application");
            assertEquals("REJECTED", rejected.get("status").getAsString());
            assertEquals("too spooky", rejected.get("reason").getAsString());
            // The list holds every application whatever its state: one approved, one pending and
            // one rejected.
            assertEquals(3, s.call("GET", "/api/applications", boss, null).json().getAsJsonArray().size());
        }
    }

    @Test
    void adminManagesListsLogsAndAdmins() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            obj(s.call("POST", "/api/setup", null, "{'username':'boss','password':'abc123'}"));
            String boss = s.login("boss", "abc123");

            obj(s.call("POST", "/api/whitelist", boss, "{'playerName':'Steve','contact':'c','contactType':'QQ'}"));
            // Without playerName the entry is refused as missing_fields.
            assertEquals("missing_fields", s.call("POST", "/api/whitelist", boss, "{'contact':'c'}").error());
            obj(s.call("DELETE", "/api/whitelist/Steve", boss, null));
            assertEquals(0, s.call("GET", "/api/whitelist", boss, null).json().getAsJsonArray().size());
            // These console lines fill the server's own whitelist. The import below copies it into
            // the plug-in's list: two names, so count 2.
            s.run("whitelist on");
            s.run("whitelist add Alex");
            s.run("whitelist add Notch");
            assertEquals(2, obj(s.call("POST", "/api/whitelist/import", boss, null)).get("count").getAsInt());
            assertEquals(2, s.call("GET", "/api/whitelist", boss, null).json().getAsJsonArray().size());

            // Blacklisting Notch also drops him from the plug-in's whitelist, so its two entries
            // become one.
            obj(s.call("POST", "/api/blacklist", boss, "{'playerName':'Notch','reason':'grief'}"));
            assertEquals("grief", s.call("GET", "/api/blacklist", boss, null).json().getAsJsonArray().get(0)
                    .getAsJsonObject().get("reason").getAsString());
            assertEquals(1, s.call("GET", "/api/whitelist", boss, null).json().getAsJsonArray().size());
            obj(s.call("DELETE", "/api/blacklist/Notch", boss, null));
            // Removing the same name a second time gives not_found.
            assertEquals("not_found", s.call("DELETE", "/api/blacklist/Notch", boss, null).error());

            obj(s.call("POST", "/api/admins", boss, "{'username':'deputy','password':'abc123','contact':'d'}"));
            String admins = s.call("GET", "/api/admins", boss, null).body();
            // The admin list must show names but no password hash: neither the field nor a
            // bcrypt-style $2a$ value.
            assertTrue(admins.contains("deputy") && !admins.contains("hashedPassword") && !admins.contains("$2a$"), admins);
            s.login("deputy", "abc123");
            obj(s.call("DELETE", "/api/admins/deputy", boss, null));
            // Deleting an admin makes that account's password stop working at once.
            assertEquals(401, s.call("POST", "/api/login", null, "{'username':'deputy','password':'abc123'}").status());

            // page=1 must be a full page of three. With pages counted from 0 that needs at least
            // six entries, which the check on total covers.
            JsonObject logs = obj(s.call("GET", "/api/logs?page=1&size=3", boss, null));
            int total = logs.get("total").getAsInt();
            assertTrue(total >= 7, "total " + total);
            assertEquals(3, logs.getAsJsonArray("logs").size());
            // The expected size only fits pages counted from 0. With total 8, page (8-1)/3 = 2
            // holds entries 7 and 8, so 8 % 3 = 2 entries are expected. With total 9, page 2 again
            // holds a full 3.
            assertEquals(total % 3 == 0 ? 3 : total % 3, obj(s.call("GET", "/api/logs?page=" + (total - 1) / 3 + "&size=3", boss, null))
                    .getAsJsonArray("logs").size());
        }
    }

    @Test
    void unprotectedAdminPartIsOpen() throws Exception {
        // With admin.protected false, setup stays closed and admin calls need no token.
        try (TestServer s = new TestServer(dir, "admin:\n  protected: false\n")) {
            assertFalse(obj(s.call("GET", "/api/status", null, null)).get("setupOpen").getAsBoolean());
            obj(s.call("POST", "/api/whitelist", null, "{'playerName':'Steve'}"));
            // Entries added without a login are credited to web.
            assertEquals("web", s.call("GET", "/api/whitelist", null, null).json().getAsJsonArray().get(0)
                    .getAsJsonObject().get("addedBy").getAsString());
        }
    }

    @Test
    void sixthFailedLoginInAMinuteIsRateLimited() throws Exception {
        try (TestServer s = new TestServer(dir, "")) {
            for (int i = 0; i < 5; i++) {
                assertEquals(401, s.call("POST", "/api/login", null, "{'username':'x','password':'y'}").status());
            }
            TestServer.Response limited = s.call("POST", "/api/login", null, "{'username':'x','password':'y'}");
            // The sixth attempt gets 429, and its JSON body carries no token.
            assertEquals(429, limited.status());
            assertNull(limited.json().getAsJsonObject().get("token"));
        }
    }
}
