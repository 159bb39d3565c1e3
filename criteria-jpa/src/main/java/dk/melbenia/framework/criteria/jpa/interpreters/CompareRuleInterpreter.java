/*
 * Writes a comparison between one entity property and a bound parameter, for example
 * e.age>=:param_4 for a GreaterOrEqual rule, and always reports that text was appended.
 */
package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.criteria.rules.CompareRule;

public class CompareRuleInterpreter extends AbstractInterpreter<CompareRule> {


    @Override
    public boolean interpret(CriteriaForJpa.WhereClause clause, CompareRule rule) {

        // A fresh name for each call comes from the counter that all interpreters share, so two
        // comparisons in one query get distinct placeholders.
        String paramName = getParamName();

        String operator = null;
        // Maps each compare type to its JPQL operator; no spaces are put around it.
        switch (rule.getCompareType()) {
            case Equals:
                operator = "=";
                break;
            case GreaterOrEqual:
                operator = ">=";
                break;
            case GreaterThan:
                operator = ">";
                break;
            case LessOrEqual:
                operator = "<=";
                break;
            case LessThan:
                operator = "<";
                break;
        }


        String jpql = "e." + checkPropertyPath(rule.getPropertyId()) + operator + ":" + paramName;

        clause.appendStatement(jpql);
        // The value is bound unchanged under the same name as the placeholder.
        clause.appendParameter(paramName, rule.getValue());

        return true;
    }

    /**
     * Throws IllegalArgumentException for a null or empty path or any dot-separated part that is
     * not a Java identifier, such as "1st" or a trailing dot.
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
