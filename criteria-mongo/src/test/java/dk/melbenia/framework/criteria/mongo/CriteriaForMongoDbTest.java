/*
 * Checks CriteriaForMongoDb.translate against an in-memory MongoServer reached through a Spring
 * MongoTemplate. Three Person documents are inserted once for the class. The names helper runs the
 * translated query and formats each result as the name plus the age when one is present, so a
 * projected query that leaves age out shows the name alone. The tests cover comparisons, and, or,
 * not, sorting, limits and field projection, the refusal of a two-entry sorter, and groups that
 * translate to nothing.
 */
package dk.melbenia.framework.criteria.mongo;

import com.mongodb.Mongo;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.Sorter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import static dk.melbenia.framework.criteria.Rules.*;
import static org.junit.Assert.*;

public class CriteriaForMongoDbTest {

    private static MongoServer server;
    private static MongoTemplate template;

    public static class Person {
        String name;
        Integer age;

        public Person() {
        }

        Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The memory backend keeps all data inside the test JVM; bind opens a local address, and
        // the driver then connects to that address.
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        template = new MongoTemplate(new Mongo(address.getHostName(), address.getPort()), "test");
        template.insert(new Person("Anna", 30));
        template.insert(new Person("Bo", 25));
        template.insert(new Person("Carl", 41));
    }

    @AfterClass
    public static void stop() {
        server.shutdownNow();
    }

    private static List<String> names(Rule rule) {
        // null fields means whole documents are loaded.
        return names(null, new Criteria(rule, new Sorter("name")));
    }

    private static List<String> names(String[] fields, Criteria criteria) {
        List<String> names = new ArrayList<String>();
        for (Person p : template.find(CriteriaForMongoDb.translate(fields, Person.class, criteria), Person.class)) {
            // The age is appended only when it was loaded, which lets the projection assertion
            // show the missing field.
            names.add(p.name + (p.age == null ? "" : " " + p.age));
        }
        return names;
    }

    @Test
    public void translatesRulesSortAndLimit() {
        assertEquals(Arrays.asList("Bo 25"), names(Rules.equals("name", "Bo")));
        assertEquals(Arrays.asList("Anna 30", "Carl 41"), names(greaterThan("age", 26)));
        assertEquals(Arrays.asList("Anna 30", "Bo 25"), names(and(greaterOrEqual("age", 25), lessThan("age", 41))));
        assertEquals(Arrays.asList("Bo 25", "Carl 41"), names(or(lessOrEqual("age", 25), Rules.equals("name", "Carl"))));
        // The two-argument not form matches values other than the given one.
        assertEquals(Arrays.asList("Anna 30", "Carl 41"), names(not("name", "Bo")));
        assertEquals(Arrays.asList("Bo 25"), names(not(greaterThan("age", 26))));
        assertEquals(Arrays.asList("Bo 25"), names(not(or(Rules.equals("name", "Anna"), Rules.equals("name", "Carl")))));

        Sorter byAge = new Sorter("age", Sorter.Direction.Descending);
        // By age descending the order is Carl 41, Anna 30, Bo 25.
        assertEquals(Arrays.asList("Carl 41", "Anna 30", "Bo 25"), names(null, new Criteria(byAge)));
        // Limit(1, 1) skips Carl and keeps one document, Anna.
        assertEquals(Arrays.asList("Anna 30"), names(null, new Criteria(byAge, new Limit(1, 1))));
        // Only the name field is projected, so age stays null and the names print without ages.
        assertEquals(Arrays.asList("Anna", "Bo"), names(new String[]{"name"}, new Criteria(lessThan("age", 41), new Sorter("name"))));
    }

    @Test
    public void refusesTwoSortEntriesAndSkipsEmptyGroups() {
        try {
            // The test expects translate to throw IllegalArgumentException for a sorter with two
            // entries.
            CriteriaForMongoDb.translate(Person.class, new Criteria(new Sorter(new Sorter.SorterEntry("name", Sorter.Direction.Ascending),
                    new Sorter.SorterEntry("age", Sorter.Direction.Ascending))));
            fail("two sort entries accepted");
        } catch (IllegalArgumentException expected) {
        }
        // Between has no MongoDB interpreter.
        Rule nothing = and(and(), or(between("age", 1, 2)), not(between("age", 1, 2)));
        // None of the three groups writes a condition, so all three people come back.
        assertEquals(3, names(nothing).size());
        // The empty groups do not make the or match everything; only Bo passes.
        assertEquals(Arrays.asList("Bo 25"), names(or(nothing, Rules.equals("name", "Bo"))));
    }
}
