/*
 * Wires the mod into the client once at startup. init loads Settings, then registers tick,
 * server-stop and screen hooks and the /tunnel command through Platform. Pause menus of
 * singleplayer worlds gain a Share world button, placed by swap or by a new row, that opens the
 * sign-in offer or the share screen. The /tunnel tree maps subcommands to Sharing, WorldPlayers
 * and Account and replies in chat. Bare /tunnel only sets a flag, and the next client tick reads
 * it to open the dialog.
 */
package uk.co.ixrazo.tunnel.client;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import uk.co.ixrazo.tunnel.client.compat.Mc;
import uk.co.ixrazo.tunnel.client.platform.Platform;

/**
 * Client entry point. Everything loader-specific goes through {@link Platform};
 * everything here runs once per client session.
 */
public final class FalconTunnelClient {

    /** Vanilla pause-menu buttons the Share world button takes the place of. */
    private static final Set<String> REPLACEABLE_BUTTONS =
            Set.of("menu.shareToLan", "menu.playerReporting");

    /** Only buttons at least this wide are replaced or used to place a new row. */
    private static final int MIN_FULL_WIDTH = 90;

    /** Set by bare /tunnel; the share dialog opens on the next client tick. */
    private static boolean openShareWorldNextTick;

    private FalconTunnelClient() {}

    public static void init() {
        Platform platform = Platform.get();
        // Settings is loaded before any hook is registered, because the hooks read it. The config
        // lives in the config directory and the credentials in a falcon-tunnel folder under the
        // game directory.
        Settings.init(platform.configDir().resolve("falcon-tunnel.json"),
                platform.gameDir().resolve("falcon-tunnel").resolve("credentials.json"));

        platform.onClientTick(() -> {
            // The smoke test runs each tick only when its ENABLED flag is set.
            if (SmokeTest.ENABLED) SmokeTest.tick(Minecraft.getInstance());
            if (openShareWorldNextTick) {
                // The flag is cleared before opening, so one /tunnel opens one dialog.
                openShareWorldNextTick = false;
                // Whatever screen is open on that tick becomes the dialog's parent.
                openShareWorld(Mc.screen());
            }
        });
        platform.onServerTick(server -> {
            // Integrated server only: refresh the player lists every 10 ticks.
            if (server instanceof IntegratedServer integrated && server.getTickCount() % 10 == 0) {
                WorldPlayers.refresh(integrated);
            }
        });
        platform.onServerStopping(server -> {
            // Only closing the local world ends sharing.
            if (server instanceof IntegratedServer) Sharing.worldClosed();
        });

        // Put a "Share world" button on the pause menu of a singleplayer world.
        platform.afterScreenInit((screen, widgets) -> {
            // The button appears only when this client is hosting a singleplayer world.
            if (screen instanceof PauseScreen && Minecraft.getInstance().hasSingleplayerServer()) {
                addShareWorldButton(screen, widgets);
            }
        });

        // The client-side /tunnel command.
        platform.registerClientCommand(TunnelCommand::build);
    }

    /** Open the share dialog, asking for a Falcon sign-in first when it has not been asked. */
    static void openShareWorld(Screen parent) {
        // The sign-in offer comes first only while signed out and not yet asked. After that the
        // share screen opens directly.
        Mc.setScreen(Account.shouldAskToSignIn() ? AccountScreen.choice(parent) : new ShareScreen(parent));
    }

    /**
     * Add "Share world" to the pause menu. A replaceable vanilla button is swapped
     * for ours in place; when none is present, a new row is inserted at the lowest
     * wide button and everything from there down moves one row lower.
     */
    private static void addShareWorldButton(Screen screen, Platform.ScreenWidgets widgets) {
        // The list is taken once. Both placement paths below read and move widgets from it.
        List<AbstractWidget> buttons = widgets.list();
        for (AbstractWidget widget : buttons) {
            // The first wide match in list order is swapped. Position and size are copied, so the
            // menu layout does not change.
            if (widget.getWidth() >= MIN_FULL_WIDTH && isReplaceable(widget)) {
                widgets.remove(widget);
                widgets.add(shareWorldButton(screen, widget.getX(), widget.getY(),
                        widget.getWidth(), widget.getHeight()));
                // At most one button is replaced, even if both vanilla buttons are present.
                return;
            }
        }

        // No replaceable button: add our own at the bottom wide button's row.
        AbstractWidget bottom = null;
        for (AbstractWidget widget : buttons) {
            // On equal Y, the first wide button found is kept.
            if (widget.getWidth() >= MIN_FULL_WIDTH
                    && (bottom == null || widget.getY() > bottom.getY())) {
                bottom = widget;
            }
        }
        // A menu with no wide button gets no Share world button.
        if (bottom == null) return;

        int y = bottom.getY();
        // The row step is the button height plus a 4-pixel gap. For example, a bottom button at y
        // 150 with height 20 moves everything at y 150 or below to 174, and Share world takes y
        // 150.
        int rowHeight = bottom.getHeight() + 4;
        for (AbstractWidget widget : buttons) {
            // This includes the bottom button itself and any narrow widgets on or below its row.
            if (widget.getY() >= y) widget.setY(widget.getY() + rowHeight);
        }
        widgets.add(shareWorldButton(screen, bottom.getX(), y, bottom.getWidth(), bottom.getHeight()));
    }

    private static boolean isReplaceable(AbstractWidget widget) {
        // Only labels built from a translation key can match. Literal labels are never replaced.
        return widget.getMessage().getContents() instanceof TranslatableContents contents
                && REPLACEABLE_BUTTONS.contains(contents.getKey());
    }

