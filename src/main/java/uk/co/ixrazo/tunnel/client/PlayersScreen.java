/*
 * Shows two columns, the players in the world with a Kick button each and the allowed list with a
 * name box, Add and Remove, each paged to fit the window height. Every build in init takes fresh
 * copies of the lists from WorldPlayers and places widgets and text labels from them. A Kick, Add
 * or Remove returns a future, and runAndShow takes its answer back onto the client thread to set
 * the message line and rebuild. tick compares the stored copies with WorldPlayers every
 * REFRESH_TICKS ticks and rebuilds on any difference. drawText then paints the headings, labels
 * and message that the last build left behind.
 */
package uk.co.ixrazo.tunnel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import uk.co.ixrazo.tunnel.client.compat.Draw;
import uk.co.ixrazo.tunnel.client.compat.Mc;

/**
 * The Players screen: who is in the world and who is allowed to join. Both columns
 * come from {@link WorldPlayers}; a Kick, Add or Remove is sent off, and once it is
 * answered the answer is shown and the lists are rebuilt.
 *
 * <p>Rows and paging are built from plain buttons and hand-placed text rather than
 * vanilla list widgets.
 */
public final class PlayersScreen extends TunnelScreen {

    /** Width of each column and the gap between the two. */
    private static final int LIST_WIDTH = 150;
    private static final int LIST_GAP = 20;

    /** Height of one row in each column. */
    private static final int LIST_ROW = 22;

    /** The "online" / "allowed" headings sit here, at the left of their columns. */
    private static final int HEADING_Y = 56;

    /** Space kept below the lists for the pager, the message line and the bottom
     * buttons. */
    private static final int SPACE_BELOW_LISTS = 76;

    /** Where the message line goes, measured from the bottom of the screen. */
    private static final int MESSAGE_FROM_BOTTOM = 46;

    /** How far text sits below the top of its row, to line up with the buttons. */
    private static final int TEXT_DOWN = 6;

    /** How often the lists are looked at again, in ticks. */
    private static final int REFRESH_TICKS = 10;

    /** A piece of text drawn at a fixed place. */
    private record Label(String text, int x, int y) {}

    /**
     * Text placed by the last build: labels holds names drawn left-aligned, pageLabels holds page
     * numbers drawn centered at their x. Both are cleared at the start of init.
     */
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> pageLabels = new ArrayList<>();

    /** The page of each column being shown, zero-based. */
    private int onlinePage;
    private int allowedPage;

    /**
     * Copies of the lists taken in init, so the screen shows a steady picture between rebuilds.
     * tick compares them with fresh ones to spot a change.
     */
    private List<String> online = List.of();
    private List<String> allowed = List.of();
    /**
     * Starts at zero, so the very first tick drops it to -1 and checks the lists at once. After
     * that a check happens once every ten ticks.
     */
    private int ticksUntilRefresh;

    /** What was typed into the name box, kept across rebuilds. */
    private String typedName = "";
    /**
     * Whether the name box had focus just before a rebuild, so init can hand focus back to the new
     * box that replaces it.
     */
    private boolean nameBoxFocused;

    /**
     * The answer to the last Kick, Add or Remove, or the lookup notice. While it is null, the
     * message line may show the list-off note instead.
     */
    private Component message;
    private EditBox nameBox;

    public PlayersScreen(Screen parent) {
        super(Component.translatable("falcon_tunnel.players.title"), parent);
    }

    /**
     * Both columns are 150 wide with a 20 gap, centered on the screen. With a width of 400 the
     * left column starts at 200 - 150 - 10 = 40 and the right one at 200 + 10 = 210.
     */
    private int leftColumnX() { return width / 2 - LIST_WIDTH - LIST_GAP / 2; }
    private int rightColumnX() { return width / 2 + LIST_GAP / 2; }

    @Override
    protected void init() {
        // rebuildWidgets runs init again each time, so the old text must go. Without the clear,
        // labels from earlier builds would stay on screen over the new ones.
        labels.clear();
        pageLabels.clear();
        online = WorldPlayers.online();
        allowed = WorldPlayers.allowed();

        int rowsPerPage = rowsPerPage();
        addOnlineColumn(leftColumnX(), rowsPerPage);
        addAllowedColumn(rightColumnX(), rowsPerPage);
        addBottomButtons();
    }

    /** How many name rows fit between the top of the lists and the space left below
     * them, never fewer than three so a short window still works. */
    private int rowsPerPage() {
        // With a height of 240 this gives (240 - 72 - 76) / 22 = 4 rows. With a height of 200 it
        // gives 52 / 22 = 2, which is raised to 3.
        return Math.max(3, (height - LIST_TOP - SPACE_BELOW_LISTS) / LIST_ROW);
    }

    /** Where the lists start. */
    private static final int LIST_TOP = 72;

