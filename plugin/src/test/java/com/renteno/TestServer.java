/*
 * Starts the plug-in in-process on StandInServer and lets tests drive it both over HTTP and
 * through console lines. The constructor picks a port, writes config.yml with it and enables the
 * plug-in. call sends one request and parses a JSON reply, and login builds on call. run returns
 * what one console command printed, taken from the shared output buffer. close disables the
 * plug-in and stops the server thread, so one instance belongs in one try-with-resources block.
 */
package com.renteno;

import com.renteno.libs.gson.JsonElement;
import com.renteno.libs.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.StandInServer;

/**
 * The plug-in started in-process on the stand-in server, bound to 127.0.0.1 on a free port.
 */
class TestServer implements AutoCloseable {

    final File folder;
    final File dataFolder;
    final int port;
    final StandInServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final HttpClient http = HttpClient.newHttpClient();

    /** extraConfig: more config.yml lines, e.g. "admin:\n  protected: false\n" */
    TestServer(File folder, String extraConfig) throws IOException {
        this.folder = folder;
        // This must equal the plugins/<name> folder that StandInServer.enable builds from the name
        // in plugin.yml, or the plug-in would not find the config.yml written below.
        this.dataFolder = new File(folder, "plugins/RenteNo");
        // Port 0 lets the system pick any free loopback port; the socket is closed when the block
        // ends, so the plug-in can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            this.port = socket.getLocalPort();
        }
        dataFolder.mkdirs();
        // extraConfig follows the web section directly, so it must begin with a top-level key, or
        // its lines would fall under web.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "web:\n  host: 127.0.0.1\n  port: " + port + "\n" + extraConfig);
        this.server = new StandInServer(folder, TestServer.class.getClassLoader(),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        server.enable();
    }

    RenteNo plugin() {
        return (RenteNo) server.getPlugin();
    }

    /** Runs a console line and returns what it printed. */
    String run(String line) {
        // The buffer's size before the command marks where this line's output starts. execute
        // returns only once the main thread's queue is empty, so the text after that mark is
        // complete.
        int start = out.size();
        server.execute(line);
        return out.toString(StandardCharsets.UTF_8).substring(start);
    }

    record Response(int status, JsonElement json, String body) {
        String error() {
            // Works only on a JSON object reply that has an error field; json is null for any
            // other content type.
            return json.getAsJsonObject().get("error").getAsString();
        }
    }

    /** jsonBody may quote with ' instead of ". */
    Response call(String method, String path, String token, String jsonBody) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody.replace('\'', '"')));
        if (token != null) request.header("Authorization", "Bearer " + token);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        String body = response.body();
        // Only a Content-Type starting with application/json is parsed, so an HTML page or a font
        // file comes back with json null and its text in body.
        boolean json = response.headers().firstValue("Content-Type").orElse("").startsWith("application/json");
        return new Response(response.statusCode(), json ? JsonParser.parseString(body) : null, body);
    }

    /** Logs in and returns the token. */
    String login(String username, String password) throws Exception {
        Response r = call("POST", "/api/login", null,
                "{'username':'" + username + "','password':'" + password + "'}");
        if (r.status() != 200) throw new AssertionError("login " + username + ": " + r.body());
        return r.json().getAsJsonObject().get("token").getAsString();
    }

    @Override
    public void close() {
        server.disable();
        server.shutdown();
    }
}
