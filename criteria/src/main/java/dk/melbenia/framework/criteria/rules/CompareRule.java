/*
 * Compares the item's property against a fixed value using one CompareType. Equals uses the stored
 * value's equals method. The ordering types call compareValue, which returns the sign of the
 * property compared to the stored value, so GreaterThan passes when the property is larger.
 */
package dk.melbenia.framework.criteria.rules;

public class CompareRule<T> extends AbstractSpecificRule {
    
    public enum CompareType {

        Equals, LessThan, LessOrEqual, GreaterThan, GreaterOrEqual
    }

    private final CompareType compareType;
    private final T value;

    public CompareRule(String propertyId, T value, CompareType compareType) {
        super(propertyId);
        this.value=value;
        this.compareType=compareType;
    }
    
    public T getValue() {
        return value;
    }

    public CompareType getCompareType() {
        return compareType;
    }
    @Override
    public boolean passesRule(FiltrationItem item) {

        Object value = item.getFiltrationProperty(getPropertyId());
        switch (getCompareType()) {
            case Equals:
                // There is no numeric widening here: a stored Long 5 does not equal an Integer 5
                // property, although the ordering types treat the two alike.
                return null == this.value ? null == value : this.value.equals(value);
            case GreaterThan:
                return compareValue(value) > 0;
            case LessThan:
                return compareValue(value) < 0;
            case GreaterOrEqual:
                return compareValue(value) >= 0;
            case LessOrEqual:
                return compareValue(value) <= 0;
            default:
                return false;
        }
    }
    
    
    protected int compareValue(Object value1) {
        
        if (null == value) {
            return null == value1 ? 0 : -1;
        } else if (null == value1) {
            return 1;
        }

        // Comparable is used when the stored value is of the property's class or a subclass;
        // otherwise two Numbers compare as doubles. A property Integer 7 against a stored Long 3
        // gives 7.0 versus 3.0, which is positive, so GreaterThan passes. Any other pairing throws
        // IllegalArgumentException.
        if (value1 instanceof Comparable && value1.getClass().isAssignableFrom(value.getClass())) {
            return ((Comparable) value1).compareTo(value);
        } else if (value instanceof Number && value1 instanceof Number) {
            Double tmp = ((Number) value1).doubleValue();
            return tmp.compareTo(((Number) value).doubleValue());
        } else {
            throw new IllegalArgumentException("Could not compare the arguments: " + value1 +"("+ value1.getClass()+"), " + this.value + "("+value.getClass()+")");
        }
    }
    
}
