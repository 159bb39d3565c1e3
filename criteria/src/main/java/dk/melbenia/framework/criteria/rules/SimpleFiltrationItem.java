/*
 * Filtration item backed by a HashMap of property values that setProperty fills. An unset property
 * reads as null, as does one set to null.
 */
package dk.melbenia.framework.criteria.rules;

import dk.melbenia.framework.criteria.Rule;

import java.util.HashMap;
import java.util.Map;

public class SimpleFiltrationItem implements Rule.FiltrationItem {

    private Map<String, Object> propertyMap = new HashMap<String, Object>();
    
    @Override
    public Object getFiltrationProperty(String propertyId) {
        return propertyMap.get(propertyId);
    }

    public void setProperty(String propertyId, Object value) {
        propertyMap.put(propertyId, value);
    }
    
}
