/*
 * Checks CollectionRepository, an in-memory repository with String ids. One test covers save,
 * lookup, criteria queries, paging and delete. A second checks which events listeners see, that a
 * removed listener hears nothing more, and that an exception thrown in a before-callback stops the
 * save. A third checks that saving a bean equal to a stored one replaces the stored bean under the
 * same id.
 */
package dk.melbenia.framework.repository;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.Sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class CollectionRepositoryTest {

    public static class Person {
        private final String name;
        /**
         * Not final, so the test can change a stored bean's age in place.
         */
        private int age;

        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }

        public int getAge() {
            return age;
        }
    }

    /**
     * Equality rests only on the account number, which the replace test relies on.
     */
    public static class Account {
        private final String number;

        public Account(String number) {
            this.number = number;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Account && ((Account) o).number.equals(number);
        }

        @Override
        public int hashCode() {
            return number.hashCode();
        }
    }

    private static List<String> names(List<Person> people) {
        List<String> names = new ArrayList<String>();
        for (Person p : people) {
            // A null entry is kept as null, since a lookup by several ids returns null for an
            // unknown id.
            names.add(p == null ? null : p.getName());
        }
        return names;
    }

    @Test
    public void savesFindsListsAndDeletes() {
        CollectionRepository<Person> repo = new CollectionRepository<Person>();
        Person anna = repo.save(new Person("Anna", 30));
        Person bo = repo.save(new Person("Bo", 25));
        Person carl = repo.save(new Person("Carl", 41));
        Person dora = repo.save(new Person("Dora", 19));
        anna.age = 31;
        // Saving a stored instance returns that same instance and adds no entry; the count stays
        // 4.
        assertSame(anna, repo.save(anna));
        assertEquals(4, repo.getBeans().size());

        String annaId = repo.getIdFromEntity(anna);
        assertSame(anna, repo.findOne(annaId));
        assertNull(repo.findOne("unknown"));

        // Age > 20 keeps Anna 31, Bo 25 and Carl 41, leaving out Dora 19. Sorted descending these
        // become Carl, Anna, Bo, and Limit(0, 2) keeps the first two.
        Criteria criteria = new Criteria(Rules.greaterThan("age", 20),
                new Sorter("age", Sorter.Direction.Descending), new Limit(0, 2));
        assertEquals(Arrays.asList("Carl", "Anna"), names(repo.findAll(criteria)));
        assertEquals(Arrays.asList(repo.getIdFromEntity(carl), annaId), repo.findAllIds(criteria));
        // Without criteria all four ids come back.
        assertEquals(4, repo.findAllIds().size());
        // Offset 1 skips Carl, so findFirst returns the same Anna instance.
        assertSame(anna, repo.findFirst(new Criteria(Rules.greaterThan("age", 20),
                new Sorter("age", Sorter.Direction.Descending), new Limit(1, 5))));
        // findFirst returns null when nothing matches.
        assertNull(repo.findFirst(new Criteria(Rules.greaterThan("age", 50))));
        // Results follow the order of the given ids, with null in the place of the unknown id.
        assertEquals(Arrays.asList("Bo", null, "Anna"),
                names(repo.findAll(repo.getIdFromEntity(bo), "unknown", annaId)));

        repo.delete(anna);
        repo.deleteById(repo.getIdFromEntity(bo));
        assertEquals(Arrays.asList("Carl", "Dora"), names(repo.findAll()));
        repo.deleteAll(carl, dora);
        assertTrue(repo.findAll().isEmpty());
    }

    @Test
    public void listenersSeeEveryEventUntilRemoved() {
        CollectionRepository<Person> repo = new CollectionRepository<Person>();
        RecordingListener<Person, String> listener = new RecordingListener<Person, String>();
        repo.addListener(listener);

        Person anna = repo.save(new Person("Anna", 30));
        String id = repo.getIdFromEntity(anna);
        repo.save(anna);
        repo.findAll(new Criteria(Rules.equals("name", "Anna")));
        repo.delete(anna);
        // A criteria findAll records list and then a beforeRead and read pair for each result.
        assertEquals(Arrays.asList("beforeCreate", "create " + id, "beforeUpdate " + id,
                "update " + id, "list", "beforeRead " + id, "read " + id,
                "beforeDelete " + id, "delete " + id), listener.seen);

        repo.removeListener(listener);
        repo.save(new Person("Bo", 25));
        // The listener was removed before Bo's save, so no new event was recorded.
        assertEquals(9, listener.seen.size());

        // Throws from the create callback, so save fails before Carl is stored.
        RecordingListener<Person, String> veto = new RecordingListener<Person, String>() {
            @Override
            public void onBeforeEntityCreate(RepositoryEvent.WithEntity<Person, String> w) {
                throw new IllegalStateException("no");
            }
        };
        repo.addListener(veto);
        try {
            repo.save(new Person("Carl", 41));
            fail("the before-callback should stop the save");
        } catch (IllegalStateException expected) {
        }
        // Anna was deleted and Carl's save was stopped, which leaves only Bo.
        assertEquals(Arrays.asList("Bo"), names(repo.getBeans()));
        // Listeners are held weakly: keep the veto reachable until here.
        assertTrue(veto.seen.isEmpty());
    }

    @Test
    public void savingAnEqualCopyReplacesTheStoredBean() {
        CollectionRepository<Account> repo = new CollectionRepository<Account>();
        // The id is taken from the first Account instance.
        String id = repo.getIdFromEntity(repo.save(new Account("1")));
        Account copy = new Account("1");
        // Saving an equal but distinct copy stores and returns the copy itself.
        assertSame(copy, repo.save(copy));
        // The copy now answers to the old id and takes the original's place without adding an
        // entry.
        assertSame(copy, repo.findOne(id));
        assertEquals(1, repo.getBeans().size());
    }
}
