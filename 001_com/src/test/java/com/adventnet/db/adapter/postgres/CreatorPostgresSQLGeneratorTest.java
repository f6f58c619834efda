/*
 * Checks that the Creator generator, used through its PostgresSQLGenerator type, puts an
 * underscore before a table name that starts with a digit and leaves other names unchanged.
 */
package com.adventnet.db.adapter.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CreatorPostgresSQLGeneratorTest {

    @Test
    void tableNamesStartingWithADigitGetAnUnderscore() {
        PostgresSQLGenerator generator = new CreatorPostgresSQLGenerator();
        assertEquals("_1Form", generator.getDBSpecificTableName("1Form"));
        assertEquals("Form1", generator.getDBSpecificTableName("Form1"));
    }
}
