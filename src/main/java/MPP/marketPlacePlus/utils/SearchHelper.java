package MPP.marketPlacePlus.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Material;

/**
 * Fuzzy text matching for searches: typo-tolerant similarity scores, nicknames for materials
 * ("gapple", "pick") and group words ("weapon", "food") that admit whole kinds of items.
 */
public class SearchHelper {

    /**
     * Nickname to material patterns. A pattern is a material name, "*_SUFFIX" or "PREFIX_*".
     */
    private static final Map<String, String[]> ALIASES = new HashMap<>();
    /**
     * Group word to material patterns, or to a category key written as "#KEY".
     */
    private static final Map<String, String[]> TAGS = new HashMap<>();
    private static volatile Set<String> vocabulary;

    static {
        alias("*_PICKAXE", "pick", "pickaxe", "pickaxes");
        alias("*_SWORD", "sword", "swords", "blade");
        alias("*_AXE", "axe", "axes", "hatchet");
        alias("*_SHOVEL", "shovel", "spade");
        alias("*_HOE", "hoe", "hoes");
        alias("*_HELMET", "helmet", "helm");
        alias("*_CHESTPLATE", "chestplate", "chest plate");
        alias("*_LEGGINGS", "leggings", "pants");
        alias("*_BOOTS", "boots");
        alias("GOLDEN_APPLE,ENCHANTED_GOLDEN_APPLE", "gapple", "gap");
        alias("ENCHANTED_GOLDEN_APPLE", "god apple", "notch apple", "egap");
        alias("ENDER_PEARL", "pearl", "epearl");
        alias("TOTEM_OF_UNDYING", "totem");
        alias("EXPERIENCE_BOTTLE", "xp", "exp", "xp bottle");
        alias("ELYTRA", "wings");
        alias("FIREWORK_ROCKET", "rocket", "rockets", "firework");
        alias("*_LOG", "log", "logs");
        alias("*_PLANKS", "plank", "planks");
        alias("*_WOOL", "wool");
        alias("*_DYE", "dye", "dyes");
        alias("*_SPAWN_EGG", "spawn egg", "spawner egg");
        alias("MUSIC_DISC_*", "disc", "record", "music disc");
        alias("SHULKER_BOX,*_SHULKER_BOX", "shulker", "shulker box");
        alias("COOKED_BEEF", "steak");
        alias("PORKCHOP,COOKED_PORKCHOP", "pork");
        alias("*_INGOT", "ingot", "ingots");
        alias("*_ORE", "ore", "ores");
        alias("*_SAPLING", "sapling", "saplings");
        alias("*_BOAT,*_RAFT", "boat", "boats");
        alias("*_BED", "bed", "beds");
        alias("RAIL,*_RAIL", "rail", "rails", "track");
        alias("TNT", "dynamite", "explosive");
        alias("COBBLESTONE", "cobble");
        alias("LAPIS_LAZULI", "lapis");
        alias("ENCHANTED_BOOK", "ebook", "enchant book", "enchanted book");
        alias("GUNPOWDER", "sulphur", "sulfur");

        tag("*_SWORD,*_AXE,BOW,CROSSBOW,TRIDENT,MACE", "weapon", "weapons");
        tag("*_PICKAXE,*_SHOVEL,*_HOE,*_AXE,SHEARS,FISHING_ROD,FLINT_AND_STEEL,BRUSH", "tool", "tools");
        tag("#ARMOR", "armor", "armour", "gear");
        tag("#CONSUMABLES", "food", "foods", "consumable", "consumables", "potion", "potions");
        tag("#ORES", "ores", "mineral", "minerals");
        tag("DIAMOND,EMERALD,AMETHYST_SHARD,LAPIS_LAZULI,QUARTZ", "gem", "gems", "jewel");
        tag("#REDSTONE", "redstone", "circuit");
        tag("#RARE", "rare", "valuable", "legendary");
        tag("#NATURE", "nature", "plant", "plants", "flower", "flowers");
        tag("#MOB_DROPS", "mob drop", "mob drops", "drop", "drops", "loot");
        tag("#BLOCKS", "block", "blocks", "building");
        tag("#DECORATIVE", "decoration", "decorative", "decor");
        tag("#MUSIC", "music");
        tag("#TRANSPORTATION", "transport", "transportation", "vehicle");
        tag("#UTILITY", "utility", "workstation");
        tag("*_LOG,*_PLANKS,*_WOOD,STICK", "wood", "wooden");
    }

    private static void alias(String patterns, String... names) {
        for (String name : names) ALIASES.put(name, patterns.split(","));
    }

    private static void tag(String patterns, String... names) {
        for (String name : names) TAGS.put(name, patterns.split(","));
    }

    /**
     * Scores text against one query and accepts scores at or above the threshold.
     */
    public static class SmartMatcher {
        private final String query;
        private final double threshold;

        public SmartMatcher(String query, double threshold) {
            this.query = query;
            this.threshold = threshold;
        }

        public boolean matches(String text) {
            return getScore(text) >= threshold;
        }

        public double getScore(String text) {
            return calculateFuzzyScore(text, query);
        }
    }

