/*
 * Copies a channel's first three topic word files from the app's raw resources into a per-channel
 * folder in internal storage, and reads words back out of those binary files. Each read looks up
 * the topic's file name through TopicsDataClass and loads the whole file into a little-endian
 * ByteBuffer. It takes the word count at byte offset 5648 and a table of record offsets right
 * after it. A record holds four length-prefixed UTF-16LE strings followed by a length-prefixed
 * sound blob. The singleton keeps the first Context it is given and ignores those passed by later
 * callers.
 */
package com.pellanor.declanflashcards;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class WordFileXWFClass {

    private static WordFileXWFClass INSTANCE = null;
    private Context mainContext;

    public static synchronized WordFileXWFClass getInstance(Context ctxt) {
        if (INSTANCE == null) {
            INSTANCE = new WordFileXWFClass(ctxt);
        }
        return INSTANCE;
    }

    public WordFileXWFClass(Context ctxt) {
        mainContext = ctxt;
    }

    /**
     * Looks up a generated resource id by field name using reflection; because the field is
     * static, the object passed to getInt is ignored. A missing name logs the exception and
     * returns -1.
     */
    private static int getResId(String resName, Class<?> res)  {
        try {
            Field idField = res.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies on a background thread through AsyncTask, so callers return at once and cannot tell
     * when the files are ready.
     */
    public void CopyThreeFilesToMemory(String _channelname) {

        final String channelname = _channelname;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                CopyThreeFilesToMemoryWork(channelname);
            }
        });

    }

    public void CopyThreeFilesToMemoryWork(String _channelname) {

        try {

            TopicsDataClass TDC2 = TopicsDataClass.getInstance(null);
            String path = mainContext.getFilesDir().getAbsolutePath() + File.separator + _channelname;

            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            for (int i = 0; i < 3; i++) {
                // Topic ids start at 1, so the loop copies topics 1, 2 and 3.
                ContentValues values = TDC2.GetTopicForChannelAtID(_channelname, i + 1);
                String filenameandext = values.getAsString("file");
                // Drops the last four characters of the file name, so "abc.xyz" gives the resource
                // name "abc".
                String filenameonly = filenameandext.substring(0, filenameandext.length() - 4);

                String wordfilename_tocopyto = path + File.separator + filenameandext;

                File wordFile = new File(wordfilename_tocopyto);
                // Files already present are left alone, so each file is copied once and later
                // calls do little work.
                if (!wordFile.exists()) {

                    wordFile.createNewFile();

                    int myResId = getResId(filenameonly, R.raw.class);
                    InputStream ins = mainContext.getResources().openRawResource(myResId);
                    byte[] buffer = new byte[ins.available()];
                    ins.read(buffer);
                    ins.close();

                    FileOutputStream outfile = new FileOutputStream(wordfilename_tocopyto);
                    outfile.write(buffer);
                    outfile.close();

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole topic file just to fetch one little-endian int at offset 5648.
     */
    public int GetNumWords(String channelname, int topicid) {

        TopicsDataClass TDC = TopicsDataClass.getInstance(null);

        ContentValues values = TDC.GetTopicForChannelAtID(channelname, topicid);
        String filenameandext = values.getAsString("file");

        String wordfilename = mainContext.getFilesDir().getAbsolutePath() + File.separator + channelname + File.separator + filenameandext;

        byte[] buffer = null;
        try (FileInputStream infile = new FileInputStream(wordfilename)) {
            buffer = new byte[infile.available()];
            infile.read(buffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int headsize = 5648;
        int numwords = bb.getInt(headsize);

        return numwords;

    }

    public ContentValues GetWordForChannelForTopicIndexForIndex(String channelname, int topicid, int wordid) {

        TopicsDataClass TDC = TopicsDataClass.getInstance(null);

        ContentValues values = TDC.GetTopicForChannelAtID(channelname, topicid);
        String filenameandext = values.getAsString("file");

        String wordfilename = mainContext.getFilesDir().getAbsolutePath() + File.separator + channelname + File.separator + filenameandext;

        byte[] buffer = null;

        try (FileInputStream infile = new FileInputStream(wordfilename)) {

            buffer = new byte[infile.available()];
            infile.read(buffer);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int headsize = 5648;
        int numwords = bb.getInt(headsize);

        int counter = 0;

        int[] wordpos = new int[numwords];

        // The offset table starts 4 bytes after the count and holds one int per word; with 3 words
        // it spans bytes 5652 to 5663.
        headsize += 4;
        for (counter = 0; counter < numwords; counter++) {
            int t = bb.getInt(headsize);
            wordpos[counter] = t;
            headsize += 4;
        }

        // wordid must be in the range 0 to numwords-1. The first 2 bytes of a record are skipped
        // before the four parts are read.
        int wordposition = wordpos[wordid];
        wordposition += 2; // jump past the word length

        // This many strings
        String[] words = new String[4];
        int wordpart = 0;

        ContentValues content = new ContentValues();
        String keyname = "";

        // Get the four parts of the words - Word, Pronunciation, Meaning, Misc
        for (wordpart = 0; wordpart < 4; wordpart++) {

            // Each part's length counts 2 bytes beyond its text: only length-2 bytes are decoded,
            // but the position moves on by the full length. For a length of 8, 6 bytes (3 UTF-16
            // characters) are read, and the next length field starts 8 bytes later.
            short thislength = bb.getShort(wordposition);
            wordposition += 2; // jump past the word length

            // A part of length 0 adds no key, so callers may get no "meaning" or "misc" entry;
            // only its 2-byte length field is passed over.
            if (thislength > 0) {

                byte[] output = new byte[thislength - 2];
                bb.position(wordposition);
                bb.get(output);
                words[wordpart] = new String(output, StandardCharsets.UTF_16LE);
                wordposition += thislength;

                if (wordpart == 0) {
                    keyname = "word";
                } else if (wordpart == 1) {
                    keyname = "pronunciation";
                } else if (wordpart == 2) {
                    keyname = "meaning";
                } else if (wordpart == 3) {
                    keyname = "misc";
                }

                content.put(keyname, words[wordpart]);

            }

        }

        // The sound length is a 2-byte field like the text lengths, but here it counts exactly the
        // bytes copied into sndbytes.
        short soundlength = bb.getShort(wordposition);
        wordposition += 2; // jump past the length
        byte[] sound = new byte[soundlength];
        bb.position(wordposition);
        bb.get(sound);

        content.put("sndbytes", sound);

        return content;

    }

    /**
     * Collects each distinct single character from the "word" part of every other word in the
     * topic, in first-seen order; for words "ab" and "bc" with _word_id 1, the result is ["a",
     * "b"]. Each word lookup loads the file again, so the file is read once per word, plus once
     * for the count.
     */
    public ArrayList<String> GetCharacterArrayForTopic(String _channelname, int _topicid, int _word_id) {

        ArrayList<String> result = new ArrayList<String>();

        int numwords = GetNumWords(_channelname, _topicid);

        for (int wordloop = 0; wordloop < numwords; wordloop++) {

            // Skip over the given word
            if (wordloop == _word_id) {
                continue;
            }

            ContentValues contentValues = GetWordForChannelForTopicIndexForIndex(_channelname, _topicid, wordloop);

            String wordInfo = contentValues.getAsString("word");

            for (int loop = 0; loop < wordInfo.length(); loop++) {
                String temp = wordInfo.substring(loop, loop + 1);
                if (result.contains(temp) == false) {
                    result.add(temp);
                }
            }

        }

        return result;

    }

}
