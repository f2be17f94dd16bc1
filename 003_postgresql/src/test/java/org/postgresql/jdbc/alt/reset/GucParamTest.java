/*
 * buildGucParams turns saved settings into one transaction script: a set statement per setting
 * between begin; and commit;. Values are trimmed and single-quoted with their quotes doubled, and
 * a few settings are reshaped before quoting.
 */
package org.postgresql.jdbc.alt.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class GucParamTest {

    @Test
    void plainSettingsAreQuotedAndEscaped() {
        // An empty list still gives the begin and commit.
        assertEquals("begin;commit;", GucParam.buildGucParams(Collections.emptyList()));
        // The value is trimmed, but its inner comma and space are kept.
        assertEquals("begin;set search_path='a, b';set application_name='it''s';commit;",
                GucParam.buildGucParams(Arrays.asList(
                        new GucParam("search_path", " a, b ", "string"),
                        new GucParam("application_name", "it's", "string"))));
    }

    @Test
    void specialSettingsAreReshaped() {
        // The doubled double quotes around the value are stripped.
        assertEquals("begin;set ustore_attr='x=1';commit;",
                GucParam.buildGucParams(Collections.singletonList(new GucParam("ustore_attr", "\"\"x=1\"\"", "string"))));
        // The first line is dropped, and the remaining lines are joined with commas.
        assertEquals("begin;set uncontrolled_memory_context='a,b';commit;",
                GucParam.buildGucParams(Collections.singletonList(
                        new GucParam("uncontrolled_memory_context", "header\na\nb", "string"))));
        // Each comma-separated item gets its own set statement.
        assertEquals("begin;set logging_module='on(A)';set logging_module='off(B)';commit;",
                GucParam.buildGucParams(Collections.singletonList(new GucParam("logging_module", "on(A),off(B)", "string"))));
        // Items with empty parentheses produce nothing, which leaves a bare ";" between begin and
        // commit.
        assertEquals("begin;;commit;",
                GucParam.buildGucParams(Collections.singletonList(new GucParam("analysis_options", "on(),off()", "string"))));
    }
}
