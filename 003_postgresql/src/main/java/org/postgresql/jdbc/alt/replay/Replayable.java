package org.postgresql.jdbc.alt.replay;

/**
 * Marks a proxy configuration class: a class annotated with ProxyFor whose Pre methods run before
 * the calls they are registered for.
 */
public interface Replayable {
}
