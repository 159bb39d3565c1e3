/*
 * Tests whether a collection-valued property of the entity holds a given value, writing for
 * example :param_7 in elements(e.tags) and binding the value under that name.
 */
package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.criteria.rules.ContainsRule;

public class ContainsRuleInterpreter extends AbstractInterpreter<ContainsRule> {

    @Override
    public boolean interpret(CriteriaForJpa.WhereClause clause, ContainsRule rule) {

        // A null value makes the rule contribute nothing; returning false tells the caller to add
        // no connector for it.
        if (rule.getValue() == null) {
            return false;
        }

        // The name is taken only after the null check, so skipped rules consume no counter value.
        String paramName = getParamName();

        String jpql = ":" + paramName + " in elements(e." + checkPropertyPath(rule.getPropertyId()) + ")";

        clause.appendStatement(jpql);
        clause.appendParameter(paramName, rule.getValue());

        return true;
    }

    /**
     * Requires a non-empty chain of Java identifiers joined by single dots, otherwise
     * IllegalArgumentException.
     */
    private static String checkPropertyPath(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("Invalid property path: " + path);
        }
        for (String part : path.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new IllegalArgumentException("Invalid property path: " + path);
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    throw new IllegalArgumentException("Invalid property path: " + path);
                }
            }
        }
        return path;
    }
}
