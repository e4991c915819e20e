/* Stand-in for com.mojang:brigadier: a typed command that cannot be run. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
