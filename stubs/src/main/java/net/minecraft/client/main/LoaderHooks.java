/* Part of the stand-in game: where the loaded mod loader's events are fired from. */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;

public interface LoaderHooks {
    void clientTick(Minecraft minecraft);

    void screenInit(Screen screen);

    void registerClientCommands(CommandDispatcher<Object> dispatcher);

    void serverTick(MinecraftServer server);

    void serverStopping(MinecraftServer server);
}
