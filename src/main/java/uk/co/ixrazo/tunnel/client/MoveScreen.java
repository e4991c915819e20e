/*
 * Builds a progress screen for the world move from a snapshot of its state. init reads
 * Moving.view() and the sign-in status, turns the state into wrapped text rows and a column of
 * buttons, and records what it drew. tick compares the live state and sign-in with those recorded
 * values and rebuilds only when one changes, so the screen follows the background thread without
 * rebuilding every frame. drawText paints the stored rows each frame, plus a live percentage line
 * read fresh from the view in CHOOSING and SENDING. Closing dismisses a finished move but never
 * stops one that is running.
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

/**
 * The progress screen for moving a solo world onto Falcon.
 */
public final class MoveScreen extends TunnelScreen {
	/**
	 * Upper bound on the wrap width; narrower windows wrap at width minus 40, so a 300-wide window
	 * wraps at 260.
	 */
	private static final int MAX_TEXT_WIDTH = 320;
	private static final int TEXT_GAP = 14;
	private static final int PROGRESS_SPACE = 16;

	/**
	 * One pre-wrapped row; an empty sequence with colour 0 serves as a blank spacer row.
	 */
	private record Line(FormattedCharSequence text, int colour) {}

	private final List<Line> lines = new ArrayList<>();
	/**
	 * State and sign-in status that the current widgets were built from; tick compares against
	 * these.
	 */
	private Moving.State shownState;
	private boolean shownSignedIn;
	/**
	 * y of the first text row; the title sits 20 above it.
	 */
	private int top;
	/**
	 * y of the live progress line, set just below the last text row.
	 */
	private int progressY;

	public MoveScreen(Screen parent) {
		super(Component.translatable("falcon_tunnel.move.title"), parent);
	}

	@Override
	protected void init() {
		// One snapshot is read so every branch below works from the same consistent values.
		Moving.View move = Moving.view();
		this.shownState = move.state();
		this.shownSignedIn = Account.signedIn();
		// rebuildWidgets calls init again, so the old rows must go or they would pile up on each
		// rebuild.
		this.lines.clear();

		// Buttons are 220 wide and centred: a 400-wide screen gives x = 90.
		int x = (this.width - COLUMN_WIDTH) / 2;
		int textWidth = Math.min(MAX_TEXT_WIDTH, this.width - 40);
		// A fifth of the height but never less than 32, leaving room for the title above.
		this.top = Math.max(this.height / 5, 32);

		String server = move.server() != null ? move.server()
				: Component.translatable("falcon_tunnel.move.your_server").getString();

		// Buttons are made at y 0 and placed at the end, because their start depends on how many
		// text rows were added.
		List<Button> buttons = new ArrayList<>();
		switch (this.shownState) {
			case IDLE -> {
				if (!Sharing.canShare()) {
					addText(Component.translatable("falcon_tunnel.move.no_world"), textWidth, GREY);
				} else {
					String world = Minecraft.getInstance().getSingleplayerServer().getWorldData().getLevelName();
					addText(Component.translatable("falcon_tunnel.move.intro", world), textWidth, WHITE);
					// Blank spacer row between the intro and the note below it.
					this.lines.add(new Line(FormattedCharSequence.EMPTY, 0));
					addText(Component.translatable("falcon_tunnel.move.copied"), textWidth, GREY);

					if (this.shownSignedIn) {
						buttons.add(new BlueButton(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT,
								Component.translatable("falcon_tunnel.move.button.start"), button -> {
									Moving.start();
									// Rebuild at once so STARTING shows without waiting for tick
									// to notice the change.
									this.rebuildWidgets();
								}));
					} else {
						// tick rebuilds when sign-in changes, so returning from the sign-in screen
						// signed in swaps this for the start button.
						addText(Component.translatable("falcon_tunnel.move.sign_in_first"), textWidth, GREY);
						buttons.add(new BlueButton(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT,
								Component.translatable("falcon_tunnel.account.sign_in"),
								button -> Mc.setScreen(AccountScreen.signIn(this))));
					}
				}
			}
			case STARTING -> addText(Component.translatable("falcon_tunnel.move.starting"), textWidth, GREY);
			case CHOOSING -> {
				addText(Component.translatable("falcon_tunnel.move.choosing", move.world()), textWidth, WHITE);
				buttons.add(link("falcon_tunnel.move.button.open_website", move.url(), x));
			}
			case WAITING -> addText(Component.translatable("falcon_tunnel.move.waiting", server), textWidth, WHITE);
			case SENDING -> addText(Component.translatable("falcon_tunnel.move.keep_open"), textWidth, GREY);
			case INSTALLING -> addText(Component.translatable("falcon_tunnel.move.installing", server), textWidth, WHITE);
			case DONE -> {
				addText(Component.translatable("falcon_tunnel.move.done", move.world(), server), textWidth, WHITE);
				for (String note : move.notes()) {
					this.lines.add(new Line(FormattedCharSequence.EMPTY, 0));
					addText(Component.literal(note), textWidth, GREY);
				}
				// The panel button appears only once the status has supplied a panel URL.
				if (move.panelUrl() != null) buttons.add(blueLink("falcon_tunnel.move.button.panel", move.panelUrl(), x));
			}
			case FAILED -> {
				addText(move.message() != null ? move.message()
						: Component.translatable("falcon_tunnel.move.error.unknown"), textWidth, RED);
				buttons.add(new BlueButton(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT,
						Component.translatable("falcon_tunnel.move.button.retry"), button -> {
							Moving.retry();
							this.rebuildWidgets();
						}));
				// The panel link is preferred; the website link is offered only when no panel URL
				// exists.
				if (move.panelUrl() != null) buttons.add(link("falcon_tunnel.move.button.panel", move.panelUrl(), x));
				else if (move.url() != null) buttons.add(link("falcon_tunnel.move.button.open_website", move.url(), x));
			}
		}

		// busy only checks that the worker thread is alive, so IDLE is excluded explicitly.
		boolean working = Moving.busy() && this.shownState != Moving.State.IDLE;
		if (working && this.shownState != Moving.State.INSTALLING) {
			// Nothing to cancel once the panel is preparing the server.
			buttons.add(Button.builder(Component.translatable("falcon_tunnel.move.button.cancel"), button -> {
				Moving.cancel();
				this.rebuildWidgets();
			}).bounds(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT).build());
		}

		// Done simply closes; while still working it leaves the move running.
		boolean finished = this.shownState == Moving.State.DONE || this.shownState == Moving.State.FAILED;
		// Both labels call onClose, which dismisses the move only when it has finished or failed.
		buttons.add(Button.builder(finished ? CommonComponents.GUI_DONE : CommonComponents.GUI_BACK, button -> onClose())
				.bounds(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT).build());

		// Seven pixels below the last row, inside the extra space reserved for the progress line.
		this.progressY = this.top + this.lines.size() * LINE + 7;
		boolean progress = this.shownState == Moving.State.CHOOSING || this.shownState == Moving.State.SENDING;
		// With top 40 and 3 rows, text ends at 70; buttons start at 84, or at 100 when a progress
		// line (drawn at 77) needs room.
		int y = this.top + this.lines.size() * LINE + (progress ? PROGRESS_SPACE + TEXT_GAP : TEXT_GAP);
		for (Button button : buttons) {
			button.setY(y);
			this.addRenderableWidget(button);
			// A 20-tall button plus a 4-pixel gap.
			y += ROW;
		}
	}

