/* Stand-in for the game's (Minecraft) network helpers: a free local port. */
package net.minecraft.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public final class HttpUtil {
    private HttpUtil() {}

    public static int getAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
