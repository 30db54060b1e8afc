/*
 * Keeps the keyboard's word-prediction data, text snippets and clipboard history in one SQLite
 * database, reached through the single helper returned by getInstance. onCreate builds no schema.
 * importWordList creates the word, snippet and clipboard tables and, while word is empty, fills it
 * from a bundled raw SQL resource, so the tables exist only after it has run. getSuggestions
 * merges next-word predictions, prefix word matches and snippet matches into one list; the other
 * methods read, insert, update or delete snippet and clipboard rows. Snippet rows are turned back
 * into Snippet objects, and a hit value that cannot be parsed is read as 0.
 */
package org.pelvibex.keyboardpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade does nothing, so raising this number changes only the version SQLite stores.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "keyboardpp";
    private static DatabaseHelper instance;
    private Context context;
    /**
     * Caps each of the row-returning queries in getSuggestions; the three groups together can give
     * up to three times this many entries.
     */
    private int resultLimit = 5;

    DatabaseHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls still create a single helper. It is built from the
     * application context, so it holds that context rather than the caller's.
     */
    public static synchronized DatabaseHelper getInstance(Context c) {
        if (instance == null) {
            instance = new DatabaseHelper(c.getApplicationContext());
        }
        return instance;
    }
    /**
     * Left empty; the tables are created by importWordList instead.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public int clearClipboard(){
        SQLiteDatabase db = this.getWritableDatabase();
        // A where clause of "1" matches every row, so this empties the table and returns the
        // number of rows removed.
        return db.delete("clipboard","1",null);
    }
    int deleteSnippet(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("snippet","id = ?",new String[]{Integer.toString(id)});
    }

    /**
     * Returns "Success", or the message of the exception that stopped reading the resource or
     * running a statement. On later calls the tables already exist and, once word holds rows,
     * nothing is read or run.
     */
    public String importWordList(MainActivity.ImportTask importer){
        String data = "";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS word (id INTEGER PRIMARY KEY, hit INTEGER, word TEXT, next_word TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS snippet (id INTEGER PRIMARY KEY, hit INTEGER, short_code TEXT, expanded_text TEXT, type TEXT,suggestion TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS clipboard (id INTEGER PRIMARY KEY ,content TEXT)");

        Cursor cr = db.rawQuery(" SELECT COUNT(id) AS total FROM word",null);
        // COUNT always yields exactly one row, so this move succeeds even on an empty table.
        cr.moveToNext();
        boolean empty = Integer.parseInt(cr.getString(0)) == 0;
        cr.close();
        if(empty) {
            InputStream is = context.getResources().openRawResource(R.raw.word);
            int n;
            char[] buffer = new char[1024];
            StringBuilder out = new StringBuilder();

            Reader in = new InputStreamReader(is);
            // Try-with-resources on the existing reader closes it, and the raw stream beneath it,
            // even when reading fails.
            try (in) {
                while ((n = in.read(buffer, 0, buffer.length)) >= 0)
                    out.append(buffer, 0, n);

                data = out.toString();
            } catch (Exception e) {
                return e.getMessage();
            }
        }


        if(data.length() > 0){
            try{
                // Splitting on ");" strips that text from each statement, so ")" is appended back
                // before execution. When the text ends exactly with ");", split drops the empty
                // tail and no lone ")" is run.
                String[] queriesStr = data.split("\\);");
                float progress =  1;
                // Progress starts at 1 and grows by 95/n after each publish, so reported values
                // stay below 96. For example, with 190 statements the step is 0.5 and the values
                // go 1, 1, 2, 2 and so on.
                float progressStep = 95f/queriesStr.length;

                Log.i("ContentValues", "BBBB "+ "progressStep "+ progressStep);
                for (String queryStr : queriesStr) {
                    db.execSQL(queryStr + ")");
                    importer.publishPercent((int)progress);
                    progress += progressStep;
                }
            } catch (Exception e){
                Log.i("ContentValues", "BBBB "+e.getMessage() );
                return e.getMessage();
            }
        }
        return "Success";
    }

    /**
     * Exact match with LIMIT 1, so the list holds at most one snippet: the highest hit count, with
     * ties broken by suggestion. It returns an empty list when nothing matches and null when the
     * query or reading a row throws. Type is not read, so it stays null.
     */
    public ArrayList<Snippet>findSnippetByCode(String short_code){
        String query = " SELECT * FROM snippet WHERE short_code = ? ORDER BY hit DESC,suggestion LIMIT 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        ArrayList<Snippet> snippets = new ArrayList<>();
        try{
            cursor = db.rawQuery(query,new String[]{String.valueOf(short_code)});
        }catch (Exception e){
            return null;
        }



        try{

            while (cursor.moveToNext()) {

                int  hit = 0;
                try {
                    // insertSnippet never sets hit, so the column can be NULL. getString then
                    // returns null, parseInt throws, and hit stays 0.
                    hit =  Integer.parseInt(cursor.getString(cursor.getColumnIndex("hit")));
                }catch (Exception e){

                }


                snippets.add(new Snippet(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("short_code")),
                        cursor.getString(cursor.getColumnIndex("suggestion")),
                        cursor.getString(cursor.getColumnIndex("expanded_text")),
                        hit));
            }
        }catch (Exception e){
            return null;
        }finally {
            cursor.close();
        }

        return snippets;
    }

    /**
     * Builds up to three groups in this order: words that followed context, other words starting
     * with short_code, and snippets whose code starts with it. Word entries take ids 1, 2, 3 and
     * so on from emitCount and get the expanded text word + " |". Snippets keep their row id. A
     * group whose query fails is logged and left short. SQLite's LIKE ignores ASCII case by
     * default, so a prefix of "Th" also matches "the".
     */
    public ArrayList<Snippet> getSuggestions(String short_code,String context){

        SQLiteDatabase db = this.getReadableDatabase();
        String query;

        Cursor cursor = null;
        // Starts at 1, so after the first query it still equals 1 exactly when no next word was
        // added.
        int emitCount = 1;
        ArrayList<Snippet> snippets = new ArrayList<>();
        String notIn = "";
        List<String> args = new ArrayList<>();

        //Next word
        if(context.length() > 0) {
            query = " SELECT DISTINCT(next_word) AS word FROM word WHERE word = ? AND next_word LIKE ?" +
                    " ORDER BY hit DESC LIMIT "+resultLimit;
            notIn = " AND word NOT IN (";

            try {
                cursor = db.rawQuery(query, new String[]{context, short_code + "%"});
                while (cursor.moveToNext()) {
                    String nextWord = cursor.getString(cursor.getColumnIndex("word"));
                    notIn += "?,";
                    args.add(nextWord);
                    snippets.add(new Snippet(emitCount, nextWord, nextWord, nextWord + " |", 0, "word"));
                    emitCount++;
                }
                // Drops the trailing comma; for example, two next words give " AND word NOT IN
                // (?,?) " with both words in args. When there are no rows, this removes the "("
                // instead, and the emitCount check below discards that text.
                notIn = notIn.substring(0, notIn.length() - 1);
                notIn += ") ";
            } catch (Exception e) {
                Log.i("ContentValues", "BBBB "+e.getMessage() );
            }finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

        }

        if(emitCount == 1){
            notIn = "";
        }


        query = " SELECT DISTINCT(word) AS word FROM word WHERE word LIKE ? " +
                notIn+" ORDER BY hit DESC LIMIT "+resultLimit;
        // Goes in first because the LIKE placeholder comes before the NOT IN placeholders in the
        // query.
        args.add(0, short_code + "%");

        try {
            cursor = db.rawQuery(query, args.toArray(new String[0]));
            while (cursor.moveToNext()) {
                String currentWord = cursor.getString(cursor.getColumnIndex("word"));
                snippets.add(new Snippet(emitCount, currentWord, currentWord, currentWord + " |",0,"word"));
                emitCount++;
            }
        } catch (Exception e) {
            Log.i("ContentValues", "BBBB "+e.getMessage() );
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        int hit;
         // Snippet rows keep their database id and type, unlike the word entries above.
         query = " SELECT * FROM snippet WHERE short_code LIKE ?" +
                " ORDER BY hit DESC,suggestion LIMIT "+resultLimit;
        try {
            cursor = db.rawQuery(query, new String[]{short_code + "%"});
            while (cursor.moveToNext()) {

                hit = 0;
                try {
                    hit =  Integer.parseInt(cursor.getString(cursor.getColumnIndex("hit")));
                }catch (Exception e){

                }


                snippets.add(new Snippet(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("short_code")),
                        cursor.getString(cursor.getColumnIndex("suggestion")),
                        cursor.getString(cursor.getColumnIndex("expanded_text")),
                        hit,
                        cursor.getString(cursor.getColumnIndex("type"))));
            }
        } catch (Exception e) {
            Log.i("ContentValues", "BBBB "+e.getMessage() );
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return snippets;
    }

    /**
     * Every copy is stored, even repeats; getClipboardHistory folds duplicates when reading.
     */
    void insertClipboard(ClipboardEntry clip){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("content",clip.getText());

        db.insert("clipboard",null,values);
    }

    /**
     * hit is left NULL and type is always "custom"; readers turn the missing hit into 0.
     */
    void insertSnippet(Snippet snippet){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("short_code",snippet.getShortCode());
        values.put("suggestion",snippet.getSuggestion());
        values.put("type","custom");
        values.put("expanded_text",snippet.getExpandedText());

        db.insert("snippet",null,values);
    }
    public int deleteAllSnippets(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("snippet","1",null);
    }
    /**
     * Unlike getSuggestions, a failing query is not caught here. The exception reaches the caller
     * after the cursor is closed.
     */
    public List<Snippet> findSnippetsByPrefix(String prefix){
        String query = " SELECT * FROM snippet WHERE short_code LIKE ?" +
                " ORDER BY short_code ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        List<Snippet> snippets = new ArrayList<>();
        int hit;

        try {
            cursor = db.rawQuery(query, new String[]{prefix + "%"});

            while (cursor.moveToNext()) {
                hit = 0;
                try {
                    hit =  Integer.parseInt(cursor.getString(cursor.getColumnIndex("hit")));
                }catch (Exception e){

                }


                snippets.add(new Snippet(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("short_code")),
                        cursor.getString(cursor.getColumnIndex("suggestion")),
                        cursor.getString(cursor.getColumnIndex("expanded_text")),
                        hit));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return snippets;
    }
    /**
     * The id is an int, so only digits go into the query. The first matching row is returned, and
     * null is returned when none matches.
     */
    public Snippet getSnippetById(int id){
        String query = " SELECT * FROM snippet WHERE id="+id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        int hit;

        try {
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                hit = 0;
                try {
                    hit =  Integer.parseInt(cursor.getString(cursor.getColumnIndex("hit")));
                }catch (Exception e){

                }


                return new Snippet(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("short_code")),
                        cursor.getString(cursor.getColumnIndex("suggestion")),
                        cursor.getString(cursor.getColumnIndex("expanded_text")),
                        hit);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    /**
     * Writes the object's hit count plus one, taken from the object and not from the stored row.
     * Two calls on the same Snippet object both write the same value.
     */
    public void incrementHit(Snippet snippet){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("hit", snippet.getHits()+1);
        db.update("snippet", values, "id = ?", new String[]{Integer.toString(snippet.getId())});
    }
    public List<ClipboardEntry> getClipboardHistory(){
        // GROUP BY content keeps one row per distinct text with its newest id, so this returns the
        // five most recently inserted distinct texts. For example, inserting A, B, A gives A with
        // id 3, then B with id 2.
        String query = " SELECT content,MAX(id) AS id FROM clipboard GROUP BY content ORDER BY id DESC LIMIT 5";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        List<ClipboardEntry> entries = new ArrayList<>();
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                entries.add(new ClipboardEntry(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("content"))));
            }
        } catch (Exception e){
            Log.i("ContentValues", "BBBB "+ e.getMessage());
        }finally {
            if(cursor != null){
                cursor.close();
            }

        }
        return entries;
    }
    /**
     * Only the code, suggestion and expanded text change; hit and type keep their stored values.
     */
    public void updateSnippet(Snippet snippet){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("short_code", snippet.getShortCode());
        values.put("suggestion", snippet.getSuggestion());
        values.put("expanded_text", snippet.getExpandedText());
        db.update("snippet", values, "id = ?", new String[]{Integer.toString(snippet.getId())});
    }
    /**
     * Reads type as well, unlike findSnippetsByPrefix; query errors reach the caller.
     */
    public List<Snippet> getAllSnippets(){

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        List<Snippet> snippets = new ArrayList<>();
        int hit;

        try {
            cursor = db.rawQuery(" SELECT * FROM snippet ORDER BY short_code ASC", null);
            while (cursor.moveToNext()) {
                 hit = 0;
                try {
                    hit =  Integer.parseInt(cursor.getString(cursor.getColumnIndex("hit")));
                }catch (Exception e){

                }


                snippets.add(new Snippet(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))),
                        cursor.getString(cursor.getColumnIndex("short_code")),
                        cursor.getString(cursor.getColumnIndex("suggestion")),
                        cursor.getString(cursor.getColumnIndex("expanded_text")),
                        hit,
                        cursor.getString(cursor.getColumnIndex("type"))));
            }
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return snippets;
    }

}
