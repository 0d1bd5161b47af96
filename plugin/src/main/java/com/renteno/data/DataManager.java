/*
 * Keeps whitelist, blacklist, application, operation-log, session, admin and user records in
 * memory, and mirrors each collection to its own pretty-printed JSON array file in a data
 * subfolder. The constructor loads every file once. After that, the in-memory collections are the
 * source of truth, and each mutating method rewrites the whole file for the collection it touched.
 * Getters return new lists, but those lists hold the stored objects themselves, not copies of
 * them. Session lookups also enforce the configured timeout, reading it from the plugin's config
 * on every call.
 */
package com.renteno.data;

import com.renteno.RenteNo;
import com.renteno.libs.gson.Gson;
import com.renteno.libs.gson.GsonBuilder;
import com.renteno.libs.gson.JsonElement;
import com.renteno.libs.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * 数据管理器 - 处理白名单、申请、日志、会话等数据的持久化存储
 */
public class DataManager {
    
    /**
     * Supplies the data folder, the logger and, in getSession, the session timeout setting.
     */
    private final RenteNo plugin;
    private final File dataFolder;
    private final File whitelistFile;
    private final File blacklistFile;
    private final File applicationsFile;
    private final File logsFile;
    private final File sessionsFile;
    private final File adminsFile;
    private final File usersFile;
    
    /**
     * Pretty printing is used only when writing; reading uses the compact instance, because layout
     * does not matter when parsing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson GSON_COMPACT = new GsonBuilder().create();
    
    // 内存缓存
    private final List<WhitelistEntry> whitelist = Collections.synchronizedList(new ArrayList<>());
    /**
     * Single calls such as add, removeIf and the copy constructors lock the list themselves.
     * addLog locks explicitly because it combines an insert with trimming.
     */
    private final List<BlacklistEntry> blacklist = Collections.synchronizedList(new ArrayList<>());
    private final List<Application> applications = Collections.synchronizedList(new ArrayList<>());
    private final List<OperationLog> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Not final because loadAll assigns it the map read from disk. It is keyed by token and stays
     * null until the constructor's loadAll call.
     */
    private ConcurrentHashMap<String, Session> sessions;
    private final List<AdminEntry> admins = Collections.synchronizedList(new ArrayList<>());
    private final List<User> users = Collections.synchronizedList(new ArrayList<>());
    
    public DataManager(RenteNo plugin) {
        this.plugin = plugin;
        this.dataFolder = new File(plugin.getDataFolder(), "data");
        // The mkdirs result is ignored here; if the folder is still missing, each saveJson call
        // logs its write failure.
        if (!dataFolder.exists()) dataFolder.mkdirs();
        
        this.whitelistFile = new File(dataFolder, "whitelist.json");
        this.blacklistFile = new File(dataFolder, "blacklist.json");
        this.applicationsFile = new File(dataFolder, "applications.json");
        this.logsFile = new File(dataFolder, "logs.json");
        this.sessionsFile = new File(dataFolder, "sessions.json");
        this.adminsFile = new File(dataFolder, "admins.json");
        this.usersFile = new File(dataFolder, "users.json");
        
        loadAll();
    }
    
    // ==================== 白名单操作 ====================
    
    public void addWhitelist(String playerName, String uuid, String contact, String contactType, String addedBy) {
        // Removing by case-insensitive name first means re-adding "Steve" after "steve" replaces
        // the old entry instead of duplicating it.
        whitelist.removeIf(e -> e.getPlayerName().equalsIgnoreCase(playerName));
        whitelist.add(new WhitelistEntry(playerName, uuid, contact, contactType, addedBy));
        saveWhitelist();
    }
    
    public void removeWhitelist(String playerName) {
        // The file is rewritten even when no entry matched, unlike removeBlacklist, which writes
        // only on a change.
        whitelist.removeIf(e -> e.getPlayerName().equalsIgnoreCase(playerName));
        saveWhitelist();
    }
    
    public List<WhitelistEntry> getWhitelist() {
        return new ArrayList<>(whitelist);
    }
    
    public boolean isWhitelisted(String playerName) {
        return whitelist.stream().anyMatch(e -> e.getPlayerName().equalsIgnoreCase(playerName));
    }
    
    public boolean isWhitelisted(UUID uuid) {
        // Entries stored without a UUID can never match a UUID lookup, only a name lookup.
        return whitelist.stream().anyMatch(e -> e.getUuid() != null && e.getUuid().equals(uuid.toString()));
    }
    
    // ==================== 黑名单操作 ====================
    
    public void addBlacklist(String playerName, String uuid, String addedBy, String reason) {
        blacklist.removeIf(e -> e.getPlayerName().equalsIgnoreCase(playerName));
        BlacklistEntry entry = new BlacklistEntry(playerName, uuid, addedBy, reason);
        blacklist.add(entry);
        saveBlacklist();
    }
    
