/*
 * Prefixes an underscore to table names that start with a digit, so "9abc" becomes "_9abc", before
 * the parent Postgres naming runs.
 */
package com.adventnet.db.adapter.postgres;

public class CreatorPostgresSQLGenerator extends PostgresSQLGenerator {
	@Override
	public String getDBSpecificTableName(String tableName) {
		if (Character.isDigit(tableName.charAt(0))) {
			tableName = '_' + tableName;
		}

		return super.getDBSpecificTableName(tableName);
	}
}
