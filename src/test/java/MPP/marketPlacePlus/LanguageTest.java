/*
 * Runs LanguageManager through the console host: each test feeds command, tab and join lines to
 * run() and checks both the chat lines the host prints and the per-player locale override the
 * manager holds. With no override a player is on "auto" and follows the server default "en", the
 * only language shipped here. The last test overwrites lang/en.yml in the data folder and calls
 * restart() so the plugin reads the edited file again.
 */
package MPP.marketPlacePlus;

import MPP.marketPlacePlus.lang.LanguageManager;
import host.HostServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** LanguageManager with its English file: /market lang, placeholders, and keys missing from the files. */
class LanguageTest extends HostTest {

    @Test
    void langCommandListsSetsRefusesAnUnknownCodeAndReturnsToAuto() {
        // Fetched once and reused, since this test never restarts the plugin and the manager stays
        // the same object.
        LanguageManager lm = plugin().getLanguageManager();
        String list = run("join alice", "cmd alice market lang");
        assertTrue(list.contains("alice: §7Your language: §eauto §7(server default: §een§7)\n"
                + "alice: §6Available languages:\nalice: §7- §een\n"), list);
        // The trailing space asks for completions of the next argument; "auto" is offered first,
        // then each language code.
        assertTrue(run("tab alice market lang ").contains("alice [tab] auto, en"));

        // "EN" is stored as "en", so codes are matched without regard to case and kept in lower
        // case.
        assertTrue(run("cmd alice market lang EN").contains("alice: §aLanguage set to §een§a."));
        assertEquals("en", lm.getPlayerLocaleOverride(HostServer.uuidFor("alice")));

        // An unknown code changes nothing: the override set just before stays "en", as the next
        // line checks.
        assertTrue(run("cmd alice market lang xx").contains("alice: §cUnknown language. Available: §een§c, or auto."));
        assertEquals("en", lm.getPlayerLocaleOverride(HostServer.uuidFor("alice")));

        assertTrue(run("cmd alice market lang auto").contains("alice: §aLanguage set to auto"));
        // "auto" clears the override to null rather than storing the word.
        assertNull(lm.getPlayerLocaleOverride(HostServer.uuidFor("alice")));
    }

    @Test
    void placeholdersAreFilledAndTheTextColouredButValuesKeptAsGiven() {
        run("join alice de_de");
        // The template's own & codes become § codes, but the value "&cX {lang}" is inserted
        // exactly as given, so its "&c" and "{lang}" are neither coloured nor filled a second
        // time.
        assertEquals("§aLanguage set to §e&cX {lang}§a.",
                plugin().getLanguageManager().get(host.player("alice"), "lang.changed", "lang", "&cX {lang}"));
        // The overload with no player fills only the pairs passed, so "{default}" stays as
        // written.
        assertEquals("§7Your language: §eauto §7(server default: §e{default}§7)",
                plugin().getLanguageManager().get("lang.current", "lang", "auto"));
    }

    @Test
    void keysMissingFromTheEditedFileComeFromTheJarAndUnknownKeysGiveTheKey() throws IOException {
        Path file = dataFolder.resolve("lang/en.yml");
        assertTrue(Files.exists(file), "en.yml is written to the data folder on first start");
        // The file now holds one key; every other key is absent from it.
        Files.writeString(file, "lang:\n  list-header: '&dLanguages:'\n");
        restart();

        String out = run("join alice", "cmd alice market lang");
        // The header comes from the edited file in its new colour (§d), while "Your language"
        // still appears although its key is gone from the file.
        assertTrue(out.contains("alice: §7Your language: §eauto") && out.contains("alice: §dLanguages:"), out);
        // A key found nowhere comes back as the key text itself.
        assertEquals("no.such.key", plugin().getLanguageManager().get("no.such.key"));
    }
}
