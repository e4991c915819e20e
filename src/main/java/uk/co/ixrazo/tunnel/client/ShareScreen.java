/*
 * Builds the mod's main screen as a centered 220-wide block of rows. From the top, the rows are
 * Start or Stop with Copy, who can join, game mode, cheats, Players with Move, and a panel link
 * when signed in, with Done and an account corner below. init records the sharing status, sharing
 * flag and sign-in state it built from, and tick rebuilds whenever any of them change. init also
 * sets top and the account corner position that drawText uses to place the title, status lines and
 * account name. Clicks act on Sharing and Account directly or open other screens over this one.
 */
package uk.co.ixrazo.tunnel.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

import uk.co.ixrazo.tunnel.client.compat.Draw;
import uk.co.ixrazo.tunnel.client.compat.Mc;

/** The main screen: start, stop, and who gets in. */
public final class ShareScreen extends TunnelScreen {

    /** What the widgets were last built for, so tick() can tell when to rebuild. */
    private Sharing.Status shownStatus;
    private boolean shownSharing;
    private boolean shownSignedIn;

    /** Top of the button block this build, set each rebuild. */
    private int top;

    /** Where the note under "Manage on panel" sits, or -1 when it isn't drawn. */
    private int panelHintY = -1;

    /**
     * Where the account corner goes: beside Done when there is room, otherwise in
     * the top-left corner. Set in init, used by the sign-in button and drawText.
     */
    private int accountX, accountY, accountWidth;

    public ShareScreen(Screen parent) {
        super(Component.translatable("falcon_tunnel.screen.title"), parent);
        // Checked once per open, not on every rebuild.
        Account.check();
    }

    @Override
    protected void init() {
        // These snapshots are what the widgets reflect. tick compares them with live values, and
        // drawText reads shownStatus rather than asking Sharing again.
        shownStatus = Sharing.status();
        shownSharing = Sharing.isSharing();
        shownSignedIn = Account.signedIn();

        int left = (width - COLUMN_WIDTH) / 2;
        // The block height counts 24 per row plus the 6-pixel gap after the first row. It includes
        // the panel row only when signed in.
        int buttons = shownSignedIn ? 6 : 5;
        // Rows are 24px apart, plus the extra gap after the first row.
        int blockHeight = buttons * ROW + 6;
        // The block prefers a quarter of the way down, but is moved up to keep clear
        // of Done, and never above 48 so the title and status still fit over it.
        int preferredTop = Math.max(this.height / 4 + 8, 76);
        int lowestTop = this.height - 34 - blockHeight;
        // With a height of 240 while signed in, the block is 150 tall. preferredTop = max(68, 76)
        // = 76 and lowestTop = 240 - 34 - 150 = 56, so top = max(min(76, 56), 48) = 56.
        top = Math.max(Math.min(preferredTop, lowestTop), 48);

        int y = top;

        addStartAndCopyButtons(left, y);
        // 30 rather than 24 makes the extra gap that sets the first row apart.
        y += 30;

        addRenderableWidget(Mc.cycle(
            ShareScreen::whoCanJoinLabel,
            Sharing.onlyAllowed()
        ).withValues(false, true)
            .withTooltip(ShareScreen::whoCanJoinTooltip)
            .create(left, y, COLUMN_WIDTH, BUTTON_HEIGHT, Component.translatable("falcon_tunnel.who"), (button, allowed) -> Sharing.setOnlyAllowed(allowed)));
        y += ROW;

        addRenderableWidget(Mc.cycle(GameType::getShortDisplayName, Sharing.gameType())
            .withValues(GameType.SURVIVAL, GameType.CREATIVE, GameType.ADVENTURE, GameType.SPECTATOR)
            .create(left, y, COLUMN_WIDTH, BUTTON_HEIGHT, Component.translatable("falcon_tunnel.game_mode"), (button, mode) -> Sharing.setGameType(mode)));
        y += ROW;

        CycleButton<Boolean> cheats = CycleButton.onOffBuilder(Sharing.allowCheats())
            .create(left, y, COLUMN_WIDTH, BUTTON_HEIGHT, Component.translatable("falcon_tunnel.cheats"), (button, allow) -> Sharing.setAllowCheats(allow));
        // Once the world is published, cheats can no longer be changed here.
        if (Sharing.isPublished()) {
            cheats.active = false;
            cheats.setTooltip(Tooltip.create(Component.translatable("falcon_tunnel.cheats.fixed")));
        }
        addRenderableWidget(cheats);
        y += ROW;

        int smallButton = 108;
        addRenderableWidget(Button.builder(Component.translatable("falcon_tunnel.button.players"),
            button -> Mc.setScreen(new PlayersScreen(this)))
            .bounds(left, y, smallButton, BUTTON_HEIGHT)
            .build())
            .active = Sharing.canShare();
        // Move sits next to Players, and stays usable while a move is under way even
        // when there is nothing to share.
        Button movable = Button.builder(Component.translatable("falcon_tunnel.button.move"),
                button -> Mc.setScreen(new MoveScreen(this)))
            .bounds(left + 110 + 2, y, smallButton, BUTTON_HEIGHT)
            .build();
        movable.active = Sharing.canShare() || Moving.busy();
        movable.setTooltip(Tooltip.create(Component.translatable("falcon_tunnel.button.move.tooltip")));
        addRenderableWidget(movable);
        y += ROW;

        // Signed in, a full-width link to the panel gets its own row.
        panelHintY = -1;
        if (shownSignedIn) {
            addManageOnPanelButton(left, y);
            // The small note below the button, which only shows when there is room
            // for it above Done.
            boolean roomForHint = y + ROW + LINE <= this.height - DONE_FROM_BOTTOM - 4;
            // The note needs 10 pixels below the button's row plus 4 pixels clear of Done, which
            // sits at height - 28. Otherwise panelHintY stays -1 and drawText skips the note.
            if (roomForHint) {
                panelHintY = y + ROW;
            }
        }

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
            .bounds(left, this.height - DONE_FROM_BOTTOM, COLUMN_WIDTH, BUTTON_HEIGHT)
            .build());

