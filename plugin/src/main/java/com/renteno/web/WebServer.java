/*
 * Runs a JDK HttpServer on the configured host and port, with one context that hands every request
 * to handle for routing by path. Requests under /api/ go to api, whose return value is written as
 * JSON; the root serves the bundled page, and /font/ serves files from the plugin's data folder.
 * api reads the JSON body and tries the public routes, keyed by method and first path segment,
 * before demanding an admin for the admin routes. Failures travel as ApiError and become a JSON
 * error reply. start must run before requests arrive, and login shares failedLogins across request
 * threads.
 */
package com.renteno.web;

import com.renteno.RenteNo;
import com.renteno.auth.AuthManager;
import com.renteno.commands.RenteNoAdminCommand;
import com.renteno.data.AdminEntry;
import com.renteno.data.Session;
import com.renteno.libs.gson.Gson;
import com.renteno.libs.gson.GsonBuilder;
import com.renteno.libs.gson.JsonElement;
import com.renteno.libs.gson.JsonObject;
import com.renteno.libs.gson.JsonParseException;
import com.renteno.libs.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * 内嵌Web服务器
 * 提供网页（/）、字体（/font/）与JSON API（/api/），令牌通过 Authorization: Bearer 传递。
 */
public class WebServer {

    /**
     * serializeNulls keeps null members in the output, so an application without a reason still
     * shows "reason": null, and GET me reports "application": null for a user who has none.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<String, Boolean> SUCCESS = Map.of("success", true);
    /** 同一地址60秒内登录失败5次后，返回429直到该分钟结束 */
    private static final int MAX_FAILED_LOGINS = 5;
    /**
     * Example: with failures at 0, 10, 20, 30 and 40 s, a login at 50 s gets 429. At 60 s the
     * entry from 0 s is dropped, because a 60000 ms difference is not below the window. That
     * leaves four failures, so the attempt goes through.
     */
    private static final long RATE_WINDOW_MS = 60_000L;

