package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * Stand-in for the persistence framework's database access (com.adventnet.persistence.DataAccess):
 * an in-memory store of rows per table, for this process only and outside any transaction.
 * get applies the query's joins (as inner joins) and its and-ed equal criteria; update(UpdateQuery)
 * sets the update columns, operations such as ADD included, in the matching rows of the query's
 * table. The transaction manager is Narayana's (a served JTA implementation), with its ObjectStore
 * under target/ unless the system property ObjectStoreEnvironmentBean.objectStoreDir names another.
 */
public final class DataAccess {

    private static final Map<String, List<Row>> TABLES = new HashMap<>();

    static {
        System.getProperties().putIfAbsent("ObjectStoreEnvironmentBean.objectStoreDir", "target/ObjectStore");
    }

    private DataAccess() {
    }

    public static TransactionManager getTransactionManager() {
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Stores the rows added to the data object.
     */
    public static synchronized void update(DataObject dataObject) {
        for (Row row : ((WritableDataObject) dataObject).getOperations()) {
            TABLES.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(new Row(row));
        }
    }

    /**
     * The matching rows of each table in the query, as copies.
     */
    public static synchronized DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Row> match : select(query)) {
            for (Row row : match.values()) {
                if (added.add(row)) {
                    result.addRow(new Row(row));
                }
            }
        }
        result.clearOperations();
        return result;
    }

    public static synchronized void update(UpdateQuery query) {
        for (Map<String, Row> match : select(query)) {
            Map<String, Object> values = new LinkedHashMap<>();
            query.getUpdateColumns().forEach((column, value) -> values.put(column,
                    value instanceof Column ? ((Column) value).evaluate((table, name) -> match.get(table).get(name)) : value));
            values.forEach(match.get(query.getTableName())::set);
        }
    }

    /**
     * Each match holds one row per table of the query, keyed by table name.
     */
    private static List<Map<String, Row>> select(Query query) {
        List<Map<String, Row>> matches = new ArrayList<>();
        for (Row row : TABLES.getOrDefault(query.getTableName(), List.of())) {
            Map<String, Row> match = new LinkedHashMap<>();
            match.put(query.getTableName(), row);
            matches.add(match);
        }
        for (Join join : query.getJoins()) {
            List<Map<String, Row>> joined = new ArrayList<>();
            for (Map<String, Row> match : matches) {
                for (Row row : TABLES.getOrDefault(join.getReferencedTableName(), List.of())) {
                    if (joins(match.get(join.getBaseTableName()), row, join)) {
                        Map<String, Row> wider = new LinkedHashMap<>(match);
                        wider.put(join.getReferencedTableName(), row);
                        joined.add(wider);
                    }
                }
            }
            matches = joined;
        }
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            matches.removeIf(match -> !criteria.matches((table, column) -> match.get(table).get(column)));
        }
        return matches;
    }

    private static boolean joins(Row base, Row referenced, Join join) {
        for (int i = 0; i < join.getBaseTableColumns().length; i++) {
            if (!Objects.equals(base.get(join.getBaseTableColumns()[i]), referenced.get(join.getReferencedTableColumns()[i]))) {
                return false;
            }
        }
        return true;
    }
}
