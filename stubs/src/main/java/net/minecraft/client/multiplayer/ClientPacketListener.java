/* Stand-in for the game's (Minecraft) connection to the world: sends a command as if typed. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public final class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void sendCommand(String command) {
        minecraft.runCommand(command);
    }
}
