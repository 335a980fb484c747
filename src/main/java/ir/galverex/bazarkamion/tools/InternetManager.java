/*
 * Tracks whether the device has a connected network and tells one registered listener when that
 * changes between online and offline. startMonitoring must run first: it resets the shared static
 * state to UNCHECKED, stores the listener and creates the BroadcastReceiver once. That receiver is
 * exposed through getReceiver and is not registered by this class. Each broadcast with extras
 * triggers a background check through isOnline, and the result is applied on the main thread. A
 * broadcast without extras is treated as offline at once.
 */
package ir.galverex.bazarkamion.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public class InternetManager
{
    public enum EResultStatus
    {
        SUCCESS, FAIL, SLOW_CONNECTION
    }
    public enum EDownloadType
    {
        UNCHECKED, ONLINE, OFFLINE
    }
    /**
     * Null until startMonitoring runs, then UNCHECKED until the first broadcast is handled; it is
     * shared by all callers because it is static.
     */
    private static EDownloadType downloadType;
    private static ConnectionListener listener = null;

    private static BroadcastReceiver receiver;
    public static BroadcastReceiver getReceiver()
    {
        return receiver;
    }
    /**
     * Calling this again replaces the listener and resets the state, but keeps the receiver
     * created by the first call. Because the state goes back to UNCHECKED, the next result always
     * differs from it and notifies the new listener.
     */
    public static void startMonitoring(ConnectionListener _listener)
    {
        downloadType = EDownloadType.UNCHECKED;
        listener = _listener;
        if (receiver == null)
        {
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(final Context context, Intent intent)
                {
                    // Extras are only tested for presence, so any broadcast that carries extras
                    // leads to a real connectivity query.
                    if (intent.getExtras() != null)
                    {
                        // Connectivity is checked off the main thread, the listener is notified on it
                        new AsyncTask<Context, Void, Boolean>()
                        {
                            @Override
                            protected Boolean doInBackground(Context... params)
                            {
                                return checkConnection(params);
                            }

                            @Override
                            protected void onPostExecute(Boolean result)
                            {
                                updateDownloadType(result);
                            }

                            protected Boolean checkConnection(Context... params)
                            {
                                if (InternetManager.isOnline(params[0]))
                                {
                                    return true;
                                }
                                return false;
                            }

                            protected void updateDownloadType(Boolean result)
                            {
                                EDownloadType type;
                                if (result)
                                    type = EDownloadType.ONLINE;
                                else type = EDownloadType.OFFLINE;
                                // Notifies only on a change. From UNCHECKED, a true result sets
                                // ONLINE and calls onConnectionChanged(true); a second true result
                                // calls nothing.
                                if (downloadType != type)
                                {
                                    downloadType = type;
                                    if (listener != null)
                                    {
                                        listener.onConnectionChanged(result);
                                    }
                                }
                            }
                        }.execute(context);
                    }
                    else if (downloadType != EDownloadType.OFFLINE)
                    {
                        // No query is made here; a missing extras bundle counts as offline, and
                        // only a move from ONLINE or UNCHECKED notifies.
                        downloadType = EDownloadType.OFFLINE;
                        if (listener != null)
                        {
                            listener.onConnectionChanged(false);
                        }
                    }
                }
            };
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which yields false.
     */
    private static boolean isOnline(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns null if startMonitoring has not been called.
     */
    public static EDownloadType getDownloadType()
    {
        return downloadType;
    }

    public interface ConnectionListener
    {
        void onConnectionChanged(boolean status);
    }
}
