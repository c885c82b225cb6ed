// Stand-in for the WiFi Pineapple device, which is outside hardware: it calls in to the host and
// port given to it (13337 when none is given) and sends one line, its type ("stager" for a new
// device, any other word for a known one), then closes.
// Run: java stubs/PineappleDevice.java HOST TYPE [PORT]
import java.net.ConnectException;
import java.net.Socket;

public class PineappleDevice {
    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 13337;
        for (int attempt = 1; ; attempt++) {
            try (Socket socket = new Socket(args[0], port)) {
                socket.getOutputStream().write((args[1] + "\n").getBytes("UTF-8"));
                return;
            } catch (ConnectException e) {
                // The app may not be listening yet: call in again a little later.
                if (attempt == 50) throw e;
                Thread.sleep(200);
            }
        }
    }
}
