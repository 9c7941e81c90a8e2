/*
 * Runs one giveaway end to end on MariaDB instead of SQLite, then restarts the server to check
 * that the ended giveaway stays ended. It needs a running MariaDB with the configured database and
 * user.
 */
package com.evrorio.duskgiveaways;

import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB database and user that .ci/run (and the README) create on localhost.
 */
class MariaDbTest extends ServerHarness {
    @Test
    void runsAGiveawayOnMariaDbAndFindsItEndedAfterRestart() throws Exception {
        // The arguments are old and new text in pairs, replaced in the bundled config.yml.
        config("type: SQLITE", "type: MARIADB", "database: duskgiveaways", "database: duskgiveaways_test",
                "username: root", "username: dusk", "password: ''", "password: dusk-test");
        start();
        assertHas(run("join Steve op", "join Alex"), "DuskGiveaways enabled");
        String id = create("Steve", "EMERALD 7");
        assertHas(run("cmd Alex giveaway join " + id), "You joined the giveaway.");
        assertHas(run("wait 601", "cmd Alex giveaway claim", "inv Alex"), "You won a giveaway!", "Your prize is in your inventory.", "EMERALD x7");
        run("stop");
        start();
        // After the restart, the giveaway that ended is neither listed, claimable nor joinable.
        String out = run("join Alex", "cmd Alex giveaway", "cmd Alex giveaway claim", "cmd Alex giveaway join " + id);
        assertHas(out, "No active giveaways", "Nothing found.");
        assertLacks(out, "You joined");
    }
}
