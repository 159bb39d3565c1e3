/*
 * Translates a framework Criteria, made of a rule tree, an optional limit and an optional sorter,
 * into a Spring Data MongoDB Query. translate adds a field projection first, then a root Criteria
 * filled by the recursive buildCriteria, then sort and skip/limit. buildCriteria first looks in a
 * static interpreter map keyed by rule class, then handles And, Or and Not rules by building each
 * child into its own Criteria and combining only the children that reported content. The boolean
 * it returns lets callers drop empty branches instead of emitting empty operators.
 */
package dk.melbenia.framework.criteria.mongo;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;
import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.Sorter;
import dk.melbenia.framework.criteria.mongo.interpreter.CompareRuleInterpreter;
import dk.melbenia.framework.criteria.mongo.interpreter.Interpreter;
import dk.melbenia.framework.criteria.rules.AndRule;
import dk.melbenia.framework.criteria.rules.CompareRule;
import dk.melbenia.framework.criteria.rules.NotRule;
import dk.melbenia.framework.criteria.rules.OrRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Order;
import org.springframework.data.mongodb.core.query.Query;

public class CriteriaForMongoDb  {
    /**
     * Holds interpreters for leaf rule types and is filled once in the static block; composite
     * rules are not registered and fall through to the instanceof branches in buildCriteria.
     */
    private static final Map<Class<? extends Rule>, Interpreter<? extends Rule>> interpreterMap;
    
    static {
        interpreterMap = new HashMap<Class<? extends Rule>, Interpreter<? extends Rule>>();
        interpreterMap.put(CompareRule.class, new CompareRuleInterpreter());
    }  
    
    /**
     * Overload with no projection, so every field of matching documents is returned.
     */
    public static Query translate(Class entityClass, Criteria criteria) {
        return translate(null, entityClass, criteria);
    }

    /**
     * A null criteria leaves rule, limit and sorter null, which yields a Query with an empty root
     * criteria and no sort or paging.
     */
    public static Query translate(String[] fields, Class entityClass, Criteria criteria) {
        Rule rule = criteria == null ? null : criteria.getRule();
        Limit limit = criteria == null ? null : criteria.getLimit();
        Sorter sorter = criteria == null ? null : criteria.getSorter();
        
        Query q = new Query();
        
        // A null fields array means no projection; each listed name is added as an included field.
        if(fields != null) {
            for(String field : fields) {
                q.fields().include(field);
            }
        }
        
        org.springframework.data.mongodb.core.query.Criteria c = new org.springframework.data.mongodb.core.query.Criteria();
        // The result is ignored: if nothing was written, the empty Criteria is still added and
        // matches all documents.
        buildCriteria(c, rule);
        q.addCriteria(c);
        
        // An empty entry list is treated like no sorter, and more than one entry is rejected.
        if(sorter!= null && !sorter.getSorterEntries().isEmpty()) {
            if(sorter.getSorterEntries().size() > 1) {
                throw new IllegalArgumentException("One a single sorter element is supported by this translator.");
            }
            
            Sorter.SorterEntry entry = sorter.getSorterEntries().get(0);
            // Any direction other than Ascending maps to descending order.
            q.sort().on(entry.getPropertyId(), entry.getDirection() == Sorter.Direction.Ascending ? Order.ASCENDING : Order.DESCENDING);
        }
        
        // For example, offset 20 and count 10 skip twenty documents and return at most the next
        // ten in sort order.
        if(limit != null) {
            q.skip(limit.getOffset());
            q.limit(limit.getCount());
        }
        
        return q;
    }
     
    /**
     * Returns true only when something was written into clause; a null filter or an unrecognised
     * rule type returns false and leaves clause untouched.
     */
    private static boolean buildCriteria(org.springframework.data.mongodb.core.query.Criteria clause, Rule filter) {
        if(filter == null) {
            return false;
        }
        
        // The lookup uses the exact runtime class, so a subclass of a registered type is not found
        // here.
        Interpreter interpreter = interpreterMap.get(filter.getClass());
        if(interpreter != null) {
            return interpreter.interpret(clause, filter);
        }
        
        if(filter instanceof AndRule) {
            AndRule andRule = (AndRule) filter;
            List<org.springframework.data.mongodb.core.query.Criteria> criterias = new ArrayList<org.springframework.data.mongodb.core.query.Criteria>();
            boolean hasAddedRule = false;
            // Each child gets a fresh Criteria so its keys cannot clash with its siblings' keys;
            // for example, an And of a null rule and a compare rule yields an $and with one
            // element.
            for(Rule currentRule : andRule.getRules()) {
                org.springframework.data.mongodb.core.query.Criteria c = new org.springframework.data.mongodb.core.query.Criteria();
                boolean statementAppended = buildCriteria(c, currentRule);
                if(statementAppended) {
                    criterias.add(c);
                    hasAddedRule = true;
                }
            }
            // When no child wrote anything, no $and is added and false propagates, so the empty
            // And vanishes from its parent.
            if(hasAddedRule) {
                clause.andOperator(criterias.toArray(new org.springframework.data.mongodb.core.query.Criteria[0]));
            }
            return hasAddedRule;
        }
        
        if(filter instanceof OrRule) {
            OrRule orRule = (OrRule) filter;
            List<org.springframework.data.mongodb.core.query.Criteria> criterias = new ArrayList<org.springframework.data.mongodb.core.query.Criteria>();
            boolean hasAddedRule = false;
            for(Rule currentRule : orRule.getRules()) {
                org.springframework.data.mongodb.core.query.Criteria c = new org.springframework.data.mongodb.core.query.Criteria();
                boolean statementAppended = buildCriteria(c, currentRule);
                if(statementAppended) {
                    criterias.add(c);
                    hasAddedRule = true;
                }
            }
            // Filtered like the And case, so an Or whose children wrote nothing adds no $or at
            // all.
            if(hasAddedRule) {
                clause.orOperator(criterias.toArray(new org.springframework.data.mongodb.core.query.Criteria[0]));
            }
            return hasAddedRule;
        }
        
        if(filter instanceof NotRule) {
            NotRule notRule = (NotRule) filter;
            // The inner rule builds into its own criteria; a $nor of that one clause negates it.
            org.springframework.data.mongodb.core.query.Criteria c = new org.springframework.data.mongodb.core.query.Criteria();
            boolean statementAppended = buildCriteria(c, notRule.getRuleElement());
            if(statementAppended) {
                clause.norOperator(c);
            }
            // A Not around a rule that wrote nothing adds no $nor and reports false.
            return statementAppended;
        }
        
        return false;
    }
}
