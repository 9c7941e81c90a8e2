// Stand-in for the Paper API: a stack of one material, with its amount and meta.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    /** Marks the stand-in's own byte form, so foreign bytes are refused. */
    private static final int FORMAT = 0x44475331;
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new ItemMeta()); }
    /**
     * A new empty meta comes back even for AIR here, whereas Paper returns null for AIR.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }
    /**
     * Always true here, for any material, while Paper returns false when the meta cannot be
     * applied to the stack's material.
     */
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }

    /** Equal in all but the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object other) { return other instanceof ItemStack stack && isSimilar(stack) && amount == stack.amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    /** Type, amount, display name and lore; the names as MiniMessage text. */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            ItemMeta shown = getItemMeta();
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(shown.hasDisplayName() ? MiniMessage.miniMessage().serialize(shown.displayName()) : "");
            List<Component> lore = shown.hasLore() ? shown.lore() : List.of();
            out.writeInt(lore.size());
            for (Component line : lore) out.writeUTF(MiniMessage.miniMessage().serialize(line));
        } catch (IOException e) { throw new IllegalStateException(e); }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Not a serialized item stack");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta meta = new ItemMeta();
            String name = in.readUTF();
            if (!name.isEmpty()) meta.displayName(MiniMessage.miniMessage().deserialize(name));
            List<Component> lore = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) lore.add(MiniMessage.miniMessage().deserialize(in.readUTF()));
            meta.lore(lore);
            item.setItemMeta(meta);
            return item;
        } catch (IOException e) { throw new IllegalArgumentException("Not a serialized item stack", e); }
    }
}
