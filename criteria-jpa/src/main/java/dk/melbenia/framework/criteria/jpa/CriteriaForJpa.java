/*
 * Turns a Criteria object (a rule tree, optional sorting and optional paging) into a JPQL Query
 * over one entity aliased e. translate first walks the rule tree through buildWhereClause, which
 * writes everything into a single WhereClause. That method passes rules to interpreters looked up
 * in the shared static map and handles AND, OR and NOT itself. translate then assembles the
 * select, from, where and order-by text, creates the query, and binds the collected named
 * parameters and the paging. Every property name is passed through checkPropertyPath before it
 * enters the text.
 */
package dk.melbenia.framework.criteria.jpa;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.Sorter;
import dk.melbenia.framework.criteria.jpa.interpreters.CompareRuleInterpreter;
import dk.melbenia.framework.criteria.jpa.interpreters.ContainsRuleInterpreter;
import dk.melbenia.framework.criteria.jpa.interpreters.Interpreter;
import dk.melbenia.framework.criteria.jpa.interpreters.IsNullRuleInterpreter;
import dk.melbenia.framework.criteria.jpa.interpreters.LikeRuleInterpreter;
import dk.melbenia.framework.criteria.rules.AndRule;
import dk.melbenia.framework.criteria.rules.CompareRule;
import dk.melbenia.framework.criteria.rules.ContainsRule;
import dk.melbenia.framework.criteria.rules.IsNullRule;
import dk.melbenia.framework.criteria.rules.LikeRule;
import dk.melbenia.framework.criteria.rules.NotRule;
import dk.melbenia.framework.criteria.rules.OrRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Class that translates a criteria into a query statement.
 */
public class CriteriaForJpa {

    /**
     * Keyed by exact rule class and static, so a change made through registerInterpreter affects
     * every later translation in the same class loader.
     */
    private static final Map<Class<? extends Rule>, Interpreter<? extends Rule>> INTERPRETERMAP = new HashMap<Class<? extends Rule>, Interpreter<? extends Rule>>();

    static {
        INTERPRETERMAP.put(LikeRule.class, new LikeRuleInterpreter());
        INTERPRETERMAP.put(ContainsRule.class, new ContainsRuleInterpreter());
        INTERPRETERMAP.put(CompareRule.class, new CompareRuleInterpreter());
        INTERPRETERMAP.put(IsNullRule.class, new IsNullRuleInterpreter());
    }

    /**
     * Collects the where text and its named parameters during the tree walk; composite rules
     * record the text length before a child writes, then insert connectors or brackets at that
     * position afterwards.
     */
    public static class WhereClause {

        private StringBuilder statement = new StringBuilder();
        private Map<String, Object> parameterMap = new HashMap<String, Object>();

        public WhereClause() {
        }

        public void appendStatement(String jpql) {
            statement.append(jpql);
        }

        public void insertStatement(int index, String jpql) {
            statement.insert(index, jpql);
        }

        /**
         * A repeated name overwrites the earlier value; names from getParamName carry an
         * increasing counter, so interpreters do not collide.
         */
        public void appendParameter(String parameter, Object value) {
            parameterMap.put(parameter, value);
        }

        public int getStatementLength() {
            return statement.length();
        }

        public String getStatement() {
            return statement.toString();
        }

        public Map<String, Object> getParameters() {
            return Collections.unmodifiableMap(parameterMap);
        }
    }

    private CriteriaForJpa() {
    }

    /**
     * Replaces any interpreter already stored for that class, including the four defaults, and is
     * consulted before the built-in AND, OR and NOT handling.
     */
    public static void registerInterpreter(Class<? extends Rule> clazz, Interpreter<? extends Rule> interpreter) {
        INTERPRETERMAP.put(clazz, interpreter);
    }

    public static Query translate(EntityManager entityManager, Class entityClass, Criteria criteria) {
        return translate(entityManager, null, entityClass, criteria);
    }
    
