/*
 * Checks in-memory rule evaluation through passesRule. The items are either a
 * SimpleFiltrationItem, which holds properties set by name, or a BeanFiltrationItem, which reads
 * properties from a bean's getters. The tests cover comparison, equality, wildcard like, between,
 * contains, isNull and not, and how And and Or behave when they are empty, when the item is null,
 * and when children are added or removed.
 */
package dk.melbenia.framework.criteria;

import dk.melbenia.framework.criteria.Rule.FiltrationItem;
import dk.melbenia.framework.criteria.rules.BeanFiltrationItem;
import dk.melbenia.framework.criteria.rules.SimpleFiltrationItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static dk.melbenia.framework.criteria.Rules.*;
import static org.junit.Assert.*;

public class RulesTest {

    public static class Person {
        private final String name;
        private final Integer age;
        private final List<String> tags;

        public Person(String name, Integer age, String... tags) {
            this.name = name;
            this.age = age;
            this.tags = Arrays.asList(tags);
        }

        public String getName() {
            return name;
        }

        public Integer getAge() {
            return age;
        }

        public List<String> getTags() {
            return tags;
        }

        /**
         * Read through the bean item as the property "adult", as the equals("adult", true) check
         * shows.
         */
        public boolean isAdult() {
            return age != null && age >= 18;
        }
    }

    /**
     * Sets both properties even when null, so rules can see a present property with a null value.
     */
    private static SimpleFiltrationItem item(String name, Integer age) {
        SimpleFiltrationItem item = new SimpleFiltrationItem();
        item.setProperty("name", name);
        item.setProperty("age", age);
        return item;
    }

    @Test
    public void compareRulesCompareThePropertyAgainstTheValue() {
        FiltrationItem item = item("Anna", 30);
        assertTrue(greaterThan("age", 26).passesRule(item));
        assertFalse(lessThan("age", 26).passesRule(item));
        assertTrue(greaterOrEqual("age", 30).passesRule(item));
        assertFalse(lessOrEqual("age", 29).passesRule(item));
        // Strings compare by natural order, and "Anna" sorts before "Bo".
        assertTrue(lessThan("name", "Bo").passesRule(item));
        // Mixed Number classes compare as doubles, in the same direction.
        assertTrue(greaterThan("age", 26L).passesRule(item));
        // 30 compared with 30.5 as doubles is not greater.
        assertFalse(greaterThan("age", 30.5).passesRule(item));
        assertTrue(lessOrEqual("age", 30.0).passesRule(item));
        // Equals does not coerce numbers.
        assertTrue(Rules.equals("age", 30).passesRule(item));
        assertFalse(Rules.equals("age", 30L).passesRule(item));
        // A null property equals a null value.
        assertTrue(Rules.equals("age", null).passesRule(item(null, null)));
        try {
            // Comparing a String property with a Number is expected to throw
            // IllegalArgumentException, not to return false.
            greaterThan("name", 3).passesRule(item);
            fail("a String cannot be compared with a Number");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void likeMatchesWildcardsOverTheWholeValue() {
        FiltrationItem bo = item("Bo", 25);
        FiltrationItem anna = item("Anna", 30);
        assertTrue(like("name", "?o").passesRule(bo));
        // The pattern must cover the whole value, so one ? cannot match the two letters of Bo.
        assertFalse(like("name", "?").passesRule(bo));
        assertTrue(like("name", "A*a").passesRule(anna));
        // Matching is anchored at the start: "nn*" fails on Anna although "nn" appears in it.
        assertFalse(like("name", "nn*").passesRule(anna));
        // Case-sensitive by default: "an*" misses "Anna", and the false flag below makes the match
        // ignore case.
        assertFalse(like("name", "an*").passesRule(anna));
        assertTrue(like("name", "an*", false).passesRule(anna));
        // Other regex characters stay literal.
        assertFalse(like("name", "A.*").passesRule(anna));
        assertTrue(like("name", "A.*").passesRule(item("A.B", 1)));
        // An Integer property never matches like, even with the pattern *.
        assertFalse(like("age", "*").passesRule(anna));
    }

    @Test
    public void singlePropertyRulesReadBeansAndItems() {
        FiltrationItem bean = new BeanFiltrationItem<Person>(new Person("Carl", 41, "vip"));
        // The bounds are inclusive: 41 passes between 41 and 50, and also between 30L and 41L with
        // Long bounds.
        assertTrue(between("age", 41, 50).passesRule(bean));
        assertTrue(between("age", 30L, 41L).passesRule(bean));
        assertFalse(between("age", 42, 50).passesRule(bean));
        assertTrue(contains("tags", "vip").passesRule(bean));
        assertFalse(contains("tags", "new").passesRule(bean));
        // contains matches a collection's elements; a String property holding the same text does
        // not pass.
        assertFalse(contains("name", "Carl").passesRule(bean));
        assertTrue(Rules.equals("adult", true).passesRule(bean));
        assertFalse(isNull("name").passesRule(bean));
        // A property the bean does not have reads as null.
        assertTrue(isNull("unknown").passesRule(bean));
        assertTrue(isNull("name").passesRule(item(null, 3)));
        assertTrue(not("name", "Bo").passesRule(bean));
        assertFalse(not(greaterThan("age", 26)).passesRule(bean));
    }

    @Test
    public void andAndOrCombineTheirChildren() {
        FiltrationItem anna = item("Anna", 30);
        Rule young = lessThan("age", 26);
        Rule named = Rules.equals("name", "Anna");
        assertFalse(and(named, young).passesRule(anna));
        assertTrue(or(named, young).passesRule(anna));
        // An empty And passes a real item and an empty Or fails it.
        assertTrue(and().passesRule(anna));
        assertFalse(or().passesRule(anna));
        // An empty And fails a null item, while a not around an Or passes one.
        assertFalse(and().passesRule(null));
        assertTrue(not(or(named)).passesRule(null));

        // The rule from and is a RuleCollection, so children can be added and removed after it is
        // built, and passesRule sees the current children.
        RuleCollection all = (RuleCollection) and(named);
        all.addRule(young);
        assertFalse(all.passesRule(anna));
        all.removeRule(young);
        assertTrue(all.passesRule(anna));
        assertEquals(Arrays.asList(named), all.getRules());
    }
}
