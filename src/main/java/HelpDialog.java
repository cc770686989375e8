/*
 * A read-only, scrollable text window, centred on its owner, that the caller fills line by line.
 */
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

public class HelpDialog extends JDialog {
    private JTextArea helpText;
    
    public HelpDialog (EmailInterface owner, boolean modal) {
        super (owner, "Mass Mailer Help", modal);
        
        helpText = new JTextArea ();
        helpText.setEditable (false);
        
        //Keep the text at its top while lines are added.
        ((DefaultCaret) helpText.getCaret ()).setUpdatePolicy (
                DefaultCaret.NEVER_UPDATE);
        getContentPane ().add (new JScrollPane (helpText));
        
        setSize (560, 480);
        setLocationRelativeTo (owner);
    }
    
    /**
     * Appends the line and a newline, so callers pass lines without line ends.
     */
    public void addText (String line) {
        helpText.append (line + "\n");
    }
}
