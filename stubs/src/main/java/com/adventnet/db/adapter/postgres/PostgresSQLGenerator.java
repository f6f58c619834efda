package com.adventnet.db.adapter.postgres;

/**
 * Stand-in for the persistence framework's PostgreSQL SQL generator
 * (com.adventnet.db.adapter.postgres.PostgresSQLGenerator): only the table name it writes into SQL,
 * which is the name as given.
 */
public class PostgresSQLGenerator {

    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }
}
