/*
 * Supplies the shared half of a repository: the convenience lookups and bulk deletes are built
 * from the primitives findOne, findAll(Criteria), findAllIds(Criteria), delete and deleteById that
 * a subclass implements, and a listener registry backs the notifications. A subclass calls the
 * protected fire methods around its own operations. Each fire method builds one event and hands it
 * in turn to a snapshot of the listeners still reachable. The listener list is the only state here
 * and is guarded by locking on itself.
 */
package dk.melbenia.framework.repository;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Limit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * @param <BT> Type of Entity / Bean.
 * @param <IDT> Type of id.
 */
public abstract class BaseRepository<BT, IDT> implements Repository<BT, IDT>, RepositoryNotifier{


    /**
     * Listeners are held weakly, so one that nothing else references strongly can be collected and
     * silently stop getting events; duplicates are allowed and each copy is notified.
     */
    private final List<WeakReference<RepositoryListener>> listeners = new ArrayList<WeakReference<RepositoryListener>>();
    
    
    @Override
    public void addListener(RepositoryListener listener) {
        WeakReference<RepositoryListener> refListener = new WeakReference<RepositoryListener>(listener);
        synchronized (listeners) {
            listeners.add(refListener);
        }
    }

    @Override
    public void removeListener(RepositoryListener listener) {
        synchronized (listeners) {
            Iterator<WeakReference<RepositoryListener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<RepositoryListener> refListener = it.next();
                // Compares by identity, not equals, and removes only the first match, so a
                // listener added twice stays registered once.
                if (refListener.get() == listener) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Prunes references whose listener has been collected and returns a read-only copy; firing
     * iterates that copy outside the lock, so a callback may add or remove listeners without
     * disturbing the loop.
     */
    protected List<RepositoryListener> getListeners() {
        List<RepositoryListener> list = new ArrayList<RepositoryListener>();
        synchronized (listeners) {
            Iterator<WeakReference<RepositoryListener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<RepositoryListener> refListener = it.next();
                if (refListener.get() == null) {
                    it.remove();
                    continue;
                }
                list.add(refListener.get());
            }
        }
        return Collections.unmodifiableList(list);
    }
    
    protected void fireOnRead(IDT id, BT entity) {
        // The same event instance goes to every listener, and an exception from one skips the
        // remaining listeners and reaches the caller.
        RepositoryEvent.WithIdAndEntity e = createEventWithIdAndEntity(id, entity);
        for (RepositoryListener listener:getListeners()) {
            listener.onEntityRead(e);
        }
    }
    
    protected void fireOnBeforeRead(IDT id) {
        RepositoryEvent.WithId e = createEventWithId(id);
        for (RepositoryListener listener:getListeners()) {
            listener.onBeforeEntityRead(e);
        }
    }
    
    protected void fireOnBeforeCreate(BT entity) {
        RepositoryEvent.WithEntity e = createEventWithEntity(entity);
        for (RepositoryListener listener:getListeners()) {
            listener.onBeforeEntityCreate(e);
        }
    }
    
    protected void fireOnBeforeUpdate(IDT id, BT entity) {
        RepositoryEvent.WithIdAndEntity e = createEventWithIdAndEntity(id, entity);
        for (RepositoryListener listener:getListeners()) {
            listener.onBeforeEntityUpdate(e);
        }
    }
    
    protected void fireOnBeforeDelete(IDT id) {
        RepositoryEvent.WithId e = createEventWithId(id);
        for (RepositoryListener listener:getListeners()) {
            listener.onBeforeEntityDelete(e);
        }
    }
    
    
    protected void fireOnCreate(IDT id, BT entity) {
        RepositoryEvent.WithIdAndEntity e = createEventWithIdAndEntity(id, entity);
        for (RepositoryListener listener:getListeners()) {
            listener.onEntityCreate(e);
        }
    }
    
    protected void fireOnUpdate(IDT id, BT entity) {
        RepositoryEvent.WithIdAndEntity e = createEventWithIdAndEntity(id, entity);
        for (RepositoryListener listener:getListeners()) {
            listener.onEntityUpdate(e);
        }
    }
    
    protected void fireOnDelete(IDT id) {
        RepositoryEvent.WithId e = createEventWithId(id);
        for (RepositoryListener listener:getListeners()) {
            listener.onEntityDelete(e);
        }
    }
    
    protected void fireOnBeforeList(Criteria criteria) {
        // Built directly rather than through a factory method; criteria may be null, as findAll()
        // and findAllIds() pass it through.
        RepositoryEvent.List e = new RepositoryEvent.List(this, criteria);
        for (RepositoryListener listener:getListeners()) {
            listener.onBeforeList(e);
        }
    }
    
    @Override
    public BT findFirst(Criteria criteria) {
        // A null criteria becomes a default Criteria; rule and sorter are kept while the limit is
        // rewritten to one entry from the caller's offset, or 0 without a limit, so offset 10
        // becomes Limit(10, 1), and the first element of the result, or null when empty, is
        // returned.
        criteria = (criteria == null) ? new Criteria() : criteria;
        Limit limit = (criteria.getLimit() == null) ? new Limit(0,1) : new Limit(criteria.getLimit().getOffset(), 1);
        criteria = new Criteria(criteria.getRule(), criteria.getSorter(), limit);
        List<BT> result = findAll(criteria);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * <p>Searches the repository for entities matching the given id.</p>
     * @param ids vararg of all ids that should be searched for. 
     * @return A list of all entities matching. 
     */
    @Override
    public List<BT> findAll(IDT... ids) {
        return findAll(Arrays.asList(ids));
    }

    /**
     * <p>Searches the repository for entities matching the given id.</p>
     * @param ids List of all ids that should be searched for. 
     * @return A list of all entities matching. 
     */
    @Override
    public List<BT> findAll(List<IDT> ids) {
        // One findOne per id in the given order, each firing its own read events, so the list
        // always has as many entries as ids, duplicates repeat, and an id not found adds whatever
        // findOne returns, possibly null.
        List<BT> beans = new ArrayList<BT>();
        for (IDT id : ids) {
            beans.add(findOne(id));
        }

        return beans;
    }

    @Override
    public List<BT> findAll() {
        // The cast picks the Criteria overload, since a bare null would also fit findAll(List) and
        // the varargs form.
        return findAll((Criteria) null);
    }

    @Override
    public List<IDT> findAllIds() {
        return findAllIds(null);
    }

    @Override
    public void deleteAll(List<BT> beans) {
        // Each delete runs on its own, so a failure stops the loop with earlier deletions already
        // done.
        for (BT bean : beans) {
            delete(bean);
        }
    }

    @Override
    public void deleteAll(BT... beans) {
        for (BT bean : beans) {
            delete(bean);
        }
    }

    @Override
    public void deleteAllById(List<IDT> ids) {
        for (IDT id : ids) {
            deleteById(id);
        }
    }

    @Override
    public void deleteAllById(IDT... ids) {
        for (IDT id : ids) {
            deleteById(id);
        }
    }
    
    protected RepositoryEvent createEvent() {
        return new RepositoryEvent<BT, IDT>(this);
    }
    
    /**
     * Every fire method except fireOnBeforeList gets its event from these factories, so a subclass
     * can override them to supply event subclasses.
     */
    protected RepositoryEvent.WithId<BT, IDT> createEventWithId(IDT id) {
        return new RepositoryEvent.WithId<BT, IDT>(this, id);
    }
    
    protected RepositoryEvent.WithEntity<BT, IDT> createEventWithEntity(BT entity) {
        return new RepositoryEvent.WithEntity<BT, IDT>(this, entity);
    }
    
    protected RepositoryEvent.WithIdAndEntity<BT, IDT> createEventWithIdAndEntity(IDT id, BT entity) {
        return new RepositoryEvent.WithIdAndEntity<BT, IDT>(this, id, entity);
    }
}
