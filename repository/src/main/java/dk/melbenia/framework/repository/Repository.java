package dk.melbenia.framework.repository;

import dk.melbenia.framework.criteria.Criteria;

import java.util.List;

/**
 * Generic store keyed by IdType. BaseRepository builds the id-list, varargs and entity-list
 * variants of findAll and deleteAll on findOne, findAll(Criteria), delete and deleteById.
 */
public interface Repository<BeanType, IdType> {

    BeanType findOne(IdType id);
    
    BeanType findFirst(Criteria criteria);

    BeanType save(BeanType bean);

    List<BeanType> findAll();
    
    List<BeanType> findAll(Criteria criteria);
    
    List<BeanType> findAll(IdType... ids);
    
    List<BeanType> findAll(List<IdType> ids);
    
    List<IdType> findAllIds();
    
    List<IdType> findAllIds(Criteria criteria);
    
    void deleteById(IdType id);
    
    void deleteAllById(List<IdType> ids);
    
    void deleteAllById(IdType... ids);

    void delete(BeanType bean);
    
    void deleteAll(List<BeanType> entities);
    
    void deleteAll(BeanType... entities);
    
    /**
     * Gets the id of the supplied entity.
     * @param entity entity to get id for.
     * @return The id of the entity.
     */
    IdType getIdFromEntity(BeanType entity);
}
