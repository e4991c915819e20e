/*
 * Gathers static shortcuts to the client object from class_310.method_1551(), the integrated
 * server and text styles, so callers reach them through one place. Most methods are single
 * delegations; openLink adds a URL syntax check and setAutosave writes a flag on every level.
 */
package uk.co.ixrazo.tunnel.client.compat;

import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_155;
import net.minecraft.class_1934;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.server.MinecraftServer;

@Environment(EnvType.CLIENT)
public final class Mc {
    private Mc() {}

    public static void setScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    public static boolean loading() {
        // True whenever method_18506() returns something, false when it returns null.
        return class_310.method_1551().method_18506() != null;
    }

    // Opens the link confirmation over the current screen; malformed URLs are ignored.
    public static void openLink(String url) {
        try {
            // URI.create serves only as a syntax check here; the parsed value is thrown away.
            java.net.URI.create(url);
        } catch (IllegalArgumentException e) {
            return;
        }

        class_437 back = screen();
        net.minecraft.class_407.method_60866(back, url, true);
    }

    public static void chat(class_2561 message) {
        class_310.method_1551().field_1705.method_1743().method_1812(message);
    }

    public static boolean publish(class_1132 server, class_1934 gameType, boolean cheats, int port) {
        return server.method_3763(gameType, cheats, port);
    }

    public static String name(GameProfile profile) {
        return profile.name();
    }

    // Click opens the URL
    public static class_2583 openUrl(class_2583 style, String url) {
        // Unlike openLink, a malformed url here throws IllegalArgumentException from URI.create
        // straight to the caller.
        return style.method_10958(new class_2558.class_10608(URI.create(url)));
    }

    // Click copies the text, hover shows the hint
    public static class_2583 copy(class_2583 style, String text, class_2561 hint) {
        // Each setter returns a style, so the hover is set on the style that already carries the
        // click action.
        return style
            .method_10958(new class_2558.class_10606(text))
            .method_10949(new class_2568.class_10613(hint));
    }

    // Cycle button
    public static <T> class_5676.class_5677<T> cycle(Function<T, class_2561> label, T initial) {
        // The label function turns each value into button text, and initial sets the value the
        // builder starts on.
        return class_5676.<T>method_32606(label).method_32619(initial);
    }

    public static String gameVersion() {
        return class_155.method_16673().comp_4025();
    }

    public static void saveNow(MinecraftServer server) {
        server.method_39218(true, true, true);
    }

    public static void setAutosave(MinecraftServer server, boolean on) {
        for (class_3218 level : server.method_3738()) {
            // The field is set to the opposite of on, so setAutosave(false) stores true; it
            // reaches every level method_3738 yields at call time, not levels added later.
            level.field_13957 = !on;
        }
    }
}
