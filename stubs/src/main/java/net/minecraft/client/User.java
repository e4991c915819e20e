/* Stand-in for the game's (Minecraft) signed-in user: the name given with --username. */
package net.minecraft.client;

public record User(String name) {
    public String getName() {
        return name;
    }
}
