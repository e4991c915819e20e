/* Stand-in for Fabric API's client command source, the type Fabric's client commands are built for. */
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
