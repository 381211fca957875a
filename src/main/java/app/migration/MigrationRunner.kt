/*
 * Chains all migrations inside a single data update.
 */
package app.migration

import app.datastore.MigrationApi

object MigrationRunner {
    /** Applies each migration in order to the stored value, all in one update. */
    @Suppress("UNCHECKED_CAST")
    suspend fun runMigrations(migrations: List<Any?>, api: MigrationApi) {
        api.updateData { data ->
            var value = data
            for (migration in migrations) {
                // Each migration receives the previous one's output, so their order matters; with
                // an empty list, the stored value comes back unchanged.
                value = (migration as suspend (Any?) -> Any?).invoke(value)
            }
            value
        }
    }
}
