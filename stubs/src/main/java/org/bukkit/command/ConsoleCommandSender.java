// RenteNo's stand-in for the Paper server API.
package org.bukkit.command;

import java.io.PrintStream;

public class ConsoleCommandSender implements CommandSender {
    private final PrintStream out;

    public ConsoleCommandSender(PrintStream out) {
        this.out = out;
    }

    /**
     * Colour codes are stripped rather than rendered.
     */
    public void sendMessage(String message) { out.println(message.replaceAll("(?s)§.", "")); }

    public boolean hasPermission(String permission) { return true; }

    public String getName() { return "CONSOLE"; }
}
