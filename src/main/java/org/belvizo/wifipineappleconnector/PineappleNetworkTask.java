/*
 * Opens a one-shot TCP listener on port 13337, bound to the address given as the first execute
 * parameter, and waits for a single connection. It records the connecting peer's address and reads
 * one line from it, reporting a line equal to "stager" through receivedStager.
 * waitForPineapplePing is called before the background work and pineapplePingReceived afterwards,
 * with the recorded peer address. That address stays null if resolution, binding or accept fails.
 */
package org.belvizo.wifipineappleconnector;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PineappleNetworkTask extends AsyncTask<String, Integer, String>
{

    private UIConnector uiConnector;
    /**
     * Written on the background thread and read in onPostExecute; it stays null until a client is
     * accepted.
     */
    private String ip;

    public PineappleNetworkTask(UIConnector c)
    {
        super();
        uiConnector = c;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        uiConnector.waitForPineapplePing();
    }

    @Override
    protected void onPostExecute(String result)
    {

        // Passes the ip field rather than result. The two differ when a client was accepted but
        // reading its line failed: ip is then set while result is null.
        uiConnector.pineapplePingReceived(ip);
    }

    @Override
    protected String doInBackground(String... params)
    {
        InetAddress addr = null;
        String result = null;

        try
        {
            addr = InetAddress.getByName(params[0]);
        }
        catch (UnknownHostException e1)
        {
            e1.printStackTrace();
        }

        if (addr != null)
        {
            ServerSocket sock = null;
            Socket client = null;
            try
            {
                // Backlog 50, bound to the tethering address only; accept blocks with no timeout.
                sock = new ServerSocket(13337, 50, addr);
                client = sock.accept();

                ip = client.getInetAddress().getHostAddress();
                // The 500 ms limit applies only to reading the type line after the client has
                // connected.
                client.setSoTimeout(500);

                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

                String type = in.readLine();

                if (type.equals("stager"))
                {
                    // Called on the background thread before onPostExecute, so the flag is already
                    // set when pineapplePingReceived runs.
                    uiConnector.receivedStager();
                }

                client.close();
                sock.close();
                Log.w("wifipineappleconnector", "IP: " + ip);
                result = ip;
            }
            catch (Exception e1)
            {
                // On any failure the accepted client socket and the server socket are closed, and
                // null is returned.
                if (client != null)
                    try
                    {
                        client.close();
                    }
                    catch (IOException e) {}
                if (sock != null)
                    try
                    {
                        sock.close();
                    }
                    catch (IOException e) {}
            }

        }

        return result;
    }
}