	private Button link(String key, String url, int x) {
		return Button.builder(Component.translatable(key), button -> Mc.openLink(url))
				.bounds(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT).build();
	}

	private Button blueLink(String key, String url, int x) {
		return new BlueButton(x, 0, COLUMN_WIDTH, BUTTON_HEIGHT, Component.translatable(key), button -> Mc.openLink(url));
	}

	private void addText(Component text, int width, int colour) {
		for (FormattedCharSequence line : this.font.split(text, width)) {
			this.lines.add(new Line(line, colour));
		}
	}

	@Override
	public void tick() {
		// Checked every tick, but widgets are rebuilt only on a change.
		if (Moving.view().state() != this.shownState || Account.signedIn() != this.shownSignedIn) {
			this.rebuildWidgets();
		}
	}

	@Override
	public void onClose() {
		// dismiss leaves a running move alone, so closing mid-move keeps it going.
		Moving.dismiss();
		super.onClose();
	}

	@Override
	protected void drawText(Draw draw) {
		int centerX = this.width / 2;
		draw.centered(this.font, this.title, centerX, this.top - 20, WHITE);

		int y = this.top;
		for (Line line : this.lines) {
			draw.centered(this.font, line.text(), centerX, y, line.colour());
			y += LINE;
		}

		// Read fresh each frame because byte counts change without a state change, and those don't
		// trigger a rebuild.
		Moving.View move = Moving.view();
		if (this.shownState == Moving.State.CHOOSING) {
			Component text = move.packing()
					? Component.translatable("falcon_tunnel.move.packing", percent(move.packed(), move.size()))
					: Component.translatable("falcon_tunnel.move.packed");
			draw.centered(this.font, text, centerX, this.progressY, AQUA);
		} else if (this.shownState == Moving.State.SENDING) {
			String server = move.server() != null ? move.server()
					: Component.translatable("falcon_tunnel.move.your_server").getString();
			draw.centered(this.font, Component.translatable("falcon_tunnel.move.sending", server, percent(move.sent(), move.size())),
					centerX, this.progressY, AQUA);
		}
	}

	private static String percent(long done, long total) {
		// A total of 0 or less gives 0 rather than dividing by zero, and the result is capped at
		// 100; 250 of 1000 bytes gives 25.
		return String.valueOf(total <= 0 ? 0 : Math.min(100, done * 100 / total));
	}
}