    /**
     * Similarity from 0 to 1, ignoring case, colour codes and underscores. 1 when the keyword occurs
     * in the text; otherwise the better of the whole-text similarity and the average, over the
     * keyword's words, of each word's best match among the text's words. Similarity is one minus
     * the edit distance (a swap of two neighbouring letters counts as one edit) over the longer
     * length, so "diamnod" scores 0.86 against "Diamond Sword".
     */
    public static double calculateFuzzyScore(String text, String keyword) {
        String t = normalize(text);
        String k = normalize(keyword);
        if (t.isEmpty() || k.isEmpty()) {
            return 0;
        }
        if (t.contains(k)) {
            return 1.0;
        }
        String[] textWords = t.split(" ");
        double wordTotal = 0;
        String[] keyWords = k.split(" ");
        for (String kw : keyWords) {
            double best = 0;
            for (String tw : textWords) {
                best = Math.max(best, tw.contains(kw) ? 1.0 : similarity(tw, kw));
            }
            wordTotal += best;
        }
        return Math.max(similarity(t, k), wordTotal / keyWords.length);
    }

    /**
     * The keyword in lower case with its singular, spaced and underscored forms, plus the readable
     * names of the materials it is a nickname for.
     */
    public static Set<String> expandSearchTerms(String keyword) {
        String k = normalize(keyword);
        Set<String> terms = new LinkedHashSet<>();
        if (k.isEmpty()) {
            return terms;
        }
        terms.add(k);
        terms.add(k.replace(' ', '_'));
        if (k.length() > 3 && k.endsWith("s")) {
            terms.add(k.substring(0, k.length() - 1));
        }
        for (Material material : getMaterialsFromAlias(k)) {
            terms.add(normalize(material.name()));
        }
        return terms;
    }

    /**
     * The materials a nickname stands for, or the one material whose name the query spells out
     * ("diamond sword"); empty when neither applies.
     */
    public static List<Material> getMaterialsFromAlias(String query) {
        String q = normalize(query);
        List<Material> result = new ArrayList<>();
        String[] patterns = ALIASES.get(q);
        if (patterns == null) {
            if (!q.matches("[a-z0-9 ]+")) {
                return result;
            }
            patterns = new String[] {q.toUpperCase(Locale.ROOT).replace(' ', '_')};
        }
        for (Material material : Material.values()) {
            if (matchesAny(material, patterns)) {
                result.add(material);
            }
        }
        return result;
    }

    /**
     * True when the whole query is a group word (singular or plural) that covers the material,
     * e.g. "weapon" for IRON_SWORD or "food" for BREAD.
     */
    public static boolean matchesTags(Material material, String query) {
        String q = normalize(query);
        String[] patterns = TAGS.get(q);
        if (patterns == null && q.endsWith("s")) {
            patterns = TAGS.get(q.substring(0, q.length() - 1));
        }
        return patterns != null && matchesAny(material, patterns);
    }

    /**
     * For each word of the query that is not a known word, the closest known word (material name
     * words, nicknames and group words) scoring at least 0.6. Returns the corrected query first,
     * then for a one-word query the other close words, at most 5 in all; empty when nothing
     * needs correcting.
     */
    public static List<String> suggestCorrections(String query) {
        String q = normalize(query);
        List<String> suggestions = new ArrayList<>();
        if (q.isEmpty()) {
            return suggestions;
        }
        Set<String> words = getVocabulary();
        String[] parts = q.split(" ");
        StringBuilder corrected = new StringBuilder();
        for (String part : parts) {
            String replacement = part;
            if (!words.contains(part)) {
                List<String> close = closest(part, words);
                if (!close.isEmpty()) replacement = close.get(0);
            }
            if (corrected.length() > 0) corrected.append(' ');
            corrected.append(replacement);
        }
        if (!corrected.toString().equals(q)) {
            suggestions.add(corrected.toString());
        }
        if (parts.length == 1 && !words.contains(q)) {
            for (String word : closest(q, words)) {
                if (suggestions.size() >= 5) break;
                if (!suggestions.contains(word)) suggestions.add(word);
            }
        }
        return suggestions;
    }

    private static List<String> closest(String word, Set<String> words) {
        List<String> close = new ArrayList<>();
        for (String candidate : words) {
            if (similarity(candidate, word) >= 0.6) close.add(candidate);
        }
        close.sort(Comparator.comparingDouble((String c) -> -similarity(c, word)).thenComparing(c -> c));
        return close;
    }

    private static Set<String> getVocabulary() {
        Set<String> words = vocabulary;
        if (words == null) {
            words = new TreeSet<>();
            for (Material material : Material.values()) {
                for (String part : normalize(material.name()).split(" ")) {
                    if (part.length() > 2) words.add(part);
                }
            }
            for (String name : ALIASES.keySet()) words.addAll(List.of(name.split(" ")));
            for (String name : TAGS.keySet()) words.addAll(List.of(name.split(" ")));
            vocabulary = words;
        }
        return words;
    }

    private static boolean matchesAny(Material material, String[] patterns) {
        String name = material.name();
        for (String pattern : patterns) {
            if (pattern.startsWith("#")) {
                if (ItemUtils.categoryOf(material).equals(pattern.substring(1))) return true;
            } else if (pattern.startsWith("*")) {
                if (name.endsWith(pattern.substring(1))) return true;
            } else if (pattern.endsWith("*")) {
                if (name.startsWith(pattern.substring(0, pattern.length() - 1))) return true;
            } else if (name.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower case without colour codes, with underscores and runs of spaces as single spaces.
     */
    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("§.", "").replace('_', ' ').toLowerCase().trim().replaceAll("\\s+", " ");
    }

    /**
     * One minus the optimal-string-alignment distance over the longer length.
     */
    private static double similarity(String a, String b) {
        int max = Math.max(a.length(), b.length());
        return max == 0 ? 1.0 : 1.0 - (double) editDistance(a, b) / max;
    }

    private static int editDistance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
