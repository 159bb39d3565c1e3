/*
 * Checks CriteriaUtil.filterCollection on in-memory beans. It filters with the rule, sorts by the
 * sorter entries in order, and only then applies the Limit. It also checks that a null Criteria
 * returns the input, that the overload taking a bare Rule filters, and where a null sort key is
 * placed.
 */
package dk.melbenia.framework.criteria;

import dk.melbenia.framework.criteria.RulesTest.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class CriteriaUtilTest {

    private static List<String> names(List<Person> people) {
        List<String> names = new ArrayList<String>();
        for (Person p : people) {
            names.add(p.getName());
        }
        return names;
    }

    @Test
    public void filterCollectionFiltersSortsThenPages() {
        List<Person> people = Arrays.asList(new Person("Anna", 30), new Person("Bo", 25),
                new Person("Carl", 41), new Person("Dan", 30), new Person("Eve", 12),
                new Person("Finn", 30));
        Sorter sorter = new Sorter(new Sorter.SorterEntry("age", Sorter.Direction.Descending),
                new Sorter.SorterEntry("name", Sorter.Direction.Ascending));

        // Age > 20 keeps Carl 41, Anna 30, Dan 30, Finn 30 and Bo 25. The three 30-year-olds are
        // then ordered by name.
        List<Person> all = CriteriaUtil.filterCollection(people, new Criteria(Rules.greaterThan("age", 20), sorter));
        assertEquals(Arrays.asList("Carl", "Anna", "Dan", "Finn", "Bo"), names(all));

        List<Person> page = CriteriaUtil.filterCollection(people,
                new Criteria(Rules.greaterThan("age", 20), sorter, new Limit(1, 3)));
        // The offset is taken after sorting: skipping Carl leaves Anna, Dan and Finn as the three
        // kept.
        assertEquals(Arrays.asList("Anna", "Dan", "Finn"), names(page));

        // With no criteria the result equals the input list.
        assertEquals(people, CriteriaUtil.filterCollection(people, (Criteria) null));
        assertEquals(Arrays.asList("Eve"), names(CriteriaUtil.filterCollection(people, Rules.lessThan("age", 20))));

        // A null age sorts first, as MongoDB and H2 sort it.
        List<Person> withNull = Arrays.asList(new Person("Anna", 30), new Person("Nils", null), new Person("Bo", 25));
        // With an ascending age sort, the null age comes before 25 and 30.
        assertEquals(Arrays.asList("Nils", "Bo", "Anna"), names(CriteriaUtil.filterCollection(withNull, new Criteria(new Sorter("age")))));
    }
}
