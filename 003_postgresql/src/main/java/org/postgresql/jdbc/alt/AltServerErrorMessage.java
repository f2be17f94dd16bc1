package org.postgresql.jdbc.alt;

import org.postgresql.core.EncodingPredictor;
import org.postgresql.util.ServerErrorMessage;

/**
 * A server error message that also names the peer that sent it.
 */
public class AltServerErrorMessage extends ServerErrorMessage {
    private static final long serialVersionUID = 1L;

    private final String connectInfo;

    public AltServerErrorMessage(EncodingPredictor.DecodeResult serverError, String connectInfo) {
        super(serverError);
        this.connectInfo = connectInfo;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + connectInfo + "]";
    }
}
