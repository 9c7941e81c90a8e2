/*
 * Covers creating giveaways: from the held stack, from a prize inventory built in the editor, and
 * with a duration set by clicks or typed in chat. It also covers how a storage failure during
 * creation is reported. A created giveaway is recognised by the Giveaway created line that the
 * create helper also parses.
 */
package com.evrorio.duskgiveaways;

import org.junit.jupiter.api.Test;

class CreateTest extends ServerHarness {
    @Test
    void createsFromTheHeldStack() throws Exception {
        start();
        run("join Steve", "join Alex");
        // Slot 11 gives away the held stack; with an empty hand it is refused.
        assertHas(run("cmd Steve giveaway create", "click Steve 11"), "There is no item to give away.");
        create("Steve", "DIAMOND_SWORD");
        assertLacks(run("inv Steve"), "DIAMOND_SWORD");
        assertHas(run("cmd Alex giveaway"), "0: DIAMOND_SWORD x1 | Creator: Steve");
        run("give Steve STONE 3", "cmd Steve giveaway create", "click Steve 11");
        // The default limit is one active giveaway, so the second one is refused and the stone
        // stays in slot 0.
        assertHas(run("click Steve 15", "inv Steve"), "You already have the most active giveaways allowed.", "0: STONE x3");
    }

    @Test
    void storageErrorAfterTheHeldStackIsTakenTellsTheCreatorAndFreesThem() throws Exception {
        start();
        run("join Steve");
        // This trigger makes every update of the escrows table fail, after the held stack has
        // already been taken.
        sql("CREATE TRIGGER escrow_fails BEFORE UPDATE ON escrows BEGIN SELECT RAISE(ABORT, 'disk error'); END");
        assertHas(run("give Steve DIAMOND", "cmd Steve giveaway create", "click Steve 11", "click Steve 15"), "Something went wrong; staff can recover it.");
        // The next attempt is answered by the limit check, so the failed giveaway still counts
        // toward the one allowed.
        assertHas(run("give Steve STONE", "cmd Steve giveaway create", "click Steve 11", "click Steve 15"), "You already have the most active giveaways allowed.");
    }

    @Test
    void createsAPrizeInventoryAndClosingTheEditorHandsItBack() throws Exception {
        start();
        // Slot 15 of the create menu opens the prize-inventory editor.
        run("join Steve", "give Steve GOLD_INGOT 10", "give Steve ENDER_PEARL 16", "cmd Steve giveaway create", "click Steve 15");
        assertHas(run("click Steve 54 shift", "click Steve 55 shift", "menu Steve"), "0: GOLD_INGOT x10", "1: ENDER_PEARL x16");
        assertLacks(run("inv Steve"), "GOLD_INGOT");
        // Closing the editor without confirming returns every stack to the player's inventory.
        assertHas(run("close Steve", "inv Steve"), "0: GOLD_INGOT x10", "1: ENDER_PEARL x16");
        run("cmd Steve giveaway create", "click Steve 15", "click Steve 54 shift", "click Steve 55 shift");
        assertHas(run("click Steve 53"), "menu \"Confirm giveaway\"");
        assertHas(run("click Steve 15"), "Giveaway created: ");
        assertLacks(run("inv Steve", "cmd Steve giveaway"), "GOLD_INGOT", "ENDER_PEARL");
    }

    @Test
    void durationMovesWithinTenSecondsAndSevenDaysAndTakesTypedSeconds() throws Exception {
        start();
        run("join Steve", "join Alex", "cmd Steve giveaway create");
        assertHas(run("click Steve 22", "click Steve 15 shift", "click Steve 15"), "Time: 11m 10s");
        assertHas(run("click Steve 22 middle"), "Type the duration in seconds");
        // Typing 15 sets the duration to 15 seconds; slot 11 then lowers it, and the result stops
        // at the 10-second floor.
        String typed = run("chat Steve 15", "click Steve 11");
        assertHas(typed, "Duration set to 15 seconds.", "Time: 10s");
        assertLacks(typed, "[chat]");
        run("click Steve 22 middle", "chat Steve 604800");
        // 604800 seconds is seven days; raising it again stays at the ceiling.
        assertHas(run("click Steve 15 shift"), "Time: 7d 0s");
        assertHas(run("click Steve 22 middle", "chat Steve soon"), "That is not a duration between 10 and 604800 seconds.");
        // A rejected reply ends the prompt, so the next chat line is ordinary chat and is
        // broadcast.
        assertHas(run("chat Steve soon"), "[chat] <Steve> soon");
    }
}
