/*
 * Checks that CriteriaForJpa.translate turns Criteria rules, sorters, limits and field lists into
 * JPA queries over Customer entities. The fill method persists five customers once, and every test
 * then queries them through one shared static EntityManager. The names helpers run the translated
 * query and collect customer names, so each assertion compares an ordered list of names. Other
 * tests register an interpreter for a rule class of the test's own, check that generated parameter
 * names stay distinct when two threads draw them at once, and check that bad property paths are
 * refused while groups that write nothing drop out.
 */
package dk.melbenia.framework.criteria.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.Sorter;
import dk.melbenia.framework.criteria.jpa.interpreters.AbstractInterpreter;
import dk.melbenia.framework.criteria.rules.AbstractSpecificRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static dk.melbenia.framework.criteria.Rules.*;
import static org.junit.Assert.*;

public class CriteriaForJpaTest {

    private static EntityManagerFactory emf;
    private static EntityManager em;

    /** A rule of the test's own: the property starts with the value. */
    static class StartsWithRule extends AbstractSpecificRule {
        final String prefix;

        StartsWithRule(String propertyId, String prefix) {
            super(propertyId);
            this.prefix = prefix;
        }

        @Override
        public boolean passesRule(FiltrationItem item) {
            // String.valueOf turns a null property into the text "null", so a prefix of "n" would
            // match a missing value in memory.
            return String.valueOf(item.getFiltrationProperty(getPropertyId())).startsWith(prefix);
        }
    }

