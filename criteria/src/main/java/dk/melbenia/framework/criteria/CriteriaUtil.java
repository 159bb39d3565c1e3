/*
 * Applies a Criteria to an in-memory collection of beans. Each element is turned into a
 * SimpleFiltrationItem by reading its public getters through reflection. The rule then filters
 * those items, the sorter orders them and the limit cuts out a window. A map from each item back
 * to its element returns the original objects in the final order, so rules and sorters see only
 * the properties that buildItemFromBean extracts.
 */
package dk.melbenia.framework.criteria;

import dk.melbenia.framework.criteria.Rule.FiltrationItem;
import dk.melbenia.framework.criteria.rules.SimpleFiltrationItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CriteriaUtil {
    
    private static final Pattern BEANPATTERN_GET = Pattern.compile("get[A-Z][a-zA-Z0-9]*");
    private static final Pattern BEANPATTERN_IS = Pattern.compile("is[A-Z][a-zA-Z0-9]*");
    private static final Logger LOG = LoggerFactory.getLogger(CriteriaUtil.class);
    
    /**
     * Reads every public, no-argument, non-void method named get or is followed by an uppercase
     * letter, including inherited ones such as getClass, which yields a class property. Unlike
     * BeanFiltrationItem, it does not read has-prefixed methods. The prefix is cut off and the
     * next letter lowercased, so getFirstName becomes firstName and isActive becomes active. A
     * getter that throws is logged and its property is left unset, so rules read it as null.
     */
    public static FiltrationItem buildItemFromBean(Object object) {
        
        SimpleFiltrationItem item = new SimpleFiltrationItem();
        
        Method[] methods = object.getClass().getMethods();
        for(Method method : methods) {
            boolean prefixedWithGet = BEANPATTERN_GET.matcher(method.getName()).matches();
            boolean prefixedWithIs = BEANPATTERN_IS.matcher(method.getName()).matches();
            
            if(method.getParameterTypes().length == 0 && method.getReturnType() != void.class &&
                (prefixedWithGet || prefixedWithIs )) {
                try {
                    Object returnVal = method.invoke(object);
                    int cutIndex = prefixedWithIs ? 2 : 3;
                    String propertyName = method.getName().substring(cutIndex, cutIndex+1).toLowerCase() + method.getName().substring(cutIndex+1);
                    item.setProperty(propertyName, returnVal);
                } catch (Exception ex) {
                    LOG.error("Error while building filtrationitem from bean.", ex);
                }
            }
        }
        return item;
    }
    
    public static <T> List<T> filterCollection(Collection<T> c, Rule rule) {
        return filterCollection(c, new Criteria(rule));
    }
    
    public static <T> List<T> filterCollection(Collection<T> c, Criteria criteria) {
        
        // A null criteria becomes an empty one, so every element comes back in input order.
        criteria = criteria == null ? new Criteria() : criteria;
        // Keys compare by identity because SimpleFiltrationItem does not override equals or
        // hashCode, so elements with equal properties still map to their own objects.
        Map<FiltrationItem, T> map = new HashMap<FiltrationItem, T>();
        List<FiltrationItem> intermediates = new ArrayList<FiltrationItem>();
        for(T element : c) {
            FiltrationItem fi = buildItemFromBean(element);
            if(criteria.getRule() != null && !criteria.getRule().passesRule(fi)) {
                //Filter stops it
                continue;
            }
            intermediates.add(fi);
            map.put(fi, element);
        }
        
        if(criteria.getSorter() != null) {
            // Collections.sort is stable, so elements the sorter rates equal keep their input
            // order.
            Collections.sort(intermediates, new Sorter.Comparator(criteria.getSorter()));
        }
        
        List<T> result = new ArrayList<T>();
        int count = 0;
        // With offset 2 and count 3 over ten items, positions 0 and 1 are skipped, positions 2 to
        // 4 are added, and at position 5 the method returns three elements.
        for(FiltrationItem item : intermediates) {
            if(criteria.getLimit() != null) {
                if(count < criteria.getLimit().getOffset()) {
                    count++;
                    continue;
                } else if(count >= criteria.getLimit().getOffset() + criteria.getLimit().getCount()) {
                    return result;
                }
            }
            
            result.add(map.get(item));
            count++;
        }
        
        return result;
    }

}
