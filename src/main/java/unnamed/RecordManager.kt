/*
 * Keeps game results in one SQLite table of a local database. insertData adds a row and reports
 * whether it was stored, while getAllData hands back a cursor over every row, which the caller
 * reads and must close. The table is built on first open and rebuilt empty whenever the version
 * number rises.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class RecordManager(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "BADPRecords.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "BADP_Calc"
        private const val COLUMN_SNO = "SNo"
        private const val COLUMN_GAMETYPE = "GameType"
        private const val COLUMN_TOTALNUMBER = "TotalNumber"
        private const val COLUMN_ELAPSEDSECONDS = "ESeconds"
        private const val COLUMN_SCORE = "Score"
        private const val COLUMN_DATE = "Date"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // SNo is filled in by SQLite; the other columns carry no constraints, so any of them may
        // be null.
        val createTableStatement = """
            CREATE TABLE $TABLE_NAME (
            $COLUMN_SNO INTEGER PRIMARY KEY AUTOINCREMENT,
            $COLUMN_GAMETYPE TEXT,
            $COLUMN_TOTALNUMBER INTEGER,
            $COLUMN_ELAPSEDSECONDS INTEGER,
            $COLUMN_SCORE INTEGER,
            $COLUMN_DATE TEXT)
            """.trimIndent()
        db.execSQL(createTableStatement)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every upgrade discards all stored records before the empty table is made again.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    // Insert Data
    fun insertData(gameType: String, score: Int, totalNumber: Int, eSeconds: Int, date: String): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues().apply {
            put(COLUMN_GAMETYPE, gameType)
            put(COLUMN_ELAPSEDSECONDS, eSeconds)
            put(COLUMN_SCORE, score)
            put(COLUMN_TOTALNUMBER, totalNumber)
            put(COLUMN_DATE, date)
        }
        val result = db.insert(TABLE_NAME, null, contentValues)
        // insert gives the new row id, or -1 when the write fails.
        return result != -1L
    }

    // Fetch All Data
    fun getAllData(): Cursor {
        val db = this.readableDatabase
        // Columns come back in table order, SNo first.
        return db.rawQuery("SELECT * FROM $TABLE_NAME", null)
    }
}
