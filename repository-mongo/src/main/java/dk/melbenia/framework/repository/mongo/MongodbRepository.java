/*
 * Stores and loads entities of one class in MongoDB through Spring's MongoOperations, and wraps
 * each read, list, create, update and delete in the before and after event hooks inherited from
 * BaseRepository. Every id lookup goes through getIdField, which finds a field named "_id" by
 * walking up from clazz, and resolveId reads that field from an entity. findAll with an id list
 * builds an OR of equality rules and hands it to findAll with Criteria, which translates the
 * criteria into a Mongo Query.
 */
package dk.melbenia.framework.repository.mongo;

import dk.melbenia.framework.criteria.Criteria;
import dk.melbenia.framework.criteria.Rules;
import dk.melbenia.framework.criteria.mongo.CriteriaForMongoDb;
import dk.melbenia.framework.criteria.rules.OrRule;
import dk.melbenia.framework.repository.BaseRepository;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Query;

public class MongodbRepository<BEANTYPE, IDTYPE> extends BaseRepository<BEANTYPE, IDTYPE> {
    
    private static final Logger LOG = LoggerFactory.getLogger(MongodbRepository.class);
    private final Class<BEANTYPE> clazz;
    private MongoOperations mongoOperations;

    public MongodbRepository(MongoOperations mongoOperations, Class<BEANTYPE> clazz) {
        this.mongoOperations = mongoOperations;
        this.clazz = clazz;
        // The null check comes after the assignments, but it still stops construction, since
        // getIdField needs clazz to start its walk.
        if(clazz == null) throw new NullPointerException("Class was null");
    }

    @Override
    public IDTYPE getIdFromEntity(BEANTYPE entity) {
        return resolveId(entity);
    }

    @Override
    public BEANTYPE findOne(IDTYPE id) {
        fireOnBeforeRead(id);
        BEANTYPE entity = mongoOperations.findById(id, clazz);
        fireOnRead(id, entity);
        return entity;
    }

    @Override
    public List<IDTYPE> findAllIds(Criteria criteria) {
        fireOnBeforeList(criteria);
        // Passes the id property name as the field list, so the query only needs to supply what
        // resolveId reads.
        Query q = CriteriaForMongoDb.translate(new String[]{this.getIdProperty()}, clazz, criteria);
        List<BEANTYPE> entities = mongoOperations.find(q, clazz);

        List<IDTYPE> idlist = new ArrayList<IDTYPE>();

        for (BEANTYPE entity : entities) {
            // An entity whose id cannot be read adds null here rather than failing the whole list.
            idlist.add(resolveId(entity));
        }
        return idlist;
    }

    @Override
    public List<BEANTYPE> findAll(List<IDTYPE> ids) {
        // No ids match nothing. An empty OrRule would add no condition and so match everything.
        if (ids.isEmpty()) {
            return new ArrayList<BEANTYPE>();
        }
        OrRule rule = new OrRule();
        String idProp = getIdProperty();
        for (IDTYPE id : ids){
            rule.addRule(Rules.equals(idProp, id));
        }
        return findAll(new Criteria(rule));
    }

    @Override
    public List<BEANTYPE> findAll(Criteria criteria) {
        fireOnBeforeList(criteria);
        Query q = CriteriaForMongoDb.translate(clazz, criteria);
        return mongoOperations.find(q, clazz);
    }

    @Override
    public BEANTYPE save(BEANTYPE entity) {
        // A null id selects the create path; otherwise the entity is treated as an update of that
        // id.
        IDTYPE id = resolveId(entity);
        if(id == null) {
            fireOnBeforeCreate(entity);
            mongoOperations.save(entity);
            // The id is read again after saving because MongoOperations.save may assign an id to a
            // new entity.
            fireOnCreate(resolveId(entity), entity);
            return entity;
        } else {
            fireOnBeforeUpdate(id, entity);
            mongoOperations.save(entity);
            fireOnUpdate(id, entity);
            return entity;
        }
        
    }

    @Override
    public void delete(BEANTYPE entity) {
        deleteById(resolveId(entity));
    }

    @Override
    public void deleteById(IDTYPE id) {
        fireOnBeforeDelete(id);
        // Matches on "_id" directly, the same field name getIdField looks for.
        mongoOperations.remove(new Query(org.springframework.data.mongodb.core.query.Criteria.where("_id").is(id)),clazz);
        fireOnDelete(id);
    }

    private String getIdProperty() {
        Field field = getIdField();
        if (field != null) {
            return field.getName();
        }

        return null;
    }

    /**
     * Reads the "_id" field reflectively, private or not. Any failure, such as a missing field, is
     * logged and yields null instead of an exception.
     */
    private IDTYPE resolveId(BEANTYPE entity) {
        try {
            Field field = getIdField();
            // If getIdField returned null, this throws, and the catch below turns that into a
            // logged null.
            field.setAccessible(true);
            return (IDTYPE) field.get(entity);
        } catch (Exception ex) {
            LOG.warn("Unable to retrieve id for entity.", ex);
        }


        return null;
    }

    // Entities are expected to declare their id in a field named "_id", in clazz or a superclass.
    private Field getIdField() {
        Class currentClass = clazz;
        // The walk stops before Object. For example, if A extends B and only B declares "_id", A's
        // lookup throws, the loop moves on to B, and B's field is returned.
        while (currentClass.getSuperclass() != null) {
            try {
                return currentClass.getDeclaredField("_id");
            } catch (Exception ex) {
                currentClass = currentClass.getSuperclass();
            }
        }
        LOG.warn("Unable to retrieve id for entity.");
        return null;
    }
}
