/*
 * Turns the text of a UVL file into a FeatureModel with regular expressions. read drops a leading
 * byte order mark, the comments and the namespace declaration, then hands the same text to two
 * independent scans: featureNames collects every quoted name and every non-keyword identifier
 * of the features section outside attribute blocks, and abstractNames collects the names
 * marked abstract by keyword or by attribute. The scans share only the static patterns and helpers.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.featureide;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a featureide UVL ({@code .uvl}) file and extracts its feature names and
 * its abstract features.
 *
 * <p>The FeatureIDE API is not used: a small reader over the UVL text collects
 * the feature names and the abstract features.
 *
 * <p>A feature name is written either bare (an identifier) or double-quoted (for a
 * name that cannot be a bare identifier, such as one containing spaces). Both
 * forms are collected, attribute blocks ({@code name {.prop "value", ...}})
 * excluded. A feature is marked abstract either by the {@code abstract} keyword
 * before its name or by an {@code abstract} attribute inside its attribute block.
 */
public final class UvlModelReader {

    /*
     * UVL keywords excluded when scanning bare identifiers, so the words of the
     * grammar are never mistaken for feature names.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "namespace", "features", "constraints", "optional", "mandatory",
            "alternative", "or", "and", "xor", "cardinality", "group",
            "abstract", "true", "false", "integer", "string", "boolean", "real");

    /**
     * A bare identifier must start with a letter or underscore, so cardinality numbers such as
     * 1..2 never match as names.
     */
    private static final String TOKEN = "[A-Za-z_][A-Za-z0-9_]*";

    /**
     * Anchored per line by (?m), this removes the namespace keyword together with its quoted or
     * dotted name, so the namespace is not collected as a feature.
     */
    private static final Pattern NAMESPACE_DECL = Pattern.compile(
            "(?m)^[ \\t]*namespace[ \\t]+(?:\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_.]*)");

    /**
     * A line or block comment, or a quoted name in group 1, kept so that // or /* inside it is not
     * taken for a comment.
     */
    private static final Pattern COMMENT =
            Pattern.compile("(\"[^\"]*\")|//[^\\r\\n]*|/\\*(?s:.*?)\\*/");

    // What comes before the features keyword and the constraints section, from its keyword to the
    // end: their words are language levels, types, attributes, functions and features already
    // declared in the tree.
    private static final Pattern OUTSIDE_TREE =
            Pattern.compile("(?ms)\\A.*?^[ \\t]*features\\b|^[ \\t]*constraints\\b.*");

    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private static final Pattern TOKEN_PATTERN = Pattern.compile(TOKEN);

    // An attribute block: name { ... } whose entries are properties, not feature
    // declarations.
    private static final Pattern ATTRIBUTE_BLOCK = Pattern.compile("\\{[^}]*\\}");

    /**
     * Group 1 is a quoted name, group 2 a bare name, and group 3 the text between the braces that
     * follow it.
     */
    private static final Pattern ATTRIBUTES =
            Pattern.compile("(?:\"([^\"]+)\"|(" + TOKEN + "))\\s*\\{([^}]*)\\}");

    /**
     * Case-insensitive and word-bounded, so both abstract Pay and ABSTRACT "Pay Now" match, with
     * the name in group 1 or group 2.
     */
    private static final Pattern ABSTRACT_KEYWORD =
            Pattern.compile("(?i)\\babstract\\s+(?:\"([^\"]+)\"|(" + TOKEN + "))");

