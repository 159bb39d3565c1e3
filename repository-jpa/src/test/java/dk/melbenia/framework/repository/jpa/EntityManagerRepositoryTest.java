/*
 * Checks EntityManagerRepository and EntityManagerCrud on a JPA entity manager. Each test opens
 * its own factory and manager and closes both afterwards. A RecordingListener records each event
 * as text, so the tests can check which events fire and in what order on create, update, read,
 * list and delete. The tests also cover criteria queries, id lists and findFirst with an offset.
 * With setTransactionsHandledByProvider(false) the repository is expected to need a transaction
 * opened by the caller.
 */
package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.Sorter;
import dk.melbenia.framework.repository.RecordingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TransactionRequiredException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class EntityManagerRepositoryTest {

    private EntityManagerFactory emf;
    private EntityManager em;

    @Before
    public void open() {
        // A new factory and manager for each test, so no persistence context carries over between
        // tests.
        emf = Persistence.createEntityManagerFactory("test");
        em = emf.createEntityManager();
    }

    @After
    public void close() {
        em.close();
        emf.close();
    }

    static List<String> names(List<Customer> customers) {
        List<String> names = new ArrayList<String>();
        for (Customer c : customers) {
            names.add(c.name);
        }
        return names;
    }

    @Test
    public void repositorySavesFindsListsAndDeletes() {
        EntityManagerRepository<Customer, Long> repo = new EntityManagerRepository<Customer, Long>(em, Customer.class);
        RecordingListener<Customer, Long> listener = new RecordingListener<Customer, Long>();
        repo.addListener(listener);

        // Saving an entity with no id counts as a create: the id is generated, then beforeCreate
        // and create fire, the create carrying that id.
        Customer anna = repo.save(new Customer("Anna", 30));
        assertNotNull(anna.id);
        assertEquals(Arrays.asList("beforeCreate", "create " + anna.id), listener.seen);
        Customer bo = repo.save(new Customer("Bo", 25));
        Customer carl = repo.save(new Customer("Carl", 41));
        anna.age = 31;
        repo.save(anna);
        // Three creates record six events, so the update pair sits at positions 6 and 7.
        assertEquals(Arrays.asList("beforeUpdate " + anna.id, "update " + anna.id), listener.seen.subList(6, 8));
        // Clearing the context makes findOne load from the database, which shows the age change
        // was written.
        em.clear();
        assertEquals(31, (int) repo.findOne(anna.id).age);

        Criteria older = new Criteria(Rules.greaterThan("age", 26), new Sorter("age", Sorter.Direction.Descending));
        // Age > 26 keeps Carl 41 and Anna 31, with the older first.
        assertEquals(Arrays.asList("Carl", "Anna"), names(repo.findAll(older)));
        assertEquals(Arrays.asList(carl.id, anna.id), repo.findAllIds(older));
        // Offset 1 skips Carl, so the first remaining result is Anna.
        assertEquals("Anna", repo.findFirst(new Criteria(older.getRule(), older.getSorter(), new Limit(1, 5))).name);
        // The order of a lookup by several ids is not checked, so the names are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList("Anna", "Bo")), new HashSet<String>(names(repo.findAll(anna.id, bo.id))));
        // An empty id list gives an empty result.
        assertTrue(repo.findAll(new ArrayList<Long>()).isEmpty());

        // Anna is detached since the clear, so the instance returned by findOne is deleted
        // instead.
        repo.delete(repo.findOne(anna.id));
        repo.deleteById(bo.id);
        assertEquals(Arrays.asList(carl.id), repo.findAllIds());
        // Deleting everything that findAll returns empties the table for this test.
        repo.deleteAll(repo.findAll());
        assertTrue(repo.findAll().isEmpty());
    }

    @Test
    public void providerHandledTransactionsNeedTheCallersTransaction() {
        EntityManagerRepository<Customer, Long> repo = new EntityManagerRepository<Customer, Long>(em, Customer.class);
        // With false the test expects save, called outside a transaction, to throw
        // TransactionRequiredException.
        repo.setTransactionsHandledByProvider(false);
        try {
            repo.save(new Customer("Anna", 30));
            fail("the repository began a transaction of its own");
        } catch (TransactionRequiredException expected) {
        }
        // Drops whatever the failed save left in the persistence context before the next step.
        em.clear();

        // With the caller's transaction open, the same save succeeds and is committed by the
        // caller.
        em.getTransaction().begin();
        Customer anna = repo.save(new Customer("Anna", 30));
        em.getTransaction().commit();
        em.clear();
        assertEquals(Arrays.asList("Anna"), names(repo.findAll()));
        em.getTransaction().begin();
        repo.deleteById(anna.id);
        em.getTransaction().commit();
        assertTrue(repo.findAll().isEmpty());
    }

    @Test
    public void crudSavesListsAndDeletes() {
        // The crud class uses the same constructor arguments, listener events and criteria
        // queries.
        EntityManagerCrud<Customer, Long> crud = new EntityManagerCrud<Customer, Long>(em, Customer.class);
        RecordingListener<Customer, Long> listener = new RecordingListener<Customer, Long>();
        crud.addListener(listener);

        Customer anna = crud.save(new Customer("Anna", 30));
        crud.save(new Customer("Bo", 25));
        // getIdFromEntity returns the id generated on save.
        assertEquals(anna.id, crud.getIdFromEntity(anna));
        assertEquals(Arrays.asList("beforeCreate", "create " + anna.id), listener.seen.subList(0, 2));
        assertEquals(Arrays.asList(anna.id), crud.findAllIds(new Criteria(Rules.greaterThan("age", 26))));
        crud.delete(anna);
        assertEquals(Arrays.asList("Bo"), names(crud.findAll()));
    }
}
