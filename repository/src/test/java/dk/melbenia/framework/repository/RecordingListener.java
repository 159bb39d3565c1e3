/*
 * Turns repository callbacks into short strings appended in arrival order to one public list. A
 * test can then assert the exact sequence of before and after hooks for create, update, read,
 * delete and list.
 */
package dk.melbenia.framework.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each event as a line of its name and, where the event has one, its id. Shared with the
 * JPA and MongoDB repository tests.
 */
public class RecordingListener<BT, IDT> extends BaseRepositoryListener<BT, IDT> {

    /**
     * Entries appear in the order the callbacks fire. The list is a plain, unsynchronized
     * ArrayList, so it suits single-threaded tests.
     */
    public final List<String> seen = new ArrayList<String>();

    @Override
    public void onBeforeEntityCreate(RepositoryEvent.WithEntity<BT, IDT> w) {
        // No id is logged, because the pre-create event is the entity-only kind.
        seen.add("beforeCreate");
    }

    @Override
    public void onEntityCreate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
        seen.add("create " + w.getEntityId());
    }

    @Override
    public void onBeforeEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
        seen.add("beforeUpdate " + w.getEntityId());
    }

    @Override
    public void onEntityUpdate(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
        seen.add("update " + w.getEntityId());
    }

    @Override
    public void onBeforeEntityRead(RepositoryEvent.WithId<BT, IDT> w) {
        seen.add("beforeRead " + w.getEntityId());
    }

    @Override
    public void onEntityRead(RepositoryEvent.WithIdAndEntity<BT, IDT> w) {
        // A read that found nothing is marked; for example, missing id 7 records "read 7 none".
        // This lets tests tell a miss from a hit.
        seen.add("read " + w.getEntityId() + (w.getEntity() == null ? " none" : ""));
    }

    @Override
    public void onBeforeEntityDelete(RepositoryEvent.WithId<BT, IDT> w) {
        seen.add("beforeDelete " + w.getEntityId());
    }

    @Override
    public void onEntityDelete(RepositoryEvent.WithId<BT, IDT> w) {
        seen.add("delete " + w.getEntityId());
    }

    @Override
    public void onBeforeList(RepositoryEvent.List<BT, IDT> w) {
        // Only the event name is recorded; nothing from the list event itself.
        seen.add("list");
    }
}