    private final RenteNo plugin;
    private final String host;
    private final int port;
    private final AuthManager authManager;
    /**
     * Failure timestamps are kept per remote IP address and shared by all request threads, hence
     * the concurrent map and deques; they are pruned only when that address tries to log in again.
     */
    private final Map<String, Deque<Long>> failedLogins = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public WebServer(RenteNo plugin, String host, int port) {
        this.plugin = plugin;
        this.host = host;
        this.port = port;
        // Each WebServer builds its own AuthManager and exposes it through getAuthManager.
        this.authManager = new AuthManager(plugin);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // The single context on "/" receives every path; handle does all routing.
        server.createContext("/", this::handle);
        // 多线程：导入服务器白名单会阻塞请求线程直到主线程执行完毕
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            // server.stop(0) does not wait for open exchanges, and shutdownNow then tries to
            // interrupt request threads still running, such as one waiting on a whitelist import.
            executor.shutdownNow();
        }
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    /**
     * An ApiError becomes its own status with {"error": code}. Any other exception is logged with
     * the request URI and answered with 500 internal_error. The exchange is closed in finally on
     * every path.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                // The prefix is stripped and the rest split on "/", so
                // /api/applications/abc/approve gives [applications, abc, approve]. Whatever api
                // returns becomes the 200 JSON body.
                Object result = api(ex, ex.getRequestMethod(), path.substring("/api/".length()).split("/"));
                send(ex, 200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") || path.equals("/index.html")) {
                try (InputStream in = WebServer.class.getResourceAsStream("/web/index.html")) {
                    send(ex, 200, "text/html; charset=utf-8", in.readAllBytes());
                }
            } else if (path.startsWith("/font/")) {
                File fontFolder = new File(plugin.getDataFolder(), "font");
                File file = new File(fontFolder, path.substring("/font/".length()));
                // The file must exist and have the font folder itself as its parent. A name like
                // "../x" or "a/b.ttf" yields a different parent File and gets 404.
                if (!file.isFile() || !fontFolder.equals(file.getParentFile())) {
                    throw new ApiError(404, "not_found");
                }
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                throw new ApiError(404, "not_found");
            }
        } catch (ApiError e) {
            send(ex, e.status, "application/json", GSON.toJson(Map.of("error", e.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Web request failed: " + ex.getRequestURI(), e);
            send(ex, 500, "application/json", "{\"error\":\"internal_error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * Runs the public switch first. Anything it does not answer falls through to requireAdmin and
     * then the admin switch. A request still unmatched gets 404, unless requireAdmin has already
     * thrown 401 or 403.
     */
    private Object api(HttpExchange ex, String method, String[] p) {
        // The body is parsed for every request, GET included. A body that parses to something
        // other than an object, such as an array, becomes an empty object, so str returns null for
        // every key.
        JsonObject body = readBody(ex);
        String arg = p.length > 1 ? p[1] : null;
        String action = p.length > 2 ? p[2] : null;

        switch (method + " " + p[0]) {
            // ---------- 公开接口 ----------
            case "GET status": {
                boolean adminProtected = plugin.getPluginConfig().isAdminProtected();
                // setupOpen is true exactly when POST setup would be accepted: protection on and
                // no admin stored.
                return Map.of("setupOpen", adminProtected && !authManager.hasStoredAdmins(),
                        "adminProtected", adminProtected);
            }
            case "POST setup":
                // 仅在受保护且尚无任何管理员时开放首个管理员注册
                if (!plugin.getPluginConfig().isAdminProtected() || authManager.hasStoredAdmins()) {
                    throw new ApiError(403, "setup_closed");
                }
                check(authManager.registerAdmin(str(body, "username"), str(body, "password"), str(body, "contact"), "setup"));
                return SUCCESS;
            case "POST register":
                // registerUser gives only a boolean, so every failure shares the one
                // registration_failed code.
                if (!authManager.registerUser(str(body, "username"), str(body, "password"))) {
                    throw new ApiError(400, "registration_failed");
                }
                return SUCCESS;
            case "POST login":
                return login(ex, body);
            case "POST logout":
                authManager.logout(token(ex));
                return SUCCESS;
            case "GET me": {
                String username = requireUser(ex).getUsername();
                JsonObject me = new JsonObject();
                me.addProperty("username", username);
                me.addProperty("admin", authManager.isAdmin(username));
                me.add("application", GSON.toJsonTree(plugin.getApplicationManager().getApplicationByUsername(username)));
                return me;
            }
            case "POST applications":
                // Only the bare POST /api/applications is public; with an id segment the request
                // falls through to the admin switch for approve or reject.
                if (arg == null) {
                    // 以账户名（即玩家名）提交申请
                    String username = requireUser(ex).getUsername();
                    check(plugin.getApplicationManager().submit(username, str(body, "contact"),
                            str(body, "contactType"), str(body, "message")));
                    return plugin.getApplicationManager().getApplicationByUsername(username);
                }
                break;
            default:
                break;
        }

        // ---------- 管理员接口 ----------
        String actor = requireAdmin(ex);
        // Reached only after requireAdmin returns, so actor is either the admin's username or
        // "web" when protection is off; managers record it as the operator.
        switch (method + " " + p[0]) {
            case "GET applications":
                return plugin.getApplicationManager().getApplications();
            case "POST applications":
                if ("approve".equals(action)) {
                    // arg is the application id from the path; approve can answer not_found,
                    // not_pending or blacklisted, each sent as 400.
                    check(plugin.getApplicationManager().approve(arg, actor));
                    return SUCCESS;
                }
                if ("reject".equals(action)) {
                    check(plugin.getApplicationManager().reject(arg, actor, str(body, "reason")));
                    return SUCCESS;
                }
                break;
            case "GET whitelist":
                return plugin.getWhitelistManager().getWhitelist();
            case "POST whitelist": {
                if ("import".equals(arg)) {
                    return Map.of("count", plugin.getWhitelistManager().syncFromServer());
                }
                String name = required(body, "playerName");
                // required has already trimmed the name, and the UUID comes from
                // RenteNoAdminCommand.getPlayerUuid. A false result is reported as blacklisted.
                if (!plugin.getWhitelistManager().addToWhitelist(name, RenteNoAdminCommand.getPlayerUuid(name),
                        str(body, "contact"), str(body, "contactType"), actor)) {
                    throw new ApiError(400, "blacklisted");
                }
                return SUCCESS;
            }
            case "DELETE whitelist":
                plugin.getWhitelistManager().removeFromWhitelist(arg, actor);
                return SUCCESS;
            case "GET blacklist":
                return plugin.getBlacklistManager().getBlacklist();
            case "POST blacklist": {
                String name = required(body, "playerName");
                String reason = str(body, "reason");
                plugin.getBlacklistManager().addToBlacklist(name, RenteNoAdminCommand.getPlayerUuid(name), actor,
                        reason == null ? "" : reason);
                return SUCCESS;
            }
            case "DELETE blacklist":
                if (!plugin.getBlacklistManager().removeFromBlacklist(arg, actor)) {
                    throw new ApiError(404, "not_found");
                }
                return SUCCESS;
            case "GET logs":
                // page defaults to 0 and size to 20 when absent or not a number; total is the full
                // log count, not the size of this page.
                return Map.of("logs", plugin.getOperationsLog().getLogs(queryInt(ex, "page", 0), queryInt(ex, "size", 20)),
                        "total", plugin.getOperationsLog().getTotal());
            case "GET admins": {
                // 不返回密码哈希
                List<JsonElement> admins = new ArrayList<>();
                for (AdminEntry admin : authManager.getAdminManager().getAdmins()) {
                    JsonObject o = GSON.toJsonTree(admin).getAsJsonObject();
                    // Each admin is turned into a JSON tree first, and its hashedPassword member
                    // is removed. This works because Gson uses the Java field name as the JSON
                    // key.
                    o.remove("hashedPassword");
                    admins.add(o);
                }
                return admins;
            }
            case "POST admins":
                check(authManager.registerAdmin(str(body, "username"), str(body, "password"), str(body, "contact"), actor));
                return SUCCESS;
            case "DELETE admins":
                if (!authManager.getAdminManager().removeAdmin(arg, actor)) {
                    throw new ApiError(404, "not_found");
                }
                return SUCCESS;
            case "POST sessions":
                if ("logout-all".equals(arg)) {
                    authManager.logoutAll();
                    return SUCCESS;
                }
                break;
            default:
                break;
        }
        throw new ApiError(404, "not_found");
    }

