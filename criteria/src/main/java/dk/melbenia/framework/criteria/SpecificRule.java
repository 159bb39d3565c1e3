/*
 * A rule that tests a single named property of each item.
 */
package dk.melbenia.framework.criteria;

public interface SpecificRule extends Rule {
    String getPropertyId();
}
