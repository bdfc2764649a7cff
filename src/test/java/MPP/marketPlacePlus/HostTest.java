package MPP.marketPlacePlus;

import host.ConsoleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests: starts the real plug-in on the console host in a fresh data folder and drives it with console lines.
 */
public abstract class HostTest {

    @TempDir
    protected Path dataFolder;
    protected ConsoleHost host;

    @BeforeEach
    void startHost() {
        host = new ConsoleHost(dataFolder);
        String out = host.start();
        assertTrue(out.contains("MarketPlacePlus has been enabled!"), out);
    }

    @AfterEach
    void stopHost() {
        if (!host.isStopped()) {
            host.stop();
        }
        assertTrue(host.errors().isEmpty(), () -> "errors: " + host.errors());
    }

    /** Runs console lines in order and returns everything they printed. */
    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(host.run(line));
        }
        return out.toString();
    }

    /** Stops the plug-in and starts it again on the same data folder. */
    protected String restart() {
        host.stop();
        host = new ConsoleHost(dataFolder);
        return host.start();
    }

    protected MarketPlacePlus plugin() {
        return (MarketPlacePlus) host.plugin();
    }
}
