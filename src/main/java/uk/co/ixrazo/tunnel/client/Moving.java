/*
 * Runs a world move as a state machine on one daemon thread while the game thread reads its
 * progress. Each step publishes a whole new immutable View into a volatile field, so readers
 * always get a consistent snapshot. fromStart first opens a move through WorldMoves, then packs
 * the world with autosave paused. sendAndFollow then polls the status every three seconds, uploads
 * when the move is ready, and waits for it to install or fail. Cancelling is a thread interrupt
 * that surfaces as Cancelled, which run turns back into IDLE; other errors become FAILED with a
 * chat line. moveId and zip outlive a failure so retry can resend the same pack.
 */
package uk.co.ixrazo.tunnel.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.client.compat.Mc;
import uk.co.ixrazo.tunnel.core.TunnelAccount;
import uk.co.ixrazo.tunnel.core.WorldMoves;
import uk.co.ixrazo.tunnel.core.WorldZip;

/**
 * Moves the world being played to a Falcon server. The whole job runs on one
 * background thread.
 *
 * <p>Progress is a single {@link View} that the Move screen reads. Leaving the
 * screen never stops the move, so the transfer carries on in the background.
 */
public final class Moving {
	/**
	 * Listed in the order a move passes through them; DONE and FAILED are final and last until
	 * dismissed or restarted.
	 */
	public enum State { IDLE, STARTING, CHOOSING, WAITING, SENDING, INSTALLING, DONE, FAILED }

