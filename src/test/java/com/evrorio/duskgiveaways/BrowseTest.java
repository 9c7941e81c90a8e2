/*
 * Checks the giveaway browser: how each entry is shown, paging by 45, prize-inventory preview, and
 * the once-a-second refresh of an open menu. Players and giveaways come from the harness helpers.
 * The refresh test breaks and restores the SQLite table under a running server.
 */
package com.evrorio.duskgiveaways;

import org.junit.jupiter.api.Test;

class BrowseTest extends ServerHarness {
    @Test
    void browserListsActiveGiveawaysAndRefusesTheConsole() throws Exception {
        start();
        run("join Steve", "join Alex");
        // With nothing to show, the browser puts a single barrier in slot 22.
        assertHas(run("cmd Alex giveaway"), "22: BARRIER x1 \"No active giveaways\"");
        String id = create("Steve", "DIAMOND 5 <gold>Shiny");
        run("cmd Alex giveaway join " + id);
        assertHas(run("cmd Alex giveaway"), "0: DIAMOND x5 \"Shiny\" | Creator: Steve | Time remaining: 9m 5", "Entries: 1 | Click: join");
        assertHas(run("cmd console giveaway"), "[console] Only players can do that.");
    }

    @Test
    void pagesHold45Giveaways() throws Exception {
        // The default limit of one active giveaway per player is raised, so one player can fill
        // more than a page.
        config("max-active: 1", "max-active: 100");
        start();
        run("join Steve op");
        for (int i = 0; i < 46; i++) create("Steve", "DIRT");
        String first = run("cmd Steve giveaway");
        // 46 giveaways: page 1 shows slots 0 to 44, and slot 53 offers page 2.
        assertHas(first, "44: DIRT", "53: ARROW x1 \"Next page\" | Page 2.");
        // On the first page slot 47 has no previous-page arrow, and clicking it only plays the
        // refusal sound.
        assertLacks(first, "47: ARROW");
        assertHas(run("click Steve 47"), "sound minecraft:entity.villager.no", "actionbar: There is no next page.");
        String second = run("click Steve 53");
        // The 46th giveaway sits alone in slot 0 of page 2.
        assertHas(second, "0: DIRT", "47: ARROW x1 \"Previous page\" | Page 1.");
        assertLacks(second, "1: DIRT");
        assertHas(run("click Steve 53"), "actionbar: There is no next page.");
        assertHas(run("click Steve 47"), "44: DIRT");
    }

    @Test
    void rightClickPreviewsAPrizeInventory() throws Exception {
        start();
        // Slot 15 opens the prize editor, the two shift-clicks move the gold and pearls in, slot
        // 53 goes to confirm, and slot 15 creates the giveaway.
        run("join Steve", "join Alex", "give Steve GOLD_INGOT 10", "give Steve ENDER_PEARL 16",
                "cmd Steve giveaway create", "click Steve 15", "click Steve 54 shift", "click Steve 55 shift", "click Steve 53", "click Steve 15");
        assertHas(run("cmd Alex giveaway"), "0: CHEST x1 \"Prize inventory\" | Creator: Steve", "Right click: preview");
        assertHas(run("click Alex 0 right"), "menu \"Prize preview\"", "0: GOLD_INGOT x10", "1: ENDER_PEARL x16", "49: RED_DYE x1 \"Close\"");
        assertHas(run("click Alex 49"), "menu \"Giveaway inventory\"");
    }

    @Test
    void openBrowserShowsNewEntriesASecondLater() throws Exception {
        start();
        run("join Steve", "join Alex");
        String id = create("Steve", "DIAMOND");
        assertHas(run("cmd Steve giveaway"), "Entries: 0");
        run("cmd Alex giveaway join " + id);
        assertHas(run("wait 1", "menu Steve"), "Entries: 1");
        create("Alex", "EMERALD");
        // The next refresh meets a storage error, and the one after finds the storage back.
        sql("ALTER TABLE giveaways RENAME TO giveaways_away");
        // While the table is renamed, the refresh fails and the menu keeps its old contents
        // instead of closing.
        assertLacks(run("wait 1", "menu Steve"), "EMERALD");
        sql("ALTER TABLE giveaways_away RENAME TO giveaways");
        // With the table back, the next refresh picks up the giveaway it missed.
        assertHas(run("wait 1", "menu Steve"), "EMERALD x1 | Creator: Alex");
    }
}
