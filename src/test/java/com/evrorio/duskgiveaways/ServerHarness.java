package com.evrorio.duskgiveaways;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/**
 * Enables the plug-in from target/classes on the stand-in server, in-process, and drives it by the
 * server's typed lines.
 */
abstract class ServerHarness {
    private static final Pattern CREATED = Pattern.compile("Giveaway created: ([0-9a-f-]{36})");
    @TempDir Path folder;
    StandIn server;

    StandIn start() throws Exception {
        server = new StandIn(new File("target/classes"), folder.toFile());
        return server;
    }

    /** Runs the lines and returns all that the server printed since the last call. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder(server.drain());
        for (String line : lines) out.append('\n').append(server.line(line));
        return out.toString();
    }

    Path data(String name) { return folder.resolve("plugins/DuskGiveaways/" + name); }

    /** Runs one statement on the SQLite file, with the values bound in order. */
    void sql(String statement, String... values) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("giveaways.db"));
             PreparedStatement update = db.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) update.setString(i + 1, values[i]);
            update.executeUpdate();
        }
    }

    /** Writes the bundled config.yml into the data folder with each (old, new) pair replaced. */
    void config(String... replacements) throws IOException {
        String text;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        for (int i = 0; i < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        Files.createDirectories(data("config.yml").getParent());
        Files.writeString(data("config.yml"), text);
    }

    /** Gives the player the stack and creates a single-item giveaway of it; returns its id. */
    String create(String player, String stack) {
        String out = run("give " + player + " " + stack, "cmd " + player + " giveaway create", "click " + player + " 11", "click " + player + " 15");
        Matcher created = CREATED.matcher(out);
        assertTrue(created.find(), out);
        return created.group(1);
    }

    static void assertHas(String out, String... parts) {
        for (String part : parts) assertTrue(out.contains(part), "missing \"" + part + "\" in:\n" + out);
    }

    static void assertLacks(String out, String... parts) {
        for (String part : parts) assertTrue(!out.contains(part), "unexpected \"" + part + "\" in:\n" + out);
    }

    @AfterEach
    void stop() { if (server != null) server.stop(); }
}