    private void addOnlineColumn(int x, int rowsPerPage) {
        // A player leaving can leave this column on a page that no longer exists.
        onlinePage = clampPage(onlinePage, online.size(), rowsPerPage);

        // Each row gets the name on the left and a 50-wide Kick button at the right edge of the
        // column. The lambda captures the name, so the button kicks that player even if the list
        // changes before the click.
        for (int i = 0; i < page(online, onlinePage, rowsPerPage).size(); i++) {
            String name = page(online, onlinePage, rowsPerPage).get(i);
            int rowY = LIST_TOP + i * LIST_ROW;
            labels.add(new Label(name, x, rowY + TEXT_DOWN));
            Component kick = Component.translatable("falcon_tunnel.button.kick");
            addRenderableWidget(Button.builder(kick, button ->
                    runAndShow(WorldPlayers.kick(name)))
                .bounds(x + LIST_WIDTH - 50, rowY, 50, BUTTON_HEIGHT)
                .build());
        }

        // The pager sits right below a full page of rows, not below the last name, so it stays in
        // the same place on a short last page.
        addPager(x, LIST_TOP + rowsPerPage * LIST_ROW, online.size(), rowsPerPage,
                onlinePage, page -> onlinePage = page);
    }

    /** The box to type a name into takes the first row of this column, with the
     * names below it. */
    private void addAllowedColumn(int x, int rowsPerPage) {
        Component prompt = Component.translatable("falcon_tunnel.players.name");
        // The box is 100 wide and leaves room for the 46-wide Add button at x + 104. The
        // 16-character limit caps what can be typed.
        nameBox = new EditBox(font, x, LIST_TOP, LIST_WIDTH - 50, 20, prompt);
        nameBox.setMaxLength(16);
        nameBox.setHint(prompt);
        nameBox.setValue(typedName);
        // Every edit is copied into typedName, which init reads back into the new box after a
        // rebuild.
        nameBox.setResponder(value -> typedName = value);
        addRenderableWidget(nameBox);
        if (nameBoxFocused) {
            setFocused(nameBox);
        }

        addRenderableWidget(Button.builder(Component.translatable("falcon_tunnel.button.add"),
                button -> addTypedName())
            .bounds(x + LIST_WIDTH - 46, LIST_TOP, 46, BUTTON_HEIGHT)
            .build());

        // One row of this column went to the box, so one fewer name fits on a page.
        int nameRowsPerPage = rowsPerPage - 1;

        // A name removed also shortens the list.
        allowedPage = clampPage(allowedPage, allowed.size(), nameRowsPerPage);

        // Rows start one row down, under the box. A 60-wide Remove button sits at the right edge
        // of each row.
        for (int i = 0; i < page(allowed, allowedPage, nameRowsPerPage).size(); i++) {
            String player = page(allowed, allowedPage, nameRowsPerPage).get(i);
            int rowY = LIST_TOP + (i + 1) * LIST_ROW;
            labels.add(new Label(player, x, rowY + TEXT_DOWN));

            Component remove = Component.translatable("falcon_tunnel.button.remove");
            addRenderableWidget(Button.builder(remove, button ->
                    runAndShow(WorldPlayers.remove(player)))
                .bounds(x + LIST_WIDTH - 60, rowY, 60, BUTTON_HEIGHT)
                .build());
        }

        // The y uses the full rowsPerPage, the box row plus nameRowsPerPage name rows.
        // That puts this pager level with the one under the left column.
        addPager(x, LIST_TOP + rowsPerPage * LIST_ROW,
                allowed.size(), nameRowsPerPage, allowedPage, page -> allowedPage = page);
    }

