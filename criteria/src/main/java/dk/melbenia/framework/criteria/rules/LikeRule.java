package dk.melbenia.framework.criteria.rules;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FiltrationRule that ensures that a FiltrationItem has a String property that matches a given sql like pattern.
 */
public class LikeRule extends AbstractSpecificRule {

    public static final char WILDCARD_MULTI = '*';

    public static final char WILDCARD_SINGLE = '?';

    private static final Pattern GRAB_SP_CHARS =
            Pattern.compile("([\\\\*+\\[\\](){}\\$.?\\^|])");
    private final float precision;
    private final boolean caseSensitive;
    private final String value;

    /**
     * precision is clamped to the range 0 to 1, e.g. 1.5 becomes 1. isPrecise is true only at
     * exactly 1.
     */
    public LikeRule(String propertyId, String value, float precision, boolean caseSensitive) {
        super(propertyId);
        this.value = value;

        if (precision > 1) {
            precision = 1;
        }
        if (precision < 0) {
            precision = 0;
        }

        this.precision = precision;
        this.caseSensitive = caseSensitive;
    }

    public LikeRule(String propertyId, String value, boolean caseSensitive) {
        this(propertyId, value, 1, caseSensitive);
    }

    public LikeRule(String propertyId, String value) {
        this(propertyId, value, 1, true);
    }

    public float getPrecision() {
        return precision;
    }

    public boolean isPrecise() {
        return 1 == precision;
    }

    public String getValue() {
        return value;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Non-String properties, null included, never match. String.matches needs the whole value to
     * match, so "ab*" matches "abc" but not "xabc".
     */
    @Override
    public boolean passesRule(FiltrationItem item) {
        Object value = item.getFiltrationProperty(getPropertyId());

        if (!(value instanceof String)) {
            return false;
        }

        String colValue = (String) value;

        //Set up regexp 
        String pattern = escapeRegex(getValue());

        // Escaping first turns '*' and '?' into a backslash followed by the character. Replacing
        // those escaped forms turns the input's asterisks into any run of characters and its
        // question marks into any one character, while every other metacharacter stays literal.
        pattern = pattern.replace("\\" + WILDCARD_MULTI, ".*");
        pattern = pattern.replace("\\" + WILDCARD_SINGLE, ".");
        pattern = pattern.replace("\\%", ".*");

        if (isCaseSensitive()) {
            return colValue.matches(pattern);
        } else {
            // Uppercasing the pattern keeps its escapes valid, because every escaped character is
            // punctuation.
            return colValue.toUpperCase().matches(pattern.toUpperCase());
        }
    }

    /**
     * Puts a backslash before each regex metacharacter, e.g. "a.b" becomes "a\.b".
     */
    private static String escapeRegex(String inStr) {
        Matcher match = GRAB_SP_CHARS.matcher(inStr);
        return match.replaceAll("\\\\$1");
    }
}
