/*
 * Runs one form-encoded POST off the UI thread. execute is given the URL and the already-encoded
 * body. doInBackground writes the body and reads the whole reply, and onPostExecute passes the
 * reply or null to the listener on the UI thread. If no listener is set by the time the task
 * finishes, the reply is dropped.
 */
package com.pellanor.declanflashcards;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs params[1] (form-encoded) to the URL params[0] and hands the response body to the listener
 * on the UI thread. The result is null when the call fails.
 */
public class ServerCallPHPClass extends AsyncTask<String, Void, String>
{
    private OnServerTaskListener listener;

    public void setServerTaskListener(OnServerTaskListener listener)
    {
        this.listener = listener;
    }

    public ServerCallPHPClass()
    {
    }

    @Override
    protected String doInBackground(String... params)
    {
        try
        {
            // Any exception in this block lands in the catch below: a bad URL, a missing params
            // entry, a network failure, or an HTTP error status, which makes getInputStream throw.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream so that the connection accepts a
            // request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream output = connection.getOutputStream();
            output.write(params[1].getBytes(StandardCharsets.UTF_8));
            output.close();

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until read returns -1, so a reply of any length is collected
            // whole.
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1)
            {
                response.write(data, 0, count);
            }
            input.close();
            connection.disconnect();

            // Decodes the collected bytes as UTF-8, the same charset used for the request body.
            return response.toString("UTF-8");
        }
        catch (Exception ex)
        {
            // The empty-string prefix turns a null exception message into the text "null" for the
            // log call.
            Log.e("ServerCallPHPClass", "" + ex.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        if(listener!=null) listener.serverResponse(result);
    }

    public interface OnServerTaskListener
    {
        void serverResponse(String response);
    }
}
