/*
 * A worker thread that sends the letter to each address in turn through the owner, writes each
 * outcome to the status window, and ends with the counts of sent and failed letters. Only a result
 * of 0 counts as sent; any other value is shown in the failure line.
 */
import java.util.Vector;

public class Sender extends Thread {
    private Vector addresses;
    private StatusWindow statusWindow;
    private int delay;
    private EmailInterface owner;
    
    public Sender (Vector addresses, StatusWindow statusWindow, int delay,
            EmailInterface owner) {
        this.addresses = addresses;
        this.statusWindow = statusWindow;
        this.delay = delay;
        this.owner = owner;
    }
    
    public void run () {
        int sent = 0;
        int failed = 0;
        
        for (int i = 0; i < addresses.size (); i ++) {
            String address = (String) addresses.elementAt (i);
            statusWindow.addText ("Sending to " + address + "...");
            
            int result = owner.sendEmail (address);
            if (result == 0) {
                sent ++;
                statusWindow.addText ("  Sent.");
            } else {
                failed ++;
                statusWindow.addText ("  Failed (" + result + ").");
            }
            
            //Wait between two sends, not after the last.
            if (i < addresses.size () - 1) {
                try {
                    // delay is in seconds, and the long multiplier keeps a large delay from
                    // overflowing int. An interrupt only cuts the wait short, and the next send
                    // goes on.
                    sleep (delay * 1000L);
                } catch (InterruptedException e) {
                    //Nothing necessary.
                }
            }
        }
        
        statusWindow.addText ("Done: " + sent + " sent, " + failed + " failed.");
    }
}
