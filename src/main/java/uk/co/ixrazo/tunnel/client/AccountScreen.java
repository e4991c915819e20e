/*
 * A Step state machine drives the screen. Buttons and asynchronous website callbacks only assign
 * step, and tick rebuilds the widgets whenever step differs from shownStep, which init records.
 * Sign-in goes IDLE to STARTING on the button, then to WAITING when the code arrives or to FAILED.
 * tick then polls every intervalSeconds until approval stores the account and leaves, or a decline
 * or expiry is shown. Cancel returns to IDLE, and leave marks the prompt as asked and opens next,
 * or parent when next is null.
 */
package uk.co.ixrazo.tunnel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import uk.co.ixrazo.tunnel.client.compat.Draw;
import uk.co.ixrazo.tunnel.client.compat.Mc;
import uk.co.ixrazo.tunnel.core.TunnelAccount;

/**
 * The optional Falcon sign-in. It introduces the account, opens the browser on a
 * code, waits for approval and reports a decline, expiry or failure. Every step
 * keeps its way back to signed-out use.
 */
public final class AccountScreen extends TunnelScreen {

    /**
     * Each value picks its own text and button set in init. DECLINED, EXPIRED and FAILED offer
     * sign-in again.
     */
    private enum Step { IDLE, STARTING, WAITING, DECLINED, EXPIRED, FAILED }

    /** One wrapped line of text, remembered with its colour. */
    private record Line(FormattedCharSequence text, int colour) {}

    /** The screen to open when the player continues signed out, or null to go back. */
    private final Screen next;
    /**
     * Filled by init and read by drawText. It is cleared at the start of every init.
     */
    private final List<Line> lines = new ArrayList<>();

    /**
     * step is the state wanted, and shownStep is the state the widgets were built for. They differ
     * only until the next rebuild.
     */
    private volatile Step step = Step.IDLE;
    private volatile TunnelAccount.Started started;
    private volatile Component error;
    private Step shownStep; // the step the current widgets and lines were built for
    /**
     * True while a poll request is in flight. tick neither counts down nor sends another poll
     * until its reply arrives.
     */
    private boolean polling;
    /**
     * Counts down in client ticks, for example intervalSeconds 5 gives 100 ticks.
     */
    private int ticksUntilPoll;
    /**
     * Y of the first text line. It is set in init, and drawText uses it for the title and the
     * lines.
     */
    private int top;

    private AccountScreen(Screen parent, Screen next) {
        super(Component.translatable("falcon_tunnel.screen.title"), parent);
        this.next = next;
    }

    /** Offer the account once; moving on presses on to the share screen. */
    public static AccountScreen choice(Screen pauseMenu) {
        // next is a new ShareScreen built with the pause menu, so continuing signed out lands on
        // the share screen, and back from this screen returns to the pause menu.
        return new AccountScreen(pauseMenu, new ShareScreen(pauseMenu));
    }

    /** A sign-in opened from the share screen: back returns to it. */
    public static AccountScreen signIn(Screen shareScreen) {
        // With next null, the intro ends with the optional_back text and the leave button reads
        // Back.
        return new AccountScreen(shareScreen, null);
    }