    private static BlueButton shareWorldButton(
            Screen screen, int x, int y, int width, int height) {
        Component label = Component.translatable("falcon_tunnel.button.share_world");
        // The pause screen it was added to becomes the parent of the dialog it opens.
        return new BlueButton(x, y, width, height, label, button -> openShareWorld(screen));
    }

    /** Builds the <code>/tunnel</code> tree against whatever command source the loader hands us. */
    private static final class TunnelCommand<S> {

        static <S> LiteralArgumentBuilder<S> build() {
            // A fresh instance binds S, so every literal and argument below shares the loader's
            // source type.
            return new TunnelCommand<S>().tunnel();
        }

        private LiteralArgumentBuilder<S> tunnel() {
            // Suggestions read WorldPlayers each time they are asked for, so they follow the
            // current world.
            SuggestionProvider<S> onlinePlayers = (context, builder) -> {
                WorldPlayers.online().forEach(builder::suggest);
                return builder.buildFuture();
            };
            SuggestionProvider<S> allowedPlayers = (context, builder) -> {
                WorldPlayers.allowed().forEach(builder::suggest);
                return builder.buildFuture();
            };

            return literal("tunnel")
                    // Bare /tunnel opens the share dialog.
                    .executes(context -> {
                        // Returning 1 reports success to Brigadier. The dialog itself opens on the
                        // next client tick.
                        openShareWorldNextTick = true;
                        return 1;
                    })
                    .then(literal("start").executes(context -> reply(Sharing::start)))
                    .then(literal("stop").executes(context -> reply(Sharing::stop)))
                    .then(literal("address").executes(context -> reply(FalconTunnelClient::addressMessage)))
                    .then(literal("keep").executes(context -> reply(FalconTunnelClient::keepMessage)))
                    .then(literal("players").executes(context -> reply(FalconTunnelClient::playersMessage)))
                    .then(literal("allow")
                            .then(argument("name", StringArgumentType.word())
                                    .executes(context -> allow(StringArgumentType.getString(context, "name")))))
                    .then(literal("remove")
                            .then(argument("name", StringArgumentType.word())
                                    .suggests(allowedPlayers)
                                    .executes(context -> {
                                        // The result arrives later through the future, and say
                                        // moves it onto the client thread.
                                        WorldPlayers.remove(StringArgumentType.getString(context, "name"))
                                                .thenAccept(Chat::say);
                                        return 1;
                                    })))
                    .then(literal("kick")
                            .then(argument("name", StringArgumentType.word())
                                    .suggests(onlinePlayers)
                                    .executes(context -> {
                                        WorldPlayers.kick(StringArgumentType.getString(context, "name"))
                                                .thenAccept(Chat::say);
                                        return 1;
                                    })))
                    .then(literal("who")
                            .then(literal("anyone").executes(context ->
                                    reply(() -> setWhoCanJoin(false))))
                            .then(literal("allowed").executes(context ->
                                    reply(() -> setWhoCanJoin(true)))));
        }

        /**
         * These wrappers fix S so the chained builders type-check without casts.
         */
        private LiteralArgumentBuilder<S> literal(String name) {
            return LiteralArgumentBuilder.literal(name);
        }

        private <T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
            return RequiredArgumentBuilder.argument(name, type);
        }
    }

    private static int reply(Supplier<Component> action) {
        // The action runs right away, and its result is posted straight to chat without the thread
        // hop that say uses.
        Mc.chat(Chat.withPrefix(action.get()));
        return 1;
    }

    private static int allow(String name) {
        // The lookup is asynchronous, so the result arrives in chat a beat later.
        Mc.chat(Chat.withPrefix(Component.translatable("falcon_tunnel.players.looking_up", name)));
        WorldPlayers.allow(name).thenAccept(Chat::say);
        return 1;
    }

    private static Component setWhoCanJoin(boolean onlyAllowed) {
        // The setting is changed first, and the reply then names the choice now in force.
        Sharing.setOnlyAllowed(onlyAllowed);
        String choice = onlyAllowed ? "falcon_tunnel.who.allowed" : "falcon_tunnel.who.anyone";
        return Component.translatable("falcon_tunnel.who.set",
                Component.translatable(choice));
    }

    private static Component addressMessage() {
        Sharing.Status status = Sharing.status();
        if (status.state() != Sharing.State.ONLINE) {
            // Three cases: online gives the address, sharing but not yet online gives the opening
            // text, and otherwise not sharing.
            return Component.translatable(Sharing.isSharing()
                    ? "falcon_tunnel.status.opening"
                    : "falcon_tunnel.error.not_sharing");
        }
        return Component.translatable("falcon_tunnel.chat.ready", Chat.address(status.address()));
    }

    /** Signed out: suggest signing in; signed in: link to the website's Shared worlds page. */
    private static Component keepMessage() {
        // Signed-out players get a prompt to sign in instead of a link.
        if (!Account.signedIn()) {
            return Component.translatable("falcon_tunnel.chat.keep_sign_in");
        }
        return Component.translatable("falcon_tunnel.chat.keep_on_panel",
                Chat.link(Account.sharedWorldsUrl()));
    }

    /** Two lists, so "who I can see" and "who can come" are never the same question. */
    private static Component playersMessage() {
        String whoCanJoin = Sharing.onlyAllowed()
                ? "falcon_tunnel.who.allowed" : "falcon_tunnel.who.anyone";
        return Component.translatable("falcon_tunnel.players.summary",
                nameList(WorldPlayers.online()), nameList(WorldPlayers.allowed()),
                Component.translatable(whoCanJoin));
    }

    private static Component nameList(List<String> names) {
        // An empty list shows the none text rather than a blank.
        return names.isEmpty()
                ? Component.translatable("falcon_tunnel.players.none")
                : Component.literal(String.join(", ", names));
    }
}
