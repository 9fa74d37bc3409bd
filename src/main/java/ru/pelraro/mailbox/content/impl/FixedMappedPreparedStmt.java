package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseForeignCollection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.content.cache.NotificationLockable;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Mapped statement that assigns the known parent object to fields referring to it
 * instead of resolving them again, and locks cache notifications while a row is mapped.
 */
@LogConfig(logTag = "FixedMappedPreparedStmt", logLevel = Level.D)
public class FixedMappedPreparedStmt<T, ID> extends MappedPreparedStmt<T, ID> {
    private static final Log LOG = Log.getLog(FixedMappedPreparedStmt.class);

    private Map<String, Integer> columnPositions = null;
    private Object parent = null;
    private Object parentId = null;

    public FixedMappedPreparedStmt(Dao<T, ID> dao, TableInfo<T, ID> tableInfo, String statement,
            FieldType[] argFieldTypes, FieldType[] resultsFieldTypes,
            ArgumentHolder[] argHolders, Long limit, StatementBuilder.StatementType statementType, boolean cacheStore) {
        super(dao, tableInfo, statement, argFieldTypes, resultsFieldTypes, argHolders, limit, statementType, cacheStore);
    }

    @Override
    public T mapRow(DatabaseResults results) throws SQLException {
        // Column positions are learned while the first row is mapped and reused for later rows of
        // this statement.
        Map<String, Integer> colPosMap = columnPositions;
        if (colPosMap == null) {
            colPosMap = new HashMap<String, Integer>();
        }

        final ObjectCache objectCache = results.getObjectCacheForRetrieve();
        // the id column can be a foreign object
        final Object id = idField.resultToJava(results, colPosMap);
        if (objectCache != null) {
            @SuppressWarnings("unchecked")
            T cachedInstance = objectCache.get(clazz, id);
            if (cachedInstance != null)
            // if it is in the cache then we are done
            {
                return cachedInstance;
            }
        }

        @SuppressWarnings("unchecked")
        final T result = dao.createObjectInstance();

        if (objectCache != null) {
            // Notifications stay locked from here until the object is stored again below or mapping
            // fails, so cache listeners never see a half-filled object.
            lockNotifications(objectCache);
            // put it into the cache before any field is assigned
            objectCache.put(clazz, id, result);
        }

        // assign all of the field values from the result to the object we just created
        boolean foreignCollections = false;
        boolean mapped = false;
        try {
            for (FieldType fieldType : resultsFieldTypes) {
                if (!fieldType.isForeignCollection()) {
                    Object val = fieldType.resultToJava(results, colPosMap);
                    if (val != null) {
                        // A field whose type is the parent's class and whose value equals the parent
                        // id gets the known parent object, which avoids loading the parent again.
                        if (parent != null && fieldType.getField().getType() == parent.getClass()) {
                            if (val.equals(parentId)) {
                                fieldType.assignField(connectionSource, result, parent, true, objectCache);
                                continue;
                            }
                        }
                    }
                    // this will set all non-collections fields
                    fieldType.assignField(connectionSource, result, val, false, objectCache);
                } else {
                    foreignCollections = true;
                }
            }

            // now assign all of the foreign collections which can be a query all on their own
            if (foreignCollections) {
                for (FieldType fieldType : resultsFieldTypes) {
                    if (!fieldType.isForeignCollection()) {
                        continue;
                    }
                    BaseForeignCollection<?, ?> foreignCollection = fieldType.buildForeignCollection(result, id);
                    if (foreignCollection == null) {
                        continue;
                    }
                    fieldType.assignField(connectionSource, result, foreignCollection, false, objectCache);
                }
            }
            mapped = true;
        } finally {
            if (objectCache != null && !mapped) {
                // drop the half-filled object and release the notifications locked above
                objectCache.remove(clazz, id);
                unLockNotifications(objectCache);
            }
        }

        // With a null id the object is not stored again, but the notifications locked above when a
        // cache exists are still released.
        if (objectCache != null && id != null) {
            // assign our object to the cache
            objectCache.remove(clazz, id);
            objectCache.put(clazz, id, result);
            unLockNotifications(objectCache);
            LOG.v("assigned object cached instance " + result);
        } else {
            unLockNotifications(objectCache);
            LOG.v("not updated object");
        }

        if (columnPositions == null) {
            this.columnPositions = colPosMap;
        }

        return result;
    }

    private void lockNotifications(final ObjectCache cache) {
        if (cache instanceof NotificationLockable) {
            ((NotificationLockable) cache).lockNotification();
        }
    }

    private void unLockNotifications(final ObjectCache cache) {
        if (cache instanceof NotificationLockable) {
            ((NotificationLockable) cache).unLockNotification();
        }
    }

    @Override
    public void setParentInformation(Object object, Object id) {
        // Recorded for use in later mapRow calls until it is set again.
        parent = object;
        parentId = id;
    }
}
