/*
 * Checks sending against a local GreenMail SMTP server on port 25. Each test gives the program a
 * seven-line letter directly through takeRetrieveLetter and types the outgoing server. It then
 * presses Send! or Test, answers the option pane that follows, and reads the status window up to
 * its Done line. The cases are personalization and dot-stuffing of the body, the single test
 * address, AUTOMATIC falling back to the domain when it has no mail exchanger, and an empty server
 * counted as a failure.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextArea;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class EmailSenderTest extends GuiTest {
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension (
            new ServerSetup (25, "127.0.0.1", "smtp"));
    
    //Starts the program with a letter retrieved and the server typed in.
    private EmailInterface startWithLetter (String server) throws Exception {
        EmailInterface frame = start ();
        
        Vector letter = new Vector ();
        letter.addElement ("From: Acme News <news@widgetworks.example>");
        letter.addElement ("To: me@localhost");
        letter.addElement ("Subject: Spring news");
        letter.addElement ("");
        letter.addElement ("Dear %personalized_1 %personalized_2,");
        // A line of only a dot must go out as ".." so the server does not take it as the end of
        // the data; the stored body still shows it as ".".
        letter.addElement (".");
        letter.addElement ("Bye.");
        edt (() -> frame.takeRetrieveLetter (letter));
        
        // Field 1 of the main window is the outgoing server box, which starts as AUTOMATIC.
        field (frame, 1).setText (server);
        return frame;
    }
    
    //Presses the button, answers its question, and waits for the senders
    //to finish. Returns what the status window says.
    private String press (EmailInterface frame, String button, String answer)
            throws Exception {
        // The click is posted with later because it opens a modal option pane, which would block a
        // direct doClick; answer then fills in that pane.
        later (find (frame, JButton.class, button));
        answer (answer);
        
        JTextArea status = find (showing (StatusWindow.class), JTextArea.class,
                null);
        waitFor (() -> status.getText ().contains ("Done:"));
        return status.getText ();
    }
    
    private List<StoredMessage> inbox (String email) throws Exception {
        return greenMail.getManagers ().getImapHostManager ().getInbox (
                greenMail.getUserManager ().getUserByEmail (email))
                .getMessages ();
    }
    
    @Test
    void sendDeliversThePersonalizedLetterToEachAddress () throws Exception {
        EmailInterface frame = startWithLetter ("127.0.0.1");
        // Each line carries two personal values after the address, so each inbox should receive a
        // letter greeting that person by both values.
        find (frame, JTextArea.class, null).setText (
                "bob@localhost,Bob,Smith\njane@localhost,Jane,Wright\n");
        
        assertTrue (press (frame, "Send!", "0").contains ("Done: 2 sent, 0 failed."));
        
        String[][] expected = {{"bob@localhost", "Bob Smith"},
                {"jane@localhost", "Jane Wright"}};
        for (String[] addressAndName : expected) {
            List<StoredMessage> inbox = inbox (addressAndName[0]);
            assertEquals (1, inbox.size ());
            
            MimeMessage message = inbox.get (0).getMimeMessage ();
            assertEquals ("<news@widgetworks.example>",
                    message.getHeader ("Return-Path")[0]);
            // The letter's own To: line must not show up as a header of the stored message, while
            // Return-Path carries the MAIL FROM sender.
            assertNull (message.getHeader ("To"));
            // Both placeholders are filled, and the lone dot is restored after stuffing.
            assertEquals ("Dear " + addressAndName[1] + ",\r\n.\r\nBye.",
                    GreenMailUtil.getBody (message).trim ());
        }
    }
    
    @Test
    void testSendsTheLetterToTheOneAddress () throws Exception {
        EmailInterface frame = startWithLetter ("127.0.0.1");
        find (frame, JTextArea.class, null).setText ("bob@localhost\n");
        
        // Test sends only to the address typed into the pane, not to the address box, so exactly
        // one message arrives in total.
        assertTrue (press (frame, "Test", "carol@localhost").contains (
                "Done: 1 sent, 0 failed."));
        assertEquals (1, greenMail.getReceivedMessages ().length);
        assertEquals (1, inbox ("carol@localhost").size ());
    }
    
    @Test
    void automaticDeliversToTheDomainWhenItHasNoMailExchanger ()
            throws Exception {
        // The recipient's domain is localhost, which has no MX record, so findMailExchanger falls
        // back to the domain itself as the host.
        EmailInterface frame = startWithLetter ("AUTOMATIC");
        
        assertTrue (press (frame, "Test", "dave@localhost").contains (
                "Done: 1 sent, 0 failed."));
        assertEquals (1, inbox ("dave@localhost").size ());
    }
    
    @Test
    void anEmptyOutgoingServerFails () throws Exception {
        // With an empty server, the status must report one failure and the server must receive no
        // message.
        EmailInterface frame = startWithLetter ("");
        
        assertTrue (press (frame, "Test", "erin@localhost").contains (
                "Done: 0 sent, 1 failed."));
        assertEquals (0, greenMail.getReceivedMessages ().length);
    }
}
