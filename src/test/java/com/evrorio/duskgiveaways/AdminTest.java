package com.evrorio.duskgiveaways;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerHarness {
    @Test
    void deleteRefundsThePrizeToItsCreator() throws Exception {
        start();
        run("join Steve", "join Admin op");
        create("Steve", "DIAMOND 9");
        assertHas(run("cmd Admin giveaway admin delete"), "menu \"Delete giveaways\"", "Click: delete and refund prize");
        assertHas(run("click Admin 0"), "menu \"Delete giveaway\"");
        // Slot 11 of the confirm menu deletes the giveaway; the creator is told even though
        // another player acted.
        assertHas(run("click Admin 11"), "[Admin] Giveaway deleted", "[Steve] An admin deleted your giveaway.");
        // The refund is not put straight into the inventory: it waits as a claimable prize, so the
        // creator gets it through claim like a winner.
        assertHas(run("cmd Steve giveaway claim", "inv Steve"), "Your prize is in your inventory.", "0: DIAMOND x9");
        assertHas(run("cmd Steve giveaway"), "No active giveaways");
    }

    @Test
    void banKeepsAPlayerOutWithReasonTimeAndStaff() throws Exception {
        start();
        run("join Steve", "join Alex", "join Admin op");
        String id = create("Steve", "DIAMOND");
        assertHas(run("cmd Admin giveaway admin ban Alex griefing at spawn 1h"), "Alex is banned from giveaways for 1h.");
        // The one-hour ban is read a moment after it was set, so a little under an hour remains
        // and the display reads 59m rather than 1h.
        assertHas(run("cmd Alex giveaway"), "You are banned from giveaways. Reason: griefing at spawn. Time left: 59m", "Staff: Admin.");
        assertHas(run("cmd Alex giveaway join " + id), "Reason: griefing at spawn.");
        // A second ban on an already banned player replaces the first, with a new reason, a
        // permanent time and the console as staff, and it also blocks create.
        assertHas(run("cmd console giveaway admin ban Alex spam permanent", "cmd Alex giveaway create"), "for Permanent.", "Time left: Permanent. Staff: Console.");
        // The last word is the time, and 10x has no known unit, so the ban is refused.
        assertHas(run("cmd Admin giveaway admin ban Alex spam 10x"), "Use a duration such as 10m, 1h, 7d, or permanent.");
        // With only a player and a time there is no reason word between them, so the usage line is
        // shown instead. The reason may be several words, as griefing at spawn is above.
        assertHas(run("cmd Admin giveaway admin ban Alex 1h"), "Usage: /giveaway admin ban <player> <reason> <time>");
    }

    @Test
    void unbanLiftsTheBanAndTellsThePlayer() throws Exception {
        start();
        run("join Alex", "join Admin op", "cmd Admin giveaway admin ban Alex spam 1d");
        assertHas(run("cmd Admin giveaway admin unban Alex"), "[Admin] Alex is no longer banned from giveaways.", "[Alex] Admin lifted your giveaway ban.");
        assertHas(run("cmd Alex giveaway"), "No active giveaways");
        assertHas(run("cmd Admin giveaway admin unban Alex"), "Alex is not banned from giveaways.");
    }

    @Test
    void reloadReadsCustomizationAndMessagesAgain() throws Exception {
        start();
        run("join Admin op");
        Files.writeString(data("customization.yml"), Files.readString(data("customization.yml")).replace("title: Giveaway inventory", "title: Prize hall"));
        Files.writeString(data("messages.yml"), Files.readString(data("messages.yml")).replace("Nothing found.", "Nothing here."));
        // Both files were already rewritten, yet the old title and message still show, so edits
        // take effect only on reload.
        assertHas(run("cmd Admin giveaway", "cmd Admin giveaway claim"), "Giveaway inventory", "Nothing found.");
        assertHas(run("cmd Admin giveaway admin reload", "cmd Admin giveaway", "cmd Admin giveaway claim"),
                "configuration reloaded", "menu \"Prize hall\"", "Nothing here.");
    }

    @Test
    void recoveryAndPayoutsReportTheCounts() throws Exception {
        start();
        run("join Steve", "join Alex", "join Admin op");
        run("cmd Alex giveaway join " + create("Steve", "DIAMOND"), "wait 601");
        // The 601-second wait passes the deadline, so Alex has won but not claimed: the prize
        // counts as one pending payout.
        assertHas(run("cmd Admin giveaway admin recovery"), "Recovery: escrows=0, ambiguous payouts=0, pending payouts=1");
        run("stop");
        // A stop during delivery leaves the payout EXECUTING; the next start counts it ambiguous.
        sql("UPDATE payouts SET status='EXECUTING'");
        // On this start the payout marked EXECUTING is counted as ambiguous and is no longer
        // counted as pending.
        start();
        assertHas(run("cmd console giveaway admin recovery", "cmd console giveaway admin payouts"),
                "Recovery: escrows=0, ambiguous payouts=1, pending payouts=0", "Ambiguous payouts: 1");
    }

    @Test
    void adminSubcommandsNeedThePermission() throws Exception {
        start();
        run("join Steve", "join Admin op");
        // The empty string checks the bare admin command too, so every entry point is refused for
        // a player who is not op.
        for (String sub : new String[] {"", " delete", " ban Alex x 1h", " unban Alex", " reload", " recovery", " payouts"}) {
            assertHas(run("cmd Steve giveaway admin" + sub), "[Steve] You do not have permission.");
        }
        assertHas(run("cmd Admin giveaway admin"), "/giveaway admin delete | ban <player> <reason> <time> | unban <player> | reload | recovery | payouts");
        // Granting the permission node alone is enough; Steve gets the help line without being op.
        assertHas(run("perm Steve duskgiveaways.admin true", "cmd Steve giveaway admin"), "[Steve] /giveaway admin delete");
    }

    @Test
    void tabCompletesSubcommandsAndOnlineNames() throws Exception {
        start();
        run("join Steve", "join Alex", "join alfred");
        assertHas(run("tab Steve giveaway "), "tab: create, join, leave, claim, admin");
        assertHas(run("tab Steve giveaway admin "), "tab: delete, ban, unban, reload, recovery, payouts");
        // Name matching ignores case, so AL matches both Alex and alfred.
        assertHas(run("tab Steve giveaway admin ban AL"), "tab: Alex, alfred");
        assertHas(run("tab Steve giveaway admin unban s"), "tab: Steve");
    }
}
