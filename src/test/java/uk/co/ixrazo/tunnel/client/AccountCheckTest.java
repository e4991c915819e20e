package uk.co.ixrazo.tunnel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uk.co.ixrazo.tunnel.Game.*;

import org.junit.jupiter.api.Test;

import uk.co.ixrazo.tunnel.Game;

/** Job 16: opening the Share screen checks the account, and a token the website refuses is forgotten. */
class AccountCheckTest {

    @Test
    void aTokenTheWebsiteDroppedIsForgottenWhenTheShareScreenOpens() throws Exception {
        Game.servers();
        Game.gameDir();
        Game.signedOut(Game.signedIn("Ada"));
        Game.start("fabric");
        assertEquals("Ada", Account.name());
        play("world Test", "/tunnel");
        screen(ShareScreen.class);
        waitFor(() -> !Account.signedIn());
        waitFor(() -> labels().contains("Sign in"));
    }
}
