/*
 * Checks MongodbRepository against an in-memory MongoServer that is started fresh for each test.
 * Person keeps a public String _id that the repository fills on save. Member inherits a private
 * _id from Stored, to check that the id field is found in a superclass. A RecordingListener checks
 * the event order for create, update, read and delete.
 */
package dk.melbenia.framework.repository.mongo;

import com.mongodb.Mongo;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.Sorter;
import dk.melbenia.framework.repository.RecordingListener;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import static org.junit.Assert.*;

public class MongodbRepositoryTest {

    private MongoServer server;
    private MongoTemplate template;

    public static class Person {
        public String _id;
        public String name;
        public Integer age;

        public Person() {
        }

        Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    /**
     * Has no accessors for _id, so the repository must reach the private field declared here to
     * read a Member's id.
     */
    static class Stored {
        private String _id;
    }

    public static class Member extends Stored {
    }

    @Before
    public void start() throws Exception {
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        template = new MongoTemplate(new Mongo(address.getHostName(), address.getPort()), "test");
    }

    @After
    public void stop() {
        server.shutdownNow();
    }

    private static List<String> names(List<Person> people) {
        List<String> names = new ArrayList<String>();
        for (Person p : people) {
            names.add(p.name);
        }
        return names;
    }

    @Test
    public void repositorySavesFindsListsAndDeletes() {
        MongodbRepository<Person, String> repo = new MongodbRepository<Person, String>(template, Person.class);
        RecordingListener<Person, String> listener = new RecordingListener<Person, String>();
        repo.addListener(listener);

        Person anna = repo.save(new Person("Anna", 30));
        // Saving a new document fills _id.
        assertNotNull(anna._id);
        assertEquals(Arrays.asList("beforeCreate", "create " + anna._id), listener.seen);
        Person bo = repo.save(new Person("Bo", 25));
        Person carl = repo.save(new Person("Carl", 41));
        anna.age = 31;
        repo.save(anna);
        // Three creates record six events, so the update pair sits at positions 6 and 7.
        assertEquals(Arrays.asList("beforeUpdate " + anna._id, "update " + anna._id), listener.seen.subList(6, 8));
        assertEquals(31, (int) repo.findOne(anna._id).age);
        // findOne records beforeRead and read right after the update pair.
        assertEquals(Arrays.asList("beforeRead " + anna._id, "read " + anna._id), listener.seen.subList(8, 10));

        Criteria older = new Criteria(Rules.greaterThan("age", 26), new Sorter("age", Sorter.Direction.Descending));
        // Age > 26 keeps Carl 41 and Anna 31, with the older first.
        assertEquals(Arrays.asList("Carl", "Anna"), names(repo.findAll(older)));
        assertEquals(Arrays.asList(carl._id, anna._id), repo.findAllIds(older));
        // Offset 1 skips Carl, so findFirst returns Anna.
        assertEquals("Anna", repo.findFirst(new Criteria(older.getRule(), older.getSorter(), new Limit(1, 5))).name);
        // The result order of a lookup by several ids is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("Anna", "Bo")), new HashSet<String>(names(repo.findAll(anna._id, bo._id))));
        assertTrue(repo.findAll(new ArrayList<String>()).isEmpty());

        repo.delete(anna);
        repo.deleteById(bo._id);
        // The last two events belong to deleteById for Bo.
        assertEquals(Arrays.asList("beforeDelete " + bo._id, "delete " + bo._id),
                listener.seen.subList(listener.seen.size() - 2, listener.seen.size()));
        assertEquals(Arrays.asList(carl._id), repo.findAllIds());
        // findOne of a deleted id returns null.
        assertNull(repo.findOne(anna._id));
    }

    @Test
    public void findsAPrivateIdDeclaredInASuperclass() {
        MongodbRepository<Member, String> repo = new MongodbRepository<Member, String>(template, Member.class);
        RecordingListener<Member, String> listener = new RecordingListener<Member, String>();
        repo.addListener(listener);
        Member eva = repo.save(new Member());
        // Reads the id from the private _id field inherited from Stored.
        String id = repo.getIdFromEntity(eva);
        assertNotNull(id);
        repo.save(eva);
        // Saving the same Member again counts as an update, because its id is already set.
        assertEquals(Arrays.asList("beforeCreate", "create " + id, "beforeUpdate " + id, "update " + id), listener.seen);
        assertEquals(Arrays.asList(id), repo.findAllIds());
        repo.delete(eva);
        assertTrue(repo.findAll().isEmpty());
    }
}
