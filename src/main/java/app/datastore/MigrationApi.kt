/*
 * updateData takes a suspend transform of the stored value, and MigrationRunner passes its whole
 * chain of migrations as one such transform.
 */
package app.datastore

interface MigrationApi {
    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}
