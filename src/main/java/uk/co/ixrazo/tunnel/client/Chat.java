/*
 * Builds the mod's chat text. Every message gets the coloured prefix, links open the browser and
 * addresses copy to the clipboard, with the click actions attached through Mc.
 */
package uk.co.ixrazo.tunnel.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import uk.co.ixrazo.tunnel.client.compat.Mc;

/** Small helpers for writing the mod's chat components: prefix, links and addresses. */
final class Chat {

    private Chat() {}

    /** Send a message to the local player's chat, marked as coming from the mod. */
    static void say(Component message) {
        // The message is posted to the client thread with execute, so future callbacks on other
        // threads can call this. withPrefix alone does not switch threads.
        Minecraft.getInstance().execute(() -> Mc.chat(withPrefix(message)));
    }

    /** Prefix a message so players can tell the mod's output from vanilla messages. */
    static Component withPrefix(Component message) {
        Component prefix = Component.literal("[Falcon Tunnel] ").withStyle(ChatFormatting.DARK_AQUA);
        // An empty root holds prefix and message as siblings, so the prefix colour stays on the
        // prefix and does not carry into the message.
        return Component.empty().append(prefix).append(message);
    }

    /** A link that opens in the player's browser when clicked, shown as the URL itself. */
    static MutableComponent link(String url) {
        // Shown aqua and underlined, and Mc adds the click that opens url.
        return Component.literal(url).withStyle(style -> Mc.openUrl(
                style.withColor(ChatFormatting.AQUA).withUnderlined(true), url));
    }

    /**
     * The server address, clickable to copy, with a hover that says what clicking
     * will do.
     */
    static MutableComponent address(String hostname) {
        Component hint = Component.translatable("falcon_tunnel.chat.click_to_copy");
        // Same look as a link, but Mc attaches the copy action and the hover hint.
        return Component.literal(hostname).withStyle(style -> Mc.copy(
                style.withColor(ChatFormatting.AQUA).withUnderlined(true),
                hostname, hint));
    }
}
