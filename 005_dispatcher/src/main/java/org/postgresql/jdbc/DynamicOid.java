package org.postgresql.jdbc;

import org.postgresql.core.TypeInfo;

/**
 * The OIDs of the types that have no fixed OID (types created in the database, such as those of
 * extensions), found on the connection's type catalogue. The part only hands it on from the
 * primary connection.
 */
public class DynamicOid {
    private final TypeInfo typeInfo;

    public DynamicOid(TypeInfo typeInfo) {
        this.typeInfo = typeInfo;
    }
}
