/*
 * Asks for the POP server, username and password, with the given server and username filled in,
 * and hands them to the owner when Retrieve is pressed. Both buttons close the dialog afterwards,
 * so Cancel closes it without any call. Enter presses Retrieve as the default button. The
 * constructor shows the dialog as its last step, so with modal true it returns only once the
 * dialog is closed.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class RetrieveDialog extends JDialog implements ActionListener {
    private EmailInterface owner;
    
    private JTextField serverField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    
    private JButton retrieveButton;
    private JButton cancelButton;
    
    public RetrieveDialog (EmailInterface owner, boolean modal, String server,
            String username) {
        super (owner, "Retrieve E-mail", modal);
        this.owner = owner;
        
        // Four rows of two cells each: three label and field pairs, then the two buttons side by
        // side.
        JPanel panel = new JPanel (new GridLayout (4, 2, 5, 5));
        panel.setBorder (new EmptyBorder (10, 10, 10, 10));
        
        serverField = new JTextField (server, 20);
        usernameField = new JTextField (username, 20);
        passwordField = new JPasswordField (20);
        
        panel.add (new JLabel ("POP server:"));
        panel.add (serverField);
        panel.add (new JLabel ("Username:"));
        panel.add (usernameField);
        panel.add (new JLabel ("Password:"));
        panel.add (passwordField);
        
        retrieveButton = new JButton ("Retrieve");
        retrieveButton.addActionListener (this);
        panel.add (retrieveButton);
        
        cancelButton = new JButton ("Cancel");
        cancelButton.addActionListener (this);
        panel.add (cancelButton);
        
        getContentPane ().add (panel);
        getRootPane ().setDefaultButton (retrieveButton);
        
        pack ();
        setLocationRelativeTo (owner);
        setVisible (true);
    }
    
    public void actionPerformed (ActionEvent event) {
        if (event.getSource () == retrieveButton) {
            owner.acceptRetrieve (usernameField.getText (),
                    new String (passwordField.getPassword ()),
                    serverField.getText ());
        }
        
        dispose ();
    }
}
