/*
 * Drives the connect flow from the UI. Each onResume starts a CheckUSBTethering task whose result
 * arrives in setHostIP: a null address leads to the system tethering settings, and otherwise a
 * PineappleNetworkTask listens on that address. That task calls waitForPineapplePing before it
 * runs, may call receivedStager from its background thread, and finally calls
 * pineapplePingReceived. That callback opens either the setup dialog or a browser at port 1471 of
 * the connecting device, then ends the process. is_stager is shared between these callbacks and
 * must be set before pineapplePingReceived reads it.
 */
package org.belvizo.wifipineappleconnector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/* Main java activity that handles opening the Pineapple Interface */
public class MainActivity extends AppCompatActivity implements UIConnector {

    /**
     * Local tethering address, used as the address the listener binds to.
     */
    private String host_ip;
    /**
     * Address of the peer that connected to the listener, read by openStager and
     * openPineappleInterface.
     */
    private String pineapple_ip;
    /**
     * Only ever set to true, from the background thread; it picks which screen follows the
     * connection.
     */
    private boolean is_stager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so coming back from the settings screen repeats the interface
        // check.
        new CheckUSBTethering(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean handled;

        if (id == R.id.action_tethering)
        {
            showTetheringSettings();
            handled = true;
        }
        else
        {
           handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Not cancelable, so the user can only leave it through the Configure button.
     */
    private void showTetheringDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You must first configure USB Tethering.").setTitle("Tethering Disabled");
        builder.setCancelable(false);
        builder.setPositiveButton("Configure", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showTetheringSettings();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void showTetheringSettings()
    {
        Intent tetherSettings = new Intent();
        // Opens the tethering screen of the system Settings package by explicit component name
        // rather than by an action.
        tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        startActivity(tetherSettings);
    }

    @Override
    public void setHostIP(String ip)
    {
        // Null means CheckUSBTethering found no IPv4 address on rndis0 or hit an exception.
        if (ip == null)
        {
            showTetheringDialog();
        }
        else
        {
            host_ip = ip;
            new PineappleNetworkTask(this).execute(host_ip);
        }
    }

    @Override
    public void waitForPineapplePing()
    {
        updateText("Waiting for WiFi Pineapple");
        // Not cancelable, so it stays on screen while the listener waits for a connection.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setTitle("Waiting for connection");
        progress.setMessage("Waiting for the WiFi Pineapple to make a connection.");

        progress.show();
    }

    @Override
    public void pineapplePingReceived(String ip)
    {

        // A null ip means nothing connected or the accept failed, and then no further screen is
        // shown.
        if (ip != null)
        {
            pineapple_ip = ip;

            if (is_stager)
            {
                openStager();
            }
            else
            {
                openPineappleInterface();
            }
        }

    }

    @Override
    public void receivedStager()
    {
        is_stager = true;
    }

    private void openStager()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Copied into a final local so the anonymous listeners below can capture it.
        final String pineapple_ip = this.pineapple_ip;

        builder.setMessage("To setup the new device, you must first download the latest firmware.\n\n" +
                "If you have done so already, you can proceed with the setup.").setTitle("New WiFi Pineapple detected");
        builder.setCancelable(false);
        builder.setNegativeButton("Download Firmware", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.device-portal.example/nano"));
                startActivity(browserIntent);
                // Ends the whole process right after handing off to the browser, so the next
                // launch starts the flow from the beginning.
                System.exit(0);
            }
        });

        builder.setPositiveButton("Begin Setup", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Setup is reached on port 1471 of the device that connected to the listener.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + pineapple_ip + ":1471"));
                startActivity(browserIntent);
                System.exit(0);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void updateText(String text)
    {
        TextView textView = findViewById(R.id.textView2);
        textView.setText(text);
    }

    private void openPineappleInterface()
    {
        // Same port 1471 target as the setup button, opened directly without a dialog when the
        // peer did not send the stager line.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + pineapple_ip + ":1471/"));
        startActivity(browserIntent);
        System.exit(0);
    }
}
