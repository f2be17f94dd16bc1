/*
 * Checked exception that carries a message and can optionally wrap an underlying cause.
 */
package org.postgresql.jdbc.alt.exception;

public class ALTException extends Exception{

    public ALTException(String msg) {
        super(msg);
    }

    public ALTException(String msg,Throwable throwable){
        super(msg,throwable);
    }
}
