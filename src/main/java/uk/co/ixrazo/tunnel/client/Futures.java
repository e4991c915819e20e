/*
 * Unwraps the failure a future completed with, so callers can branch on what really went wrong.
 */
package uk.co.ixrazo.tunnel.client;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Helpers for reading a future's failure. */
final class Futures {

    private Futures() {}

    /** The cause inside a CompletionException or ExecutionException, the throwable itself otherwise; null for null. */
    static Throwable cause(Throwable failure) {
        if ((failure instanceof CompletionException || failure instanceof ExecutionException) && failure.getCause() != null) {
            return failure.getCause();
        }
        return failure;
    }
}