    @BeforeClass
    public static void fill() {
        // The name "test" must match a persistence unit in the test configuration.
        emf = Persistence.createEntityManagerFactory("test");
        em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Customer("Anna", 30, "Oslo", "vip"));
        // Bo has a null city and no tags, so he appears in the isNull("city") result and not in
        // the contains result.
        em.persist(new Customer("Bo", 25, null));
        em.persist(new Customer("Carl", 41, "Aarhus", "vip", "new"));
        em.persist(new Customer("Dora", 19, "Oslo"));
        // The percent sign in this name lets the like tests check that a literal % in the data is
        // not taken as a wildcard.
        em.persist(new Customer("Eve 50%", 30, null, "vip"));
        em.getTransaction().commit();
        // Detaches the persisted instances, so later queries return entities loaded from the
        // database rather than the objects built here.
        em.clear();
    }

    @AfterClass
    public static void close() {
        em.close();
        emf.close();
    }

    private static List<String> names(Rule rule) {
        // Sorting by name ascending gives each rule-only assertion a fixed expected order.
        return names(new Criteria(rule, new Sorter("name")));
    }

    private static List<String> names(Criteria criteria) {
        List<String> names = new ArrayList<String>();
        // The JPA query returns untyped results, so each row is cast back to Customer.
        for (Object c : CriteriaForJpa.translate(em, Customer.class, criteria).getResultList()) {
            names.add(((Customer) c).name);
        }
        return names;
    }

    @Test
    public void translatesRulesSorterAndLimit() {
        assertEquals(Arrays.asList("Carl"), names(Rules.equals("name", "Carl")));
        // Ages 19 to 30 pass the two bounds (Anna 30, Bo 25, Dora 19, Eve 30), and the two negated
        // equals then remove Eve and Bo, which leaves Anna and Dora.
        assertEquals(Arrays.asList("Anna", "Dora"),
                names(and(greaterThan("age", 18), lessOrEqual("age", 30), not(Rules.equals("name", "Eve 50%")), not(Rules.equals("name", "Bo")))));
        // Carl passes age >= 41, Dora passes age < 25, and Anna and Eve pass age = 30; Bo at 25
        // passes none of the three.
        assertEquals(Arrays.asList("Anna", "Carl", "Dora", "Eve 50%"), names(or(greaterOrEqual("age", 41), lessThan("age", 25), Rules.equals("age", 30))));
        // Only Dora is under 25, and she is neither 30 nor in Aarhus, so the negated or keeps her.
        assertEquals(Arrays.asList("Dora"), names(and(lessThan("age", 25), not(or(Rules.equals("age", 30), Rules.equals("city", "Aarhus"))))));
        // The * wildcard covers "Eve 50" and the trailing % must match a literal percent sign, so
        // only Eve's name matches.
        assertEquals(Arrays.asList("Eve 50%"), names(like("name", "*%")));
        // ? stands for exactly one character, so only the two-letter name Bo fits.
        assertEquals(Arrays.asList("Bo"), names(like("name", "?o")));
        // The false flag makes "a*" ignore case and match Anna, while the case-sensitive "a*"
        // matches no name, so only Anna comes back.
        assertEquals(Arrays.asList("Anna"), names(or(like("name", "a*", false), like("name", "a*"))));
        assertEquals(Arrays.asList("Bo", "Eve 50%"), names(isNull("city")));
        assertEquals(Arrays.asList("Anna", "Carl", "Dora"), names(not(isNull("city"))));
        // Anna, Carl and Eve have vip in the tags element collection; Bo has no tags and Dora has
        // none either.
        assertEquals(Arrays.asList("Anna", "Carl", "Eve 50%"), names(contains("tags", "vip")));

        Sorter byAgeThenName = new Sorter(new Sorter.SorterEntry("age", Sorter.Direction.Descending),
                new Sorter.SorterEntry("name", Sorter.Direction.Ascending));
        // By age descending and then name: Carl 41, Anna 30, Eve 30, Bo 25, Dora 19. Limit(1, 3)
        // skips Carl and keeps the next three.
        assertEquals(Arrays.asList("Anna", "Eve 50%", "Bo"), names(new Criteria(byAgeThenName, new Limit(1, 3))));

        // With a field list the query returns one Object[] per row, holding the fields in the
        // order they were named.
        Object[] row = (Object[]) CriteriaForJpa.translate(em, new String[]{"name", "age"}, Customer.class,
                new Criteria(Rules.equals("name", "Carl"))).getSingleResult();
        assertEquals(Arrays.asList("Carl", 41), Arrays.asList(row));
    }

    @Test
    public void registeredInterpreterTranslatesItsRule() {
        // The interpreter writes a JPQL fragment on the alias e and binds the prefix with %
        // appended, so the rule becomes a prefix LIKE.
        CriteriaForJpa.registerInterpreter(StartsWithRule.class, new AbstractInterpreter<StartsWithRule>() {
            @Override
            public boolean interpret(CriteriaForJpa.WhereClause clause, StartsWithRule rule) {
                // Each rule needs its own parameter name, because the two StartsWithRule instances
                // under the or below would otherwise bind the same name.
                String param = getParamName();
                clause.appendStatement("e." + rule.getPropertyId() + " LIKE :" + param);
                clause.appendParameter(param, rule.prefix + "%");
                return true;
            }
        });
        // C and D match only Carl and Dora.
        assertEquals(Arrays.asList("Carl", "Dora"), names(or(new StartsWithRule("name", "C"), new StartsWithRule("name", "D"))));
    }

    @Test
    public void parameterNamesStayDistinctAcrossThreads() throws Exception {
        // Both threads add their lists here, so the list must be synchronized.
        final List<List<String>> perThread = Collections.synchronizedList(new ArrayList<List<String>>());
        final AbstractInterpreter<Rule> namer = new AbstractInterpreter<Rule>() {
            @Override
            public boolean interpret(CriteriaForJpa.WhereClause clause, Rule rule) {
                List<String> names = new ArrayList<String>();
                // 200000 names per thread give the two threads long enough overlap for any shared
                // counter to be drawn by both at once.
                for (int i = 0; i < 200000; i++) {
                    names.add(getParamName());
                }
                perThread.add(names);
                return true;
            }
        };
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This interpreter uses neither argument, so null is passed for both.
                    namer.interpret(null, null);
                }
            });
            threads[t].start();
        }
        Set<String> distinct = new HashSet<String>();
        // Both threads must finish before their lists are read.
        for (Thread thread : threads) {
            thread.join();
        }
        for (List<String> names : perThread) {
            distinct.addAll(names);
        }
        // Two threads times 200000 names; one name repeated across threads would make the set
        // smaller.
        assertEquals(400000, distinct.size());
    }

    @Test
    public void refusesInvalidPathsAndSkipsEmptyGroups() {
        // Each path is malformed: an empty segment, a trailing dot, an empty name, or a leading
        // digit. The last case puts the bad path in a Sorter, and each one must throw
        // IllegalArgumentException from translate.
        for (Criteria bad : Arrays.asList(new Criteria(Rules.equals("a..b", 1)), new Criteria(like("a.", "x")),
                new Criteria(isNull("")), new Criteria(contains("1a", "x")), new Criteria(new Sorter("a..b")))) {
            try {
                CriteriaForJpa.translate(em, Customer.class, bad);
                fail("invalid path accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // Between has no JPA interpreter and a contains of null writes nothing.
        Rule nothing = and(between("age", 1, 2), or(contains("tags", null)), not(between("age", 1, 2)));
        // The whole rule writes no condition, so all five customers come back.
        assertEquals(5, names(nothing).size());
        // Adding one real condition next to the empty groups narrows the result to Anna, so those
        // groups neither match everything nor block every row.
        assertEquals(Arrays.asList("Anna"), names(and(nothing, Rules.equals("name", "Anna"))));
    }
}
