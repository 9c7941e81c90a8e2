// Stand-in for the Paper API: an item's display name and lore as components.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * Holds only a display name and lore and compares just those two, unlike Paper's meta, which
 * compares all of an item's data.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lines) { lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines); }

    @Override public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }

    @Override public ItemMeta clone() {
        try { return (ItemMeta) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
