/*
 * Writes a LIKE condition for one property, with the search text bound as a parameter. It turns
 * the rule's wildcard characters into JPQL's % and _, and uses the ! escape so that a literal %, _
 * or ! matches only itself. Rules that are not case-sensitive compare UPPER of both sides.
 */
package dk.melbenia.framework.criteria.jpa.interpreters;

import dk.melbenia.framework.criteria.jpa.CriteriaForJpa;
import dk.melbenia.framework.criteria.rules.LikeRule;

public class LikeRuleInterpreter extends AbstractInterpreter<LikeRule> {

    /**
     * Declared in the ESCAPE part of every generated condition, so the bound text must escape with
     * exactly this character.
     */
    private static final char ESCAPECHAR = '!';

    public boolean interpret(CriteriaForJpa.WhereClause clause, LikeRule rule) {

        if (rule.getValue() == null) {
            return false;
        }

        String searchString = rule.getValue();
        // Order matters: ! is doubled first so the escapes added next are not doubled again, and
        // literal % and _ are escaped before the rule's wildcards become unescaped % and _.
        // Example: a_b! becomes a!_b!!.
        searchString = searchString.replace("" + ESCAPECHAR, "" + ESCAPECHAR + ESCAPECHAR);
        searchString = searchString.replace("%", ESCAPECHAR + "%");
        searchString = searchString.replace("_", ESCAPECHAR + "_");
        searchString = searchString.replace(LikeRule.WILDCARD_MULTI, '%');
        searchString = searchString.replace(LikeRule.WILDCARD_SINGLE, '_');

        String paramName = getParamName();
        String propertyId = checkPropertyPath(rule.getPropertyId());

        StringBuilder sb = new StringBuilder();
        // UPPER is applied to both the column and the parameter, so only both sides together give
        // a case-insensitive match.
        if(!rule.isCaseSensitive()) {
            sb.append("UPPER(e.").append(propertyId).append(")");
        }else {
            sb.append("e.").append(propertyId);
        }

        sb.append(" LIKE ");

        if(!rule.isCaseSensitive()) {
            sb.append("UPPER(:").append(paramName).append(")");
        }else {
            sb.append(":").append(paramName);
        }

        // Example result: UPPER(e.name) LIKE UPPER(:param_2) ESCAPE '!'.
        sb.append(" ESCAPE '").append(ESCAPECHAR).append("'");

        String jpql = sb.toString();


        clause.appendStatement(jpql);
        clause.appendParameter(paramName, searchString);

        return true;
    }

    /**
     * Rejects null, empty, doubled or trailing dots and parts that are not Java identifiers by
     * throwing IllegalArgumentException.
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
