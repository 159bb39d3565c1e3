/*
 * Extends Rule with adding, removing and listing child rules.
 */
package dk.melbenia.framework.criteria;

import java.util.List;

public interface RuleCollection extends Rule {

    void addRule(Rule rule);

    void removeRule(Rule rule);

    List<Rule> getRules();
}
