package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Stand-in for the persistence framework's criteria (com.adventnet.ds.query.Criteria): and-ed
 * column-equals-value terms. Equality (comparator 0) is the only comparator the callers use.
 */
public class Criteria {

    private final List<Column> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        columns.add(column);
        values.add(value);
    }

    public Criteria and(Column column, Object value, int comparator) {
        Criteria criteria = new Criteria(column, value, comparator);
        criteria.columns.addAll(0, columns);
        criteria.values.addAll(0, values);
        return criteria;
    }

    /**
     * True when every term holds, where valueOf gives a table's column value.
     */
    public boolean matches(BiFunction<String, String, Object> valueOf) {
        for (int i = 0; i < columns.size(); i++) {
            if (!Objects.equals(columns.get(i).evaluate(valueOf), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            text.append(i == 0 ? "" : " AND ").append(columns.get(i)).append(" = ").append(values.get(i));
        }
        return text.toString();
    }
}
