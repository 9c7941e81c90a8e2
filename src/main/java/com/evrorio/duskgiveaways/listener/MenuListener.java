/*
 * Forwards inventory clicks, inventory closes and chat lines to MenuService, which decides what
 * each one means; this class only filters and cancels. Every click is passed on whatever inventory
 * it came from. A close is passed on only when the inventory's holder is a MenuHolder and the one
 * closing is a Player.
 */
package com.evrorio.duskgiveaways.listener;

import com.evrorio.duskgiveaways.gui.MenuHolder;
import com.evrorio.duskgiveaways.gui.MenuService;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Hands menu clicks and closes to MenuService. Chat that MenuService reads as typed seconds is
 * cancelled, so it never reaches other players.
 */
public final class MenuListener implements Listener {
    private final MenuService menus;

    public MenuListener(MenuService menus) { this.menus = menus; }

    @EventHandler public void onClick(InventoryClickEvent event) { menus.click(event); }

    @EventHandler public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof MenuHolder holder && event.getPlayer() instanceof Player player) menus.close(holder, player);
    }

    @EventHandler public void onChat(AsyncChatEvent event) {
        // Paper fires this event off the main thread, so customDuration runs on the chat thread.
        // The message is flattened to plain text first, so any formatting is dropped before the
        // seconds are read.
        if (menus.customDuration(event.getPlayer(), PlainTextComponentSerializer.plainText().serialize(event.message()))) event.setCancelled(true);
    }
}