    /**
     * Reads the feature model at {@code path}.
     *
     * @param path the UVL feature model
     * @return the feature names and the abstract subset
     * @throws IOException if the file cannot be read
     */
    public FeatureModel read(Path path) throws IOException {
        String content = Files.readString(path, StandardCharsets.UTF_8);
        // The mark is dropped so that it cannot come before the namespace keyword on the first
        // line and stop the namespace match.
        if (content.startsWith("\ufeff")) {
            content = content.substring(1);
        }
        content = COMMENT.matcher(content)
                .replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : " ");
        String withoutNamespace = NAMESPACE_DECL.matcher(content).replaceAll("");
        return new FeatureModel(featureNames(withoutNamespace), abstractNames(withoutNamespace));
    }

    /*
     * Collects every feature name from the features section, dropping the attribute
     * blocks first so their property names are not taken for features. Quoted
     * names are taken whole; bare identifiers are taken unless they are keywords.
     */
    private static Set<String> featureNames(String content) {
        String tree = OUTSIDE_TREE.matcher(content).replaceAll("");
        // Each block is replaced with a space rather than removed, so the words on either side
        // stay apart; in Pay {abstract}, only Pay remains.
        String stripped = ATTRIBUTE_BLOCK.matcher(tree).replaceAll(" ");
        Set<String> names = new LinkedHashSet<>();
        Matcher quoted = QUOTED.matcher(stripped);
        while (quoted.find()) {
            String name = trimToNull(quoted.group(1));
            if (name != null) {
                names.add(name);
            }
        }
        // Quoted names are blanked out before the identifier scan, so "Pay Now" yields only Pay
        // Now and not Pay and Now as well; as a result, quoted names come before bare ones in the
        // set.
        Matcher token = TOKEN_PATTERN.matcher(QUOTED.matcher(stripped).replaceAll(" "));
        while (token.find()) {
            String word = token.group();
            if (isFeatureName(word)) {
                names.add(word);
            }
        }
        return names;
    }

    /*
     * Collects the abstract features: a feature is abstract when its attribute
     * block declares the abstract property, or when its name is preceded by the
     * abstract keyword.
     */
    private static Set<String> abstractNames(String content) {
        // Keying by match offset lets the TreeMap merge the two scans into file order; putIfAbsent
        // keeps the first name found at an offset.
        Map<Integer, String> found = new TreeMap<>();
        Matcher attrs = ATTRIBUTES.matcher(content);
        while (attrs.find()) {
            String name = nameOf(attrs);
            if (name != null && isFeatureName(name) && declaresAbstract(attrs.group(3))) {
                found.putIfAbsent(attrs.start(), name);
            }
        }
        Matcher keyword = ABSTRACT_KEYWORD.matcher(content);
        while (keyword.find()) {
            String name = nameOf(keyword);
            // true and false are rejected here because this scan, unlike the attribute scan, does
            // not consult the keyword list.
            if (name != null && !"true".equalsIgnoreCase(name) && !"false".equalsIgnoreCase(name)) {
                found.putIfAbsent(keyword.start(), name);
            }
        }
        return new LinkedHashSet<>(found.values());
    }

    /*
     * True when the attribute block marks the feature abstract: an "abstract" entry
     * that is either bare (abstract) or set to a truthy value (abstract true).
     */
    private static boolean declaresAbstract(String block) {
        for (String entry : block.split(",")) {
            // Splitting at the first whitespace turns abstract true into [abstract, true] and a
            // bare abstract into [abstract].
            String[] parts = entry.trim().split("\\s+", 2);
            if ("abstract".equalsIgnoreCase(parts[0])) {
                if (parts.length == 1) {
                    return true;
                }
                String value = parts[1].trim().toLowerCase(Locale.ROOT);
                // The first abstract entry decides, so abstract false or abstract 0 returns false
                // without reading later entries.
                return "true".equals(value) || "1".equals(value);
            }
        }
        return false;
    }

    // Takes the feature name of a match (quoted or bare).
    private static String nameOf(Matcher m) {
        String quoted = trimToNull(m.group(1));
        // A blank quoted name falls through to group 2, which is null for a quoted match, so the
        // result is null.
        return quoted != null ? quoted : trimToNull(m.group(2));
    }

    // True when the token is a feature name (not a UVL grammar keyword).
    private static boolean isFeatureName(String token) {
        // Lower-casing first means Optional or XOR also count as keywords.
        return !KEYWORDS.contains(token.toLowerCase(Locale.ROOT));
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
