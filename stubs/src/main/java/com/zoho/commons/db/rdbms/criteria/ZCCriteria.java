package com.zoho.commons.db.rdbms.criteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Stand-in for the platform's criteria factory (com.zoho.commons.db.rdbms.criteria.ZCCriteria):
 * builds the persistence framework's Criteria.
 */
public final class ZCCriteria {

    private ZCCriteria() {
    }

    public static Criteria get(Column column, Object value, int comparator) {
        return new Criteria(column, value, comparator);
    }
}
