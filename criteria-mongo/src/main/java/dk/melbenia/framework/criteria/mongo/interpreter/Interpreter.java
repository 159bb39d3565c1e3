/*
 * A contract for turning one rule type into a Mongo Criteria; it reports whether it wrote
 * anything.
 */
package dk.melbenia.framework.criteria.mongo.interpreter;

import dk.melbenia.framework.criteria.Rule;

import org.springframework.data.mongodb.core.query.Criteria;

public interface Interpreter<RULETYPE extends Rule> {
    public boolean interpret(Criteria clause, RULETYPE filter);
}