        // The account corner goes in the space left of Done when that space is at
        // least 80 pixels wide, otherwise up in the top-left corner.
        int marginLeft = 6;
        // For a width of 320, left = 50 and the space is 50 - 12 = 38, so the corner goes top-left
        // at width 100. For a width of 480, left = 130 and the space is 118, so the corner sits
        // beside Done at width 110.
        int marginRight = left - 2 * marginLeft;
        boolean footerLane = marginRight >= 80;
        accountX = marginLeft;
        accountY = footerLane ? this.height - DONE_FROM_BOTTOM : marginLeft;
        accountWidth = footerLane ? Math.min(110, marginRight) : 100;
        if (!shownSignedIn) {
            addSignInButton();
        }
    }

    private void addStartAndCopyButtons(int left, int y) {
        boolean sharing = Sharing.isSharing();
        int half = 108;
        Component startLabel = Component.translatable(
            sharing ? "falcon_tunnel.button.stop" : "falcon_tunnel.button.start");

        Button start = Button.builder(startLabel, button -> {
            // sharing is the state at build time, which matches the label the user clicked. The
            // rebuild afterwards flips the label.
            Component message = sharing ? Sharing.stop() : Sharing.start();
            Chat.say(message);
            rebuildWidgets();
        }).bounds(left, y, half, BUTTON_HEIGHT).build();
        start.active = Sharing.canShare();
        addRenderableWidget(start);

        // Copy needs a live address, so it only works once sharing is online. The
        // button then says "Copied" until the next rebuild.
        Button copy = Button.builder(Component.translatable("falcon_tunnel.button.copy"), button -> {
            // This copies the address from the status the screen was built with, which is the one
            // on display.
            minecraft.keyboardHandler.setClipboard(shownStatus.address());
            button.setMessage(Component.translatable("falcon_tunnel.button.copied"));
        }).bounds(left + 110 + 2, y, half, BUTTON_HEIGHT).build();
        copy.active = shownStatus.state() == Sharing.State.ONLINE;
        addRenderableWidget(copy);
    }

    /** A blue button that opens the account's shared worlds page on the panel. */
    private void addManageOnPanelButton(int left, int y) {
        BlueButton manage = new BlueButton(left, y, COLUMN_WIDTH, BUTTON_HEIGHT,
            Component.translatable("falcon_tunnel.button.manage"),
            b -> Mc.openLink(Account.sharedWorldsUrl()));
        manage.setTooltip(Tooltip.create(Component.translatable("falcon_tunnel.button.manage.tooltip")));
        addRenderableWidget(manage);
    }

    /** A blue button in the account corner that opens the sign-in screen. */
    private void addSignInButton() {
        BlueButton signIn = new BlueButton(accountX, accountY, accountWidth, BUTTON_HEIGHT,
            Component.translatable("falcon_tunnel.account.sign_in"),
            b -> Mc.setScreen(AccountScreen.signIn(this)));
        signIn.setTooltip(Tooltip.create(Component.translatable("falcon_tunnel.account.sign_in.tooltip")));
        addRenderableWidget(signIn);
    }

    private static Component whoCanJoinLabel(boolean allowedOnly) {
        return Component.translatable(allowedOnly
            ? "falcon_tunnel.who.allowed" : "falcon_tunnel.who.anyone");
    }

    private static Tooltip whoCanJoinTooltip(boolean allowedOnly) {
        return Tooltip.create(Component.translatable(allowedOnly
            ? "falcon_tunnel.who.allowed.tooltip" : "falcon_tunnel.who.anyone.tooltip"));
    }

    @Override
    public void tick() {
        // The status is compared by identity, so any different object from Sharing.status() causes
        // a rebuild, even one holding the same values.
        if (Sharing.status() != shownStatus || Sharing.isSharing() != shownSharing
            || Account.signedIn() != shownSignedIn) {
            rebuildWidgets();
        }
    }

    @Override
    protected void drawText(Draw draw) {
        int cx = this.width / 2;
        // The title sits 56 above the block, but never closer than 8 to the top edge when the
        // block is pushed up.
        draw.centered(this.font, this.title, cx, Math.max(top - 56, 8), WHITE);

        if (panelHintY >= 0) {
            draw.centered(this.font, Component.translatable("falcon_tunnel.button.manage.under"),
                cx, panelHintY, GREY);
        }

        // Signed in, the account name goes in the account corner, cut to fit.
        if (shownSignedIn) {
            // The name is trimmed to the corner width minus 12 for the dot and padding, but never
            // to less than 20 pixels.
            String name = this.font.plainSubstrByWidth(Account.name(), Math.max(20, accountWidth - 12));
            // A green dot before the name.
            Component display = Component.literal("\u25cf ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE));
            draw.text(this.font, display, accountX + 2, accountY + 6, WHITE);
        }

        int status = top - 34;
        // ONLINE uses two lines, at status and status + 12. The one-line states are drawn 6 lower
        // so they sit in the middle of that same space.
        int twoLines = status + 6;

        switch (shownStatus.state()) {
            case OFF -> {
                // With no world open, say so instead of just "off".
                String text = Sharing.canShare()
                    ? "falcon_tunnel.status.off"
                    : "falcon_tunnel.error.no_world";
                draw.centered(this.font, Component.translatable(text), cx, twoLines, GREY);
            }
            case OPENING -> draw.centered(this.font,
                Component.translatable("falcon_tunnel.status.opening"), cx, twoLines, GREY);
            case ONLINE -> {
                Component line = Component.translatable(
                    shownStatus.kept() ? "falcon_tunnel.status.online_kept" : "falcon_tunnel.status.online");
                draw.centered(this.font, line, cx, status, GREY);
                draw.centered(this.font, Component.literal(shownStatus.address()),
                    cx, status + 12, AQUA);
            }
            // A retry shows Sharing's own message in grey, while a failure shows it in red.
            case RETRYING -> draw.centered(this.font, shownStatus.message(), cx, twoLines, GREY);
            case FAILED -> draw.centered(this.font, shownStatus.message(), cx, twoLines, RED);
            default -> {}
        }
    }
}