    /**
     * Null or empty fields selects whole entities, otherwise each name becomes e.name in a comma
     * list; a null criteria gives an unfiltered, unsorted, unpaged query.
     */
    public static Query translate(EntityManager entityManager, String fields[], Class entityClass, Criteria criteria) {

        Rule rule = (criteria == null) ? null : criteria.getRule();
        Limit limit = (criteria == null) ? null : criteria.getLimit();
        Sorter sorter = (criteria == null) ? null : criteria.getSorter();

        final WhereClause whereClause = new WhereClause();
        // Built before the text is assembled because the WHERE keyword is added only when some
        // rule actually wrote a condition.
        boolean clauseAppended = buildWhereClause(whereClause, rule);

        //Build statement
        StringBuilder jpqlBuilder = new StringBuilder();
        jpqlBuilder.append("select ");
        if(fields==null || fields.length==0) {
            jpqlBuilder.append("e");
        }else {
            boolean firstField = true;
            for(String field : fields) {
                if(!firstField) {
                    jpqlBuilder.append(", ");
                }
                jpqlBuilder.append("e.");
                jpqlBuilder.append(checkPropertyPath(field));
                firstField = false;
            }
        }
        jpqlBuilder.append(" from ");
        // The entity is named by the class's simple name, without its package.
        jpqlBuilder.append(entityClass.getSimpleName());
        jpqlBuilder.append(" e");
        // Example: an AndRule of IsNullRule(a) and IsNullRule(b) on class Person gives "select e
        // from Person e WHERE (e.a IS NULL AND e.b IS NULL)".
        if (clauseAppended) {
            jpqlBuilder.append(" WHERE ");
            jpqlBuilder.append(whereClause.getStatement());
        }

        if (sorter != null && !sorter.getSorterEntries().isEmpty()) {
            boolean firstOrderClause = true;
            for (Sorter.SorterEntry entry : sorter.getSorterEntries()) {
                if (firstOrderClause) {
                    jpqlBuilder.append(" ORDER BY ");
                } else {
                    jpqlBuilder.append(", ");
                }
                jpqlBuilder.append("e.");
                jpqlBuilder.append(checkPropertyPath(entry.getPropertyId()));
                // Any direction other than Ascending is written as DESC.
                jpqlBuilder.append(entry.getDirection() == Sorter.Direction.Ascending ? " ASC"
                        : " DESC");
                firstOrderClause = false;
            }
        }

        // Parameters and paging can only be set on the created Query; each bound name matches a
        // :name placeholder an interpreter wrote into the text.
        Query q = entityManager.createQuery(jpqlBuilder.toString());

        //Parameters
        for (Map.Entry<String, Object> paramEntry : whereClause.getParameters().entrySet()) {
            q.setParameter(paramEntry.getKey(), paramEntry.getValue());
        }

        //Limit
        if (limit != null) {
            // offset is the number of rows skipped and count the maximum number of rows returned.
            q.setFirstResult(limit.getOffset());
            q.setMaxResults(limit.getCount());
        }

        return q;
    }

    /**
     * Returns whether the rule appended any text; false means it contributed nothing, and the
     * caller must then add no connector for it.
     */
    private static boolean buildWhereClause(final WhereClause clause, Rule filter) {

        if (filter == null) {
            return false;
        }

        //First check if we have a registered interpreter for the class of the filter.
        final Interpreter interpreter = INTERPRETERMAP.get(filter.getClass());
        if (interpreter != null) {
            return interpreter.interpret(clause, filter);
        }

        // Trace for two children: the start index is 0; the first child writes 11 characters; the
        // second starts at 11 and " AND " is inserted there; with count 2, "(" goes in at 0 and
        // ")" is appended. An empty rule list returns false.
        if (filter instanceof AndRule) {
            int currentRuleStartIndex = clause.getStatementLength();
            int count = 0;
            AndRule af = (AndRule) filter;
            int startIndex;
            boolean statementAppended;
            boolean hasAddedRule = false;
            for (Rule currentRule : af.getRules()) {
                startIndex = clause.getStatementLength();
                statementAppended = buildWhereClause(clause, currentRule);
                if (statementAppended) {
                    if (hasAddedRule) {
                        // Inserted at the child's start, between siblings, so children that wrote
                        // nothing leave no stray AND.
                        clause.insertStatement(startIndex, " AND ");
                    }
                    hasAddedRule = true;
                    count++;
                }

            }

            //If more then one filter, wrapping with parentheses
            if (hasAddedRule && count > 1) {
                clause.insertStatement(currentRuleStartIndex, "(");
                clause.appendStatement(")");
            }
            return hasAddedRule;
        } else if (filter instanceof OrRule) {
            int currentRuleStartIndex = clause.getStatementLength();
            int count = 0;
            OrRule of = (OrRule) filter;
            boolean hasAddedRule = false;
            int startIndex;
            boolean statementAppended;
            for (Rule currentRule : of.getRules()) {
                startIndex = clause.getStatementLength();
                statementAppended = buildWhereClause(clause, currentRule);
                if (statementAppended) {
                    if (hasAddedRule) {
                        clause.insertStatement(startIndex, " OR ");
                    }
                    hasAddedRule = true;
                    count++;
                }
            }
            //If more then one filter, wrapping with parentheses
            if (hasAddedRule && count > 1) {
                clause.insertStatement(currentRuleStartIndex, "(");
                clause.appendStatement(")");
            }

            return hasAddedRule;
        } else if (filter instanceof NotRule) {
            NotRule nf = (NotRule) filter;

            //If this is a IsNullRule, the NOT NULL filter is written directly to optimize the query.
            if (nf.getRuleElement() instanceof IsNullRule) {
                String propId = checkPropertyPath(((IsNullRule) nf.getRuleElement()).getPropertyId());
                clause.appendStatement("e." + propId + " IS NOT NULL");
                return true;
            }

            //Otherwise wrap the inner rule in NOT (...)
            int startIndex = clause.getStatementLength();
            boolean statementAppended = buildWhereClause(clause, nf.getRuleElement());
            if (statementAppended) {
                // Skipped when the inner rule wrote nothing, so a NOT with an empty body never
                // appears.
                clause.insertStatement(startIndex, "NOT (");
                clause.appendStatement(")");
            }

            return statementAppended;
        }

        // Any other rule type without a registered interpreter adds nothing and is left out of the
        // filter.
        return false;
    }

    /**
     * Accepts only Java identifiers joined by single dots, such as "address.city", and returns the
     * path unchanged; the limit -1 on split keeps empty parts, so "a..b" and "a." are rejected.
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
