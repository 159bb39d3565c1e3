/*
 * Writes a condition that the rule's property IS NULL, binds no parameter and always returns true.
 */
package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.criteria.rules.IsNullRule;

public class IsNullRuleInterpreter extends AbstractInterpreter<IsNullRule> {


    @Override
    public boolean interpret(CriteriaForJpa.WhereClause clause, IsNullRule rule) {
        // Takes no parameter name, so the shared counter is not advanced; a NotRule around an
        // IsNullRule is written as IS NOT NULL by CriteriaForJpa without reaching this method.
        clause.appendStatement("e." + checkPropertyPath(rule.getPropertyId()) + " IS NULL");
        return true;
    }

    /**
     * Each dot-separated part must start with a Java identifier start character and contain only
     * identifier characters, or IllegalArgumentException is thrown.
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
