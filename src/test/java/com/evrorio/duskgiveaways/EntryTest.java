/*
 * Covers entering and leaving giveaways and the draw at the deadline: level requirements,
 * duplicate joins, leaving and its setting, draws with no entrants, whether the creator can win,
 * and claims against a full inventory. Config changes are written before start or between a stop
 * and a start, and giveaway ids survive the restart.
 */
package com.evrorio.duskgiveaways;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class EntryTest extends ServerHarness {
    @Test
    void joinsByClickAndByCommandWithinTheRequirements() throws Exception {
        config("min-level: 0", "min-level: 5");
        start();
        run("join Steve", "join Alex", "join Bob");
        String id = create("Steve", "DIAMOND");
        // Level 5 exactly meets the min-level of 5, and clicking slot 0 of the browser joins.
        assertHas(run("level Alex 5", "cmd Alex giveaway", "click Alex 0"), "You joined the giveaway.");
        assertHas(run("cmd Alex giveaway join " + id), "You have already joined this giveaway.");
        assertHas(run("cmd Alex giveaway join " + UUID.randomUUID()), "Nothing found.");
        // Level 4 is one short of the min-level of 5.
        assertHas(run("level Bob 4", "cmd Bob giveaway join " + id), "You do not meet the requirements to join.");
    }

    @Test
    void leavesOnceWhenLeavingIsAllowed() throws Exception {
        start();
        run("join Steve", "join Alex");
        String id = create("Steve", "DIAMOND");
        run("cmd Alex giveaway join " + id);
        assertHas(run("cmd Alex giveaway leave " + id), "You left the giveaway.");
        assertHas(run("cmd Alex giveaway leave " + id), "You have not joined this giveaway.");
        run("stop");
        // The giveaway id from before the restart still works, so the config change applies to an
        // existing giveaway.
        config("allow-leave: true", "allow-leave: false");
        start();
        assertHas(run("join Alex", "cmd Alex giveaway join " + id, "cmd Alex giveaway leave " + id), "Leaving giveaways is disabled.");
    }

    @Test
    void deadlineDrawsAnEntrantAsWinner() throws Exception {
        start();
        run("join Steve", "join Alex");
        String id = create("Steve", "DIAMOND 2 <aqua>Gem");
        run("cmd Alex giveaway join " + id);
        // After 590 seconds the deadline has not passed, yet 11 more seconds trigger the draw; it
        // falls between the two waits.
        assertLacks(run("wait 590"), "YOU WON");
        assertHas(run("wait 11"), "[Alex] title: YOU WON", "[Alex] subtitle: Gem", "[Alex] sound minecraft:ui.toast.challenge_complete",
                "particle VILLAGER_HAPPY x30", "[Alex] You won a giveaway! Use /giveaway claim to get your prize.");
        assertHas(run("cmd Alex giveaway"), "No active giveaways");
    }

    @Test
    void giveawayWithoutEntrantsEndsWithoutWinner() throws Exception {
        start();
        run("join Steve");
        create("Steve", "DIAMOND");
        assertLacks(run("wait 601"), "YOU WON");
        assertHas(run("cmd Steve giveaway", "cmd Steve giveaway claim"), "No active giveaways", "Nothing found.");
    }

    @Test
    void creatorWinsOnlyWhenTheSettingAllowsIt() throws Exception {
        // Turning the setting off means the creator, as the only entrant, is never drawn.
        config("allow-creator-to-win: true", "allow-creator-to-win: false");
        start();
        run("join Steve");
        run("cmd Steve giveaway join " + create("Steve", "DIAMOND"));
        assertLacks(run("wait 601"), "YOU WON");
        run("stop");
        // With no replacements, config writes the bundled defaults, where the creator is allowed
        // to win.
        config();
        start();
        run("join Steve op");
        run("cmd Steve giveaway join " + create("Steve", "EMERALD"));
        assertHas(run("wait 601"), "[Steve] title: YOU WON");
    }

    @Test
    void claimDeliversThePrizeOrKeepsItUntilThereIsRoom() throws Exception {
        start();
        run("join Steve op", "join Alex");
        assertHas(run("cmd Alex giveaway claim"), "Nothing found.");
        run("cmd Alex giveaway join " + create("Steve", "DIAMOND 4"), "wait 601");
        assertHas(run("cmd Alex giveaway claim", "inv Alex"), "Your prize is in your inventory.", "0: DIAMOND x4");
        // 2304 stones are 36 stacks of 64, which fills every inventory slot before the claim.
        run("cmd Alex giveaway join " + create("Steve", "EMERALD"), "wait 601", "give Alex STONE 2304");
        // A full inventory is refused before delivery starts, so the failure leaves no ambiguous
        // payout behind.
        assertHas(run("cmd Alex giveaway claim", "cmd Steve giveaway admin payouts"),
                "Your inventory has no room for the prize.", "Ambiguous payouts: 0");
        assertLacks(run("inv Alex"), "EMERALD");
        // Creating a giveaway takes the held stack of 64 stones, which frees slot 0 for the
        // emerald.
        run("cmd Alex giveaway create", "click Alex 11", "click Alex 15");
        assertHas(run("cmd Alex giveaway claim", "inv Alex"), "Your prize is in your inventory.", "0: EMERALD x1");
    }
}