    @Override
    protected void init() {
        // Rebuild-safe: the same step re-wraps the same text, so screen scaling
        // cannot double the paragraphs while the state survives.
        shownStep = step;
        lines.clear();
        int x = (width - BUTTON_WIDTH) / 2;
        // Keeps a 20-pixel margin on each side, for example width 300 gives min(320, 260) = 260.
        int textWidth = Math.min(MAX_TEXT_WIDTH, width - 40);
        // At least 32, so the title drawn 20 above top stays at y 12 or lower on the screen. For
        // example, height 240 gives 40.
        top = Math.max(height / 6, 32);

        switch (shownStep) {
            case IDLE -> {
                addText(Component.translatable("falcon_tunnel.account.intro"), textWidth, WHITE);
                addText(Component.translatable("falcon_tunnel.account.benefit.keep"), textWidth, GREY);
                addText(Component.translatable("falcon_tunnel.account.benefit.panel"), textWidth, GREY);
                addText(Component.translatable("falcon_tunnel.account.benefit.discord"), textWidth, GREY);
                // Paragraph spacing around the signed-out reassurance.
                lines.add(new Line(FormattedCharSequence.EMPTY, 0));
                addText(Component.translatable(next != null
                                ? "falcon_tunnel.account.optional"
                                : "falcon_tunnel.account.optional_back"),
                        textWidth, GREY);
            }
            case STARTING -> addText(Component.translatable("falcon_tunnel.account.starting"), textWidth, GREY);
            case WAITING -> addText(Component.translatable("falcon_tunnel.account.waiting"), textWidth, GREY);
            case DECLINED -> addText(Component.translatable("falcon_tunnel.account.declined"), textWidth, GREY);
            case EXPIRED -> addText(Component.translatable("falcon_tunnel.account.expired"), textWidth, GREY);
            // error is always assigned before step becomes FAILED, so this line has the message.
            case FAILED -> addText(error, textWidth, RED);
        }

        // For example, IDLE with 8 lines and top 40 gives 40 + 80 + 12 = 132. WAITING with 1 line
        // gives 40 + 10 + 44 = 94.
        int y = top + lines.size() * LINE_HEIGHT
                // Room for the big code to draw between the copy and the buttons.
                + (shownStep == Step.WAITING ? CODE_SPACE : TEXT_GAP);
        if (shownStep == Step.WAITING) {
            addRenderableWidget(Button.builder(
                    Component.translatable("falcon_tunnel.account.open_again"),
                    button -> openBrowser()).bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            // Once step leaves WAITING, an in-flight poll's result is ignored and tick stops
            // polling.
            addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> {
                step = Step.IDLE;
                rebuildWidgets();
            }).bounds(x, y + BUTTON_HEIGHT + BUTTON_GAP, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            // While waiting, only Open again and Cancel are offered, with no sign-in or leave
            // button.
            return;
        }
        // STARTING offers only the leave button, so a second sign-in cannot start while one is
        // pending.
        if (shownStep != Step.STARTING) {
            addRenderableWidget(new BlueButton(x, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("falcon_tunnel.account.sign_in"), button -> {
                        // startSignIn sets step to STARTING before returning, so the rebuild right
                        // after shows the STARTING text at once.
                        startSignIn();
                        rebuildWidgets();
                    }));
        }
        Component leaveLabel = next != null
                ? Component.translatable("falcon_tunnel.account.continue_signed_out")
                : CommonComponents.GUI_BACK;
        addRenderableWidget(Button.builder(leaveLabel, button -> leave())
                .bounds(x, y + BUTTON_HEIGHT + BUTTON_GAP, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    private void addText(Component text, int width, int colour) {
        // font.split wraps the text to the width, and every wrapped line keeps the paragraph's
        // colour.
        for (FormattedCharSequence line : font.split(text, width)) {
            lines.add(new Line(line, colour));
        }
    }

    private void startSignIn() {
        step = Step.STARTING;
        Account.startSignIn().whenComplete((result, failure) -> Minecraft.getInstance().execute(() -> {
            if (step != Step.STARTING) return; // the player moved on meanwhile
            if (failure == null) {
                // started is assigned before openBrowser, which reads it.
                started = result;
                step = Step.WAITING;
                // The first poll comes one interval after the code arrives, for example 5 seconds
                // gives 100 ticks.
                ticksUntilPoll = result.intervalSeconds() * TICKS_PER_SECOND;
                openBrowser();
                return;
            }
            var cause = Futures.cause(failure);
            // Our own messages say how to fix it; anything else is a flat "unreachable".
            error = cause instanceof TunnelAccount.AccountException e
                    ? Component.literal(e.getMessage())
                    : Component.translatable("falcon_tunnel.account.unreachable");
            // step is assigned last, so when tick rebuilds for FAILED the error is already set.
            step = Step.FAILED;
        }));
    }

    private void openBrowser() {
        // The field is read once, so the null test and the link use the same value.
        TunnelAccount.Started current = started;
        if (current != null) Mc.openLink(current.url());
    }

    private void leave() {
        // Every way out, including a successful sign-in, marks the prompt as asked, so
        // shouldAskToSignIn stays false afterwards.
        Account.markAsked();
        Mc.setScreen(next != null ? next : parent);
    }

    @Override
    public void tick() {
        // Async callbacks only change the step; rebuild here once it no longer
        // matches what is shown.
        if (step != shownStep) rebuildWidgets();

        // The order matters: the countdown only decrements while waiting and not polling, so time
        // spent awaiting a reply is not counted.
        if (step != Step.WAITING || polling || --ticksUntilPoll > 0) return;
        TunnelAccount.Started current = started;
        // The countdown is reset now but stays frozen while polling, so the next poll comes one
        // full interval after this reply.
        ticksUntilPoll = current.intervalSeconds() * TICKS_PER_SECOND;
        polling = true;
        Account.poll(current.deviceCode())
                .whenComplete((poll, failure) -> Minecraft.getInstance().execute(() -> {
                    // Cleared on every outcome, so a failed poll is simply retried after the
                    // interval.
                    polling = false;
                    // A failed poll keeps waiting. A result that arrives after Cancel is dropped.
                    if (failure != null || step != Step.WAITING) return;
                    switch (poll.status()) {
                        case APPROVED -> {
                            // The token is stored before leave, so whatever screen opens next
                            // already sees the account as signed in.
                            Account.onSignedIn(poll.token(), poll.name());
                            Chat.say(Component.translatable("falcon_tunnel.chat.signed_in", poll.name()));
                            leave();
                        }
                        case DENIED -> step = Step.DECLINED;
                        // Both show the expired text, with sign-in again and leave buttons.
                        case EXPIRED, UNKNOWN -> step = Step.EXPIRED;
                        // Anything else: keep waiting; the next tick polls again.
                        default -> { }
                    }
                }));
    }

    @Override
    protected void drawText(Draw draw) {
        int centerX = width / 2;
        draw.centered(font, title, centerX, top - 20, WHITE);
        int y = top;
        for (Line line : lines) {
            draw.centered(font, line.text(), centerX, y, line.colour());
            y += LINE_HEIGHT;
        }
        // Draws from started, so the code shows only once a start result has been stored.
        if (shownStep == Step.WAITING && started != null) {
            draw.centered(font, Component.translatable("falcon_tunnel.account.code"),
                    centerX, y + 4, GREY);
            // CODE_SPACE makes room for this: the label sits at y + 4 and the double-size code at
            // y + 18.
            draw.centeredScaled(font, started.userCode(), centerX, y + 18, 2.0f, AQUA);
        }
    }

    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;
    private static final int TEXT_GAP = 12;
    /**
     * Must match the step drawText advances per line, or the buttons would overlap the text.
     */
    private static final int LINE_HEIGHT = 10;
    /**
     * The client's fixed tick rate, used to turn the website's interval in seconds into ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** Wide enough for the explainer to breathe, narrow enough to scan as one block. */
    private static final int MAX_TEXT_WIDTH = 320;
    /** Room for the scaled-up code and its breathing space. */
    private static final int CODE_SPACE = 44;
}