    public boolean removeBlacklist(String playerName) {
        // Returns whether any entry matched, and skips the disk write when none did.
        boolean removed = blacklist.removeIf(e -> e.getPlayerName().equalsIgnoreCase(playerName));
        if (removed) saveBlacklist();
        return removed;
    }
    
    public List<BlacklistEntry> getBlacklist() {
        return new ArrayList<>(blacklist);
    }
    
    public boolean isBlacklisted(String playerName) {
        return blacklist.stream().anyMatch(e -> e.getPlayerName().equalsIgnoreCase(playerName));
    }
    
    public boolean isBlacklisted(UUID uuid) {
        return blacklist.stream().anyMatch(e -> e.getUuid() != null && e.getUuid().equals(uuid.toString()));
    }
    
    // ==================== 申请操作 ====================
    
    public void addApplication(Application app) {
        // There is no duplicate check on id or username; the lookups below return the first match
        // in list order.
        applications.add(app);
        saveApplications();
    }
    
    public void updateApplicationStatus(String id, Application.Status status, String reason, String reviewedBy) {
        // The loop runs over a copy of the list, but the copy shares the Application objects, so
        // the setters change the stored entries. If no id matches, nothing changes, but the file
        // is still rewritten.
        for (Application app : getApplications()) {
            if (app.getId().equals(id)) {
                app.setStatus(status);
                app.setReason(reason);
                app.setReviewedBy(reviewedBy);
                app.setUpdatedAt(System.currentTimeMillis());
                break;
            }
        }
        saveApplications();
    }
    
    public void updateApplicationUuid(String id, String uuid) {
        for (Application app : getApplications()) {
            if (app.getId().equals(id)) {
                app.setUuid(uuid);
                break;
            }
        }
        saveApplications();
    }
    
    public List<Application> getApplications() {
        return new ArrayList<>(applications);
    }
    
    public List<Application> getPendingApplications() {
        // Stream.toList returns an unmodifiable list, unlike the mutable copies returned by the
        // other getters.
        return applications.stream()
                .filter(a -> a.getStatus() == Application.Status.PENDING)
                .toList();
    }
    
    public Application getApplication(String id) {
        return applications.stream()
                .filter(a -> a.getId().equals(id))
                .findFirst()
                .orElse(null);
    }
    
    public Application getApplicationByUsername(String username) {
        return applications.stream()
                .filter(a -> a.getUsername().equalsIgnoreCase(username))
                .findFirst()
                .orElse(null);
    }
    
    // ==================== 日志操作 ====================
    
    public void addLog(OperationLog log) {
        synchronized (logs) {
            // The newest log goes to index 0, and anything beyond 1000 entries is dropped from the
            // end. Both steps run under the list lock so the cap holds; the disk write happens
            // after the lock is released.
            logs.add(0, log);
            while (logs.size() > 1000) logs.remove(logs.size() - 1);
        }
        saveLogs();
    }
    
    public List<OperationLog> getLogs() {
        return new ArrayList<>(logs);
    }
    
    public List<OperationLog> getLogs(int page, int pageSize) {
        // Pages are zero-based and the page size is held in 1..100. With 50 logs, page 2 of size
        // 20 gives from 40 to 50, so 10 entries; page 3 gives from = to = 50, an empty list.
        page = Math.max(0, page);
        pageSize = Math.max(1, Math.min(100, pageSize));
        int from = Math.min(page * pageSize, logs.size());
        int to = Math.min(from + pageSize, logs.size());
        return new ArrayList<>(logs.subList(from, to));
    }
    
    public int getTotalLogs() {
        return logs.size();
    }
    
    // ==================== Session 管理 ====================
    
    public void createSession(String token, String username) {
        // The token is the map key, so creating a session with an existing token replaces the old
        // one.
        Session session = new Session(token, username, System.currentTimeMillis());
        sessions.put(token, session);
        saveSessions();
    }
    
    public Session getSession(String token) {
        Session session = sessions.get(token);
        if (session == null) return null;
        
        long now = System.currentTimeMillis();
        // Converts minutes to milliseconds; 30 minutes gives 1,800,000 ms.
        long timeoutMs = plugin.getPluginConfig().getSessionTimeoutMinutes() * 60L * 1000L;
        
        // Age is measured from creation, not from last access, so even a constantly used session
        // expires once createdAt is older than the timeout. An expired session is removed and the
        // file rewritten.
        if (now - session.getCreatedAt() > timeoutMs) {
            sessions.remove(token);
            saveSessions();
            return null;
        }
        
        // This last-access update is not saved here; it reaches disk only with the next session
        // write.
        session.setLastAccess(now);
        return session;
    }
    
    public void invalidateSession(String token) {
        sessions.remove(token);
        saveSessions();
    }
    
    public void invalidateAllSessions() {
        sessions.clear();
        saveSessions();
    }
    
    // ==================== 管理员管理 ====================
    
    public void addAdmin(AdminEntry admin) {
        // Duplicates are not checked here, while removeAdmin drops every entry whose name matches
        // case-insensitively.
        admins.add(admin);
        saveAdmins();
    }
    
