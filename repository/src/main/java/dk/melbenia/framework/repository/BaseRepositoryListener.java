/*
 * Implements every listener callback as an empty method, so a subclass overrides only the events
 * it cares about and ignores the rest.
 */
package dk.melbenia.framework.repository;

/**
 *
 * @param <BT> Type of Entity / Bean.
 * @param <IDT> Type of id.
 */
public abstract class BaseRepositoryListener<BT, IDT> implements RepositoryListener<BT, IDT> {
    
    
    /**
     * Before creation the event carries only the entity, while the matching after-create callback
     * also receives the id.
     */
    @Override
    public void onBeforeEntityCreate(RepositoryEvent.WithEntity<BT, IDT> w) {
    }

    @Override
    public void onBeforeEntityDelete(RepositoryEvent.WithId<BT, IDT> w) {
    }

    @Override
    public void onBeforeEntityRead(RepositoryEvent.WithId<BT, IDT> w) {
    }

    @Override
    public void onBeforeEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
    }

    @Override
    public void onEntityCreate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
    }

    @Override
    public void onEntityDelete(RepositoryEvent.WithId<BT, IDT> w) {
    }

    @Override
    public void onEntityRead(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
    }

    @Override
    public void onEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
    }

    @Override
    public void onBeforeList(RepositoryEvent.List<BT, IDT> w) {
    }
    
    
}