    /**
     * Failures are recorded even when rate limiting is off, so turning it on applies recent
     * failures at once; only the 429 check depends on the setting.
     */
    private Object login(HttpExchange ex, JsonObject body) {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        boolean limited = plugin.getPluginConfig().isRateLimiting();
        Deque<Long> failures = failedLogins.computeIfAbsent(address, k -> new ConcurrentLinkedDeque<>());
        long now = System.currentTimeMillis();
        failures.removeIf(t -> now - t >= RATE_WINDOW_MS);
        // The limit is checked before the password, so even correct credentials get 429 while
        // blocked, and a successful login leaves the recorded failures in place.
        if (limited && failures.size() >= MAX_FAILED_LOGINS) {
            throw new ApiError(429, "too_many_attempts");
        }

        String token = authManager.login(str(body, "username"), str(body, "password"));
        if (token == null) {
            // Only the failure time is stored, not the attempted username, so failures against
            // different accounts from one address add up.
            failures.add(now);
            throw new ApiError(401, "invalid_credentials");
        }
        String username = authManager.getCurrentUser(token);
        return Map.of("token", token, "username", username, "admin", authManager.isAdmin(username));
    }

    private static String token(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        // The scheme must be "Bearer " in exactly that case. The rest is trimmed, so "Bearer abc "
        // gives "abc"; any other header gives null.
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
    }

    private Session requireUser(HttpExchange ex) {
        Session session = authManager.validateSession(token(ex));
        if (session == null) throw new ApiError(401, "unauthorized");
        return session;
    }

    /**
     * admin.protected 关闭时管理接口对所有人开放，操作者记为 "web"。
     */
    private String requireAdmin(HttpExchange ex) {
        if (!plugin.getPluginConfig().isAdminProtected()) return "web";
        String username = requireUser(ex).getUsername();
        if (!authManager.isAdmin(username)) throw new ApiError(403, "forbidden");
        return username;
    }

    private static JsonObject readBody(HttpExchange ex) {
        try {
            JsonElement element = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            throw new ApiError(400, "invalid_json");
        }
    }

    private static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // Missing keys and JSON null both give null; numbers and booleans come back as text, so 5
        // gives "5".
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject body, String key) {
        String value = str(body, key);
        if (value == null || value.isBlank()) throw new ApiError(400, "missing_fields");
        // Blank values count as missing, and accepted values are trimmed, so " Steve " becomes
        // "Steve".
        return value.trim();
    }

    private static int queryInt(HttpExchange ex, String key, int def) {
        String query = ex.getRequestURI().getQuery();
        if (query == null) return def;
        // The query is read as raw text with no URL decoding, and the first pair whose key matches
        // wins. For example, "page=2&size=x&page=5" gives page 2, and size falls back to its
        // default.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                try {
                    return Integer.parseInt(kv[1]);
                } catch (NumberFormatException e) {
                    return def;
                }
            }
        }
        return def;
    }

    /** 管理器返回的错误码（null 表示成功）转为400响应 */
    private static void check(String errorCode) {
        if (errorCode != null) throw new ApiError(400, errorCode);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // The exact byte count is sent as the fixed response length, so the whole body is built
        // before the headers go out.
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String code) {
            // Suppression and stack traces are turned off, since these exceptions only carry a
            // status and code to handle, which does not log them.
            super(code, null, false, false);
            this.status = status;
        }
    }
}
