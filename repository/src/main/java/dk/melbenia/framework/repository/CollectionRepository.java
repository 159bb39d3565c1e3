package dk.melbenia.framework.repository;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.CriteriaUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Simple repository. Will hold all entities in memory.
 *
 * @param <BEANTYPE> Type of Entity / Bean.
 */
public class CollectionRepository<BEANTYPE> extends BaseRepository<BEANTYPE, String> {

    /**
     * Must return the same id for the same bean on every call. Lookups, updates and deletes find
     * beans by comparing these ids with equals.
     */
    public interface IdResolver<BEANTYPE> {

        String getIdForBean(BEANTYPE bean);
    }

    private static class DefaultIdResolver<BEANTYPE> implements IdResolver<BEANTYPE> {

        /**
         * Ids are random UUIDs handed out on first request and keyed by the bean's equals and
         * hashCode. Equal beans therefore share an id, and a bean whose hashCode changes gets a
         * new one. The beans list keeps stored beans reachable, so their entries stay in this map.
         */
        private final WeakHashMap<BEANTYPE, String> idmap = new WeakHashMap<BEANTYPE, String>();

        @Override
        public String getIdForBean(BEANTYPE bean) {
            String id = idmap.get(bean);
            if (id == null) {
                id = UUID.randomUUID().toString();
                idmap.put(bean, id);
            }
            return id;
        }
    }
    private final List<BEANTYPE> beans;
    private final IdResolver<BEANTYPE> idResolver;

    public CollectionRepository() {
        this(null, new DefaultIdResolver<BEANTYPE>());
    }

    public CollectionRepository(IdResolver<BEANTYPE> idResolver) {
        this(null, idResolver);
    }

    public CollectionRepository(List<BEANTYPE> beans) {
        this(beans, new DefaultIdResolver<BEANTYPE>());
    }

    public CollectionRepository(List<BEANTYPE> beans, IdResolver<BEANTYPE> idResolver) {
        // A supplied list is used as the store itself. Outside changes to it show up here, and
        // getBeans returns the same list.
        this.beans = beans == null ? new ArrayList() : beans;
        this.idResolver = idResolver;
    }

    public List<BEANTYPE> getBeans() {
        return beans;
    }

    @Override
    public String getIdFromEntity(BEANTYPE entity) {
        return idResolver.getIdForBean(entity);
    }

    @Override
    public BEANTYPE save(BEANTYPE bean) {
        // contains uses equals, so a bean equal to a stored one counts as an update and replaces
        // the stored instance. The id is only obtained after the add, so the before-create event
        // carries no id.
        if (!beans.contains(bean)) {
            fireOnBeforeCreate(bean);
            beans.add(bean);
            String id = idResolver.getIdForBean(bean);
            fireOnCreate(id, bean);
            
        } else {
            String id = idResolver.getIdForBean(bean);
            fireOnBeforeUpdate(id, bean);
            // The bean takes the place of the stored one it equals, so a changed copy is kept.
            beans.set(beans.indexOf(bean), bean);
            if (idResolver instanceof DefaultIdResolver) {
                // Its map holds keys weakly: key the id on the bean now stored, not the replaced
                // one, or the id would be lost once that is collected.
                ((DefaultIdResolver<BEANTYPE>) idResolver).idmap.remove(bean);
                ((DefaultIdResolver<BEANTYPE>) idResolver).idmap.put(bean, id);
            }
            fireOnUpdate(id, bean);
        }
        return bean;
    }

    @Override
    public void delete(BEANTYPE bean) {
        deleteById(idResolver.getIdForBean(bean));
    }

    @Override
    public void deleteById(String id) {
        // Both delete events fire whether or not a bean matched. Only the first match is removed,
        // and a null id throws here.
        fireOnBeforeDelete(id);
        Iterator<BEANTYPE> it = beans.iterator();
        while (it.hasNext()) {
            BEANTYPE b = it.next();
            if (id.equals(idResolver.getIdForBean(b))) {
                it.remove();
                break;
            }
        }
        fireOnDelete(id);
    }

    @Override
    public BEANTYPE findOne(String id) {
        fireOnBeforeRead(id);
        for (BEANTYPE current : beans) {
            String currentId = idResolver.getIdForBean(current);
            if (id.equals(currentId)) {
                fireOnRead(id, current);
                return current;
            }
        }
        
        // A miss still fires onEntityRead, with a null entity.
        fireOnRead(id, null);
        return null;
    }

    @Override
    public List<BEANTYPE> findAll(Criteria criteria) {
        // Each id goes back through findOne, which rescans the list and fires read events per
        // bean. With n beans and n matches this is about n² id lookups.
        List<String> idlist = findAllIds(criteria);
        List<BEANTYPE> beanlist = new ArrayList<BEANTYPE>();
        for (String id : idlist) {
            beanlist.add(findOne(id));
        }
        return beanlist;
    }

    @Override
    public List<String> findAllIds(Criteria criteria) {
        // Fires before the list is filtered, and with the criteria exactly as passed, possibly
        // null.
        fireOnBeforeList(criteria);
        
        List<BEANTYPE> list = CriteriaUtil.filterCollection(beans, criteria);
        List<String> idlist = new ArrayList<String>();
        for (BEANTYPE e : list) {
            String id = idResolver.getIdForBean(e);
            idlist.add(id);
        }
        return idlist;
    }
}
