/*
 * Events passed to repository listeners, each carrying the repository that fired it. The nested
 * subclasses add what a given notification needs: an id, an entity, both, or the criteria of a
 * listing. All fields are final and set in the constructor.
 */
package dk.melbenia.framework.repository;

import dk.melbenia.framework.criteria.Criteria;

public class RepositoryEvent<BT, IDT> {
    private final Repository<BT, IDT> repository;

    public RepositoryEvent(Repository<BT, IDT> crud) {
        this.repository = crud;
    }

    public Repository<BT, IDT> getRepository() {
        return repository;
    }
    
    public static class WithId<BT, IDT> extends RepositoryEvent<BT, IDT> {
        private final IDT id;

        public WithId(Repository<BT, IDT> crud, IDT id) {
            super(crud);
            this.id = id;
        }
        
        public IDT getEntityId() {
            return id;
        }
    }
    
    public static class WithEntity<BT, IDT> extends RepositoryEvent<BT, IDT> {
        private final BT bean;

        public WithEntity(Repository<BT, IDT> crud, BT bean) {
            super(crud);
            this.bean = bean;
        }
        
        public BT getEntity() {
            return bean;
        }
    }
    
    /**
     * Extends WithId so it can be handled wherever an id event is expected, and repeats getEntity
     * because it cannot also extend WithEntity.
     */
    public static class WithIdAndEntity<BT, IDT> extends WithId<BT, IDT> {
        private final BT bean;

        public WithIdAndEntity(Repository<BT, IDT> crud, IDT id, BT bean) {
            super(crud, id);
            this.bean = bean;
        }
        
        public BT getEntity() {
            return bean;
        }
    }
    
    /**
     * Named List, so code that also uses java.util.List must qualify one of them.
     */
    public static class List<BT, IDT> extends RepositoryEvent<BT, IDT> {
        private final Criteria criteria;

        public List(Repository<BT, IDT> crud, Criteria criteria) {
            super(crud);
            this.criteria = criteria;
        }
        
        public Criteria getCriteria() {
            return criteria;
        }
    }
}
