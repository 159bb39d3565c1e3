/*
 * Callbacks fired before and after reads, deletes, updates, creations and listings; after-read can
 * carry a null entity, as CollectionRepository does when nothing matches.
 */
package dk.melbenia.framework.repository;

public interface RepositoryListener<BT, IDT> {
    void onBeforeEntityRead(RepositoryEvent.WithId<BT, IDT> w);
    void onEntityRead(RepositoryEvent.WithIdAndEntity<BT, IDT> w);
    void onBeforeEntityDelete(RepositoryEvent.WithId<BT, IDT> w);
    void onEntityDelete(RepositoryEvent.WithId<BT, IDT> w);
    void onBeforeEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w);
    void onEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w);
    void onBeforeEntityCreate(RepositoryEvent.WithEntity<BT, IDT> w);
    void onEntityCreate(RepositoryEvent.WithIdAndEntity<BT, IDT> w);
    void onBeforeList(RepositoryEvent.List<BT, IDT> w);
}
