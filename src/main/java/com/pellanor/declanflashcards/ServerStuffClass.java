package com.pellanor.declanflashcards;

import android.net.Uri;

/**
 * Singleton that posts form data to the app server's PHP scripts. Each call runs asynchronously.
 */
public class ServerStuffClass
{
    // the singleton instance
    private static ServerStuffClass INSTANCE = null;

// Declare a private constructor (so that an instance can't be made any other way)

    private ServerStuffClass()
    {

    }

    // return the singleton instance
    public static synchronized ServerStuffClass getInstance()
    {
        // getInstance is synchronized so that concurrent first calls still create only one
        // instance.
        if (INSTANCE == null)
        {   INSTANCE = new ServerStuffClass();
        }
        return INSTANCE;
    }

    // Callback interface
    public  interface OnServerTaskCompleted
    {
        void onServerTaskCompleted(int nresponse) ;
    }

    // add a user to the app server database
    public String addUser(String userid,String udid, String timezone)
    {
        try
        {
            // Server address
            String postUrl = _GlobalVariables.getInstance().returnAppURL() + "addUser.php";

            // set up post data to server
            String postData = "userid=" + Uri.encode(userid) +"&udid=" + Uri.encode(udid) +"&timezone=" + Uri.encode(timezone);

            ServerCallPHPClass newServerCallPHPClass = new ServerCallPHPClass();

            newServerCallPHPClass.setServerTaskListener(new ServerCallPHPClass.OnServerTaskListener()
            {
                @Override
                public void serverResponse(String response)
                {
                    // Any non-null response counts as uploaded. A null response leaves the flag
                    // untouched.
                    if(response!=null)
                        UserDataClass.getInstance().SetPrefBoolean("cp_useruploaded",true);
                }

            });
            newServerCallPHPClass.execute(postUrl, postData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Always returns an empty string. The server's answer arrives only through the listener,
        // after execute has returned.
        return "";
    }

    // increment the user's use count on the app server
    public String incrementNumUses(String userid)
    {
        try
        {
            // Server address
            String postUrl = _GlobalVariables.getInstance().returnAppURL() + "incrementUses.php";

            // set up post data to server
            String postData = "userid=" + Uri.encode(userid);

            ServerCallPHPClass newServerCallPHPClass = new ServerCallPHPClass();

            newServerCallPHPClass.setServerTaskListener(new ServerCallPHPClass.OnServerTaskListener()
            {
                // The response to the use-count increment is ignored.
                @Override
                public void serverResponse(String response)
                {
                }

            });
            newServerCallPHPClass.execute(postUrl, postData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }
}
