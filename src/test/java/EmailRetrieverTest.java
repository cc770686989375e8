/*
 * Runs retrieval against a local GreenMail server with SMTP on port 25 and POP3 on port 110, the
 * ports the program uses, and one mailbox account. Before each test, two letters with different
 * subjects are delivered to that account. One test walks the retrieve dialog and checks that only
 * the letter with the typed title is stored, with its dot-stuffing undone. The other checks that a
 * missing title or a wrong password shows an error and disables both send buttons.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class EmailRetrieverTest extends GuiTest {
    static final ServerSetup SMTP = new ServerSetup (25, "127.0.0.1", "smtp");
    
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension (
            new ServerSetup[] {SMTP, new ServerSetup (110, "127.0.0.1", "pop3")})
            .withConfiguration (GreenMailConfiguration.aConfig ()
                    .withUser ("me@localhost", "me", "secret"));
    
    @BeforeEach
    void twoLetters () {
        GreenMailUtil.sendTextEmail ("me@localhost", "news@widgetworks.example",
                "Autumn news", "Leaves fall.", SMTP);
        GreenMailUtil.sendTextEmail ("me@localhost", "news@widgetworks.example",
                "Spring news", "Dear %personalized_1,\r\n.hidden\r\nBye.", SMTP);
    }
    
    @Test
    void retrieveFetchesTheLetterOfThatTitle () throws Exception {
        // The first two lines of the settings file are the server and username that the dialog is
        // expected to show in its fields 0 and 1.
        Files.writeString (Path.of (".massmailer"), "127.0.0.1\nme\nAUTOMATIC\n");
        EmailInterface frame = start ();
        // The spaces around the title check that the retriever trims it.
        field (frame, 0).setText (" Spring news ");
        
        find (frame, JButton.class, "Retrieve E-mail").doClick ();
        RetrieveDialog dialog = showing (RetrieveDialog.class);
        assertEquals ("127.0.0.1", field (dialog, 0).getText ());
        assertEquals ("me", field (dialog, 1).getText ());
        field (dialog, 2).setText ("secret");
        // Clicked on the event thread; the retrieval runs on its own thread, so the test then
        // polls until the Test button is enabled.
        edt (find (dialog, JButton.class, "Retrieve")::doClick);
        
        JButton test = find (frame, JButton.class, "Test");
        waitFor (test::isEnabled);
        assertTrue (find (frame, JButton.class, "Send!").isEnabled ());
        
        Field field = EmailInterface.class.getDeclaredField ("emailToSend");
        field.setAccessible (true);
        Vector letter = (Vector) field.get (frame);
        assertTrue (letter.contains ("Subject: Spring news"));
        assertFalse (letter.contains ("Subject: Autumn news"));
        // The last element is the body's last line, so the closing dot of the POP answer is not
        // part of the result.
        assertEquals ("Bye.", letter.lastElement ());
        assertTrue (letter.contains (".hidden"));
    }
    
    @Test
    void unknownTitleOrWrongPasswordShowsTheError () throws Exception {
        EmailInterface frame = start ();
        JButton test = find (frame, JButton.class, "Test");
        
        String[][] bad = {{"No such letter", "secret"}, {"Spring news", "wrong"}};
        for (String[] titleAndPassword : bad) {
            field (frame, 0).setText ("Spring news");
            // Each round first retrieves the good letter so the buttons are enabled, then shows
            // that a failed retrieval disables them again.
            edt (() -> frame.acceptRetrieve ("me", "secret", "127.0.0.1"));
            waitFor (test::isEnabled);
            
            field (frame, 0).setText (titleAndPassword[0]);
            edt (() -> frame.acceptRetrieve ("me", titleAndPassword[1],
                    "127.0.0.1"));
            
            // answer presses OK on the error pane and returns its message text.
            assertTrue (answer (null).startsWith ("Problem Retrieving E-mail."));
            assertFalse (test.isEnabled ());
            assertFalse (find (frame, JButton.class, "Send!").isEnabled ());
        }
    }
}
