package com.evrorio.duskgiveaways;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerHarness {
    @Test
    void startsOnSqliteWithItsFilesAndStops() throws Exception {
        start();
        assertHas(run("join Steve", "cmd Steve giveaway"), "DuskGiveaways enabled", "No active giveaways");
        for (String file : new String[] {"config.yml", "customization.yml", "messages.yml", "giveaways.db"}) assertTrue(data(file).toFile().isFile(), file);
        assertHas(run("stop"), "Disabling DuskGiveaways");
    }

    @Test
    void unknownStorageTypeLeavesThePluginDisabled() throws Exception {
        config("type: SQLITE", "type: MONGO");
        start();
        String out = run("join Steve", "cmd Steve giveaway");
        assertHas(out, "SEVERE [DuskGiveaways] DuskGiveaways cannot safely start: Unknown storage.type: MONGO", "Unknown command");
        assertLacks(out, "DuskGiveaways enabled");
    }

    @Test
    void giveawayWhoseDeadlinePassedWhileStoppedEndsAtStart() throws Exception {
        start();
        run("join Steve", "join Alex");
        String id = create("Steve", "DIAMOND 3");
        run("cmd Alex giveaway join " + id, "stop");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("giveaways.db"));
             Statement statement = db.createStatement()) {
            statement.executeUpdate("UPDATE giveaways SET ends_at=starts_at");
        }
        start();
        assertHas(run("join Alex", "wait 1", "cmd Alex giveaway claim", "inv Alex"), "Your prize is in your inventory.", "0: DIAMOND x3");
        assertHas(run("cmd Alex giveaway"), "No active giveaways");
    }
}
