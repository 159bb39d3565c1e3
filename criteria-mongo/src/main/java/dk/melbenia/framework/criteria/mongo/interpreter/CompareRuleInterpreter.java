/*
 * Writes one field comparison into the given Criteria. It opens the rule's property id as a key on
 * that Criteria and attaches the operator that matches the compare type.
 */
package dk.melbenia.framework.criteria.mongo.interpreter;

import dk.melbenia.framework.criteria.rules.CompareRule;

import org.springframework.data.mongodb.core.query.Criteria;

public class CompareRuleInterpreter implements Interpreter<CompareRule> {

    public boolean interpret(Criteria clause, CompareRule filter) {
        
        // and() registers the key on clause itself and returns the Criteria for that key; the
        // operator call below sets its condition.
        Criteria c = clause.and(filter.getPropertyId());
        switch(filter.getCompareType()) {
            case Equals:{  c.is(filter.getValue()); break; }
            case GreaterOrEqual:{  c.gte(filter.getValue()); break; }
            case GreaterThan:{  c.gt(filter.getValue()); break; }
            case LessOrEqual:{  c.lte(filter.getValue()); break; }
            case LessThan: { c.lt(filter.getValue());   break; }
        }
        
        // Always returns true, so the caller keeps this clause.
        return true;
    }
    
}
