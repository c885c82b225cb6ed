/*
 * Looks up the network interface named rndis0 on a background thread and takes its first address
 * that matches a dotted-quad IPv4 pattern. onPostExecute then hands that address to the
 * UIConnector on the UI thread, or null when there is none.
 */
package org.belvizo.wifipineappleconnector;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Pattern;

/*This task checks to see if a USB interface is active by checking network interfaces.*/
public class CheckUSBTethering extends AsyncTask<String, Integer, String> {

    private UIConnector uiConnector;

    public CheckUSBTethering(UIConnector c)
    {
        super();
        uiConnector = c;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        return getTetheringIP();
    }

    @Override
    protected void onPostExecute(String result)
    {
        uiConnector.setHostIP(result);
    }

    /**
     * Any exception from the lookup is swallowed, so a missing interface and a failure both give
     * null; IPv6 addresses on the interface are skipped by the isIPV4 check.
     */
    private String getTetheringIP()
    {
        try
        {
            NetworkInterface iface = NetworkInterface.getByName("rndis0");
            if (iface != null)
            {
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress address = addresses.nextElement();
                    if (isIPV4(address.getHostAddress()))
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (Exception e) {}

        return null;
    }

    /* Matches a dotted-quad IPv4 address */
    private boolean isIPV4(String address)
    {
        Pattern IPV4_PATTERN = Pattern.compile("^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
        return IPV4_PATTERN.matcher(address).matches();
    }
}
