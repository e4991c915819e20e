/* Stand-in for the Fabric loader's `client` entrypoint. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
