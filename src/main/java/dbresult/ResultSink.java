/*
 * Receives a database result, or a SQLite error message along with its value.
 */
package dbresult;

public interface ResultSink {
    void deliverResult(Object value);

    void reportSqliteError(Object value, String message);
}
