package com.pellanor.declanflashcards;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads params[0]/params[1] to filesDir/params[2]/params[1]. Here params[0] is the base URL,
 * params[1] the file name and params[2] the subdirectory. The result is the full URL, or null
 * when the download fails (then only error is called, not downloadComplete).
 */
public class ServerDownloadFileClass extends AsyncTask<String, String, String>
{
    private OnServerTaskListener listener;

    public void setServerTaskListener(OnServerTaskListener listener)
    {
        this.listener = listener;
    }

    private Context context;

    public ServerDownloadFileClass(Context c)
    {
        context = c;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params)
    {
        String strPath = context.getFilesDir().getAbsolutePath();
        // The directory must exist before FileOutputStream can create the file.
        strPath = strPath + File.separator + params[2];
        File destDir = new File(strPath);
        if (!destDir.exists())
        {
            destDir.mkdirs();
        }

        URL url = null;
        try
        {
            // create url
            String strurl = params[0] + "/" + params[1];
            url = new URL(strurl);

            // Connection Setup
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            strPath = strPath + File.separator + params[1];
            try (InputStream input = new BufferedInputStream(url.openStream(), 256000);
                 OutputStream output = new FileOutputStream(strPath))
            {
                byte data[] = new byte[256000];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    total += count;
                    // publishing the progress, when the server gave a length
                    if (fileLength > 0) publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
            }

        }
        catch (Exception ex)
        {
            Log.e("Error: ", ex.getMessage());
            // Unlike progress and completion, this callback runs on the background thread.
            if(listener!=null) listener.error(ex.getMessage());
            return null;
        }
        return url.toString();
    }

    @Override
    protected void onProgressUpdate(String... progress)
    {
        if(listener!=null)listener.downloadProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String result)
    {
        if(listener!=null && result!=null)listener.downloadComplete(result);
    }

    public  interface OnServerTaskListener
    {
        void downloadComplete(String result) ;
        void downloadProgress(int nprogress);
        void error(String strerror);
    }
}
