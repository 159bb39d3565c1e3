/*
 * Loads a Spring context from repository-context.xml and runs the same save, list, read and delete
 * round trip on the beans named repository and crud, both used through the Repository interface.
 * One listener bean records the events of both, so its list is checked and then cleared after each
 * bean.
 */
package dk.melbenia.framework.repository.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.repository.RecordingListener;
import dk.melbenia.framework.repository.Repository;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.Assert.*;

public class SpringRepositoriesTest {

    @Test
    @SuppressWarnings("unchecked")
    public void proxiedBeansSaveListAndDeleteInSpringTransactions() {
        // The bean names listener, repository and crud must exist in this context file.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("repository-context.xml");
        try {
            RecordingListener<Customer, Long> listener = context.getBean("listener", RecordingListener.class);
            for (String name : new String[]{"repository", "crud"}) {
                Repository<Customer, Long> repo = context.getBean(name, Repository.class);
                Customer saved = repo.save(new Customer(name, 30));
                Long id = saved.id;
                assertEquals(Arrays.asList(id), repo.findAllIds(new Criteria(Rules.equals("name", name))));
                assertEquals(name, repo.findOne(id).name);
                repo.delete(saved);
                assertNull(repo.findOne(id));
                // A save gives beforeCreate and create, findAllIds records list, and findOne gives
                // beforeRead and read. The delete pair follows, and the last read, made after the
                // delete, is recorded with the suffix none. The bean name serves as the failure
                // message.
                assertEquals(name, Arrays.asList("beforeCreate", "create " + id, "list", "beforeRead " + id,
                        "read " + id, "beforeDelete " + id, "delete " + id, "beforeRead " + id,
                        "read " + id + " none"), listener.seen);
                listener.seen.clear();
            }
        } finally {
            // Closing in finally shuts the context down even when an assertion fails.
            context.close();
        }
    }
}
