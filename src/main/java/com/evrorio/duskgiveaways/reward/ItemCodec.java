package com.evrorio.duskgiveaways.reward;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;

/**
 * Turns item stacks into text for the database: Base64 of Paper's item bytes, and a list as those
 * texts joined by commas, which Base64 never contains. A payload that cannot be decoded throws a
 * RuntimeException.
 */
public final class ItemCodec {
    public String encode(ItemStack item) { return Base64.getEncoder().encodeToString(item.serializeAsBytes()); }
    public ItemStack decode(String payload) { return ItemStack.deserializeBytes(Base64.getDecoder().decode(payload)); }
    public String encodeList(List<ItemStack> items) { return items.stream().map(this::encode).collect(Collectors.joining(",")); }
    public List<ItemStack> decodeList(String payload) { return Arrays.stream(payload.split(",")).map(this::decode).toList(); }
    /**
     * SHA-256 of the encoded stack, in hex.
     */
    public String fingerprint(ItemStack item) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encode(item).getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
}
