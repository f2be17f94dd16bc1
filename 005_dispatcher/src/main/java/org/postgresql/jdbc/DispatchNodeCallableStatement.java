/*
 * Extends the stock callable statement so that the dispatcher can carry a call over to another
 * node connection. Settings go through DispatchNodeStatement.copy and bound parameters through
 * DispatchNodePreparedStatement.replace. The out-parameter state is copied by reflection on three
 * private fields of the stock class. Every copy member casts its argument to the stock class, so
 * from must be a stock statement subclass such as these node statements, or the cast throws
 * ClassCastException.
 */
package org.postgresql.jdbc;

import java.lang.reflect.Field;
import java.sql.SQLException;

import org.postgresql.core.ParameterList;
import org.postgresql.dispatcher.vendor.PgCallableStatement;
import org.postgresql.dispatcher.vendor.PgPreparedStatement;
import org.postgresql.dispatcher.vendor.PgStatement;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The callable statement of a dispatcher's node connection: the stock one with the dispatcher's
 * copy and parameter-list members.
 */
public class DispatchNodeCallableStatement extends org.postgresql.jdbc.PgCallableStatement
        implements PgCallableStatement {
    public DispatchNodeCallableStatement(PgConnection connection, String sql, int rsType, int rsConcurrency,
                                         int rsHoldability) throws SQLException {
        super(connection, sql, rsType, rsConcurrency, rsHoldability);
    }

    @Override
    public void copyStatementInfo(PgStatement from) {
        DispatchNodeStatement.copy(this, (org.postgresql.jdbc.PgStatement) from);
    }

    @Override
    public ParameterList getPreParmlist() {
        // Returns a copy, so a caller that changes the returned list leaves this statement's bound
        // values as they are.
        return preparedParameters.copy();
    }

    @Override
    public void setPreParmlist(ParameterList params) throws SQLException {
        DispatchNodePreparedStatement.replace(preparedParameters, params);
    }

    @Override
    public void copyPreparedStatementInfo(PgPreparedStatement from) throws SQLException {
        // Reads the source's protected preparedParameters directly, which works because this class
        // sits in the stock package.
        DispatchNodePreparedStatement.replace(preparedParameters,
                ((org.postgresql.jdbc.PgPreparedStatement) from).preparedParameters);
    }

    /**
     * The out parameters are held in the bound parameters (copied by copyPreparedStatementInfo)
     * and in private fields of the stock class, copied here.
     */
    @Override
    public void copyCallableStatementInfo(PgCallableStatement from) throws SQLException {
        try {
            for (String name : new String[]{"functionReturnType", "testReturn", "returnTypeSet"}) {
                Field field = org.postgresql.jdbc.PgCallableStatement.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(from);
                // An int[] is cloned so that the two statements do not share one array. Other
                // values are copied by reference.
                field.set(this, value instanceof int[] ? ((int[]) value).clone() : value);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflective failure, such as NoSuchFieldException when the stock class has no
            // such field, is rethrown as a PSQLException with the cause kept.
            throw new PSQLException("Cannot copy the out parameters of a callable statement.",
                    PSQLState.UNEXPECTED_ERROR, e);
        }
    }
}
