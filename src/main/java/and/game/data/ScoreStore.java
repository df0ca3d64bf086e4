/*
 * Keeps high scores in an SQLite table of name and score rows. The constructor opens a writable
 * database once and holds it. The owner sets currentScore during play; save then inserts the name
 * only if that score beats the lowest of the best MAX_SCORES stored. queryScores returns a cursor
 * sorted ascending by score, which callers read from the end and must close.
 */
package and.game.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ScoreStore {

    public class ScoreDbHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "data";
        /**
         * Raising this number makes onUpgrade drop the table, so every stored score is lost.
         */
        private static final int DB_VERSION = 7;

        public ScoreDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table scores (id integer primary key autoincrement, name TEXT, score integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS scores");
            onCreate(db);
        }
    }

    private Context context;
    private SQLiteDatabase db;
    private ScoreDbHelper dbHelper;
    public int currentScore;
    public boolean finished;
    private static final String TABLE_NAME = "scores";
    private static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SCORE = "score";
    public static final int MAX_SCORES = 10;

    public ScoreStore(Context context) {
        this.context = context;
        dbHelper = new ScoreDbHelper(context);
        // Opens the database on the constructing thread, which here is GameView's constructor.
        db = dbHelper.getWritableDatabase();
    }
    
    /**
     * No limit is applied: all rows are returned, lowest score first.
     */
    public Cursor queryScores() {
        return db.query(TABLE_NAME, new String[] {
                COLUMN_NAME, COLUMN_SCORE
        }, null, null, null, null, COLUMN_SCORE);
    }

    public boolean qualifiesForTop() {
        boolean qualifies = false;
        // A score of zero or below never qualifies and does not query the database.
        if (currentScore >= 1) {
            Cursor scores = queryScores();
            int count = scores.getCount();
            int scoreIndex = scores.getColumnIndex(COLUMN_SCORE);
            // scores are sorted ascending, so the lowest of the top entries sits MAX_SCORES rows from the end
            qualifies = !((count >= MAX_SCORES) && scores.moveToPosition(count - MAX_SCORES)
                    && (currentScore <= scores.getInt(scoreIndex)));
            scores.close();
        }
        return qualifies;
    }

    /**
     * Nothing here removes older rows, so the table keeps growing and only the display caps the
     * list at MAX_SCORES.
     */
    public void save(String name) {
        if(qualifiesForTop()) {
            insertScore(name);            
        }
    }

    private long insertScore(String name) {
        ContentValues newScore = new ContentValues();
        newScore.put(COLUMN_NAME, name);
        newScore.put(COLUMN_SCORE, currentScore);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; save ignores the value.
        return db.insert(TABLE_NAME, null, newScore);
    }
}
