package app.callflow.state;

/**
 * Base of the value classes that override equals, hashCode and toString; it brings the shared
 * map helper (putEntry) along with MapPutHelper.
 */
public abstract class RecordBase extends MapPutHelper {
}
