/*
 * Minimal JPA entity with a generated id and two fields, saved and read back by the repository
 * tests.
 */
package dk.melbenia.framework.repository.jpa;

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

    public Customer() {
    }

    public Customer(String name, Integer age) {
        this.name = name;
        this.age = age;
    }
}
