/*
 * Keeps the website sign-in state, storing the token and display name through Settings and
 * reaching the website through TunnelAccount. A sign-in runs startSignIn, then repeated poll calls
 * until approval, then onSignedIn stores the result. signOut and forget clear it. check is meant
 * to be called often and throttles itself with checkedAt, so a name changed on the website reaches
 * Settings within one interval and a revoked token is dropped. Website results are moved onto the
 * client thread before Settings is touched.
 */
package uk.co.ixrazo.tunnel.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.ixrazo.tunnel.core.TunnelAccount;

/** The user's Falcon account: sign-in, sign-out and a periodic name check. */
public final class Account {

    private static final Logger LOG = LoggerFactory.getLogger("Falcon Tunnel");

    /** How often a signed-in player's name is re-checked against the website. */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000;

    /** Never pester a player with sign-in prompts twice in one session. */
    private static boolean askedToSignIn;

    /** When the signed-in name was last checked against the website. */
    private static volatile long checkedAt;

    private Account() {}

    /** Whether this install is signed in to a Falcon account. */
    public static boolean signedIn() {
        // Signed in means a stored token is present. Settings.signOut leaves it empty, and every
        // other method treats empty as signed out.
        return !Settings.account().isEmpty();
    }

    /** The signed-in account's display name. */
    public static String name() {
        return Settings.accountName();
    }

    /** Whether the flow should offer to sign in: signed out and not yet asked. */
    static boolean shouldAskToSignIn() {
        // askedToSignIn is a plain static that nothing resets, so "once" lasts for the whole game
        // run, not per world.
        return !signedIn() && !askedToSignIn;
    }

    /** Record that the question was asked, so the prompts never repeat. */
    static void markAsked() {
        askedToSignIn = true;
    }

    /** The link to the website's Shared worlds page. */
    static String sharedWorldsUrl() {
        return Settings.config().websiteUrl() + "/billing/tunnels";
    }

    /**
     * Begin the sign-in asynchronously. The machine's label is this player's own name,
     * so the website can say who it is linking.
     */
    static CompletableFuture<TunnelAccount.Started> startSignIn() {
        return TunnelAccount.startSignIn(Settings.config().websiteUrl(), Minecraft.getInstance().getUser().getName());
    }

    /** One poll of the approval step; completes on the network's thread. */
    static CompletableFuture<TunnelAccount.Poll> poll(String deviceCode) {
        return TunnelAccount.poll(Settings.config().websiteUrl(), deviceCode);
    }

    /** Approved: store the token, so setup is never asked again. */
    static synchronized void onSignedIn(String token, String name) {
        Settings.signIn(token, name);
        // Stamping the time here makes the first check wait a full interval rather than at once
        // asking the website for the name it just gave.
        checkedAt = System.currentTimeMillis();
        LOG.info("Signed in to Falcon Hosting as {}", name);
    }

    /** Sign out of this machine: forget locally, then tell the website. */
    static synchronized void signOut() {
        // The token is read before Settings.signOut clears it, because the website call below
        // needs it.
        String token = Settings.account();
        Settings.signOut();
        // No token was stored, so there is no website session to end.
        if (token.isEmpty()) return;
        // Best effort: the local forget already happened, so a site blip cannot strand
        // the player signed in.
        TunnelAccount.signOut(Settings.config().websiteUrl(), token).exceptionally(e -> {
            LOG.warn("Couldn't sign out on the website: {}", Futures.cause(e).toString());
            return null;
        });
    }

    /** Forget locally only (the website revoked the token: there is nothing to say). */
    static void forget() {
        Settings.signOut();
    }

    /** Re-check a signed-in account's name, at most every few minutes and quietly. */
    static void check() {
        String token = Settings.account();
        long now = System.currentTimeMillis();
        // checkedAt starts at 0, so the first call after launch always checks. Later calls within
        // 300,000 ms of the last check return here.
        if (token.isEmpty() || now - checkedAt < CHECK_INTERVAL_MS) return;
        // Stamped before the request, so calls made while it is in flight never start a second
        // one, and a failed check also waits a full interval.
        checkedAt = now;
        // whenComplete runs on whatever thread finishes the request, so the handler is posted to
        // the client thread and Settings is only changed there.
        TunnelAccount.whoAmI(Settings.config().websiteUrl(), token)
                .whenComplete((name, failure) -> Minecraft.getInstance().execute(() -> {
                    // Signed out (or in as someone else) while the check was in flight.
                    if (!token.equals(Settings.account())) return;
                    // A name that matches the stored one changes nothing. A null name falls
                    // through to the failure test.
                    if (name != null && !name.equals(Settings.accountName())) {
                        Settings.setAccountName(name);
                    } else if (Futures.cause(failure) instanceof TunnelAccount.SignedOutException) {
                        // The website already refuses the token, so only the local copy is cleared
                        // and no sign-out request is sent.
                        forget();
                    }
                    // Any other failure changes nothing: the next check retries.
                }));
    }
}
