/*
 * Keeps one SQLite table per channel, named from the channel id plus "_table", with one row per
 * topic. Each row holds the topic's word file, name, word count, learning-list target and download
 * flag, plus an nindex that orders topics and marks archived ones at 1000 or above.
 * SetupForChannel builds and fills a channel's table once from a '#'-separated word file; the
 * getters then find rows by id or by position in nindex order. Archiving moves a topic's nindex
 * into the 1000 range, and unarchiving puts it back at id minus one. Downloads run one file at a
 * time, each one marking its row, sending a local broadcast and starting the next, until no row is
 * left at status 0 or the downloading channel no longer matches.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class TopicsDataClass extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "declan_topics.db";
    private static TopicsDataClass mInstance= null;

    /**
     * The channel whose downloads are running, or null when none are. The download chain compares
     * it with its own channel before starting each next file.
     */
    private String downloadingChannel = null;

    /**
     * The context from the first construction. It is used for raw resources, the files directory,
     * download tasks and local broadcasts.
     */
    private Context mainContext = null;

    public TopicsDataClass(Context context) {
        // Schema version 1. Tables are made per channel by SetupForChannel, so the helper's own
        // create and upgrade hooks have nothing to do.
        super(context, DATABASE_NAME, null, 1);
        mainContext = context;
    }

    /**
     * Only the first call's context is used, and later calls return the same instance whatever
     * they pass. The first call therefore needs a usable context.
     */
    public static synchronized TopicsDataClass getInstance(Context context){
        if(null == mInstance){
            mInstance = new TopicsDataClass(context);
        }
        return mInstance;
    }

    // We need onCreate because we are an DBHelper
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    // We need onUpdate because we are an DBHelper
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }



    /**
     * Reads a static int field by name from a generated resource class through reflection; for
     * example, a field named "abc_txt" on R.raw gives that raw resource's id. Any failure, such as
     * a missing field, prints the stack trace and returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Creates the channel's topic table the first time and fills it from the channel's word file;
     * once the table exists, nothing is read. Channels of the type checked below read a raw
     * resource named from the channel id. Any other type reads a text file inside a folder named
     * after the channel, under the app's files directory.
     */
    public void SetupForChannel(String channelid) {
        ContentValues channelsInfo = ChannelDataClass.getInstance(null).GetChannelForChannelID(channelid);
        String sType = channelsInfo.getAsString("type");

        String sTableName = channelid + "_table";
        String sQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + sTableName + "'";
        SQLiteDatabase db = getWritableDatabase();

        // Only create the table once
        Cursor cursor = db.rawQuery(sQuery, null);
        // A count of 0 means sqlite_master has no such table yet, so the table is created and
        // filled in one pass.
        if (cursor.getCount() == 0) {
            // Create the table using an INTEGER primary key
            String CREATE_DECLAN_TOPICS_TABLE = "CREATE TABLE " + sTableName + " (id INTEGER PRIMARY KEY AUTOINCREMENT, nindex INTEGER DEFAULT 0, file TEXT NOT NULL, name TEXT NOT NULL, number INTEGER DEFAULT 0, desiredlearninglistsize INTEGER DEFAULT 0, downloadstatus INTEGER DEFAULT 0, version INTEGER DEFAULT 0)";
            db.execSQL(CREATE_DECLAN_TOPICS_TABLE);

            // Read in the wordfile relative to the channel id
            BufferedReader reader = null;
            if (sType.equals("declan")) {
                int iResourceID = getResId(channelid + "_txt", R.raw.class);


                InputStream inputStream = mainContext.getResources().openRawResource(iResourceID);
                reader = new BufferedReader(new InputStreamReader(inputStream));
            } else {
                String sFileName = channelid + "_txt.txt";
                // The file is expected at filesDir/<channelid>/<channelid>_txt.txt.
                String sFileLoc = mainContext.getFilesDir().getAbsolutePath() + File.separator + channelid + File.separator + sFileName;

                // Text files
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(new File(sFileLoc));
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    cursor.close();
                    // The table was already created above, so a missing file leaves it empty.
                    // Because the table exists, later calls skip filling it.
                    return;
                }
            }
            String line = null;
            try {
                // The wordfile has a list of topics
                int nTopicIndex = 0;
                // The first line is read before the loop so that it gets index 0; each later line
                // adds one.
                line = reader.readLine();
                String[] parsedLine = line.split("#");
                InsertWordFile(db, sTableName, parsedLine, nTopicIndex);

                while (line != null) {
                    // One line per topic in the word file
                    line = reader.readLine();
                    if (line != null) {
                        parsedLine = line.split("#");
                        nTopicIndex += 1;
                        InsertWordFile(db, sTableName, parsedLine, nTopicIndex);
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
    }

    /**
     * Each line has the form file#name#count. For example, "f1#Animals#25" stores number 25 and a
     * desired learning-list size capped at 10, while a count of 6 keeps 6. A line with fewer than
     * three fields, or with a count that is not a number, throws out of SetupForChannel, because
     * only IOException is caught there.
     */
    private void InsertWordFile(SQLiteDatabase db, String sTableName, String[] parsedLine, int nIndex) {
        String file = parsedLine[0];
        String name = parsedLine[1];
        String numberstring = parsedLine[2];
        int number = Integer.parseInt(numberstring);
        int nDesired = (number > 10) ? 10 : number;

        // The first three topics are marked as already downloaded
        int bDownloadStatus = 0;
        // Because indexes 0 to 2 start at status 1, DownloadWordFilesForChannel only picks rows
        // from the fourth line on.
        if (nIndex < 3) {
            bDownloadStatus = 1;
        }


        ContentValues newWordFileValues = new ContentValues();
        newWordFileValues.put("nindex", nIndex);
        newWordFileValues.put("file", file);
        newWordFileValues.put("name", name);
        newWordFileValues.put("number", number);
        newWordFileValues.put("desiredlearninglistsize", nDesired);
        newWordFileValues.put("downloadstatus", bDownloadStatus);
        db.insert(sTableName, null, newWordFileValues);
    }

    /**
     * Counts every row, archived topics included, because WHERE 1 matches all rows.
     */
    public int GetNumberOfTopicsForChannel(String channelid) {
        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL = "SELECT * FROM " +sTableName + " WHERE 1";
        Cursor cursor = db.rawQuery(sSQL, null);

        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Returns the row at position nIndex, counting from 0, in nindex order. Archived topics sort
     * after the rest because their nindex is 1000 or more. Returns null when nIndex is past the
     * last row.
     */
    public ContentValues GetTopicForChannelAtIndex(String channelid, int nIndex) {
        String sTableName = channelid + "_table";

        ContentValues cVal = null;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + sTableName + " WHERE id > 0 ORDER BY nindex ASC LIMIT 1 OFFSET '" + nIndex + "'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cVal = new ContentValues();
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, cVal);
        }

        cursor.close();

        return cVal;
    }

    /**
     * Looks up a topic by its row id and returns null when no row has that id.
     */
    public ContentValues GetTopicForChannelAtID(String channelid, int nTopicID) {
        String sTableName = channelid + "_table";

        ContentValues cVal = null;

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + sTableName + " WHERE id = '" + nTopicID + "'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cVal = new ContentValues();
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, cVal);
        }

        cursor.close();

        return cVal;
    }


    /**
     * Returns the id of the first row whose file matches, or -1 when none does.
     */
    private int GetIndexForTopicOfChannel(SQLiteDatabase db, String channelid, String file) {
        String sTableName = channelid + "_table";

        String sSQL1 = "SELECT * FROM " + sTableName + " WHERE file = ?";
        Cursor cursor = db.rawQuery(sSQL1, new String[]{file});

        int nID = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            nID = cursor.getInt(cursor.getColumnIndex("id"));
        }

        cursor.close();

        return nID;
    }

    /**
     * Returns 0 when no row has that id.
     */
    public int GetDesiredLearningListSize(String channelid, int topicid) {
        int number = 0;

        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL1 = "SELECT * FROM " + sTableName + " WHERE id = '" + topicid + "'";
        Cursor cursor = db.rawQuery(sSQL1, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            number = cursor.getInt(cursor.getColumnIndex("desiredlearninglistsize"));
        }

        cursor.close();

        return number;
    }

    /**
     * Gives the topic a new nindex in the archive range so that it sorts after everything else.
     * The first archive gets 1000 and later ones get the current maximum plus one: a maximum of 12
     * gives 1000, and a maximum of 1003 gives 1004. Archiving the topic that already holds the
     * maximum still raises it by one.
     */
    public void ArchiveWordFile(String channelid, int nWordFileID) {
        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        String scriptMaxIndex = "SELECT max(nindex) as nindex FROM '" + sTableName + "'";
        Cursor curMax = db.rawQuery(scriptMaxIndex, null);
        curMax.moveToFirst();
        int nMaxIndex = curMax.getInt(curMax.getColumnIndex("nindex"));

        int nNewIndex = nMaxIndex;
        if (nMaxIndex >= 1000)
            nNewIndex+=1;
        else
            nNewIndex = 1000;

        ContentValues cVal2 = new ContentValues();
        cVal2.put("nindex", new Integer(nNewIndex));
        // The id is bound as a string argument to the id=? clause.
        db.update(sTableName, cVal2, "id=?", new String[]{new Integer(nWordFileID).toString()});

        curMax.close();
    }

    /**
     * The row id minus one becomes the new nindex, the one SetupForChannel gave the topic. This
     * keeps it below the 1000 archive range while the table has fewer than 1000 rows.
     */
    public void UnarchiveTopic(String channelid, int nWordFileID) {
        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // Create a contentvalues object
        ContentValues cVal2 = new ContentValues();
        cVal2.put("nindex", new Integer(nWordFileID - 1));

        // Use the id minus one as the new index
        db.update(sTableName, cVal2, "id=?", new String[]{new Integer(nWordFileID).toString()});
    }

    /**
     * Logs every row of the table, one "column: value" pair per line with a blank line between
     * rows. An empty table logs only the header.
     */
    public void dumpTableAsString(SQLiteDatabase db, String table) {
        String dump = String.format("Table %s:\n", table);
        Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
        if (cursor.moveToFirst()) {
            String[] cols = cursor.getColumnNames();
            do {
                // Process the data:
                for(int i = 0; i < cols.length; i++) {
                    dump += String.format("%s: %s\n", cols[i], cursor.getString(cursor.getColumnIndex(cols[i])));
                }
                dump += "\n";
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.i("TopicsDataClass", " //dumpTableAsString (" + table + "): " + dump);
    }


    /**
     * Every id is above 0, so all rows go back to status 0, including the first three that setup
     * marked done. The next download run then fetches every file.
     */
    public void ResetDownloaded(String channelid) {
        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        // Create a contentvalues object
        ContentValues cVal2 = new ContentValues();
        cVal2.put("downloadstatus", new Integer(0));

        // Mark every topic as not downloaded
        db.update(sTableName, cVal2, "id>?", new String[]{new Integer(0).toString()});
    }

    /**
     * The chain only continues while downloadingChannel still equals its channel, so starting
     * another channel makes the older chain stop at its next step.
     */
    public void StartDownloadWordFilesForChannel(String channelid) {
        // Store the channel just in case we need to stop downloading
        downloadingChannel = channelid;

        DownloadWordFilesForChannel(channelid);
    }

    /**
     * A download already in progress still completes and marks its row; only the next file is not
     * started.
     */
    public void StopDownloadingWordFiles() {
        // Absence of channel indicates that we are not downloading
        downloadingChannel = null;
    }

    /**
     * Picks one row still at status 0 and starts its download. With no ORDER BY, it takes
     * whichever row SQLite returns first. When no row is left, it clears downloadingChannel to end
     * the run.
     */
    private void DownloadWordFilesForChannel(String channelid) {
        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();

        String query = "SELECT * FROM " + sTableName + " WHERE downloadstatus = 0 LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);

        String file = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            file = cursor.getString(cursor.getColumnIndex("file"));

            cursor.close();

            // Download this file but only if we are still downloading this channel
            if (downloadingChannel != null) {
                if (downloadingChannel.equals(channelid)) {
                    DownloadWordFile(db, channelid, file);
                }
            }
        } else {
            // If no file was returned then we are done, ie. stop the download
            downloadingChannel = null;

            cursor.close();
        }
    }

    /**
     * Runs a download task given the channel's server folder, the file name and the channel id.
     * Only downloadComplete moves the chain on, so after an error the row stays at status 0 and no
     * further file is started.
     */
    private void DownloadWordFile(SQLiteDatabase db, String channelid, String file) {
        String sURL = "https://downloads.example/wordfiles/" + channelid;
        ServerDownloadFileClass  downloadTask = new ServerDownloadFileClass(mainContext);
        downloadTask.setServerTaskListener(new ServerDownloadFileClass.OnServerTaskListener() {
            @Override
            public void downloadComplete(String result) {
                // Set the download flag as complete
                int nID = SetAsDownloadedAndReturnRow(db, channelid, file);

                // Send out a broadcast notification that a word file has been downloaded
                // with the row index
                Intent intent = new Intent("downloadcomplete");
                // Receivers get the channel id, the file name, and the zero-based row returned by
                // SetAsDownloadedAndReturnRow.
                intent.putExtra("channelid", channelid);
                intent.putExtra("file", file);
                intent.putExtra("index", nID);
                LocalBroadcastManager.getInstance(mainContext).sendBroadcast(intent);

                // Start the next download
                DownloadWordFilesForChannel(channelid);
            }

            @Override
            public void downloadProgress(int n) {
            }

            @Override
            public void error(String message) {
            }
        });

        downloadTask.execute(sURL, file, channelid);
    }

    /**
     * Marks every row with this file as downloaded, then returns the first matching row's id minus
     * one. For example, id 4 gives 3, which is the nindex setup gave that topic. A file with no
     * row gives -2.
     */
    private int SetAsDownloadedAndReturnRow(SQLiteDatabase db, String channelid, String file) {
        String sTableName = channelid + "_table";

        // Create a contentvalues object
        ContentValues cVal2 = new ContentValues();
        cVal2.put("downloadstatus", new Integer(1));

        // Mark the file as downloaded
        db.update(sTableName, cVal2, "file=?", new String[]{file});


        // Now find the row
        String sSQL1 = "SELECT * FROM " + sTableName + " WHERE file = ?";
        Cursor cursor2 = db.rawQuery(sSQL1, new String[]{file});

        int nID = -1;
        if (cursor2.getCount() > 0) {
            cursor2.moveToFirst();
            nID = cursor2.getInt(cursor2.getColumnIndex("id"));
        }
        cursor2.close();

        // Convert the id to a zero-based row
        nID -= 1;

        return nID;
    }


    /**
     * Returns the row's downloadstatus (1 once its file is marked downloaded), or 0 when no row
     * has that id.
     */
    public int GetDownloadStatusForID(String channelid, int nTopicID) {
        int status = 0;

        String sTableName = channelid + "_table";

        SQLiteDatabase db = this.getWritableDatabase();
        String sSQL1 = "SELECT * FROM " + sTableName + " WHERE id = '" + nTopicID + "'";
        Cursor cursor = db.rawQuery(sSQL1, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex("downloadstatus"));
        }

        cursor.close();

        return status;
    }

}
