package MPP.marketPlacePlus;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SmokeTest extends HostTest {
    @Test
    void helpReachesThePlayer() {
        String out = run("join alice", "cmd alice market help");
        assertTrue(out.contains("alice: §6§l--- Market Commands ---"), out);
    }
}
