/*
 * Checks the startup path: the files written on a clean SQLite start, the plugin staying disabled
 * on an unknown storage type, and giveaways whose deadline passed while the server was stopped.
 * Stored state is changed with sql between stop and start to mimic an interrupted run.
 */
package com.evrorio.duskgiveaways;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // The plugin never enabled, so its command was not registered and the server answers
        // Unknown command.
        assertHas(out, "SEVERE [DuskGiveaways] DuskGiveaways cannot safely start: Unknown storage.type: MONGO", "Unknown command");
        assertLacks(out, "DuskGiveaways enabled");
    }

    @Test
    void giveawayWhoseDeadlinePassedWhileStoppedEndsAtStart() throws Exception {
        start();
        run("join Steve", "join Bob", "join Alex");
        String id = create("Steve", "DIAMOND 3");
        String ending = create("Bob", "EMERALD 2");
        run("cmd Alex giveaway join " + id, "cmd Alex giveaway join " + ending, "stop");
        // Setting ends_at to starts_at puts every deadline in the past when the server comes back.
        sql("UPDATE giveaways SET ends_at=starts_at");
        // A stop after the draw began and before its payouts were written leaves it ENDING.
        sql("UPDATE giveaways SET status='ENDING' WHERE id=?", ending);
        start();
        // Both giveaways end at start, the ACTIVE one and the one stuck in ENDING, and Alex wins
        // each as the sole entrant.
        assertHas(run("join Alex", "wait 1", "cmd Alex giveaway claim", "inv Alex"), "Your prize is in your inventory.", "DIAMOND x3", "EMERALD x2");
        assertHas(run("cmd Alex giveaway"), "No active giveaways");
    }
}
