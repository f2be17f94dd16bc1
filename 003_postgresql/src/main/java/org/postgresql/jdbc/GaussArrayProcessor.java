/*
 * Converts caller values and server literals into array datums for one array type descriptor,
 * using a single stateless shared instance. toDatum turns null into null and returns an existing
 * GaussArray unchanged only if its descriptor has the same type oid and the same connection
 * object. Any other input goes to a new GaussArray. deserializeStringToDatum wraps the literal
 * without parsing it.
 */
package org.postgresql.jdbc;

import java.sql.Array;
import java.sql.SQLException;

import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The data processor of GaussArray.
 */
class GaussArrayProcessor implements UDTDatumProcessor<ArrayDescriptor> {
    private static final Log LOGGER = Logger.getLogger(GaussArrayProcessor.class.getName());

    static final UDTDatumProcessor<ArrayDescriptor> INSTANCE = new GaussArrayProcessor();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private GaussArrayProcessor() {
    }

    @Override
    public Class<?> getJavaObjAbstractClass() {
        return Array.class;
    }

    @Override
    public SQLDatum toDatum(ArrayDescriptor desc, Object in) throws SQLException {
        if (in == null) return null;

        if (in instanceof GaussArray) {
            String targetSQLName = desc.getSQLTypeName();
            int targetTypeOid = desc.getTypeOid();
            GaussArray array = (GaussArray) in;
            ArrayDescriptor inputDesc = array.getDescriptor();
            // Types are matched by oid, not by SQL name.
            if (inputDesc.getTypeOid() != targetTypeOid) {
                String errMsg = "Cannot convert GaussArray to GaussArray, type " + inputDesc.getSQLTypeName() +
                        " and type " + targetSQLName + " do not match.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // This is a reference comparison, so an equal but distinct connection object still
            // fails.
            if (inputDesc.getConn() != desc.getConn()) {
                String errMsg = "When a GaussArray instance with type descriptor " + desc.errorStringInfo() +
                        " is constructed, the input connection is inconsistent with the expected connection.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // The caller's instance is returned, not a copy.
            return array;
        }

        // Which inputs are accepted is decided by the descriptor's toElemDatumArray.
        return new GaussArray(desc, in);
    }

    @Override
    public SQLDatum deserializeStringToDatum(ArrayDescriptor desc, String s) {
        if (s == null) return null;
        // Parsing is deferred until elements are first read, so a malformed literal only raises an
        // error later, from getArray.
        return new GaussArray(s, desc);
    }
}
