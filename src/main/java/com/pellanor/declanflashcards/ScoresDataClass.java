package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One database file at version 1 holds a separate scores table per language and topic. Tables are
 * made on demand by SetupForTopic, so onCreate and onUpgrade have nothing to build. The name is
 * language + "_" + topicID + "_table", e.g. language "x", topic 3 gives "x_3_table".
 */
public class ScoresDataClass extends SQLiteOpenHelper {

    /*
    We have a new scores table for each topic

    A scores table stores scores for individual words.

        word index (integer) ranges from 0.. num words in the topic
        learning list (int 0, 1) // whether this word is in the current active learning list for this topic
        completed (integer 1 / 0)   // has this word been completed
        correct_0 (integer 1 / 0)  // was this word answered correctly in exercise 0
        correct_1 (integer 1 / 0)
        correct_2 (integer 1 / 0)
        correct_3 (integer 1 / 0)
     */


    private Context mainContext = null;

    private static final String DATABASE_NAME = "declan_scores.db";

    private static ScoresDataClass mInstance = null;



    /**
     * synchronized so two first callers cannot build two helpers; the context of the first call is
     * the one kept.
     */
    public static synchronized ScoresDataClass getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScoresDataClass(context);
        }
        return mInstance;
    }

    public ScoresDataClass(Context context) {
        super(context, DATABASE_NAME, null, 1);
        mainContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //empty method
    }

    /**
     * Builds the table only when sqlite_master has no table of that name, so calling this again
     * for a topic keeps its scores. It writes one row per word, nindex 0..number-1, with the first
     * min(10, number) rows in the learning list. E.g. 25 words give rows 0..24 with 0..9 listed; 4
     * words give rows 0..3, all listed; 0 words give an empty table.
     */
    public void SetupForTopic(String language, int topicID)  {

        String database_table_name = language + "_" + topicID + "_table";

        // The table name can be bound here because it is a value in sqlite_master. Everywhere else
        // it is a table identifier, which SQLite cannot bind, so it is concatenated.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { database_table_name });

        if (cursor.getCount() == 0 ) {

            // table scores DNE for this topic, lets make one

            String scores_table_schema = "CREATE TABLE " + database_table_name +" (id INTEGER PRIMARY KEY AUTOINCREMENT, nindex INTEGER NOT NULL, learninglist INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, correct_0 INTEGER DEFAULT 0, correct_1 INTEGER DEFAULT 0, correct_2 INTEGER DEFAULT 0, correct_3 INTEGER DEFAULT 0, attempts_0 INTEGER DEFAULT 0, attempts_1 INTEGER DEFAULT 0, attempts_2 INTEGER DEFAULT 0, attempts_3 INTEGER DEFAULT 0)";

            db.execSQL(scores_table_schema);

            TopicsDataClass topicsDataClass = TopicsDataClass.getInstance(null);

            ContentValues topicValues = topicsDataClass.GetTopicForChannelAtID(language, topicID);
            // The topic record must hold "number"; a missing key returns null, and unboxing it
            // throws.
            int numWordsInTopic = topicValues.getAsInteger("number");

            int desiredLearningListSize = 10;

            if(numWordsInTopic < 10)
                desiredLearningListSize = numWordsInTopic;


            // initialise 1 record for each word in the new scores table
            for(int i = 0; i < numWordsInTopic; i++)
            {
                int learningListInt = 0; // not in learning list

                if(i < desiredLearningListSize)
                    learningListInt = 1; // in learning list

                ContentValues values = new ContentValues();
                values.put("nindex", i);
                values.put("learninglist", learningListInt);

                db.insert(database_table_name, null, values);
            }
        }

        cursor.close();
    }

    public int GetLearningListSize( String language, int topicID)
    {
        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1";
        Cursor cursor = db.rawQuery(query, null);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    public List<Integer> GetLearningListIndexesArray(String language, int topicID)
    {
        List<Integer> wordIndexes = new ArrayList<Integer>();

        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int wordIndex = cursor.getInt(cursor.getColumnIndex("nindex"));
                Integer integerWrapper = new Integer(wordIndex);
                wordIndexes.add(integerWrapper);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return wordIndexes;
    }

    /**
     * exerciseID becomes part of the column name, so it must be 0..3. Any other value names a
     * column the table does not have, and the query fails.
     */
    public int GetNumWordsForExercise(String language, int topicID, int exerciseID)
    {
        // count the words in the learning list that have not been answered correctly in this exercise

        String database_table_name = language + "_" + topicID + "_table";
        String correct_exerciseID_string = "correct_";
        correct_exerciseID_string += exerciseID;

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1 AND " + correct_exerciseID_string + " = 0";
        Cursor cursor = db.rawQuery(query, null);

        int cursorSize = cursor.getCount();
        cursor.close();
        return cursorSize;
    }

    /**
     * Same filter as GetNumWordsForExercise, so the list size matches that count for the same
     * arguments. An empty list means every listed word is already correct in this exercise.
     */
    public List<Integer> GetWordIndexesForExercise(String language, int topicID, int exerciseID)
    {
        List<Integer> wordIndexes = new ArrayList<Integer>();

        String database_table_name = language + "_" + topicID + "_table";
        String correct_exerciseID_string = "correct_";
        correct_exerciseID_string += exerciseID;


        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1 AND " + correct_exerciseID_string + " = 0";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int wordIndex = cursor.getInt(cursor.getColumnIndex("nindex"));
                Integer integerWrapper = new Integer(wordIndex);
                wordIndexes.add(integerWrapper);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return wordIndexes;
    }

    /**
     * Counts words with all four correct flags set, whatever the completed column says. A word
     * passed in every exercise counts here even before the audit marks it completed.
     */
    public int GetNumCompleted(String language, int topicID)
    {
        // if no scores table for this topic exists, (user has not finished a test) then the number completed for this topic is 0
        // lets avoid a crash..

        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        Cursor cursor = db.rawQuery(query, new String[] { database_table_name });

        if (cursor.getCount() == 0 ) {

            cursor.close();
            return 0;
        }

        cursor.close();

        query = "SELECT * FROM " + database_table_name + " WHERE correct_0 = 1 AND correct_1 = 1 AND correct_2 = 1 AND correct_3 = 1";
        cursor = db.rawQuery(query, null);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }


    /**
     * Only the four correct flags are cleared; completed, learninglist and the attempts columns
     * keep their values.
     */
    public void ResetScoreForWord(String language, int topicID, int wordIndex)
    {
        // correct -> 0, completed and learninglist stay
        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // update record
        ContentValues values = new ContentValues();

        values.put("correct_0", new Integer(0));
        values.put("correct_1", new Integer(0));
        values.put("correct_2", new Integer(0));
        values.put("correct_3", new Integer(0));

         db.update(database_table_name, values, "nindex=?", new String[] { String.valueOf(wordIndex) });
    }

    /**
     * Order matters. The first update clears learninglist on every row, since nindex starts at 0.
     * The second then lists nindex 0..9; the other way round would leave the list empty. This
     * always refills with the first ten words, even ones already completed.
     */
    public void ResetScores(String language, int topicID)  {
        // for this topic, set all words to completed=0, words with indexes 0..9 => learninglist = 1, other words => learninglist = 0

        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values;

        // set:  learninglist to 0 completed to 0;  correct_0 to 0; correct_1 to 0; correct_2 to 0; correct_3 to 0;
        // where: nindex >= 0
        values = new ContentValues();

        values.put("learninglist", new Integer(0));
        values.put("completed", new Integer(0));
        values.put("correct_0", new Integer(0));
        values.put("correct_1", new Integer(0));
        values.put("correct_2", new Integer(0));
        values.put("correct_3", new Integer(0));

        db.update(database_table_name, values, "nindex>=?", new String[] { String.valueOf(0) });

        // set:  learninglist to 1
        // where: nindex < 10
        values = new ContentValues();
        values.put("learninglist", new Integer(1));

        db.update(database_table_name, values, "nindex<?", new String[] { String.valueOf(10) });
    }

    /**
     * Only sets the four correct flags. completed and learninglist change on the next
     * AuditLearningListForChanneAndTopicID, which then moves the word off the list.
     */
    public void SetAllCompleted(String language, int topicID, int wordIndex)
    {
        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // update record
        ContentValues values = new ContentValues();

        values.put("correct_0", new Integer(1));
        values.put("correct_1", new Integer(1));
        values.put("correct_2", new Integer(1));
        values.put("correct_3", new Integer(1));

        db.update(database_table_name, values, "nindex=?", new String[] { String.valueOf(wordIndex) });
    }

    /**
     * score 1 sets only this exercise's flag. Any other score is written into all four flags, so a
     * 0 in one exercise wipes the word's progress in every exercise.
     */
    public void SetScoreWordIndexesForExercise(String language, int topicID , int wordIndex, int exerciseID, int score)
    {
        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // update record
        ContentValues values = new ContentValues();

        // if score == 1 => correct => just update this exercises score
        // if score != 1 => incorrect => reset all scores for this word
        if(score == 1) {
            values.put("correct_" + exerciseID, new Integer(score));
            db.update(database_table_name, values, "nindex=?", new String[]{String.valueOf(wordIndex)});
        }
        else
        {
            values.put("correct_0", new Integer(score));
            values.put("correct_1", new Integer(score));
            values.put("correct_2", new Integer(score));
            values.put("correct_3", new Integer(score));

            db.update(database_table_name, values, "nindex=?", new String[] { String.valueOf(wordIndex) });
        }
    }

    /**
     * Steps run in a fixed order: count newly finished words, mark them completed and unlisted,
     * then top the list up to the desired size. Finally it counts the list again for the returned
     * values.
     */
    public ContentValues AuditLearningListForChanneAndTopicID(String language, int topicID)
    {
        /*
        Audit the learning list.

        For each word in the learning list

        if the word has been answered correctly in all exercises
            move the word off the learning list.  set learinglist var to 0 for word, and completed var to 1;

        if the learning list is not full add a new word


        return results: a ContentValues:

            "NumMovedOffLearningList", numWordsMovedOffLearningList
            "NumAddedToLearningList", numWordsAddedToLearningList
            "SizeOfLearningList", numWordsInLearningList

         */

        int numWordsMovedOffLearningList = 0;
        int numWordsAddedToLearningList = 0;

        TopicsDataClass topicDataClass = TopicsDataClass.getInstance(null);
        int desiredLearningListSize = topicDataClass.GetDesiredLearningListSize(language, topicID);

        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // how many words become completed with this update?
        String query = "SELECT * FROM " + database_table_name + " WHERE completed = 0 " + " AND correct_0 = 1 AND correct_1 = 1 AND correct_2 = 1 AND correct_3 = 1" ;
        Cursor cursor = db.rawQuery(query, null);
        // This count must be taken before the update below. Afterwards the same rows have
        // completed = 1 and no longer match.
        numWordsMovedOffLearningList = cursor.getCount();
        cursor.close();

        ///////////////////////////////////////////////////////////////

        String movingOffLearningListWhereClause = "completed=? and correct_0=? and correct_1=? and correct_2=? and correct_3=?";
        String[] args = {String.valueOf(0),String.valueOf(1),String.valueOf(1),String.valueOf(1),String.valueOf(1)};

        // Specify the new values to update the records
        ContentValues newValues = new ContentValues();
        newValues.put("completed", new Integer(1));
        newValues.put("learninglist", new Integer(0));

        db.update(database_table_name, newValues, movingOffLearningListWhereClause, args);

        ///////////////////////////////////////////////////////////////

        // move words from the not in learning list but also not completed
        // if the learning list size is < desiredLearningListSize
        // until learning list size == desiredLearningListSize

        query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1";
        cursor = db.rawQuery(query, null);
        int currentLearningListSize = cursor.getCount();
        cursor.close();

        // When the list is already at or over the desired size, nothing is added and nothing is
        // removed.
        if(currentLearningListSize < desiredLearningListSize)
        {
            // shift not completed words into learning list until the learning list is the desired size
            int numWordsNeededInLearningList = desiredLearningListSize - currentLearningListSize;

            // Candidates are words neither listed nor completed that still miss at least one
            // exercise.
            String query_not_completed = "SELECT id from "  + database_table_name +
                    " WHERE learninglist = 0 AND completed = 0 AND (correct_0 = 0 OR correct_1 = 0 OR correct_2 = 0 OR correct_3 = 0)";

            Cursor cursor_not_completed = db.rawQuery(query_not_completed, null);

            List<Integer> listIds = new ArrayList<Integer>();

            if (cursor_not_completed.moveToFirst()) {
                do {
                    int id = cursor_not_completed.getInt(cursor_not_completed.getColumnIndex("id"));
                    listIds.add(new Integer(id));
                } while (cursor_not_completed.moveToNext());
            }
            cursor_not_completed.close();

            // shift words until the size of the learning list == desired size  or no more words are left to add
            int numWordsAdded = 0;
            for( Integer id : listIds)
            {
                // E.g. desired 10, 7 left after the move-off, so 3 are needed. With only 1
                // candidate the list ends at 8, and NumAddedToLearningList is 1.
                if(numWordsAdded >= numWordsNeededInLearningList )
                    break;

                ContentValues values = new ContentValues();
                values.put("learninglist", new Integer(1));
                db.update(database_table_name, values, "id=?", new String[] { String.valueOf(id) });
                numWordsAdded++;
            }

            numWordsAddedToLearningList = numWordsAdded;
        }

        ///////////////////////////////////////////////////////////////////////////
        query = "SELECT * FROM " + database_table_name + " WHERE learninglist = 1";
        cursor = db.rawQuery(query, null);

        int numWordsInLearningList = cursor.getCount();

        cursor.close();

        ContentValues returnValues = new ContentValues();
        returnValues.put("NumMovedOffLearningList", numWordsMovedOffLearningList);
        returnValues.put("NumAddedToLearningList", numWordsAddedToLearningList);
        returnValues.put("SizeOfLearningList", numWordsInLearningList);

        return returnValues;
    }

    /**
     * Returns {0,0,0,0} when no row has this nindex, as well as for a word never answered
     * correctly.
     */
    public int[] GetScoresForWord(String language, int topicID, int wordIndex)
    {
        int[] results = {0,0,0,0};  // will difenitely find the word, it has been added to the table already but maybe not tested.. so results default 0,0,0,0

        String database_table_name = language + "_" + topicID + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + database_table_name + " WHERE nindex = '" + wordIndex + "'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
                results[0] = cursor.getInt(cursor.getColumnIndex("correct_0"));
                results[1] = cursor.getInt(cursor.getColumnIndex("correct_1"));
                results[2] = cursor.getInt(cursor.getColumnIndex("correct_2"));
                results[3] = cursor.getInt(cursor.getColumnIndex("correct_3"));
         }

        cursor.close();

        return results;
    }

    /**
     * Builds the whole table into one string for a single log line, one "column: value" line per
     * field.
     */
    public void dumpTableAsString(SQLiteDatabase db, String tableName) {
        String tableString = String.format("Table %s:\n", tableName);
        Cursor allRows  = db.rawQuery("SELECT * FROM " + tableName, null);
        if (allRows.moveToFirst() ){
            String[] columnNames = allRows.getColumnNames();
            do {
                for (String name: columnNames) {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";

            } while (allRows.moveToNext());
        }
        allRows.close();

        Log.i("dumpTableAsString", "dumpTableAsString (" + tableName + "): " +  tableString);
    }
}
