/* Stand-in for the game's (Minecraft) chat: every message is printed as a [chat] line. */
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

public final class ChatListener {
    public void handleSystemMessage(Component message, boolean overlay) {
        System.out.println("[chat] " + message.getString());
    }
}
