/*
 * Drives the main window through its menus and buttons. It covers the logo shown at start, saving
 * settings to the .massmailer file on exit and reading them back on the next start, importing
 * addresses from a file, clearing the address box, and the help texts. Exit is caught by a
 * security manager whose checkExit throws, so the JVM keeps running for the assertions.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MassMailerTest extends GuiTest {
    @Test
    void startShowsTheLogoThenTheMainWindow () {
        MassMailer.main (new String[0]);
        JButton logo = showing (JButton.class);
        // The logo is recognised by its icon's width of 360 pixels.
        assertEquals (360, logo.getIcon ().getIconWidth ());
        
        logo.doClick ();
        EmailInterface frame = showing (EmailInterface.class);
        
        // With no settings file, the outgoing server box reads AUTOMATIC and both send buttons are
        // disabled while no letter is held.
        assertEquals ("AUTOMATIC", field (frame, 1).getText ());
        assertFalse (find (frame, JButton.class, "Test").isEnabled ());
        assertFalse (find (frame, JButton.class, "Send!").isEnabled ());
    }
    
    @Test
    void exitSavesTheSettingsForTheNextStart () throws Exception {
        Files.writeString (Path.of (".massmailer"), "pop.example\nme\nAUTOMATIC\n");
        EmailInterface frame = start ();
        field (frame, 1).setText ("127.0.0.1");
        find (frame, JTextArea.class, null).setText (
                "bob@localhost,Bob,Smith Bob\n\njane@localhost\n");
        
        // checkPermission allows everything, so only checkExit refuses, and its SecurityException
        // comes out of the Exit click.
        System.setSecurityManager (new SecurityManager () {
            public void checkPermission (Permission permission) {
            }
            
            public void checkExit (int status) {
                throw new SecurityException ("exit " + status);
            }
        });
        try {
            assertThrows (SecurityException.class,
                    find (frame, JMenuItem.class, "Exit")::doClick);
        } finally {
            // Cleared in finally so that the exit check does not stay in place after this test.
            System.setSecurityManager (null);
        }
        
        // The saved file keeps the server and username from the first two lines, puts the typed
        // outgoing server on the third, and then lists the address lines. Blank lines are dropped
        // and each line is cut at its first space, so "bob@localhost,Bob,Smith Bob" is saved as
        // "bob@localhost,Bob,Smith".
        assertEquals ("pop.example\nme\n127.0.0.1\nbob@localhost,Bob,Smith\n"
                + "jane@localhost\n", Files.readString (Path.of (".massmailer")));
        
        frame.dispose ();
        // A restart must read the file back into the server box and the address box.
        frame = start ();
        assertEquals ("127.0.0.1", field (frame, 1).getText ());
        assertEquals ("bob@localhost,Bob,Smith\njane@localhost\n",
                find (frame, JTextArea.class, null).getText ());
    }
    
    @Test
    void importAppendsTheFirstWordOfEachLineOnce () throws Exception {
        EmailInterface frame = start ();
        JTextArea box = find (frame, JTextArea.class, null);
        // The box starts with one address and no line end, so the import has to start a new line
        // before appending.
        box.setText ("amy@localhost");
        
        // The file holds an address followed by a name after a space, a comma-separated line, a
        // blank line and a repeated address. The expected box keeps the first space-separated word
        // of each line once, keeps the comma line whole and skips the blank line.
        choose (frame, Files.writeString (Path.of ("addresses.txt"),
                "bob@localhost Bob\njane@localhost,Jane\n\nbob@localhost\n")
                .toFile ());
        
        waitFor (() -> box.getText ().equals (
                "amy@localhost\nbob@localhost\njane@localhost,Jane\n"));
    }
    
    @Test
    void importOfAFileThatCannotBeReadShowsTheError () throws Exception {
        EmailInterface frame = start ();
        // The file does not exist, so the import must report its failure in an option pane.
        choose (frame, new File ("missing.txt"));
        
        assertTrue (answer (null).startsWith ("Problem importing addresses."));
    }
    
    /**
     * The button click is posted because the file chooser is modal; the file is then selected and
     * approved on the event thread.
     */
    private void choose (EmailInterface frame, File file) {
        later (find (frame, JButton.class, "Import Addresses"));
        JFileChooser chooser = showing (JFileChooser.class);
        SwingUtilities.invokeLater (() -> {
            chooser.setSelectedFile (file);
            chooser.approveSelection ();
        });
    }
    
    @Test
    void clearEmptiesTheAddressBox () {
        EmailInterface frame = start ();
        JTextArea box = find (frame, JTextArea.class, null);
        box.setText ("bob@localhost\njane@localhost\n");
        
        // A direct doClick with the check right after it shows that Clear opens no modal pane.
        find (frame, JButton.class, "Clear").doClick ();
        
        assertEquals ("", box.getText ());
    }
    
    @Test
    void helpMenuShowsContentsAndAbout () {
        EmailInterface frame = start ();
        
        find (frame, JMenuItem.class, "Contents").doClick ();
        HelpDialog help = showing (HelpDialog.class);
        // The Contents text must include the placeholder example line, and the About text must
        // include a contact address.
        assertTrue (find (help, JTextArea.class, null).getText ().contains (
                "Dear %personalized_1 %personalized_2,\n"));
        help.dispose ();
        
        find (frame, JMenuItem.class, "About Mass Mailer").doClick ();
        help = showing (HelpDialog.class);
        assertTrue (find (help, JTextArea.class, null).getText ().contains (
                "massmailer@widgetworks.example"));
    }
}
