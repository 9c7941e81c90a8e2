/*
 * Builds and drives the chest menus players use to create, browse, preview and admin-delete
 * giveaways, and routes their clicks. Each opened menu gets a new MenuHolder whose session id goes
 * into a shared set; a click is honoured only while its holder's owner matches and that session is
 * still live, and close() refunds held items only when it removes a live session. Giveaway lists
 * load on the async scheduler, and the inventory is then built on the player's scheduler. Open
 * browsers are tracked and redrawn about once a second by a single self-rescheduling ticker.
 * Creation and deletion outcomes come back through callbacks that hop onto the player's scheduler.
 */
package com.evrorio.duskgiveaways.gui;

import com.evrorio.duskgiveaways.config.CustomizationSettings;
import com.evrorio.duskgiveaways.config.Messages;
import com.evrorio.duskgiveaways.config.PluginSettings;
import com.evrorio.duskgiveaways.model.Giveaway;
import com.evrorio.duskgiveaways.model.RewardType;
import com.evrorio.duskgiveaways.reward.ItemCodec;
import com.evrorio.duskgiveaways.scheduler.SchedulerService;
import com.evrorio.duskgiveaways.service.GiveawayService;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MenuService {
    /**
     * The top five rows of a 54-slot chest (slots 0–44) hold giveaways or prize items, and the
     * bottom row holds buttons. Page n shows list indices n*45 through n*45+44.
     */
    private static final int REWARD_SLOTS = 45;
    /**
     * Together with MAX, these bounds drive the clamping in durationClick and the range check in
     * customDuration: 10 to 604800 seconds.
     */
    private static final Duration MIN = Duration.ofSeconds(10);
    private static final Duration MAX = Duration.ofDays(7);
    private final GiveawayService giveaways; private final SchedulerService scheduler; private final Messages messages;
    private final ItemCodec codec; private final CustomizationSettings customization;
    /**
     * A holder stays usable only while its session id is in sessions. Removing the id early makes
     * later clicks close the menu and makes close() skip refunds. durations keeps each player's
     * chosen giveaway length by UUID.
     */
    private final Set<UUID> sessions = ConcurrentHashMap.newKeySet(); private final Map<UUID, Duration> durations = new ConcurrentHashMap<>();
    /**
     * These players' next typed input is read as a duration in seconds. customDuration takes each
     * one out on its first attempt.
     */
    private final Set<UUID> customDurationInput = ConcurrentHashMap.newKeySet();
    /**
     * Decoded giveaway icons are keyed by giveaway id. icon() hands out clones so callers can edit
     * lore and type, and reloadConfiguration empties the cache.
     */
    private final Map<UUID, ItemStack> rewardIconCache = new ConcurrentHashMap<>();
    /**
     * Holders of open browsers that the ticker redraws. Holders leave the set when their owner
     * goes offline, their session ends, or another inventory is on top.
     */
    private final Set<MenuHolder> browserSessions = ConcurrentHashMap.newKeySet();
    /**
     * Set while a ticker run is pending, so only one tickBrowsers chain runs at a time.
     */
    private final AtomicBoolean browserTickerScheduled = new AtomicBoolean();
    /**
     * The PluginSettings argument is accepted but not stored.
     */
    public MenuService(GiveawayService giveaways,PluginSettings ignored,SchedulerService scheduler,Messages messages,ItemCodec codec,CustomizationSettings customization){this.giveaways=giveaways;this.scheduler=scheduler;this.messages=messages;this.codec=codec;this.customization=customization;}

    /**
     * Opens page 0 of the player browser, the same as openBrowse.
     */
    public void openMain(Player player){browser(player,false,0);}
    public void openCreate(Player player){choice(player);}
    public void openBrowse(Player player){browser(player,false,0);}
    /**
     * Opens the browser in admin mode, where clicking an entry leads to deletion instead of
     * joining.
     */
    public void openAdminDelete(Player player){browser(player,true,0);}
    /**
     * Clearing the icon cache makes icons rebuild from the reloaded settings on their next render.
     * Menus already open keep their old items until they are redrawn.
     */
    public void reloadConfiguration(){customization.reload();messages.reload();rewardIconCache.clear();}

    /**
     * Falls back to 10 minutes for a player who has not set a duration. time() renders this as
     * "10m 0s".
     */
    private Duration duration(Player player){return durations.getOrDefault(player.getUniqueId(),Duration.ofMinutes(10));}
    /**
     * Stores the value as given; durationClick and customDuration bound it before calling this.
     */
    private void duration(Player player,Duration value){durations.put(player.getUniqueId(),value);}

    /**
     * A 27-slot menu with three buttons; each button's slot, material, name and lore can come from
     * config under menus.create. The clock button shows the player's current duration through the
     * %time% placeholder.
     */
    private void choice(Player player){MenuHolder holder=holder(player,MenuHolder.Type.CHOICE,List.of(),false,0);Inventory inventory=inventory(holder,27,customization.text("menus.create.title","Create giveaway"));inventory.setItem(slot("menus.create.single.slot",11),configuredItem("menus.create.single",Material.DIAMOND_PICKAXE,"<gold>Single item prize",List.of("<gray>Give away the item in your hand."),Map.of()));inventory.setItem(slot("menus.create.bundle.slot",15),configuredItem("menus.create.bundle",Material.CHEST,"<aqua>Prize inventory",List.of("<gray>Shift + Click to move items."),Map.of()));inventory.setItem(slot("menus.create.duration.slot",22),configuredItem("menus.create.duration",Material.CLOCK,"<yellow>Duration: <white>%time%",List.of("<gray>Click to configure."),Map.of("time",time(duration(player)))));player.openInventory(inventory);}
    /**
     * The lore states the 10-second step and its 1-minute shift variant. The clock at slot 22 both
     * shows the current time and acts as the back button.
     */
    private void durationMenu(Player player){MenuHolder holder=holder(player,MenuHolder.Type.DURATION,List.of(),false,0);Inventory inventory=inventory(holder,27,customization.text("menus.duration.title","Giveaway duration"));inventory.setItem(slot("menus.duration.info.slot",4),configuredItem("menus.duration.info",Material.BOOK,"<gold>Configure duration",List.of("<gray>Minimum: 10 seconds","<gray>Maximum: 7 days","<gray>Shift + Click: 1 minute."),Map.of()));inventory.setItem(slot("menus.duration.decrease.slot",11),configuredItem("menus.duration.decrease",Material.RED_DYE,"<red>Decrease",List.of("<gray>-10 seconds"),Map.of()));inventory.setItem(slot("menus.duration.increase.slot",15),configuredItem("menus.duration.increase",Material.LIME_DYE,"<green>Increase",List.of("<gray>+10 seconds"),Map.of()));inventory.setItem(slot("menus.duration.time.slot",22),configuredItem("menus.duration.time",Material.CLOCK,"<yellow>Time: <white>%time%",List.of("<gray>Click: go back.","<aqua>Middle click: type seconds."),Map.of("time",time(duration(player)))));player.openInventory(inventory);}

    /**
     * Active giveaways and their entry counts load off-thread, and the inventory is built in the
     * player's scheduler task. lastPage is max(0,(rows-1)/45), so 0 or 45 rows give page 0 and 46
     * give page 1; the requested page is clamped into that range. Each filled slot is recorded
     * with holder.put so clicks map back to a giveaway. Page labels are 1-based: on page 0 the
     * next button reads "Page 2". A load failure shows the storage-error message instead of a
     * menu.
     */
    private void browser(Player player,boolean admin,int requestedPage){scheduler.async(()->{try{List<Giveaway> rows=giveaways.active();Map<UUID,Integer> entries=giveaways.participantCounts(rows.stream().map(Giveaway::id).toList());int lastPage=Math.max(0,(rows.size()-1)/REWARD_SLOTS);int page=Math.max(0,Math.min(requestedPage,lastPage));scheduler.player(player,()->{MenuHolder holder=holder(player,admin?MenuHolder.Type.ADMIN_BROWSER:MenuHolder.Type.BROWSER,List.of(),false,page);Inventory inventory=inventory(holder,54,customization.text(admin?"menus.browser.admin-title":"menus.browser.title",admin?"Delete giveaways":"Giveaway inventory"));int start=page*REWARD_SLOTS;for(int index=start;index<Math.min(rows.size(),start+REWARD_SLOTS);index++){Giveaway giveaway=rows.get(index);int slot=index-start;inventory.setItem(slot,browserItem(giveaway,admin,entries.getOrDefault(giveaway.id(),0)));holder.put(slot,giveaway);}if(rows.isEmpty())inventory.setItem(slot("menus.browser.empty.slot",22),configuredItem("menus.browser.empty",Material.BARRIER,"<red>No active giveaways",List.of("<gray>No prizes are available."),Map.of()));inventory.setItem(slot("menus.browser.close.slot",45),configuredItem("menus.browser.close",Material.RED_DYE,"<red>Close",List.of(),Map.of()));if(!admin)inventory.setItem(slot("menus.browser.create.slot",49),configuredItem("menus.browser.create",Material.NETHER_STAR,"<light_purple>Create giveaway",List.of("<gray>Open the creation menu."),Map.of()));if(page>0)inventory.setItem(slot("menus.browser.previous.slot",47),configuredItem("menus.browser.previous",Material.ARROW,"<yellow>Previous page",List.of("<gray>Page %page%."),Map.of("page",String.valueOf(page))));inventory.setItem(slot("menus.browser.next.slot",53),configuredItem("menus.browser.next",Material.ARROW,"<yellow>Next page",List.of("<gray>Page %page%."),Map.of("page",String.valueOf(page+2))));player.openInventory(inventory);trackBrowser(holder);});}catch(RuntimeException exception){scheduler.player(player,()->messages.send(player,"storage-error"));}});}

    /**
     * Remaining time is measured from now to endsAt, and time() turns a past end into "0s". If the
     * configured lore has no %creator% line, one is added at the top, so the creator appears on
     * every entry. The action line and the preview hint depend on admin mode and on whether the
     * prize is a bundle.
     */
    private ItemStack browserItem(Giveaway giveaway,boolean admin,int entries){ItemStack reward=icon(giveaway);var defaults=List.of("<gray>Creator: <aqua>%creator%","<gray>Time remaining: <aqua>%time%","<gray>Entries: <aqua>%entries%","%action%","%preview%");Map<String,String> replacements=Map.of("creator",giveaway.creatorName(),"time",time(Duration.between(Instant.now(),giveaway.endsAt())),"entries",String.valueOf(entries),"action",admin?"<red>Click: delete and refund prize":"<green>Click: join","preview",giveaway.rewardType()==RewardType.BUNDLE?"<yellow>Right click: preview":"<gray>Single item prize");var configuredLore=new ArrayList<>(customization.lore("menus.browser.entry-lore",defaults));if(configuredLore.stream().noneMatch(line->line.contains("%creator%")))configuredLore.add(0,"<gray>Creator: <aqua>%creator%");lore(reward,configuredLore.stream().map(line->replace(line,replacements)).toList());return reward;}
    /**
     * Registers the holder for refreshes and makes sure a ticker is running.
     */
    private void trackBrowser(MenuHolder holder){browserSessions.add(holder);ensureBrowserTicker();}
    /**
     * Only the caller that flips the flag from false to true schedules the first tick one second
     * later. Later callers rely on the chain that is already pending.
     */
    private void ensureBrowserTicker(){if(browserTickerScheduled.compareAndSet(false,true))scheduler.laterGlobal(Duration.ofSeconds(1),this::tickBrowsers);}
    /**
     * Runs once a second while any browser is tracked. Data loads off-thread, holders are walked
     * on the global scheduler, and offline owners lose both their holder and session. After
     * clearing the flag, it checks for a browser tracked in the meantime and re-arms, so that
     * browser is not left without a ticker. A failed load tries again a second later.
     */
    private void tickBrowsers(){if(browserSessions.isEmpty()){browserTickerScheduled.set(false);return;}scheduler.async(()->{try{List<Giveaway> active=giveaways.active();Map<UUID,Integer> entries=giveaways.participantCounts(active.stream().map(Giveaway::id).toList());scheduler.global(()->{for(MenuHolder holder:browserSessions){Player player=Bukkit.getPlayer(holder.owner());if(player!=null&&player.isOnline())scheduler.player(player,()->refreshBrowser(player,holder,active,entries));else{browserSessions.remove(holder);sessions.remove(holder.session());}}if(browserSessions.isEmpty()){browserTickerScheduled.set(false);if(!browserSessions.isEmpty())ensureBrowserTicker();}else scheduler.laterGlobal(Duration.ofSeconds(1),this::tickBrowsers);});}catch(RuntimeException exception){scheduler.laterGlobal(Duration.ofSeconds(1),this::tickBrowsers);}});}    private void refreshBrowser(Player player,MenuHolder holder,List<Giveaway> active,Map<UUID,Integer> entries){if(!sessions.contains(holder.session())||player.getOpenInventory().getTopInventory().getHolder()!=holder){browserSessions.remove(holder);return;}Inventory inventory=holder.getInventory();boolean admin=holder.type()==MenuHolder.Type.ADMIN_BROWSER;int lastPage=Math.max(0,(active.size()-1)/REWARD_SLOTS);if(holder.page()>lastPage){browser(player,admin,lastPage);return;}for(int slot=0;slot<REWARD_SLOTS;slot++)inventory.setItem(slot,null);holder.clearGiveaways();int start=holder.page()*REWARD_SLOTS;for(int index=start;index<Math.min(active.size(),start+REWARD_SLOTS);index++){Giveaway giveaway=active.get(index);int slot=index-start;inventory.setItem(slot,browserItem(giveaway,admin,entries.getOrDefault(giveaway.id(),0)));holder.put(slot,giveaway);}if(active.isEmpty())inventory.setItem(slot("menus.browser.empty.slot",22),configuredItem("menus.browser.empty",Material.BARRIER,"<red>No active giveaways",List.of("<gray>No prizes are available."),Map.of()));}
    /**
     * Also used when the previous button is pressed on page 0. The sound key, volume, pitch and
     * action-bar text all come from config with these defaults.
     */
    private void noNextPage(Player player){player.playSound(player.getLocation(),customization.text("sounds.no-next.key","minecraft:entity.villager.no"),customization.number("sounds.no-next.volume",0.7F),customization.number("sounds.no-next.pitch",1.0F));player.sendActionBar(comp(customization.text("menus.browser.no-next-actionbar","<red>There is no next page.")));}

    /**
     * The 45 top slots start empty and receive stacks through the shift-click branch in click().
     * Cancel returns to the choice menu, and continue turns the contents into a draft.
     */
    private void editor(Player player){MenuHolder holder=holder(player,MenuHolder.Type.INVENTORY_EDITOR,List.of(),false,0);Inventory inventory=inventory(holder,54,customization.text("menus.editor.title","Prize inventory"));inventory.setItem(slot("menus.editor.cancel.slot",45),configuredItem("menus.editor.cancel",Material.RED_DYE,"<red>Cancel",List.of("<gray>Returns every item."),Map.of()));inventory.setItem(slot("menus.editor.help.slot",49),configuredItem("menus.editor.help",Material.BOOK,"<gold>Use Shift + Click",List.of("<gray>Move stacks into the chest."),Map.of()));inventory.setItem(slot("menus.editor.continue.slot",53),configuredItem("menus.editor.continue",Material.LIME_DYE,"<green>Continue",List.of(),Map.of()));player.openInventory(inventory);}
    /**
     * The draft and the escrow flag are kept on the holder so the confirm click and close() can
     * use them. A lone draft item is shown as a clone. preview decodes one item or a list
     * depending on the reward type, shows at most 45, and shows storage-error on a decode failure
     * before any holder exists. Its holder is not escrowed, so closing it hands nothing out.
     */
    private void confirm(Player player,List<ItemStack> draft,boolean escrowedItems){MenuHolder holder=holder(player,MenuHolder.Type.CONFIRM,draft,escrowedItems,0);Inventory inventory=inventory(holder,27,customization.text("menus.confirm.title","Confirm giveaway"));inventory.setItem(slot("menus.confirm.info.slot",4),configuredItem("menus.confirm.info",Material.BOOK,"<gold>Are you sure?",List.of("<red>You will lose the prize on confirmation.","<red>An active giveaway cannot be cancelled."),Map.of()));if(draft.size()==1)inventory.setItem(slot("menus.confirm.display-slot",13),draft.get(0).clone());inventory.setItem(slot("menus.confirm.cancel.slot",11),configuredItem("menus.confirm.cancel",Material.RED_DYE,"<red>Cancel",List.of("<gray>Returns the chest items."),Map.of()));inventory.setItem(slot("menus.confirm.confirm.slot",15),configuredItem("menus.confirm.confirm",Material.LIME_DYE,"<green>Confirm",List.of("<yellow>Duration: %time%","<gray>Winners: <white>1"),Map.of("time",time(duration(player)))));player.openInventory(inventory);}    private void preview(Player player,Giveaway giveaway){try{List<ItemStack> rewards=giveaway.rewardType()==RewardType.ITEM?List.of(codec.decode(giveaway.rewardPayload())):codec.decodeList(giveaway.rewardPayload());MenuHolder holder=holder(player,MenuHolder.Type.PREVIEW,rewards,false,0);Inventory inventory=inventory(holder,54,customization.text("menus.preview.title","Prize preview"));for(int slot=0;slot<Math.min(REWARD_SLOTS,rewards.size());slot++)inventory.setItem(slot,rewards.get(slot));inventory.setItem(slot("menus.preview.close.slot",49),configuredItem("menus.preview.close",Material.RED_DYE,"<red>Close",List.of(),Map.of()));player.openInventory(inventory);}catch(RuntimeException exception){messages.send(player,"storage-error");}}
    /**
     * The giveaway is stored on the holder at the display slot, and the confirm click reads it
     * back from that slot. The display is a cached icon clone changed to a diamond and given lore
     * with the id and creator.
     */
    private void adminConfirm(Player player,Giveaway giveaway){MenuHolder holder=holder(player,MenuHolder.Type.ADMIN_CONFIRM,List.of(),false,0);holder.put(slot("menus.admin-confirm.display-slot",13),giveaway);Inventory inventory=inventory(holder,27,customization.text("menus.admin-confirm.title","Delete giveaway"));inventory.setItem(slot("menus.admin-confirm.confirm.slot",11),configuredItem("menus.admin-confirm.confirm",Material.LIME_DYE,"<green>Confirm deletion",List.of("<gray>The prize is returned to its creator."),Map.of()));ItemStack display=icon(giveaway);display.setType(Material.DIAMOND);lore(display,List.of("<gray>Giveaway: <white>"+giveaway.id(),"<gray>Creator: <white>"+giveaway.creatorName()));inventory.setItem(slot("menus.admin-confirm.display-slot",13),display);inventory.setItem(slot("menus.admin-confirm.cancel.slot",15),configuredItem("menus.admin-confirm.cancel",Material.RED_DYE,"<red>Cancel",List.of(),Map.of()));player.openInventory(inventory);}

    /**
     * Every click in a MenuHolder inventory is cancelled first, so no item moves unless the code
     * moves it. A click by someone other than the owner, or on an ended session, just closes the
     * inventory. In the editor, shift-clicking a slot in the lower inventory (raw slot past the
     * chest, player slot 0–35) moves the whole stack into the chest or nothing. Other clicks count
     * only inside the top inventory. A single-item prize uses the main-hand item as a non-escrowed
     * draft.
     */
    public void click(InventoryClickEvent event){if(!(event.getInventory().getHolder()instanceof MenuHolder holder)||!(event.getWhoClicked()instanceof Player player))return;event.setCancelled(true);if(!holder.owner().equals(player.getUniqueId())||!sessions.contains(holder.session())){player.closeInventory();return;}if(holder.type()==MenuHolder.Type.INVENTORY_EDITOR&&event.isShiftClick()&&event.getRawSlot()>=event.getInventory().getSize()&&event.getSlot()>=0&&event.getSlot()<36){if(event.getCurrentItem()!=null&&!event.getCurrentItem().getType().isAir())buttonSound(player);if(moveToChest(event.getCurrentItem(),event.getInventory()))event.setCurrentItem(null);else messages.send(player,"inventory-editor-full");return;}int slot=event.getRawSlot();if(slot<0||slot>=event.getInventory().getSize())return;if(isButton(holder,event.getInventory(),slot))buttonSound(player);switch(holder.type()){case CHOICE->{if(slot==slot("menus.create.single.slot",11)){ItemStack hand=player.getInventory().getItemInMainHand();if(hand==null||hand.getType().isAir())messages.send(player,"invalid-item");else confirm(player,List.of(hand),false);}else if(slot==slot("menus.create.bundle.slot",15))editor(player);else if(slot==slot("menus.create.duration.slot",22))durationMenu(player);}
    case DURATION->durationClick(event,player,slot);
    // Right-click is passed on because it selects preview instead of join or delete.
    case BROWSER->browserClick(player,holder,slot,false,event.isRightClick());
    case ADMIN_BROWSER->browserClick(player,holder,slot,true,event.isRightClick());
    case INVENTORY_EDITOR->{
        // Clicking a filled prize slot hands that stack back to the player. Cancel keeps the
        // editor session live, so close() still returns the chest contents.
        if(slot<REWARD_SLOTS)returnItem(player,event.getInventory(),slot);
        else if(slot==slot("menus.editor.cancel.slot",45))choice(player);
        else if(slot==slot("menus.editor.continue.slot",53)){List<ItemStack> draft=draft(event.getInventory());if(draft.isEmpty())messages.send(player,"invalid-item");else{sessions.remove(holder.session());confirm(player,draft,true);}}
    }
    // Cancel keeps the session live, so close() returns escrowed draft items. Confirm removes the
    // session first so close() does not also return items now owned by the giveaway. Escrowed
    // drafts close the menu before creation and rely on MenuEscrowResult to refund on failure.
    // Hand drafts go to createFromItems before the menu closes.
    case CONFIRM->{if(slot==slot("menus.confirm.cancel.slot",11))choice(player);
        else if(slot==slot("menus.confirm.confirm.slot",15)){sessions.remove(holder.session());if(holder.escrowedItems()){player.closeInventory();giveaways.createFromMenuEscrow(player,holder.draft(),duration(player),new MenuEscrowResult(player,holder.draft()));}else{giveaways.createFromItems(player,holder.draft(),duration(player),1,new Result(player));player.closeInventory();}}
    }
    // Cancel reopens the admin browser at page 0. On confirm, deletion success is announced from
    // the global scheduler and a failure key is sent on the player's scheduler; the menu closes
    // either way.
    case ADMIN_CONFIRM->{if(slot==slot("menus.admin-confirm.cancel.slot",15))browser(player,true,0);
        else if(slot==slot("menus.admin-confirm.confirm.slot",11)){Giveaway giveaway=holder.giveawayAt(slot("menus.admin-confirm.display-slot",13));if(giveaway!=null)giveaways.deleteByAdmin(giveaway.id(),player.getUniqueId(),deleted->scheduler.global(()->notifyRefund(player,deleted)),key->scheduler.player(player,()->messages.send(player,key)));player.closeInventory();}
    }
    // Close always returns to page 0 of the player browser.
    case PREVIEW->{if(slot==slot("menus.preview.close.slot",49))openBrowse(player);}
    }}

    /**
     * Shift changes the step from 10 seconds to 1 minute, and results are clamped to the bounds.
     * For example, 15s minus 10s gives 5s, which becomes 10s, and 6d 23h 59m 30s plus 1 minute
     * becomes 7d. Middle-clicking the clock closes the menu and waits for typed seconds; any other
     * click on it returns to the choice menu.
     */
    private void durationClick(InventoryClickEvent event,Player player,int slot){Duration step=event.isShiftClick()?Duration.ofMinutes(1):Duration.ofSeconds(10);if(slot==slot("menus.duration.decrease.slot",11))duration(player,duration(player).minus(step).compareTo(MIN)<0?MIN:duration(player).minus(step));else if(slot==slot("menus.duration.increase.slot",15))duration(player,duration(player).plus(step).compareTo(MAX)>0?MAX:duration(player).plus(step));if(slot==slot("menus.duration.decrease.slot",11)||slot==slot("menus.duration.increase.slot",15))durationMenu(player);else if(slot==slot("menus.duration.time.slot",22))if(event.getClick()==ClickType.MIDDLE){customDurationInput.add(player.getUniqueId());player.closeInventory();messages.send(player,"duration-input");}else choice(player);}
    /**
     * Previous on page 0 gives the no-next-page feedback. Next recounts active giveaways
     * off-thread: another page exists when count > (page+1)*45, so 46 giveaways on page 0 allow
     * page 1. An entry slot previews on right-click only for bundles and joins or opens delete
     * confirmation on left-click. A right-click on a single-item entry does nothing.
     */
    private void browserClick(Player player,MenuHolder holder,int slot,boolean admin,boolean rightClick){if(slot==slot("menus.browser.close.slot",45))player.closeInventory();
    else if(!admin&&slot==slot("menus.browser.create.slot",49))choice(player);
    else if(slot==slot("menus.browser.previous.slot",47))if(holder.page()==0)noNextPage(player);else browser(player,admin,holder.page()-1);
    else if(slot==slot("menus.browser.next.slot",53))scheduler.async(()->{boolean hasNext=giveaways.active().size()>(holder.page()+1)*REWARD_SLOTS;scheduler.player(player,()->{if(hasNext)browser(player,admin,holder.page()+1);else noNextPage(player);});});
    else{Giveaway giveaway=holder.giveawayAt(slot);if(giveaway==null)return;if(rightClick&&giveaway.rewardType()==RewardType.BUNDLE)preview(player,giveaway);else if(!rightClick)if(admin)adminConfirm(player,giveaway);else giveaways.join(player,giveaway.id(),new Result(player));}}
    /**
     * Only decides whether the click sound plays; editor prize slots count only when filled.
     * customDuration returns false when the player was not waiting, so the caller can treat the
     * input normally. Out-of-range values are thrown as NumberFormatException so they share the
     * invalid path: "5" and "604801" are rejected, "604800" is accepted. A consumed input returns
     * true even when it was invalid.
     */
    private boolean isButton(MenuHolder holder,Inventory inventory,int slot){return switch(holder.type()){case CHOICE->slot==slot("menus.create.single.slot",11)||slot==slot("menus.create.bundle.slot",15)||slot==slot("menus.create.duration.slot",22);case DURATION->slot==slot("menus.duration.decrease.slot",11)||slot==slot("menus.duration.increase.slot",15)||slot==slot("menus.duration.time.slot",22);case BROWSER->slot==slot("menus.browser.close.slot",45)||slot==slot("menus.browser.previous.slot",47)||slot==slot("menus.browser.create.slot",49)||slot==slot("menus.browser.next.slot",53)||holder.giveawayAt(slot)!=null;case ADMIN_BROWSER->slot==slot("menus.browser.close.slot",45)||slot==slot("menus.browser.previous.slot",47)||slot==slot("menus.browser.next.slot",53)||holder.giveawayAt(slot)!=null;case INVENTORY_EDITOR->(slot<REWARD_SLOTS&&inventory.getItem(slot)!=null)||slot==slot("menus.editor.cancel.slot",45)||slot==slot("menus.editor.continue.slot",53);case CONFIRM->slot==slot("menus.confirm.cancel.slot",11)||slot==slot("menus.confirm.confirm.slot",15);case ADMIN_CONFIRM->slot==slot("menus.admin-confirm.confirm.slot",11)||slot==slot("menus.admin-confirm.cancel.slot",15);case PREVIEW->slot==slot("menus.preview.close.slot",49);};}    public boolean customDuration(Player player,String input){if(!customDurationInput.remove(player.getUniqueId()))return false;try{long seconds=Long.parseLong(input.trim());if(seconds<MIN.toSeconds()||seconds>MAX.toSeconds())throw new NumberFormatException();duration(player,Duration.ofSeconds(seconds));scheduler.player(player,()->{messages.send(player,"duration-set",Map.of("seconds",String.valueOf(seconds)));durationMenu(player);});}catch(NumberFormatException exception){scheduler.player(player,()->messages.send(player,"duration-invalid"));}return true;}
    /**
     * Bukkit.getPlayer yields null for an offline creator, so only an online creator is told.
     */
    private void notifyRefund(Player admin,Giveaway giveaway){messages.send(admin,"admin-deleted");Player creator=Bukkit.getPlayer(giveaway.creatorId());if(creator!=null)scheduler.player(creator,()->messages.send(creator,"creator-deleted"));}
    /**
     * fits() is checked first, so the stack either moves completely or not at all. Slots are
     * walked in order, topping up similar stacks and placing the remainder in the first empty
     * slot. For example, 10 items against a similar 60/64 stack in slot 0 put 4 there and 6 in the
     * next empty slot.
     */
    private boolean moveToChest(ItemStack item,Inventory chest){if(item==null||item.getType().isAir()||!fits(chest,item))return false;ItemStack left=item.clone();for(int slot=0;slot<REWARD_SLOTS&&left.getAmount()>0;slot++){ItemStack existing=chest.getItem(slot);if(existing==null){chest.setItem(slot,left.clone());left.setAmount(0);}else if(existing.isSimilar(left)){int moved=Math.min(left.getAmount(),existing.getMaxStackSize()-existing.getAmount());existing.setAmount(existing.getAmount()+moved);left.setAmount(left.getAmount()-moved);}}return true;}
    /**
     * fits counts free capacity: a full max stack for each empty slot plus the room left in each
     * similar stack, and succeeds when that covers the amount. returnItem clears the slot before
     * giving the item. addToPlayer drops anything that does not fit at the player's location.
     * returnItems gives clones.
     */
    private boolean fits(Inventory inventory,ItemStack item){int left=item.getAmount();for(int slot=0;slot<REWARD_SLOTS;slot++){ItemStack existing=inventory.getItem(slot);if(existing==null)left-=item.getMaxStackSize();else if(existing.isSimilar(item))left-=existing.getMaxStackSize()-existing.getAmount();}return left<=0;}    private void returnItem(Player player,Inventory inventory,int slot){ItemStack item=inventory.getItem(slot);if(item==null)return;inventory.setItem(slot,null);addToPlayer(player,item);}    private void addToPlayer(Player player,ItemStack item){for(ItemStack left:player.getInventory().addItem(item).values())player.getWorld().dropItemNaturally(player.getLocation(),left);}    private void returnItems(Player player,List<ItemStack> items){for(ItemStack item:items)addToPlayer(player,item.clone());}
    /**
     * Copies each non-air stack from the 45 prize slots in slot order, leaving out the button row.
     */
    private List<ItemStack> draft(Inventory inventory){List<ItemStack> result=new ArrayList<>();for(int slot=0;slot<REWARD_SLOTS;slot++){ItemStack item=inventory.getItem(slot);if(item!=null&&!item.getType().isAir())result.add(item.clone());}return result;}
    /**
     * If the session was already removed, nothing is refunded, so items go back at most once per
     * session. Otherwise editor contents or an escrowed confirm draft go back to the player.
     */
    public void close(MenuHolder holder,Player player){if(!sessions.remove(holder.session()))return;browserSessions.remove(holder);if(holder.type()==MenuHolder.Type.INVENTORY_EDITOR)for(int slot=0;slot<REWARD_SLOTS;slot++)returnItem(player,holder.getInventory(),slot);else if(holder.type()==MenuHolder.Type.CONFIRM&&holder.escrowedItems())returnItems(player,holder.draft());}
    /**
     * Each menu open creates a new session and snapshots the player's current duration into the
     * holder.
     */
    private MenuHolder holder(Player player,MenuHolder.Type type,List<ItemStack> draft,boolean escrowedItems,int page){MenuHolder holder=new MenuHolder(player.getUniqueId(),type,draft,duration(player),escrowedItems,page);sessions.add(holder.session());return holder;}
    /**
     * Titles are shown as literal text with italics off, unlike item names, which go through
     * message parsing. The holder keeps the inventory for refreshBrowser and close().
     */
    private Inventory inventory(MenuHolder holder,int size,String title){Inventory inventory=Bukkit.createInventory(holder,size,plain(title));holder.inventory(inventory);return inventory;}
    /**
     * Callers always get a clone, so editing the result never changes the cached icon.
     */
    private ItemStack icon(Giveaway giveaway){return rewardIconCache.computeIfAbsent(giveaway.id(),ignored->decodedIcon(giveaway)).clone();}
    /**
     * Item prizes decode their payload, and bundles show a configurable chest labelled with
     * rewardLabel. A decode failure yields a barrier item, which is cached like any other icon
     * until reload.
     */
    private ItemStack decodedIcon(Giveaway giveaway){try{return giveaway.rewardType()==RewardType.ITEM?codec.decode(giveaway.rewardPayload()):configuredItem("menus.browser.bundle-display",Material.CHEST,"<gold>Prize inventory",List.of("<gray>%label%"),Map.of("label",giveaway.rewardLabel()));}catch(RuntimeException exception){return configuredItem("menus.browser.unavailable-display",Material.BARRIER,"<red>Prize unavailable",List.of(),Map.of());}}
    private ItemStack item(Material material,String name,List<String> lore){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();meta.displayName(comp(name));meta.lore(lore.stream().map(this::comp).toList());item.setItemMeta(meta);return item;}
    /**
     * Name, lore and material can each be overridden under the given path, and placeholders are
     * applied to both name and lore. slot delegates to the customization lookup. replace swaps
     * each %key% token, so "Page %page%." with page 2 becomes "Page 2.".
     */
    private ItemStack configuredItem(String path,Material material,String name,List<String> lore,Map<String,String> replacements){String configuredName=replace(customization.text(path+".name",name),replacements);List<String> configuredLore=customization.lore(path+".lore",lore).stream().map(line->replace(line,replacements)).toList();return item(customization.material(path+".material",material),configuredName,configuredLore);}    private int slot(String path,int fallback){return customization.slot(path,fallback);}    private String replace(String text,Map<String,String> replacements){String result=text;for(Map.Entry<String,String> replacement:replacements.entrySet())result=result.replace("%"+replacement.getKey()+"%",replacement.getValue());return result;}
    /**
     * Replaces any existing lore on the item.
     */
    private void lore(ItemStack item,List<String> lore){ItemMeta meta=item.getItemMeta();meta.lore(lore.stream().map(this::comp).toList());item.setItemMeta(meta);}
    /**
     * Item names and lore render italic by default in Minecraft, so italics are turned off unless
     * the markup sets them.
     */
    private Component comp(String value){return messages.component(value).decoration(TextDecoration.ITALIC,false);}
    private Component plain(String value){return Component.text(value).decoration(TextDecoration.ITALIC,false);}
    /**
     * Click and creation sounds use configurable keys, volume and pitch.
     */
    private void buttonSound(Player player){player.playSound(player.getLocation(),customization.text("sounds.button.key","minecraft:ui.button.click"),customization.number("sounds.button.volume",0.8F),customization.number("sounds.button.pitch",1.0F));}    private void createdSound(Player player){player.playSound(player.getLocation(),customization.text("sounds.created.key","minecraft:block.vault.open_shutter"),customization.number("sounds.created.volume",1.0F),customization.number("sounds.created.pitch",1.5F));}
    /**
     * Units that are zero are left out, but seconds are always shown: 90061s gives "1d 1h 1m 1s"
     * and 3600s gives "1h 0s". A negative duration gives "0s".
     */
    private String time(Duration duration){if(duration.isNegative())return"0s";long seconds=duration.toSeconds();long days=seconds/86400;seconds%=86400;long hours=seconds/3600;seconds%=3600;long minutes=seconds/60;seconds%=60;return(days>0?days+"d ":"")+(hours>0?hours+"h ":"")+(minutes>0?minutes+"m ":"")+seconds+"s";}
    /**
     * Each callback runs its feedback on the player's scheduler. A null id on success becomes an
     * empty placeholder.
     */
    private final class Result implements GiveawayService.Result{private final Player player;private Result(Player player){this.player=player;}public void success(UUID id){scheduler.player(player,()->{createdSound(player);messages.send(player,"created",Map.of("id",id==null?"":id.toString()));});}public void join(boolean joined){scheduler.player(player,()->messages.send(player,joined?"joined":"already-joined"));}public void fail(String key){scheduler.player(player,()->messages.send(player,key));}}

    /**
     * Clones the held items at construction, so a refund hands back copies rather than the draft's
     * stacks.
     */
    private final class MenuEscrowResult implements GiveawayService.Result{private final Player player;private final List<ItemStack> heldItems;private final AtomicBoolean finished=new AtomicBoolean();private MenuEscrowResult(Player player,List<ItemStack> heldItems){this.player=player;this.heldItems=heldItems.stream().map(ItemStack::clone).toList();}
        /**
         * The finished flag lets only the first of success or fail act, so a prize is never both
         * kept and refunded.
         */
        public void success(UUID id){if(!finished.compareAndSet(false,true))return;scheduler.player(player,()->{createdSound(player);messages.send(player,"created",Map.of("id",id.toString()));});}
        /**
         * Items are returned on the player's scheduler before the failure message is sent.
         */
        public void fail(String key){if(!finished.compareAndSet(false,true))return;scheduler.player(player,()->{returnItems(player,heldItems);messages.send(player,key);});}}
}
