/*
 * Routes the mod's calls to the game: screens, chat, links, publishing, text styles, the version
 * string and saving. It goes through the class_310.method_1551() instance or the server passed in,
 * and keeps no state of its own.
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
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.server.MinecraftServer;

/**
 * The game calls the rest of the mod goes through.
 */
@Environment(EnvType.CLIENT)
public final class Mc {

    private Mc() {}

    public static void setScreen(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    public static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** Whether a loading overlay is still showing. */
    public static boolean loading() {
        return class_310.method_1551().method_18506() != null;
    }

    /**
     * Opens a link once the player has confirmed it. A malformed link is ignored.
     */
    public static void openLink(String uri) {
        try {
            // URI.create is used only to check the string. A parse failure returns before any
            // confirmation screen is opened.
            URI.create(uri);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // The screen showing now is handed to the confirmation screen along with the link.
        var back = screen();
        class_407.method_60866(back, uri, true);
    }

    public static void chat(class_2561 message) {
        class_310.method_1551().field_1705.method_1743().method_1812(message);
    }

    /**
     * Publishes the singleplayer world.
     */
    public static boolean publish(class_1132 server, class_1934 gameType, boolean cheats, int port) {
        return server.method_3763(gameType, cheats, port);
    }

    /** The name on the profile. */
    public static String name(GameProfile profile) {
        return profile.getName();
    }

    public static class_2583 openUrl(class_2583 style, String url) {
        // Returns the style with a click event that carries the URL.
        return style.method_10958(new class_2558(class_2558.class_2559.field_11749, url));
    }

    public static class_2583 copy(class_2583 style, String text, class_2561 hint) {
        // Adds a click event carrying the text and a hover event that shows the hint.
        return style.method_10958(new class_2558(class_2558.class_2559.field_21462, text))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, hint));
    }

    /** A builder for a button that steps through labels. */
    public static <T> class_5676.class_5677<T> cycle(Function<T, class_2561> label, T initial) {
        return class_5676.<T>method_32606(label).method_32619(initial);
    }

    public static String gameVersion() {
        return class_155.method_16673().method_48019();
    }

    /**
     * Writes the world out now.
     */
    public static void saveNow(MinecraftServer server) {
        server.method_39218(true, true, true);
    }

    /** Turns the levels' own saving on or off. */
    public static void setAutosave(MinecraftServer server, boolean on) {
        for (var level : server.method_3738()) {
            // field_13957 is set to the opposite of on, so setAutosave(false) sets it true on
            // every level.
            level.field_13957 = !on;
        }
    }
}