    private void addBottomButtons() {
        // The bottom buttons sit 28 pixels up from the bottom of the screen, in the space kept by
        // SPACE_BELOW_LISTS.
        int buttonY = height - DONE_FROM_BOTTOM;
        // A published world also gets a button to vanilla's social interactions screen.
        if (Sharing.isPublished()) {
            addRenderableWidget(Button.builder(
                    Component.translatable("menu.playerReporting"),
                    button -> Mc.setScreen(socialScreen()))
                .bounds(leftColumnX(), buttonY, LIST_WIDTH, BUTTON_HEIGHT)
                .build());
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(rightColumnX(), buttonY, LIST_WIDTH, BUTTON_HEIGHT)
                .build());
        } else {
            addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 100, buttonY, 200, BUTTON_HEIGHT)
                .build());
        }
    }

    private void addTypedName() {
        // Blank input, or input that is only spaces, sends nothing. typedName is cleared right
        // away, so the box comes back empty on the rebuild after the answer, because init fills
        // the box from typedName.
        String name = typedName.trim();
        if (name.isEmpty()) {
            return;
        }

        message = Component.translatable("falcon_tunnel.players.looking_up", name);
        typedName = "";
        runAndShow(WorldPlayers.allow(name));
    }

    private void runAndShow(CompletableFuture<Component> action) {
        // The answer can arrive on another thread, so minecraft.execute moves the update onto the
        // client thread before any widget is touched. Focus is noted first because rebuildWidgets
        // throws the old box away. If the future completes with an error, thenAccept skips the
        // consumer and the screen stays as it was.
        action.thenAccept(result -> minecraft.execute(() -> {
            message = result;
            nameBoxFocused = getFocused() == nameBox;
            rebuildWidgets();
        }));
    }

    /** The names of one page, never running past the end of the list. */
    private static List<String> page(List<String> players, int page, int rowsPerPage) {
        // from is capped at the list size, so a page past the end gives an empty list and never
        // throws. For 5 names, page 1 and 4 rows, from = min(5, 4) = 4 and the end is min(5, 8) =
        // 5, so one name is shown.
        int from = Math.min(players.size(), page * rowsPerPage);
        return players.subList(from, Math.min(players.size(), from + rowsPerPage));
    }

    /** How many pages a list needs; an empty one still has a page to show. */
    private static int pageCount(int players, int rowsPerPage) {
        // 7 names at 4 rows give ceil(1.75) = 2 pages. 0 names give max(1, 0) = 1 page.
        return Math.max(1, (int) Math.ceil((double) players / rowsPerPage));
    }

    private static int clampPage(int page, int players, int rowsPerPage) {
        // The page is kept within 0 to pages - 1. Page 2 of a 5-name list at 4 rows has 2 pages,
        // so it becomes min(2, 1) = 1.
        return Math.max(0, Math.min(page, pageCount(players, rowsPerPage) - 1));
    }

    /** The "< 2 / 5 >" that moves down a long list, centered under its column. Left
     * out entirely when there is only one page to look at. */
    private void addPager(int x, int y, int count, int rowsPerPage, int currentPage,
            IntConsumer setPage) {
        int pages = pageCount(count, rowsPerPage);
        if (pages == 1) {
            return;
        }

        // currentPage is the value at build time, and every click rebuilds, so each pager only
        // ever steps one page from what is on screen. The next init clamps the result.
        Button back = Button.builder(Component.literal("<"), button -> {
            setPage.accept(currentPage - 1);
            rebuildWidgets();
        }).bounds(x, y, 20, BUTTON_HEIGHT).build();
        back.active = currentPage > 0;

        Button forward = Button.builder(Component.literal(">"), button -> {
            setPage.accept(currentPage + 1);
            rebuildWidgets();
        }).bounds(x + LIST_WIDTH - 20, y, 20, BUTTON_HEIGHT).build();
        forward.active = currentPage < pages - 1;

        // The label between the arrows is not a widget, it is a piece of text.
        addRenderableWidget(back);
        addRenderableWidget(forward);
        pageLabels.add(new Label(
                (currentPage + 1) + " / " + pages,
                x + LIST_WIDTH / 2, y + TEXT_DOWN));
    }

    @Override
    public void tick() {
        // On most ticks this only counts down. A changed list can therefore take up to
        // REFRESH_TICKS ticks to show.
        if (--ticksUntilRefresh > 0) {
            return;
        }

        ticksUntilRefresh = REFRESH_TICKS;
        // A rebuild is needed only when either list differs from the stored copy. Focus is noted
        // first, as in runAndShow.
        if (!WorldPlayers.online().equals(online) || !WorldPlayers.allowed().equals(allowed)) {
            nameBoxFocused = getFocused() == nameBox;
            rebuildWidgets();
        }
    }

    @Override
    protected void drawText(Draw draw) {
        int left = leftColumnX();
        int right = rightColumnX();

        draw.centered(font, title, width / 2, 15, WHITE);
        draw.text(font, Component.translatable(
                "falcon_tunnel.players.online", online.size()), left, HEADING_Y, WHITE);
        draw.text(font, Component.translatable(
                "falcon_tunnel.players.allowed_list", allowed.size()), right, HEADING_Y, WHITE);

        // An empty online list has no labels, so a grey placeholder takes the first row instead.
        if (online.isEmpty()) {
            draw.text(font, Component.translatable("falcon_tunnel.players.nobody"),
                    left, LIST_TOP + TEXT_DOWN, GREY);
        }

        for (Label label : labels) {
            draw.text(font, label.text(), label.x(), label.y(), WHITE);
        }
        // Page numbers are centered between their arrows.
        for (Label label : pageLabels) {
            draw.centered(font, Component.literal(label.text()), label.x(), label.y(), WHITE);
        }

        int bottom = height - MESSAGE_FROM_BOTTOM;
        if (message != null) {
            draw.centered(font, message, width / 2, bottom, GREY);
        } else if (!Sharing.onlyAllowed()) {
            draw.centered(font, Component.translatable("falcon_tunnel.players.list_off"),
                    width / 2, bottom, GREY);
        }
    }

    /** Vanilla's social interactions screen, opened over this one. */
    private Screen socialScreen() {
        return new SocialInteractionsScreen(this);
    }
}
