/*
 * The SQLite recording catalog. One row per saved recording, read through
 * RecordingCatalogSql's type-checked projection so that a malformed row is skipped instead of
 * breaking the whole list. Older catalogs are upgraded one RecordingDatabaseMigrationStep at a
 * time. DaoImpl holds every read and write; writes take their values as parameters.
 */
package app.garravan.reverb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Keeps the recording catalog in one SQLite table whose schema version is one more than the number
 * of migration steps, so adding a step raises the version. A new database is created with the
 * version-1 columns and then carried through every step, so fresh and upgraded catalogs end with
 * the same columns. DaoImpl runs every query against this helper's readable or writable database.
 * Reads go through readRow, which turns a malformed row into null instead of throwing. Writes send
 * every column each time. getInstance shares one helper across callers.
 */
class RecordingDatabase(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, 1 + RecordingDatabaseMigrationStep.entries.size) {

    /**
     * One DaoImpl per helper, holding this helper for its database handles.
     */
    val dao = DaoImpl(this)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE recordings (id TEXT PRIMARY KEY NOT NULL, displayName TEXT NOT NULL, " +
                "mimeType TEXT NOT NULL, startedAtMillis INTEGER NOT NULL, durationMillis INTEGER NOT NULL, " +
                "sizeBytes INTEGER NOT NULL, codecSummary TEXT NOT NULL, storageType TEXT, " +
                "directoryId TEXT NOT NULL, createdAtMillis INTEGER NOT NULL)",
        )
        // Runs every step from version 1, because the CREATE above has only the version-1 columns.
        // Without it a new catalog would lack the later columns that values writes and readRow
        // reads.
        onUpgrade(db, 1, 1 + RecordingDatabaseMigrationStep.entries.size)
    }

    /** Version n + 1 is reached by step n - 1, so every step runs once, in declaration order. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Step index oldVersion - 1 is the first one missing. For example, going from 2 to 4 drops
        // the first step and takes the next two. Each step must keep its position in the enum,
        // because a stored version stands for a position.
        for (step in RecordingDatabaseMigrationStep.entries.drop(oldVersion - 1).take(newVersion - oldVersion)) {
            when (step) {
                RecordingDatabaseMigrationStep.ADD_LAST_SEEN ->
                    db.execSQL("ALTER TABLE recordings ADD COLUMN lastSeenAtMillis INTEGER NOT NULL DEFAULT 0")
                RecordingDatabaseMigrationStep.ADD_MISSING_SINCE ->
                    db.execSQL("ALTER TABLE recordings ADD COLUMN missingSinceMillis INTEGER")
                // Existing rows get an empty identity, and updateWaveformCache matches on this
                // column.
                RecordingDatabaseMigrationStep.ADD_FILE_IDENTITY ->
                    db.execSQL("ALTER TABLE recordings ADD COLUMN fileIdentity TEXT NOT NULL DEFAULT ''")
                RecordingDatabaseMigrationStep.ADD_WAVEFORM_CACHE -> {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN waveformData TEXT NOT NULL DEFAULT ''")
                    db.execSQL("ALTER TABLE recordings ADD COLUMN waveformRevision TEXT NOT NULL DEFAULT ''")
                }
                RecordingDatabaseMigrationStep.ADD_STORAGE_TYPE_CODE -> {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN storageTypeCode INTEGER")
                    // Rows written before the code existed carry only the constant's name.
                    RecordingStorageType.entries.forEach {
                        // Each bound pair matches a stored name to its constant's code. A row
                        // whose name matches no constant keeps a NULL code.
                        db.execSQL(
                            "UPDATE recordings SET storageTypeCode = ? WHERE storageType = ?",
                            arrayOf<Any>(it.storageCode, it.name),
                        )
                    }
                }
            }
        }
    }

    class DaoImpl(private val database: RecordingDatabase) {
        /** Every readable row, in RecordingCatalogSql's order; malformed rows are left out. */
        fun all(): List<RecordingEntity> =
            database.readableDatabase.query(
                "recordings", RecordingCatalogSql.projection, null, null, null, null, RecordingCatalogSql.orderBy,
            ).use { cursor ->
                buildList { while (cursor.moveToNext()) readRow(cursor)?.let(::add) }
            }

        /**
         * id is the primary key, so at most one row matches. A malformed row gives null, just like
         * a missing one.
         */
        fun find(id: String): RecordingEntity? =
            database.readableDatabase.query(
                "recordings", RecordingCatalogSql.projection, "id = ?", arrayOf(id), null, null, null,
            ).use { cursor -> if (cursor.moveToFirst()) readRow(cursor) else null }

        /** Writes upserts and removes deletedIds in one transaction. */
        fun applyChanges(upserts: List<RecordingEntity>, deletedIds: List<String>) {
            val db = database.writableDatabase
            db.beginTransaction()
            try {
                // Deletes run before upserts, so an id that is in both lists ends up stored.
                deletedIds.forEach { db.delete("recordings", "id = ?", arrayOf(it)) }
                // CONFLICT_REPLACE removes any row with the same id and inserts a new one, so
                // values must carry every column.
                upserts.forEach { db.insertWithOnConflict("recordings", null, values(it), SQLiteDatabase.CONFLICT_REPLACE) }
                // If anything above throws, this is skipped and endTransaction rolls back every
                // delete and upsert together.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        /** Stores a waveform only on the row that still has entity's identity; true when stored. */
        fun updateWaveformCache(entity: RecordingEntity, waveformData: String, waveformRevision: String): Boolean {
            val values = ContentValues().apply {
                put("waveformData", waveformData)
                put("waveformRevision", waveformRevision)
            }
            // Matching on fileIdentity as well means a recording whose identity changed since
            // entity was read keeps its old cache, and this returns false. Because id is the
            // primary key, the count is 0 or 1.
            return database.writableDatabase.update(
                "recordings", values, "id = ? AND fileIdentity = ?", arrayOf(entity.id, entity.fileIdentity),
            ) == 1
        }

        private fun values(entity: RecordingEntity) = ContentValues().apply {
            put("id", entity.id)
            put("displayName", entity.displayName)
            put("mimeType", entity.mimeType)
            put("startedAtMillis", entity.startedAtMillis)
            put("durationMillis", entity.durationMillis)
            put("sizeBytes", entity.sizeBytes)
            put("codecSummary", entity.codecSummary)
            // Writes both the name and the code, and readRow looks up the code first.
            put("storageType", entity.storageType.name)
            put("storageTypeCode", entity.storageType.storageCode)
            put("directoryId", entity.directoryId)
            put("fileIdentity", entity.fileIdentity)
            put("waveformData", entity.waveformData)
            put("waveformRevision", entity.waveformRevision)
            put("createdAtMillis", entity.createdAtMillis)
            put("lastSeenAtMillis", entity.lastSeenAtMillis)
            if (entity.missingSinceMillis == null) putNull("missingSinceMillis") else put("missingSinceMillis", entity.missingSinceMillis)
        }

        /**
         * Text over its bound, a missing id or name, or an unknown storage kind makes the row
         * unreadable. An over-long waveform is dropped rather than trusted.
         */
        private fun readRow(cursor: Cursor): RecordingEntity? {
            // Text over its limit reads as null. For id and displayName that skips the row, and
            // the other text columns then read as empty.
            fun text(column: String, limit: Int = TEXT_LIMIT): String? =
                cursor.getString(cursor.getColumnIndexOrThrow(column))?.takeIf { it.length <= limit }
            fun long(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))

            val id = text("id")?.takeIf { it.isNotEmpty() } ?: return null
            val displayName = text("displayName") ?: return null
            val code = long("storageTypeCode")
            // A code other than Long.MAX_VALUE is looked up directly. Otherwise the legacy name
            // column decides, and an unknown kind skips the row.
            val storageType = if (code != Long.MAX_VALUE) {
                RecordingStorageType.fromStorageCode(code.toInt())
            } else {
                RecordingStorageType.fromLegacyName(text("storageType", TEXT_LIMIT + 1))
            } ?: return null
            val missingIndex = cursor.getColumnIndexOrThrow("missingSinceMillis")
            // Read raw, without the text limit, so an over-long waveform becomes empty below
            // instead of making the whole row unreadable.
            val waveformData = cursor.getString(cursor.getColumnIndexOrThrow("waveformData"))
            return RecordingEntity(
                id = id,
                displayName = displayName,
                mimeType = text("mimeType").orEmpty(),
                startedAtMillis = long("startedAtMillis"),
                durationMillis = long("durationMillis"),
                sizeBytes = long("sizeBytes"),
                codecSummary = text("codecSummary").orEmpty(),
                storageType = storageType,
                directoryId = text("directoryId").orEmpty(),
                fileIdentity = text("fileIdentity").orEmpty(),
                waveformData = waveformData?.takeIf { it.length <= WAVEFORM_LIMIT }.orEmpty(),
                waveformRevision = text("waveformRevision").orEmpty(),
                createdAtMillis = long("createdAtMillis"),
                lastSeenAtMillis = long("lastSeenAtMillis"),
                missingSinceMillis = if (cursor.isNull(missingIndex)) null else cursor.getLong(missingIndex),
            )
        }
    }

    companion object {
        private const val NAME = "recordings.db"
        private const val TEXT_LIMIT = 32_768
        /**
         * A cached waveform longer than this many characters is discarded on read rather than
         * failing the row.
         */
        private const val WAVEFORM_LIMIT = 4_096

        /**
         * Volatile, so a thread that reads instance outside the lock sees a fully built helper.
         */
        @Volatile
        @JvmField
        var instance: RecordingDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): RecordingDatabase =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a helper. The first caller's context is used, through its application
                // context.
                instance ?: RecordingDatabase(context).also { instance = it }
            }
    }
}
