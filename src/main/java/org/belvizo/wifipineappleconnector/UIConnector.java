/*
 * Callbacks the two background tasks use to report progress and results to the activity.
 */
package org.belvizo.wifipineappleconnector;

/*An interface called from AsyncTasks */
public interface UIConnector {

    public void setHostIP(String ip);

    public void waitForPineapplePing();

    public void pineapplePingReceived(String ip);

    public void receivedStager();
}