    public boolean removeAdmin(String username) {
        boolean removed = admins.removeIf(e -> e.getUsername().equalsIgnoreCase(username));
        if (removed) saveAdmins();
        return removed;
    }
    
    public List<AdminEntry> getAdmins() {
        return new ArrayList<>(admins);
    }
    
    // ==================== 用户管理 ====================
    
    public void addUser(String username, String hashedPassword) {
        // Duplicates are not checked; getUserByUsername returns the first case-insensitive match.
        users.add(new User(username, hashedPassword));
        saveUsers();
    }
    
    public User getUserByUsername(String username) {
        // A null name returns null without scanning the list.
        if (username == null) return null;
        return users.stream()
                .filter(u -> u.getUsername().equalsIgnoreCase(username))
                .findFirst()
                .orElse(null);
    }
    
    // ==================== 持久化 ====================
    
    public void saveAll() {
        // Each collection writes its own file, and saveJson catches its own IO errors, so one
        // failed write is logged and the rest still run.
        saveWhitelist();
        saveBlacklist();
        saveApplications();
        saveLogs();
        saveSessions();
        saveAdmins();
        saveUsers();
    }
    
    /**
     * Each list is cleared before it is filled, so the call replaces rather than appends; a
     * missing or unreadable file yields an empty collection.
     */
    private void loadAll() {
        List<WhitelistEntry> wl = loadJson(whitelistFile, WhitelistEntry.class);
        whitelist.clear(); whitelist.addAll(wl);
        
        List<BlacklistEntry> bl = loadJson(blacklistFile, BlacklistEntry.class);
        blacklist.clear(); blacklist.addAll(bl);
        
        List<Application> apps = loadJson(applicationsFile, Application.class);
        applications.clear(); applications.addAll(apps);
        
        List<OperationLog> logList = loadJson(logsFile, OperationLog.class);
        logs.clear(); logs.addAll(logList);
        
        sessions = loadSessions();
        
        List<AdminEntry> adminsList = loadJson(adminsFile, AdminEntry.class);
        admins.clear(); admins.addAll(adminsList);
        
        List<User> userList = loadJson(usersFile, User.class);
        users.clear(); users.addAll(userList);
    }
    
    public void saveWhitelist() { saveJson(whitelistFile, whitelist); }
    public void saveBlacklist() { saveJson(blacklistFile, blacklist); }
    public void saveApplications() { saveJson(applicationsFile, applications); }
    public void saveLogs() { saveJson(logsFile, logs); }
    /**
     * Sessions are written as a plain JSON array of values; loadSessions rebuilds the map key from
     * the token stored inside each entry.
     */
    private void saveSessions() { saveJson(sessionsFile, new ArrayList<>(sessions.values())); }
    public void saveAdmins() { saveJson(adminsFile, admins); }
    public void saveUsers() { saveJson(usersFile, users); }
    
    /**
     * The file is overwritten in place. IO errors are logged, not thrown, so the in-memory change
     * stands even when the disk write fails. Saves run one at a time, each writing a copy taken
     * under the list's lock.
     */
    private synchronized <T> void saveJson(File file, List<T> data) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(new ArrayList<>(data), writer);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save data to " + file.getName(), e);
        }
    }
    
    private <T> List<T> loadJson(File file, Class<T> clazz) {
        // A missing file, a JSON null, or any top-level value other than an array all give an
        // empty list.
        if (!file.exists()) return new ArrayList<>();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement element = GSON_COMPACT.fromJson(reader, JsonElement.class);
            if (element == null || !element.isJsonArray()) return new ArrayList<>();
            
            List<T> result = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                // Elements are converted one at a time, and a conversion error in any of them
                // abandons the whole file via the catch below.
                result.add(GSON_COMPACT.fromJson(item, clazz));
            }
            return result;
        } catch (IOException | JsonParseException e) {
            // On a read or parse failure the collection starts empty, and the unreadable file
            // stays as it is until the next save of that collection overwrites it.
            plugin.getLogger().log(Level.WARNING, "Failed to load data from " + file.getName() + ", starting fresh.", e);
            return new ArrayList<>();
        }
    }
    
    private ConcurrentHashMap<String, Session> loadSessions() {
        ConcurrentHashMap<String, Session> result = new ConcurrentHashMap<>();
        if (!sessionsFile.exists()) return result;
        try (Reader reader = new InputStreamReader(new FileInputStream(sessionsFile), StandardCharsets.UTF_8)) {
            JsonElement element = GSON_COMPACT.fromJson(reader, JsonElement.class);
            if (element == null || !element.isJsonArray()) return result;
            for (JsonElement item : element.getAsJsonArray()) {
                Session s = GSON_COMPACT.fromJson(item, Session.class);
                if (s != null) {
                    // Entries with the same token overwrite one another, so the last one in the
                    // file wins.
                    result.put(s.getToken(), s);
                }
            }
        } catch (IOException | JsonParseException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to load sessions, starting fresh.", e);
        }
        return result;
    }
}
