import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Non-modal by default, so showing it does not block the thread that shows it.
 */
public class StatusWindow extends JDialog {
    private JTextArea statusText;
    
    public StatusWindow (EmailInterface owner) {
        this (owner, false);
    }
    
    public StatusWindow (EmailInterface owner, boolean modal) {
        super (owner, "Status", modal);
        
        statusText = new JTextArea ();
        statusText.setEditable (false);
        getContentPane ().add (new JScrollPane (statusText));
        
        setSize (400, 250);
        setLocationRelativeTo (owner);
    }
    
    //Shows the window; the work goes on in its own thread.
    public void start () {
        setVisible (true);
    }
    
    //Called from the worker threads.
    public void addText (String line) {
        // Each line is appended with its own newline.
        statusText.append (line + "\n");
    }
}
