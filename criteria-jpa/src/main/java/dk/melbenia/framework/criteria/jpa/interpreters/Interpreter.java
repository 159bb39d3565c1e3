package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;

/**
 * Interface for a class that can interpret a rule of the given type.
 */
public interface Interpreter<RULETYPE extends Rule> {

    /**
     * Updates the whereClause to represent the rule.
     * @return Should return true if the interpreter decided to interpret the rule.
     */
    boolean interpret(CriteriaForJpa.WhereClause whereClause, RULETYPE rule);
}