	/** All the progress a screen needs, as one immutable snapshot. */
	public record View(
			State state, String world, String server, String url, String panelUrl,
			long packed, long sent, long size, boolean packing,
			Component message, List<String> notes
	) {
		static final View IDLE = new View(State.IDLE, null, null, null, null, 0, 0, 0, false, null, List.of());

		/**
		 * Copies every field and changes only the state.
		 */
		View with(State next) {
			return new View(next, world, server, url, panelUrl, packed, sent, size, packing, message, notes);
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");
	private static final long POLL_MS = 3_000;
	/**
	 * Thirty minutes; a move reported as installing for longer than this is failed.
	 */
	private static final long INSTALL_WAIT_MS = 30 * 60 * 1000;

	/**
	 * Written by the worker thread and read from the game thread, hence volatile.
	 */
	private static volatile View view = View.IDLE;
	private static volatile Thread worker;
	/**
	 * Kept after a failure so retry can resend; discard clears zip.
	 */
	private static volatile String moveId;
	private static volatile Path zip;

	private Moving() {
	}

	public static View view() {
		return view;
	}

	/** True while a move's background thread is running. */
	public static boolean busy() {
		Thread running = worker;
		// A thread that has ended stays in worker, so being alive is what counts as busy.
		return running != null && running.isAlive();
	}

	// ---- Control ------------------------------------------------------------------------

	/** Begins moving the open world; does nothing without one or while a move is running. */
	static void start() {
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null || busy()) return;

		String world = server.getWorldData().getLevelName();
		Path folder = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		// Deletes a pack left over from an earlier failed move before a new one begins.
		discard();

		// Published before the thread starts, so the screen's immediate rebuild already sees
		// STARTING.
		view = new View(State.STARTING, world, null, null, null, 0, 0, 0, true, null, List.of());
		run(() -> fromStart(server, world, folder));
	}

	/** Sends the packed world again if it's still there, otherwise starts over. */
	static void retry() {
		if (busy()) return;
		String id = moveId;
		Path packed = zip;
		// Resending needs both the move id and the pack file; otherwise it starts from scratch,
		// which opens a new move.
		if (id != null && packed != null && Files.exists(packed)) {
			// The counters reset, and the screen shows WAITING until the first status poll.
			view = new View(State.WAITING, view.world(), view.server(), view.url(), view.panelUrl(),
					0, 0, 0, false, null, List.of());
			// Passing true makes a "failed" status be sent once more instead of ending the move.
			run(() -> sendAndFollow(id, packed, true));
		} else {
			start();
		}
	}

	/** Stops the running move and forgets what there was of it. */
	static void cancel() {
		Thread running = worker;
		// The interrupt only asks the thread to stop; it takes effect at its next check, as
		// Cancelled or an interrupted call.
		if (running != null) running.interrupt();
		discard();
		view = View.IDLE;
	}

	/** Clears a finished or failed move once the player closes the screen. */
	static void dismiss() {
		if (busy()) return;
		if (view.state() == State.DONE || view.state() == State.FAILED) {
			// A failed move keeps its pack on disk, so retry can still use it after the screen is
			// reopened.
			if (view.state() == State.DONE) discard();
			view = View.IDLE;
		}
	}

	private static void run(Runnable job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Cancelled e) {
				view = View.IDLE;
			} catch (TunnelAccount.SignedOutException e) {
				// Account::forget is handed to the game thread rather than run on this worker.
				Minecraft.getInstance().execute(Account::forget);
				fail(Component.translatable("falcon_tunnel.chat.signed_out"));
			} catch (WorldMoves.MoveException e) {
				// An interrupt can surface as a move error mid-call; it's a cancel, not a failure.
				if (Thread.currentThread().isInterrupted()) {
					view = View.IDLE;
				} else {
					fail(Component.literal(e.getMessage()));
				}
			} catch (Exception e) {
				LOG.warn("Move to Falcon failed", e);
				fail(Component.translatable("falcon_tunnel.move.error.unknown"));
			}
		}, "Falcon Tunnel move");
		// Daemon, so a move in progress never keeps the game process alive on exit.
		thread.setDaemon(true);
		// Set before start, so busy() turns true at once.
		worker = thread;
		thread.start();
	}

	// ---- The move -----------------------------------------------------------------------

	private static void fromStart(IntegratedServer server, String world, Path folder) {
		String website = Settings.config().websiteUrl();
		String token = Settings.account();

		List<WorldMoves.Mod> mods = new ArrayList<>();
		for (Path jar : InstalledMods.jars()) {
			try {
				// A jar that can't be hashed is logged and left out; the rest are still listed.
				mods.add(new WorldMoves.Mod(jar.getFileName().toString(), WorldZip.sha512(jar)));
			} catch (IOException e) {
				LOG.warn("Couldn't read {}: {}", jar, e.toString());
			}
		}

		WorldMoves.Status started = WorldMoves.start(
				website, token, world, Mc.gameVersion(), InstalledMods.loader(), mods);
		// Must be set before pack, which names the archive after it (move-<id>.zip) and uses it
		// for retry.
		moveId = started.id();
		view = new View(State.CHOOSING, world, null, started.url(), null, 0, 0, 0, true, null, List.of());

		// The website opens while the world packs.
		Minecraft.getInstance().execute(() -> Mc.openLink(started.url()));

		Path packed = pack(server, folder);
		zip = packed;
		view = new View(State.CHOOSING, world, view.server(), view.url(), view.panelUrl(),
				view.size(), 0, sizeOf(packed), false, null, List.of());

		// false here, so a "failed" status on the first poll is a real failure.
		sendAndFollow(started.id(), packed, false);
	}

	/** Zips the world, saving it first and keeping the game from saving under us. */
	private static Path pack(IntegratedServer server, Path folder) {
		try {
			// Saving and turning off autosave run on the server thread, and this thread waits, so the
			// files stop changing before zipping.
			onServer(server, () -> {
				Mc.saveNow(server);
				Mc.setAutosave(server, false);
			});
			Path out = Files.createDirectories(Minecraft.getInstance().gameDirectory.toPath()
					.resolve("falcon-tunnel")).resolve("move-" + moveId + ".zip");
			// Total bytes to pack, used for the packing percentage.
			long total = WorldZip.size(folder);
			View at = view;
			view = new View(at.state(), at.world(), at.server(), at.url(), at.panelUrl(),
					0, 0, total, true, null, List.of());

			try {
				WorldZip.zip(folder, out, "world", done -> {
					// Throwing Cancelled from the progress callback stops the zip; the catch below
					// deletes the partial archive and rethrows.
					if (Thread.currentThread().isInterrupted()) throw new Cancelled();
					View now = view;
					view = new View(now.state(), now.world(), now.server(), now.url(), now.panelUrl(),
							done, 0, total, true, null, List.of());
				});
			} catch (IOException | RuntimeException e) {
				// Never leaves a half-written archive behind.
				Files.deleteIfExists(out);
				throw e;
			}
			return out;
		} catch (IOException e) {
			LOG.warn("Couldn't pack the world", e);
			// Any I/O error while packing becomes a move error with the translated pack message.
			throw new WorldMoves.MoveException("pack",
					Component.translatable("falcon_tunnel.move.error.pack").getString());
		} finally {
			// Runs on failure and cancel too, so autosave always comes back on as long as the
			// server is still running.
			if (server.isRunning()) server.execute(() -> Mc.setAutosave(server, true));
		}
	}

	/** Uploads the pack and follows the move until it's installed or falls over. */
	private static void sendAndFollow(String id, Path packed, boolean again) {
		String website = Settings.config().websiteUrl();
		String token = Settings.account();
		// Measured once; an unreadable file counts as 0, which also skips the size limit check
		// below.
		long size = sizeOf(packed);
		// Timer for the install timeout, restarted once an upload finishes.
		long installSince = System.currentTimeMillis();
		boolean resend = again;

		while (true) {
			WorldMoves.Status status = WorldMoves.status(website, token, id);
			// Every poll updates the view before deciding what to do.
			show(status, size);

			switch (status.state()) {
				case "failed", "ready" -> {
					// On a retry a "failed" move is sent once more; otherwise it's a real failure.
					if ("failed".equals(status.state()) && !resend) {
						fail(error(status.error()));
						return;
					}
					resend = false;

					// A limit of 0 or less means none; 1,500,000,000 bytes against a 1,000,000,000
					// limit reports 1500 and 1000 MB.
					if (status.maxBytes() > 0 && size > status.maxBytes()) {
						fail(Component.translatable("falcon_tunnel.move.error.too_big",
								megabytes(size), megabytes(status.maxBytes())));
						return;
					}

					view = view.with(State.SENDING);
					WorldMoves.Status sent;
					try {
						// Sent in pieces of the size the status asks for; each callback
						// republishes the bytes sent so far.
						sent = WorldMoves.upload(website, token, id, packed, status.pieceBytes(), done -> {
							View now = view;
							view = new View(State.SENDING, now.world(), now.server(), now.url(), now.panelUrl(),
									now.packed(), done, size, false, null, List.of());
						});
					} catch (IOException e) {
						// A failure to read the pack during upload becomes a move error.
						throw new WorldMoves.MoveException("read",
								Component.translatable("falcon_tunnel.move.error.pack").getString());
					}

					if ("failed".equals(sent.state())) {
						fail(error(sent.error()));
						return;
					}
					// The file is up; the panel takes it from here and installing can take a while.
					view = view.with(State.INSTALLING);
					// The thirty minutes count from the end of the upload, not from the first
					// poll.
					installSince = System.currentTimeMillis();
				}
				case "done" -> {
					finished(status);
					return;
				}
				case "expired" -> {
					fail(Component.translatable("falcon_tunnel.move.error.expired"));
					return;
				}
				default -> {
					// Only "installing" can time out; choosing, waiting and uploading are watched
					// with no limit.
					if ("installing".equals(status.state())
							&& System.currentTimeMillis() - installSince > INSTALL_WAIT_MS) {
						fail(Component.translatable("falcon_tunnel.move.error.unknown"));
						return;
					}
					// choosing, waiting, uploading and installing are all just "keep watching".
				}
			}
			sleep();
		}
	}

	/** Mirrors the panel's own progress onto what the screens show. */
	private static void show(WorldMoves.Status status, long size) {
		View now = view;
		// "ready" shows as WAITING; an unknown state keeps whatever the screen already shows.
		State state = switch (status.state()) {
			case "choosing" -> State.CHOOSING;
			case "waiting", "ready" -> State.WAITING;
			case "uploading" -> State.SENDING;
			case "installing" -> State.INSTALLING;
			default -> now.state();
		};
		// server and panelUrl follow each status as given, while url keeps its last value when a
		// status has none.
		view = new View(state, now.world(), status.server(),
				status.url() != null ? status.url() : now.url(), status.panelUrl(),
				now.packed(), now.sent(), size, false, null, List.of());
	}

	private static void finished(WorldMoves.Status status) {
		View now = view;
		// sent is set to the full size, so a finished move reads 100%.
		view = new View(State.DONE, now.world(), status.server(), now.url(), status.panelUrl(),
				now.packed(), now.size(), now.size(), false, null, status.notes());
		discard();

		Component line = Component.translatable("falcon_tunnel.move.chat.done", now.world(), status.server());
		Chat.say(status.panelUrl() == null ? line
				: Component.empty().append(line).append(" ").append(Chat.link(status.panelUrl())));
	}

	private static void fail(Component message) {
		View now = view;
		view = new View(State.FAILED, now.world(), now.server(), now.url(), now.panelUrl(),
				now.packed(), now.sent(), now.size(), false, message, List.of());
		// The message is copied before it is turned red, so the one stored in the view keeps no
		// style.
		Chat.say(Component.translatable("falcon_tunnel.move.chat.failed").append(" ").append(message.copy().withStyle(ChatFormatting.RED)));
	}

	/** Deletes the packed world, if there is one. */
	private static void discard() {
		Path packed = zip;
		// zip is cleared first, so it never points at a file this call is about to delete.
		zip = null;
		if (packed != null) {
			try {
				Files.deleteIfExists(packed);
			} catch (IOException e) {
				LOG.warn("Couldn't delete {}: {}", packed, e.toString());
			}
		}
	}

	/** Runs a task on the server thread and waits up to two minutes for it, so we can watch for failure. */
	private static void onServer(IntegratedServer server, Runnable task) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		server.execute(() -> {
			try {
				task.run();
				done.complete(null);
			} catch (RuntimeException e) {
				done.completeExceptionally(e);
			}
		});
		try {
			// Waits up to two minutes; a timeout or a failing task becomes a save error, and an
			// interrupt becomes Cancelled.
			done.get(2, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			throw new Cancelled();
		} catch (Exception e) {
			throw new WorldMoves.MoveException("save",
					Component.translatable("falcon_tunnel.move.error.pack").getString());
		}
	}

	private static Component error(String message) {
		// With no message from the status, the generic unknown-error text is used.
		return message == null ? Component.translatable("falcon_tunnel.move.error.unknown") : Component.literal(message);
	}

	private static long sizeOf(Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			return 0;
		}
	}

	static String megabytes(long bytes) {
		// 1,499,999 bytes rounds to 1.5 and then 2; anything under 500,000 rounds to 0 and is
		// raised to 1.
		return String.valueOf(Math.max(1L, Math.round(bytes / 1_000_000.0)));
	}

	private static void sleep() {
		try {
			Thread.sleep(POLL_MS);
		} catch (InterruptedException e) {
			// An interrupt during the wait between polls becomes a cancel.
			throw new Cancelled();
		}
	}

	/** Thrown when the move's thread is interrupted. */
	private static final class Cancelled extends RuntimeException {
	}
}
