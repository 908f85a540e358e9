/*
 * Checks that a default Gson writes a java.sql.Date as a US month-day-year string and reads that
 * string back to an equal date. It also checks that JSON null reads as null and that an ISO date
 * is rejected.
 */
package com.google.gson.internal.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class SqlDateTypeAdapterTest {

    @Test
    void gsonWritesAndReadsSqlDatesAsMonthDayYear() {
        Locale locale = Locale.getDefault();
        // The text depends on the default locale, so the test pins it to US and restores it in
        // finally so other tests see the old locale.
        Locale.setDefault(Locale.US);
        try {
            Gson gson = new Gson();
            java.sql.Date date = java.sql.Date.valueOf("2024-03-05");
            assertEquals("\"Mar 5, 2024\"", gson.toJson(date));
            assertEquals(date, gson.fromJson("\"Mar 5, 2024\"", java.sql.Date.class));
            assertNull(gson.fromJson("null", java.sql.Date.class));
            assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"2024-03-05\"", java.sql.Date.class));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
