/*
 * Checks duration parsing directly, then the rule that a prize or an editor stack moves only when
 * all of it fits. The fit tests count slots of 64: the player inventory has 36 slots, and the
 * prize editor has 45.
 */
package com.evrorio.duskgiveaways;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrorio.duskgiveaways.config.PluginSettings;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RulesTest extends ServerHarness {
    @Test
    void durationsNeedANumberAndAKnownUnit() {
        assertEquals(Duration.ofSeconds(90), PluginSettings.duration("90s"));
        assertEquals(Duration.ofMinutes(15), PluginSettings.duration("15m"));
        assertEquals(Duration.ofHours(1), PluginSettings.duration("1h"));
        // Surrounding spaces and an upper-case unit are accepted.
        assertEquals(Duration.ofDays(2), PluginSettings.duration(" 2D "));
        // Null, blank, a missing unit, the unknown unit w, a missing number and a non-number all
        // give Duration.ZERO instead of throwing.
        for (String bad : new String[] {null, " ", "5", "1w", "m", "xh"}) assertEquals(Duration.ZERO, PluginSettings.duration(bad), bad);
    }

    @Test
    void prizeIsDeliveredOnlyWhenAllOfItFits() throws Exception {
        start();
        run("join Steve op", "join Alex", "give Steve GOLD_INGOT 10", "give Steve ENDER_PEARL 16",
                "cmd Steve giveaway create", "click Steve 15", "click Steve 54 shift", "click Steve 55 shift", "click Steve 53", "click Steve 15");
        // 2240 stones are 35 stacks of 64, so only slot 35 stays free, which is too little for the
        // two-stack prize.
        run("cmd Alex giveaway", "click Alex 0", "wait 601", "give Alex STONE 2240");
        assertHas(run("cmd Alex giveaway claim", "inv Alex"), "Your inventory has no room for the prize.");
        // Slot 35 stays empty, so not even part of the prize was delivered.
        assertLacks(run("inv Alex"), "GOLD_INGOT", "35:");
        run("cmd Alex giveaway join " + create("Steve", "EMERALD 4"), "wait 601", "give Alex EMERALD 60", "give Alex DIRT 64");
        // Slot 35 holds 60 emeralds and the dirt found no room, yet the 4 emeralds top that stack
        // up to 64, so room in partly filled stacks counts.
        assertHas(run("cmd Alex giveaway claim", "inv Alex"), "Your prize is in your inventory.", "35: EMERALD x64");
    }

    @Test
    void editorTakesAStackOnlyWhenAllOfItFits() throws Exception {
        start();
        run("join Steve", "cmd Steve giveaway create", "click Steve 15");
        // 44 stone stacks fill editor slots 0 to 43; then 40 dirt go into slot 44, leaving room
        // for 24 more.
        for (int i = 0; i < 44; i++) run("give Steve STONE 64", "click Steve 54 shift");
        run("give Steve DIRT 40", "click Steve 54 shift", "give Steve DIRT 64");
        // 64 dirt do not fit into the 24 places left, so none of the stack moves and it stays in
        // slot 0.
        assertHas(run("click Steve 54 shift", "inv Steve"), "The prize inventory has no room for that stack.", "0: DIRT x64");
        run("give Steve DIRT 24", "hold Steve 1");
        // The 24 dirt fill slot 44 exactly, 40 + 24 = 64.
        assertHas(run("click Steve 55 shift", "menu Steve"), "44: DIRT x64");
    }
}
