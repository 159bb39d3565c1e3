package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;
import dk.melbenia.framework.criteria.RuleCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds the child rules of And and Or. The rules are copied into a list of its own, so children
 * can still be added or removed after construction.
 */
public abstract class AbstractRuleCollection implements RuleCollection {

    private final List<Rule> rules;

    public AbstractRuleCollection() {
        this.rules = new ArrayList<Rule>();
    }

    public AbstractRuleCollection(Rule... rules) {
        this(Arrays.asList(rules));
    }

    public AbstractRuleCollection(Collection<Rule> rules) {
        this.rules = new ArrayList<Rule>(rules);
    }

    @Override
    public void addRule(Rule rule) {
        rules.add(rule);
    }

    @Override
    public void removeRule(Rule rule) {
        rules.remove(rule);
    }

    @Override
    public List<Rule> getRules() {
        return rules;
    }
}
