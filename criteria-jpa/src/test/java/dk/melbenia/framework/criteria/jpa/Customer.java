/*
 * JPA entity used by the criteria tests, with a generated id and tags kept in an element
 * collection that the contains rule queries.
 */
package dk.melbenia.framework.criteria.jpa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Customer {

    @Id
    @GeneratedValue
    Long id;
    String name;
    Integer age;
    String city;
    @ElementCollection
    List<String> tags = new ArrayList<String>();

    public Customer() {
    }

    public Customer(String name, Integer age, String city, String... tags) {
        this.name = name;
        this.age = age;
        this.city = city;
        this.tags.addAll(Arrays.asList(tags));
    }
}
