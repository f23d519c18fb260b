/*
 * Wraps one shared SQLite database file whose tables are created on first open from statements
 * supplied by a static ConnectionListener. setConnectionListener must be called before create or
 * shared; otherwise both log a message and return null. create returns the singleton and opens it
 * if needed. After that, execute runs statements and select returns each row as a list of column
 * values typed through getType.
 */
package polka.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class PLKDatabase
{
    /**
     * Built lazily by shared and returned by every later call; its db field stays null until open
     * runs.
     */
    private static PLKDatabase instance;
    private static ConnectionListener connectionListener;

    private SQLiteDatabase db;
    private static String LOG_TAG = "polka.database.PLKDatabase";

    protected static final int FIELD_TYPE_NULL = 0;
    protected static final int FIELD_TYPE_INTEGER = 1;
    protected static final int FIELD_TYPE_FLOAT = 2;
    protected static final int FIELD_TYPE_STRING = 3;
    protected static final int FIELD_TYPE_BLOB = 4;

    public interface ConnectionListener
    {
        ArrayList<String> onCreateTable();
    }

    /**
     * SQLiteOpenHelper calls onCreate only when the database file does not yet exist, during
     * getWritableDatabase.
     */
    public class Connection extends SQLiteOpenHelper
    {
        public Connection(Context context, String dbname, int version)
        {
            super(context, dbname, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.d(LOG_TAG, ">> Create tables");

            // Statements run in list order through execSQL, so one that depends on another must
            // come after it.
            ArrayList<String> tables = connectionListener.onCreateTable();
            for (String table : tables)
            {
                db.execSQL(table);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }
    }


    public static void setConnectionListener(ConnectionListener listener)
    {
        connectionListener = listener;
    }

    public static PLKDatabase create(Context context)
    {
        if (connectionListener == null)
        {
            Log.d(LOG_TAG, "You must call PLKDatabase.setConnectionListener(); before call shared().");

            return null;
        }

        PLKDatabase db = PLKDatabase.shared();
        if (!db.isOpen())
        {
            db.open(context);
        }

        return db;
    }

    public static PLKDatabase shared()
    {
        if (connectionListener == null)
        {
            Log.d(LOG_TAG, "You must call PLKDatabase.setConnectionListener(); before call shared().");

            return null;
        }

        if (instance == null)
        {
            instance = new PLKDatabase();
        }

        return instance;
    }

    public void open(Context context)
    {
        // Every open uses the file db.sqlite at version 1; the first call creates the file and
        // runs onCreate.
        db = new Connection(context, "db.sqlite", 1).getWritableDatabase();
    }

    public boolean isOpen()
    {
        // False before the first open and after close, since close leaves db assigned but no
        // longer open.
        return (db != null && db.isOpen());
    }

    public void close()
    {
        db.close();
    }

    public void execute(String query)
    {
        db.execSQL(query);
    }

    public ArrayList<ArrayList> select(String query)
    {
        ArrayList<ArrayList> list = new ArrayList<>();

        try
        {
            Cursor cursor = db.rawQuery(query, null);

            // On an empty result moveToFirst returns false, so zero rows give an empty list rather
            // than an error.
            if (cursor.moveToFirst())
            {
                do
                {
                    int countColumns = cursor.getColumnCount();
                    ArrayList<Object> data = new ArrayList<>();

                    for (int i = 0; i < countColumns; i++)
                    {
                        // A NULL cell matches no case and adds no entry, so that row holds fewer
                        // values than the query has columns and later values move one index left.
                        switch (getType(cursor, i))
                        {
                            case FIELD_TYPE_BLOB:
                                data.add(cursor.getBlob(i));
                                break;
                            case FIELD_TYPE_FLOAT:
                                data.add(cursor.getFloat(i));
                                break;
                            case FIELD_TYPE_INTEGER:
                                // Integer columns become Long values and float columns become
                                // Float values.
                                data.add(cursor.getLong(i));
                                break;
                            case FIELD_TYPE_STRING:
                                data.add(cursor.getString(i));
                                break;
                        }
                    }

                    list.add(data);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e)
        {
            // A failed query is the caller's error, not an empty result.
            throw new SQLException(e.getMessage(), e);
        }

        return list;
    }

    private int getType(Cursor cursor, int column) throws Exception
    {
        // The cast holds for cursors that rawQuery returns with no factory; any other Cursor
        // throws ClassCastException, which select wraps in SQLException.
        SQLiteCursor mCurrentCursor = (SQLiteCursor) cursor;

        CursorWindow mCursorWindow = mCurrentCursor.getWindow();
        int mCurrentRow = cursor.getPosition();

        // Types are tested in the order integer, float, string, blob; a cell matching none is
        // reported as NULL.
        if(mCursorWindow.isLong(mCurrentRow, column))
        {
            return FIELD_TYPE_INTEGER;
        }
        else if(mCursorWindow.isFloat(mCurrentRow, column))
        {
            return FIELD_TYPE_FLOAT;
        }
        else if(mCursorWindow.isString(mCurrentRow, column))
        {
            return FIELD_TYPE_STRING;
        }
        else if(mCursorWindow.isBlob(mCurrentRow, column))
        {
            return FIELD_TYPE_BLOB;
        }
        else
        {
            return FIELD_TYPE_NULL;
        }
    }
}
