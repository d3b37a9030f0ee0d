/*
 * Wraps one SQLite database, testDB, behind open, Execute and close, with a nested
 * SQLiteOpenHelper that creates tabella1 with the columns _id, nome and comando. open must run
 * before Execute, because it builds the helper and the writable handle that Execute uses. The
 * Context is kept in a static field, so every later open uses the Context of the last instance
 * constructed.
 */
package com.pelrotro.activitytofragment;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBLayer {

    private static Context ourContext;
    private static final String DATABASE_NAME = "testDB";
    /**
     * Raising this makes the helper call onUpgrade, which drops tabella1 along with every stored
     * row.
     */
    private static final int DATABASE_VERSION = 3;

    public enum TipoQuery
    {
        Selezione, Comando
    }

    private DbHelper ourHelper;
    private SQLiteDatabase ourDatabase;

    public DBLayer(Context c){
        ourContext = c;
    }

    public DBLayer open() throws SQLException {
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        ourHelper.close();
    }

    /**
     * Selezione returns the rawQuery Cursor, which the caller must close. Comando returns null,
     * and so does any call that throws.
     */
    public Cursor Execute(String Query, TipoQuery tipoCmd)
    {
        Cursor c = null;
        try {
            switch (tipoCmd)
            {
                case Comando:
                    ourDatabase.execSQL(Query);
                    break;
                case Selezione:
                    c =  ourDatabase.rawQuery(Query, null);
                    break;
            }
        }
        catch (Exception ex) {}

        return c;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String strQuery;
            strQuery = "CREATE TABLE tabella1 ( _id INTEGER PRIMARY KEY AUTOINCREMENT,  nome TEXT, comando TEXT);";

            db.execSQL(strQuery);

            for (int i = 1; i<=20; i++)
            {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS tabella1");
            onCreate(db);
        }
    }
}
