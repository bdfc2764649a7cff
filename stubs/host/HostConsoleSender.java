// Stand-in for the server (not a real Bukkit server): the console as a command sender.
package host;

import org.bukkit.command.CommandSender;

/** The console; what it is sent prints as "console: text". */
public class HostConsoleSender implements CommandSender {
    private final HostServer server;

    HostConsoleSender(HostServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            server.print("console:" + (line.isEmpty() ? "" : " " + line));
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
