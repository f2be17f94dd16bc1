/*
 * Converts caller values and server literals into struct datums for one composite type descriptor,
 * using a single stateless shared instance. toDatum has four outcomes. A null input gives null. An
 * existing GaussStruct is returned only if its type oid and connection object both match the
 * target. An Object[] builds a new GaussStruct from its attribute values. Anything else fails with
 * INVALID_PARAMETER_TYPE. deserializeStringToDatum keeps the literal unparsed.
 */
package org.postgresql.jdbc;

import java.sql.SQLException;
import java.sql.Struct;

import org.postgresql.log.Log;
import org.postgresql.log.Logger;
import org.postgresql.util.PSQLException;
import org.postgresql.util.PSQLState;

/**
 * The data processor of GaussStruct.
 */
class GaussStructProcessor implements UDTDatumProcessor<StructDescriptor> {
    private static final Log LOGGER = Logger.getLogger(GaussStructProcessor.class.getName());

    static final UDTDatumProcessor<StructDescriptor> INSTANCE = new GaussStructProcessor();

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private GaussStructProcessor() {
    }

    @Override
    public Class<?> getJavaObjAbstractClass() {
        return Struct.class;
    }

    @Override
    public SQLDatum toDatum(StructDescriptor desc, Object in) throws SQLException {
        if (in == null) return null;

        if (in instanceof GaussStruct) {
            String targetSQLName = desc.getSQLTypeName();
            int targetTypeOid = desc.getTypeOid();
            GaussStruct struct = (GaussStruct) in;
            StructDescriptor inputDesc = struct.getDescriptor();
            // Types are matched by oid, not by SQL name.
            if (inputDesc.getTypeOid() != targetTypeOid) {
                String errMsg = "Cannot convert GaussStruct to GaussStruct, type " + inputDesc.getSQLTypeName() +
                        " and type " + targetSQLName + " do not match.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // This is a reference comparison, so an equal but distinct connection object still
            // fails.
            if (inputDesc.getConn() != desc.getConn()) {
                String errMsg = "When a GaussStruct instance with type descriptor " + desc.errorStringInfo() +
                        " is constructed, the input connection is inconsistent with the expected connection.";
                LOGGER.error(errMsg);
                throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_VALUE);
            }
            // The caller's instance is returned, not a copy.
            return struct;
        }

        // Any Object[] is accepted here, including an empty one, and the descriptor's
        // toAttributeDatumArray checks its contents.
        if (in instanceof Object[]) {
            return new GaussStruct(desc, (Object[]) in);
        }

        // For example, a plain String or a List ends up here.
        String errMsg = "Failed to construct the GaussStruct instance with type descriptor " + desc.errorStringInfo() +
                ", error parameter value: " + in + ".";
        LOGGER.error(errMsg);
        throw new PSQLException(errMsg, PSQLState.INVALID_PARAMETER_TYPE);
    }

    @Override
    public SQLDatum deserializeStringToDatum(StructDescriptor desc, String s) throws SQLException {
        if (s == null) return null;
        // The literal is only split into attributes when getAttributes is first called, so format
        // errors surface there.
        return new GaussStruct(s, desc);
    }
}
