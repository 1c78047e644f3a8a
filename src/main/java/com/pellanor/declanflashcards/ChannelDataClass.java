/*
 * Keeps the app's language channels in a local SQLite table and handles adding, downloading,
 * unpacking and deleting them. The constructor fills an in-memory list of built-in channels, then
 * opens the database. On first open that runs onCreate, which copies the list into the table in
 * reverse, so the first list entry gets the highest id. Lookups query the table by ref, by in_app
 * or by position in descending id order. The type column tracks each row's state: built-in rows
 * are 'declan' or 'addchannel', while rows from AddChannel move from 'adding' to 'added' or
 * 'error' once their zip is downloaded and unpacked under the files directory; AuditAdding re-runs
 * the download for rows still 'adding' or 'error', and DeleteChannel removes both the row and the
 * channel's folder.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//=============================================
// THE APP CHANNELS MANAGEMENT HELPER
//=============================================


public class ChannelDataClass extends SQLiteOpenHelper {

    /**
     * One built-in channel's settings, one field per table column; onCreate copies each field into
     * a row. Fields left unset stay null or 0, and that is what lands in the table, so a spelling
     * channel stores zero grid bounds and a grid channel stores null spelling fields.
     */
    public static class ChannelType {
        public String ref;
        public String baselanguage;
        public String learnlanguage;
        public String name;
        public int numwordfiles;
        public int numwords;
        public String exercisethree;
        public String spellingtype;
        public String keyboard;
        public String example_letters;
        public String holddown_letters;
        public int nosecondinstallstep;
        public int grid_unicodebase;
        public int grid_unicodetop;
        public String in_app;

        public ChannelType() {}
    }
    /**
     * Built-in channels in the order the constructor adds them. It must be filled before the
     * database is first opened, because onCreate reads it. It holds only built-ins, so channels
     * added later through AddChannel never appear here or in CopyAllLogosToMemory.
     */
    private List<ChannelType> channelsArray;
    //-------------------------------------------

    private static final String DATABASE_NAME = "words_lifetime_channels.db";
    private static final String CHANNELS_TABLE_NAME = "channels";
    /**
     * The type column records a row's kind or state: 'declan' for built-ins, 'addchannel' for the
     * add entry, and 'adding', 'added' or 'error' for channels added at run time. onCreate never
     * writes paymentmode, so built-in rows keep its default of -1.
     */
    private static final String CREATE_CHANNELS_TABLE_QUERY = "CREATE TABLE "
            + CHANNELS_TABLE_NAME
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, ref TEXT NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, baselanguage TEXT NOT NULL, learnlanguage TEXT NOT NULL, numwordfiles INTEGER DEFAULT 0, numwords INTEGER DEFAULT 0, exercisethree TEXT DEFAULT NULL, "
            + "spellingtype TEXT DEFAULT NULL, example_letters TEXT DEFAULT NULL, holddown_letters TEXT DEFAULT NULL, nosecondinstallstep INTEGER DEFAULT 0, "
            + " keyboard TEXT DEFAULT NULL, grid_unicodebase INTEGER DEFAULT 0, "
            + " grid_unicodetop INTEGER DEFAULT 0, "
            + " paymentmode INTEGER DEFAULT -1, "
            + " in_app TEXT DEFAULT NULL)";

    //-------------------------------------------
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // SINGLETON PATTERN
    private Context g_context;
    /**
     * Shared instance handed out by getInstance; it is created on the first call and then kept,
     * together with the context it was given.
     */
    private static ChannelDataClass mInstance = null;
    private long timeLastPopulate = 0;

    /**
     * Synchronized so two threads calling at once cannot both see null and each build a helper,
     * which would run the constructor's database open and table dump twice.
     */
    public static synchronized ChannelDataClass getInstance(Context context){
        if(mInstance==null){
            mInstance = new ChannelDataClass(context);
        }
        return mInstance;
    }

    /**
     * Passes version 1 to SQLiteOpenHelper, so onUpgrade is only reached if that number is raised.
     * The list below must be complete before the getWritableDatabase call at the end, because on a
     * fresh install that call runs onCreate, which inserts whatever channelsArray holds at that
     * moment.
     */
    public ChannelDataClass(Context context) {
        super(context, DATABASE_NAME , null, 1);
        g_context = context;
        ChannelType tempChannelType = null;
        channelsArray = new ArrayList<ChannelType>();

        //ADD NEW CHANNEL ENTRIES HERE WHEN RELEASING MORE CHANNELS!!!

        tempChannelType = new ChannelType(); //BRAZILIAN
        tempChannelType.ref = "brazilian";
        tempChannelType.name = "Brazilian";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "brazilian";
        tempChannelType.numwordfiles = 83;
        tempChannelType.numwords = 3300;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "ã or é";
        tempChannelType.holddown_letters = "a or e";
        // in_app is stored with each row and read back by GetInAppProductID for the same ref.
        tempChannelType.in_app = "words_lifetime_brazilian";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //CHINESE
        tempChannelType.ref = "chinese";
        tempChannelType.name = "Chinese";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "chinese";
        tempChannelType.numwordfiles = 125;
        tempChannelType.numwords = 5700;
        tempChannelType.exercisethree = "grid";
        // Grid channels set grid_unicodebase and grid_unicodetop instead of the spelling fields;
        // AddChannel reads the same pair from the exercise part of its input string.
        tempChannelType.grid_unicodebase = 19968;
        tempChannelType.grid_unicodetop = 40871;
        tempChannelType.in_app = "words_lifetime_chinese";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //TRADITIONAL CHINESE
        tempChannelType.ref = "traditional";
        tempChannelType.name = "Traditional";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "traditional";
        tempChannelType.numwordfiles = 125;
        tempChannelType.numwords = 5700;
        tempChannelType.exercisethree = "grid";
        tempChannelType.grid_unicodebase = 19968;
        tempChannelType.grid_unicodetop = 40871;
        tempChannelType.in_app = "words_lifetime_traditional";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //FRENCH
        tempChannelType.ref = "french";
        tempChannelType.name = "French";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "french";
        tempChannelType.numwordfiles = 111;
        tempChannelType.numwords = 440;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "à or é";
        tempChannelType.holddown_letters = "a or e";
        tempChannelType.in_app = "words_lifetime_french";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //GERMAN
        tempChannelType.ref = "german";
        tempChannelType.name = "German";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "german";
        tempChannelType.numwordfiles = 98;
        tempChannelType.numwords = 2400;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "ö or ß";
        tempChannelType.holddown_letters = "o or s";
        tempChannelType.in_app = "words_lifetime_german";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //GREEK
        tempChannelType.ref = "greek";
        tempChannelType.name = "Greek";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "greek";
        tempChannelType.numwordfiles = 119;
        tempChannelType.numwords = 4500;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "keyboard";
        tempChannelType.nosecondinstallstep = 1;
        tempChannelType.keyboard = "el-GR";
        tempChannelType.in_app = "words_lifetime_greek";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //HEBREW
        tempChannelType.ref = "hebrew";
        tempChannelType.name = "Hebrew";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "hebrew";
        tempChannelType.numwordfiles = 139;
        tempChannelType.numwords = 4100;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "keyboard";
        tempChannelType.keyboard = "he-IL";
        tempChannelType.in_app = "words_lifetime_hebrew";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //ITALIAN
        tempChannelType.ref = "italian";
        tempChannelType.name = "Italian";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "italian";
        tempChannelType.numwordfiles = 110;
        tempChannelType.numwords = 5000;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "à or ì";
        tempChannelType.holddown_letters = "a or i";
        tempChannelType.in_app = "words_lifetime_italian";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //JAPANESE
        tempChannelType.ref = "japanese";
        tempChannelType.name = "Japanese";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "japanese";
        tempChannelType.numwordfiles = 111;
        tempChannelType.numwords = 6500;
        tempChannelType.exercisethree = "grid";
        tempChannelType.grid_unicodebase = 19968;
        tempChannelType.grid_unicodetop = 40895;
        tempChannelType.in_app = "words_lifetime_japanese";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //KOREAN
        tempChannelType.ref = "korean";
        tempChannelType.name = "Korean";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "korean";
        tempChannelType.numwordfiles = 126;
        tempChannelType.numwords = 6200;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "keyboard";
        tempChannelType.keyboard = "ko-KR";
        tempChannelType.in_app = "words_lifetime_korean";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //PORTUGUESE
        tempChannelType.ref = "portuguese";
        tempChannelType.name = "Portuguese";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "portuguese";
        tempChannelType.numwordfiles = 60;
        tempChannelType.numwords = 3100;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "ã or é";
        tempChannelType.holddown_letters = "a or e";
        tempChannelType.in_app = "words_lifetime_portuguese";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //RUSSIAN
        tempChannelType.ref = "russian";
        tempChannelType.name = "Russian";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "russian";
        tempChannelType.numwordfiles = 105;
        tempChannelType.numwords = 3400;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "keyboard";
        tempChannelType.keyboard = "ru-RU";
        tempChannelType.in_app = "words_lifetime_russian";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //SPANISH
        tempChannelType.ref = "spanish";
        tempChannelType.name = "Spanish";
        tempChannelType.baselanguage = "english";
        tempChannelType.learnlanguage = "spanish";
        tempChannelType.numwordfiles = 86;
        tempChannelType.numwords = 3800;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "holddown";
        tempChannelType.example_letters = "é and ñ";
        tempChannelType.holddown_letters = "e or n";
        tempChannelType.in_app = "words_lifetime_spanish";
        channelsArray.add(tempChannelType);

        tempChannelType = new ChannelType(); //ENGLISH SPANISH
        tempChannelType.ref = "english_spanish";
        tempChannelType.name = "Inglés";
        tempChannelType.baselanguage = "spanish";
        tempChannelType.learnlanguage = "english";
        tempChannelType.numwordfiles = 141;
        tempChannelType.numwords = 5500;
        tempChannelType.exercisethree = "spelling";
        tempChannelType.spellingtype = "null";
        tempChannelType.in_app = "words_lifetime_english_spanish";
        channelsArray.add(tempChannelType);






        // Last in the list, so onCreate inserts it first and it gets id 1. With ORDER BY id DESC
        // it is the last row GetChannelAtIndex reaches, and onCreate gives it type 'addchannel'
        // instead of 'declan'.
        tempChannelType = new ChannelType(); //ADD MORE CHANNELS
        tempChannelType.ref = "addchannel";
        tempChannelType.name = "Add Channel";
        tempChannelType.baselanguage = "";
        tempChannelType.learnlanguage = "";
        tempChannelType.in_app = "words_lifetime_add_channels";
        channelsArray.add(tempChannelType);

        // Opening the database here runs onCreate on a fresh install; the table is then logged row
        // by row on every construction.
        dumpTableAsString(this.getWritableDatabase(),"channels");
    }

    //----------------------------------------------------------------------------------
    // ON FIRST RUN - CREATE DB AND TABLE
    //----------------------------------------------------------------------------------
    @Override
    public void onCreate(SQLiteDatabase db) {
        ContentValues values;

        // Runs only when the database file does not exist yet, so later edits to channelsArray do
        // not reach an existing table.
        db.execSQL(CREATE_CHANNELS_TABLE_QUERY);

        //---------------------------------------
        //LOOK THROUGH ALL AVAILABLE CHANNELS AND STORE IN DATABASE FOR CHANNEL SELECTIONS
        int i;
        // Walks the list backwards so the first list entry is inserted last and gets the highest
        // id. Example: with 15 entries, brazilian gets id 15 and addchannel gets id 1, so
        // GetChannelAtIndex(0), which orders by id descending, returns brazilian and the list
        // order is kept.
        for (i = channelsArray.size() - 1; i >= 0; i--) {
            values = new ContentValues();

            values.put("ref", channelsArray.get(i).ref);
            values.put("name", channelsArray.get(i).name);
            values.put("baselanguage", channelsArray.get(i).baselanguage);
            values.put("learnlanguage", channelsArray.get(i).learnlanguage);
            values.put("numwordfiles", channelsArray.get(i).numwordfiles);
            values.put("numwords", channelsArray.get(i).numwords);
            values.put("exercisethree", channelsArray.get(i).exercisethree);
            values.put("spellingtype", channelsArray.get(i).spellingtype);
            values.put("keyboard", channelsArray.get(i).keyboard);
            values.put("example_letters", channelsArray.get(i).example_letters);
            values.put("holddown_letters", channelsArray.get(i).holddown_letters);
            values.put("nosecondinstallstep", channelsArray.get(i).nosecondinstallstep);
            values.put("grid_unicodebase", channelsArray.get(i).grid_unicodebase);
            values.put("grid_unicodetop", channelsArray.get(i).grid_unicodetop);
            values.put("in_app", channelsArray.get(i).in_app);

            // Only the add entry is marked 'addchannel'; every other built-in becomes 'declan',
            // which is the value GetAllChannelIDs filters on.
            if (channelsArray.get(i).ref.equals("addchannel")) {
                values.put("type", "addchannel");
            } else {
                values.put("type", "declan");
            }

            db.insert(CHANNELS_TABLE_NAME, null, values);
        }
        //---------------------------------------
    }

    //----------------------------------------------------------------------------------
    //RETURN THE NUMBER OF CHANNELS
    //----------------------------------------------------------------------------------
    public int GetNumChannels(){
        int returnNum;


        // Counts every row, including the add entry and any channels added through AddChannel in
        // any state; WHERE 1 matches all rows.
        String selectQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        returnNum = cursor.getCount();
        cursor.close();

        return returnNum;
    }

    //----------------------------------------------------------------------------------
    //RETURN THE CONTENTVALUES OF A CHANNEL DETAILS ENTRY
    //----------------------------------------------------------------------------------
    public ContentValues GetChannelAtIndex(int theIndex){
        ContentValues returnValues = null;
        // Index 0 is the row with the highest id. Channels added at run time get ids above every
        // built-in, so they come first, then the built-ins in list order, with the add entry last.
        // Example: on a fresh table of 15 rows, index 0 returns brazilian (id 15) and index 14
        // returns addchannel (id 1); index 15 matches no row, so the method returns null.
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " ORDER BY id DESC LIMIT 1 OFFSET " + theIndex;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,null);
        if (cursor.getCount()>0)
        {
            returnValues = new ContentValues();
            cursor.moveToFirst();
            // Copies every column of the row into the ContentValues, keyed by column name.
            DatabaseUtils.cursorRowToContentValues(cursor, returnValues);
        }
        cursor.close();
        return returnValues;
    }

    //----------------------------------------------------------------------------------
    //RETURN THE CONTENTVALUES OF A CHANNEL FOR A CHANNEL ID
    //----------------------------------------------------------------------------------
    public ContentValues GetChannelForChannelID(String channelid){
        ContentValues returnValues = null;
        // ref has no unique constraint, so when several rows share a ref only the first row the
        // cursor returns is used; no match yields null.
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE ref = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,new String[]{String.valueOf(channelid)});
        if (cursor.getCount()>0)
        {
            returnValues = new ContentValues();
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, returnValues);
        }
        cursor.close();
        return returnValues;
    }

    //----------------------------------------------------------------------------------
    //RETURN THE CHANNEL ID FOR A SUBSCRIPTION ID
    //----------------------------------------------------------------------------------
    public String GetChannelIDForSub(String thesub){
        String returnStr = null;
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE one_month_sub = ? OR in_app = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,new String[]{String.valueOf(thesub), String.valueOf(thesub)});
        if (cursor.getCount()>0)
        {
            cursor.moveToFirst();
            returnStr = cursor.getString(
                cursor.getColumnIndex("ref"));
        }
        cursor.close();
        return returnStr;
    }

    //----------------------------------------------------------------------------------
    //RETURN THE PRODUCT ID FOR A CHANNEL
    //----------------------------------------------------------------------------------
    public String GetInAppProductID(String channelid){
        String returnStr = null;


        // Returns the in_app value of the first row whose ref matches, or null when no row does.
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE ref = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,new String[]{String.valueOf(channelid)});
        if (cursor.moveToFirst()) {
            returnStr = cursor.getString(cursor.getColumnIndex("in_app"));
        }
        cursor.close();
        return returnStr;
    }

    //----------------------------------------------------------------------------------
    //RETURN A LIST OF ALL BUILT-IN CHANNELIDS
    //----------------------------------------------------------------------------------
    public List<String> GetAllChannelIDs() {
        List<String> channelIDArray = new ArrayList<String>();

        // Returns only built-in rows; the add entry and run-time channels are excluded. The query
        // has no ORDER BY, so the list follows the order in which the query returns rows.
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE type = 'declan'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,null);
        if (cursor.moveToFirst()) {
            do {
                channelIDArray.add(cursor.getString(cursor.getColumnIndex("ref")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return channelIDArray;
    }

    //----------------------------------------------------------------------------------
    //GET RESOURCE ID FROM RESOURCE NAME AND CLASS
    //----------------------------------------------------------------------------------
    private static int getResId(String resName, Class<?> resClass) {
        // Looks up a static field by name on the given generated resource class, such as R.mipmap,
        // and reads its int value. For a static field the object passed to getInt is ignored. Any
        // failure, including a missing field, is printed and yields -1.
        try {
            Field idField = resClass.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    //----------------------------------------------------------------------------------
    //COPY EACH CHANNEL LOGO INTO THE FILE SYSTEM AS CHANNELID/CHANNELID.PNG
    //----------------------------------------------------------------------------------
    public void CopyAllLogosToMemory(){
        String fullPath;
        File dir;
        String filepath;
        File file;
        int id;
        InputStream inputStream;
        FileOutputStream fileOutputStream;
        byte[] data;

        // Covers the built-in list only, including the add entry, and writes each logo to
        // files/<ref>/<ref>.png.
        for (ChannelDataClass.ChannelType currentchannel : channelsArray) {
            try {

                fullPath = g_context.getFilesDir().getAbsolutePath() + File.separator + currentchannel.ref;
                dir = new File(fullPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                filepath = fullPath + File.separator + currentchannel.ref + ".png";
                file = new File(filepath);

                // An existing file counts as already copied, so repeated calls only copy logos
                // that have not been written yet.
                if (file.exists()) {
                    continue;   //THIS CHANNEL LOGO IS ALREADY COPIED
                }
                file.createNewFile();

                // The resource is found by the channel's ref, so each built-in ref must match a
                // mipmap resource name.
                id = getResId(currentchannel.ref,R.mipmap.class);
                inputStream = g_context.getResources().openRawResource(id);
                data = new byte[inputStream.available()];
                inputStream.read(data);
                inputStream.close();

                fileOutputStream = new FileOutputStream(filepath);
                fileOutputStream.write(data);
                fileOutputStream.close();

            }catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //----------------------------------------------------------------------------------
    // GET THE INDEX OF A SPECIFIC CHANNELID IN THE LIST OF CHANNELIDS
    //----------------------------------------------------------------------------------
    public int GetIndexForChannelID(String channelID){
        List<String> channelIDList = GetAllChannelIDs();
        int theIndex = channelIDList.indexOf(channelID);
        // Converts a position in GetAllChannelIDs into the reversed position that matches
        // descending ids. Example: with 14 built-in ids, the id at list index 0 gives 13 and the
        // one at index 13 gives 0. An unknown id makes indexOf return -1, so the result is 14, the
        // list size.
        return channelIDList.size() - theIndex - 1;
    }

    //----------------------------------------------------------------------------------
    // DELETE A CHANNEL FROM DB AND DELETE INSTALLED WORDS
    //----------------------------------------------------------------------------------
    public void DeleteChannel(String channelID){
        String userChannelPath;

        //DELETE CHANNEL FROM DB
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this ref whatever its type, so built-in rows are deleted the same
        // way as added ones.
        db.delete(CHANNELS_TABLE_NAME, "ref=?", new String[]{String.valueOf(channelID)});

        //DELETE FROM FILESYSTEM
        userChannelPath = g_context.getFilesDir().getAbsolutePath() + File.separator + channelID;
        File userChannelDir = new File(userChannelPath);
        // Removes the folder's direct children, then the folder itself; nothing is done when the
        // folder does not exist.
        if (userChannelDir.isDirectory() == true) {
            String[] children = userChannelDir.list();
            int i;
            for (i = 0; i < children.length; i++) {
                new File(userChannelDir, children[i]).delete(); // delete each installed file
            }
            userChannelDir.delete();
        }
    }

    //----------------------------------------------------------------------------------
    // ADD A CHANNEL TO DB THEN INSTALL FILE IN BACKGROUND
    //----------------------------------------------------------------------------------
    public void AddChannel(String channelstr) {

        // Expects at least ten fields separated by |#|: 0 ref, 1 name, 4 base language, 5 learn
        // language, 6 word file count, 7 word count, 8 exercise details, 9 payment mode; fields 2
        // and 3 are not read. Too few fields throw ArrayIndexOutOfBoundsException and a
        // non-numeric count throws NumberFormatException, both before anything is inserted.
        String[] theWordsSplit = channelstr.split("\\|#\\|");

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ref",theWordsSplit[0]);
        // Inserted as 'adding' so that, if the download never completes, AuditAdding finds the row
        // and starts it again.
        contentValues.put("type","adding");
        contentValues.put("name",theWordsSplit[1]);
        contentValues.put("baselanguage",theWordsSplit[4]);
        contentValues.put("learnlanguage",theWordsSplit[5]);
        contentValues.put("numwordfiles",Integer.parseInt(theWordsSplit[6]));
        contentValues.put("numwords",Integer.parseInt(theWordsSplit[7]));
        contentValues.put("paymentmode",Integer.parseInt(theWordsSplit[9]));

        String[] exerciseDetailsArray = theWordsSplit[8].split("\\|");
        contentValues.put("exercisethree",exerciseDetailsArray[0]);
        if (exerciseDetailsArray[0].equals("spelling")) { //SPELLING
            contentValues.put("spellingtype",exerciseDetailsArray[1]);
            if (exerciseDetailsArray[1].equals("holddown")) { //HOLDDOWN
                contentValues.put("example_letters",exerciseDetailsArray[2]);
                contentValues.put("holddown_letters",exerciseDetailsArray[3]);
            }else if (exerciseDetailsArray[1].equals("keyboard")){ //KEYBOARD
                contentValues.put("nosecondinstallstep",Integer.parseInt(exerciseDetailsArray[2]));
                contentValues.put("keyboard",exerciseDetailsArray[3]);
            }
        }else if (exerciseDetailsArray[0].equals("grid")) { //GRID EXERCISE
            contentValues.put("grid_unicodebase",Integer.parseInt(exerciseDetailsArray[1]));
            contentValues.put("grid_unicodetop",Integer.parseInt(exerciseDetailsArray[2]));
        }

        // The download starts after the insert, so the row already exists when the callback calls
        // SetChannelAdded or SetChannelError to update it.
        db.insert(CHANNELS_TABLE_NAME,null,contentValues);

        //DOWNLOAD THE LANGUAGE FILE FOR THIS ADDED CHANNEL
        DownloadAddChannelZip(theWordsSplit[0]);
    }

    //----------------------------------------------------------------------------------
    //SEE WHAT PAYMENT MODE IS FOR A CHANNEL ID, -1 IF CHANNELID CAN'T BE FOUND
    //----------------------------------------------------------------------------------
    public int GetPaymentMode(String channelID){
        // Built-in rows never get paymentmode set and keep the column default of -1, so for them
        // the result is the same as in the not-found case.
        int returnInt = -1;

        String selectQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE ref = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(channelID)});
        if (cursor.getCount()>0){
            cursor.moveToFirst();
            returnInt = cursor.getInt(
                cursor.getColumnIndex("paymentmode"));
        }
        cursor.close();

        return returnInt;
    }

    //----------------------------------------------------------------------------------
    // SET A CHANNEL INSTALLED FROM ADDING TO FINISHED
    //----------------------------------------------------------------------------------
    public void SetChannelAdded(String channelid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("type", "added");
        // Updates every row with this ref; no row changes when the ref is unknown.
        db.update(CHANNELS_TABLE_NAME,contentvalues,"ref=?",new String[]{String.valueOf(channelid)});
    }

    //----------------------------------------------------------------------------------
    // SET A CHANNEL INSTALL AS ERRORED
    //----------------------------------------------------------------------------------
    public void SetChannelError(String channelid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("type", "error");
        // Marks matching rows 'error', which AuditAdding selects and downloads again.
        db.update(CHANNELS_TABLE_NAME,contentvalues,"ref=?",new String[]{String.valueOf(channelid)});
    }

    //----------------------------------------------------------------------------------
    // DOWNLOAD ANY CHANNELS MARKED AS ADDING OR ERRORED
    //----------------------------------------------------------------------------------
    public void AuditAdding(){
        List<String> channelsadding = new ArrayList<String>();

        //GET ANY CHANNELIDS THAT ARE STILL MARKED AS ADDING OR ERRORED
        String selectAllQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE type = 'adding' OR type = 'error'";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectAllQuery,null);
        // Collects the refs of rows still 'adding' or 'error' before any download starts.
        if (cursor.moveToFirst()){
            do{
                channelsadding.add(cursor.getString(
                    cursor.getColumnIndex("ref")));
            } while(cursor.moveToNext());
        }
        // Starts one download per collected ref. A row keeps its type until its own callback
        // updates it, so a second call while a download is still running starts another download
        // for the same ref.
        if (channelsadding.size() > 0){
            for (String currentchannel : channelsadding) {
                DownloadAddChannelZip(currentchannel);
            }
        }
        cursor.close();
    }

    //----------------------------------------------------------------------------------
    // SEND THE PHP CALL TO MARK A CHANNEL CODE AS USED
    //----------------------------------------------------------------------------------
    public void SetCodeUsed(String thecode){
        // Sends the cp_userid and cp_udid preferences and the code, each URL-encoded, as a query
        // string; the empty listener ignores the server's reply.
        _GlobalVariables gv = _GlobalVariables.getInstance();
        String url = gv.returnAppURL() + "setChannelCodeUsed.php";
        String getParameters = "userid=" + Uri.encode(UserDataClass.getInstance().GetPrefString("cp_userid")) + "&udid=" + Uri.encode(UserDataClass.getInstance().GetPrefString("cp_udid")) + "&code=" + Uri.encode(thecode);
        ServerCallPHPClass myphpcallobj = new ServerCallPHPClass();
        myphpcallobj.setServerTaskListener(new ServerCallPHPClass.OnServerTaskListener() {
        @Override
        public void serverResponse(String dataReceived) {}
        });
        myphpcallobj.execute(url, getParameters);
    }

    //----------------------------------------------------------------------------------
    // DOWNLOAD A CHANNEL
    //----------------------------------------------------------------------------------
    public void DownloadAddChannelZip(String channelid){
        // The zip is named <channelid>.zip and handed to the download task together with the URL
        // and the folder name 'channels'; the completion callback looks for it under
        // files/channels/.
        String thefile = channelid + ".zip";
        String fileurl = "https://www.appvendor.example/channels/" + channelid;

        ServerDownloadFileClass mywordobj = new ServerDownloadFileClass(g_context);
        mywordobj.setServerTaskListener(new ServerDownloadFileClass.OnServerTaskListener() {
        @Override
            public void downloadComplete(String result){

                //UNZIP THE DOWNLOADED FILE
                String zipname = g_context.getFilesDir().getAbsolutePath() + File.separator + "channels" + File.separator;
                String zipPath = zipname + File.separator + thefile;
                // fullPath ends with a separator, which resolveZipEntry needs because it appends
                // entry names directly to it.
                String fullPath = g_context.getFilesDir().getAbsolutePath() + File.separator + channelid + File.separator;
                File dir = new File(fullPath);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                // A successful unpack marks the row 'added'; a failed one marks it 'error', so
                // AuditAdding retries it.
                if (unpackZip(zipPath, fullPath) == true) {
                    SetChannelAdded(channelid);
                } else {
                    SetChannelError(channelid);
                }
            }

            @Override
            public void downloadProgress(int progress) {}
            // A download error leaves the row's type unchanged, so a row that is still 'adding'
            // stays eligible for AuditAdding.
            @Override
            public void error(String error) {}
        });
        mywordobj.execute(fileurl,thefile,"channels");
    }

    //----------------------------------------------------------------------------------
    // UNPACK THE CHANNEL ZIP FILE INTO IT'S CHANNELID SUB FOLDER
    //----------------------------------------------------------------------------------
    private boolean unpackZip(String zipname, String zipPath) {
        // zipname is the zip file to read and zipPath the destination folder. Each entry is
        // checked by resolveZipEntry and copied in a 1024-byte loop. Any IOException, including an
        // entry that resolves outside the folder, stops the unpack and returns false, and files
        // already written stay in place.
        int size;
        ZipEntry ze;
        try (InputStream is = new FileInputStream(zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            String filename;
            byte[] buffer = new byte[1024];

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File outFile = resolveZipEntry(zipPath, filename);
                // Directory entries only create folders; they have no data to copy.
                if (ze.isDirectory()) {
                   outFile.mkdirs();
                   continue;
                }

                try (FileOutputStream fout = new FileOutputStream(outFile)) {
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Making both paths canonical resolves '..' segments and links before the prefix test.
     * Example: with base /files/french/, entry words/a.txt gives /files/french/words/a.txt and is
     * accepted, while ../x.txt gives /files/x.txt and throws. Adding the separator to the base
     * keeps a sibling folder such as /files/frenchx from passing the prefix test.
     */
    private static File resolveZipEntry(String basePath, String entryName) throws IOException {
        File base = new File(basePath).getCanonicalFile();
        File target = new File(basePath + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return target;
    }

    //----------------------------------------------------------------------------------
    // DEBUG DUMP FUNCTIONS
    //----------------------------------------------------------------------------------
    public void dumpMatches() {
        this.getWritableDatabase();
        return;
    }
    /**
     * Builds one string with a 'column: value' line for each column of each row, then logs it at
     * info level under the ChannelDataClass tag. getString is used for every column, so integer
     * columns appear as text and nulls as 'null'.
     */
    public void dumpTableAsString(SQLiteDatabase db, String TABLE_NAME) {
        String dumpStr = String.format("Table %s:\n", TABLE_NAME);
        String[] _columnNames;
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        if (c.moveToFirst()) {
            _columnNames = c.getColumnNames();
            do {
                for (String name: _columnNames) {
                    dumpStr += String.format("%s: %s\n", name,
                            c.getString(c.getColumnIndex(name)));
                }
                dumpStr += "\n";
            } while (c.moveToNext());
        }
        c.close();
        Log.i("ChannelDataClass","dumpTableAsString (" + TABLE_NAME + "): " + dumpStr);
    }
    

}
