/*
 * Static factory methods that build the rule tree passed to Criteria, so that callers can write
 * Rules.and(Rules.equals("name", x), Rules.greaterThan("age", 18)) instead of constructing the
 * rule classes. Each call returns a new rule. The and and or methods wrap their arguments in
 * AndRule and OrRule, and the comparison methods share CompareRule with different CompareType
 * values.
 */
package dk.melbenia.framework.criteria;

import dk.melbenia.framework.criteria.rules.AndRule;
import dk.melbenia.framework.criteria.rules.BetweenRule;
import dk.melbenia.framework.criteria.rules.CompareRule;
import dk.melbenia.framework.criteria.rules.ContainsRule;
import dk.melbenia.framework.criteria.rules.IsNullRule;
import dk.melbenia.framework.criteria.rules.LikeRule;
import dk.melbenia.framework.criteria.rules.NotRule;
import dk.melbenia.framework.criteria.rules.OrRule;

public class Rules {

    public static Rule and(Rule... filters) {
        return new AndRule(filters);
    }

    public static Rule or(Rule... filters) {
        return new OrRule(filters);
    }

    public static Rule not(Rule filter) {
        return new NotRule(filter);
    }

    /**
     * Shorthand for not(equals(propertyId, value)): it passes when the property differs from the
     * value.
     */
    public static Rule not(String propertyId, Object value) {
        return new NotRule(new CompareRule(propertyId, value, CompareRule.CompareType.Equals));
    }

    public static Rule equals(String propertyId, Object value) {
        return new CompareRule(propertyId, value, CompareRule.CompareType.Equals);
    }

    public static Rule lessThan(String propertyId, Object value) {
        return new CompareRule(propertyId, value, CompareRule.CompareType.LessThan);
    }

    public static Rule lessOrEqual(String propertyId, Object value) {
        return new CompareRule(propertyId, value, CompareRule.CompareType.LessOrEqual);
    }

    public static Rule greaterThan(String propertyId, Object value) {
        return new CompareRule(propertyId, value, CompareRule.CompareType.GreaterThan);
    }

    public static Rule greaterOrEqual(String propertyId, Object value) {
        return new CompareRule(propertyId, value, CompareRule.CompareType.GreaterOrEqual);
    }

    /**
     * Case-sensitive, because LikeRule's two-argument constructor passes true. In the pattern, *
     * matches any run of characters and ? matches one character.
     */
    public static Rule like(String propertyId, String value) {
        return new LikeRule(propertyId, value);
    }

    public static Rule like(String propertyId, String value, boolean caseSensitive) {
        return new LikeRule(propertyId, value, caseSensitive);
    }

    public static Rule isNull(String propertyId) {
        return new IsNullRule(propertyId);
    }

    /**
     * Both bounds are inclusive, so a value equal to from or to passes.
     */
    public static Rule between(String propertyId, Object from, Object to) {
        return new BetweenRule(propertyId, from, to);
    }

    /**
     * Passes only when the property is a Collection that contains the value.
     */
    public static Rule contains(String propertyId, Object value) {
        return new ContainsRule(propertyId, value);
    }
}
