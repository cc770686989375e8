/*
 * Provides a Swing window that loads a letter from a POP account, keeps an editable list of
 * recipient lines and passes addresses to background Sender threads. The constructor only shows a
 * splash dialog. Clicking its logo runs continueStartup, which loads saved settings from
 * .massmailer, builds the menu and the three panels, and shows the frame. Retrieval goes through
 * RetrieveDialog, acceptRetrieve and an EmailRetriever thread, and takeRetrieveLetter enables Test
 * and Send only for a non-null letter. sendEmail sends the stored letter to one address, and Exit
 * rewrites .massmailer from the current fields before quitting.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class EmailInterface extends JFrame implements ActionListener {
    /**
     * Recipient strings, each the first space-delimited token of one line. Most operations that
     * rebuild the list assign a fresh Vector first; readDataFile instead fills the one made in
     * continueStartup.
     */
    private Vector sendToAddresses;
    /**
     * POP username and server (serv is the file's first line, username its second). Both stay
     * empty when no settings file exists, are replaced by acceptRetrieve, and are written back on
     * exit.
     */
    private String username = "";
    private String serv = "";
    
    /**
     * Outgoing server text, read from the file's third line and shown in serverField; on exit it
     * is overwritten with whatever serverField then holds.
     */
    private String realserver = "AUTOMATIC";
    
    private EmailSender sender;
    
    private JMenuItem exitItem;
    private JMenuItem helpContentsItem;
    private JMenuItem helpAboutItem;
    private JTextField titleField;
    
    private JTextArea emailsPanel;
    private JTextField serverField;
    
    private JButton retrieveButton;
    private JButton importButton;
    private JButton clearButton;
    private JButton testButton;
    private JButton sendButton;
    
    /**
     * Lines of the retrieved letter, set only by takeRetrieveLetter. sendEmail reads it, and Test
     * and Send stay disabled while it is null.
     */
    private Vector emailToSend;
    
    /**
     * Passed unchanged to every EmailRetriever created in acceptRetrieve.
     */
    private int POPStartupLines = 1;
    
    private EmailRetriever retriever;
    
    private JButton logoButton;
    private JDialog splash;
    
    /**
     * Builds and shows only the splash dialog; the main frame stays hidden until the logo button
     * is clicked.
     */
    public EmailInterface(EmailSender snd) {
        super("DEMO: Mass Mailer - " +
                "Acme Widget Works");
        
        sender = snd;
        
        splash = new JDialog ();
        splash.setSize (400, 350);
        Image logoImg = loadImage ("isis_big_logo_demo.gif");
        // Blocks until the logo has fully loaded, so the button built from it gets the image at
        // its full size.
        waitForImage (splash, logoImg);
        logoButton = new JButton (new ImageIcon (logoImg));
        // The frame is the logo's listener, and a click on it is the only route to
        // continueStartup.
        logoButton.addActionListener (this);
        splash.getContentPane().add (logoButton);
        
        splash.validate();
        splash.show();
        // Paints the dialog directly instead of waiting for a queued repaint, so the splash
        // appears at once.
        splash.paint (splash.getGraphics());
        splash.update (splash.getGraphics());
    }
    
    /**
     * Resolves the file relative to this class, takes the resource content as an ImageProducer and
     * makes an image from it. Any failure, including a missing resource, is printed and yields
     * null.
     */
    public Image loadImage(String filename) {        
        try {
            ImageProducer prod = (ImageProducer)getClass()
                                       .getResource(filename).getContent();
            Image img = this.createImage(prod);
            return img;
        } catch(Exception e) {
            e.printStackTrace(System.err);
            return null;
        }
    }
    
    /**
     * Registers the image with a MediaTracker under ID 0 and waits for it. An interruption is
     * printed and the method returns, possibly before the image is complete.
     */
    public static void waitForImage(Component c, Image img) 
    {
        MediaTracker tracker = new MediaTracker(c);
        try 
        {
            tracker.addImage(img, 0);
            tracker.waitForID(0);
        } 
        catch (InterruptedException ie) 
        {
            ie.printStackTrace();
        }
    }
    
    /**
     * The order matters: the address vector must exist before readDataFile adds to it, and
     * readDataFile must run before setupPanels, which copies the addresses and realserver into the
     * new text area and server field.
     */
    public void continueStartup () {
        sendToAddresses = new Vector ();
        menuBar = new JMenuBar ();
        
        setupMenuBar ();
        setJMenuBar (menuBar);
        
        readDataFile ();
        
        setupPanels ();        
        
        pack();
        
        setSize (400, 400);
        
        show();
    }
    
    /**
     * True only between allowTestAndSend and the next disallowTestAndSend, which means a non-null
     * letter is held.
     */
    private boolean testAndSend = false;
    
    public boolean testAndSend () {
        return testAndSend;
    }
    
    /**
     * Expects the server, the username and the outgoing server on the first three lines, then one
     * recipient per line. Example: "pop.host", "bob", "AUTOMATIC", "a@host", "b@host" gives serv
     * pop.host, username bob and two addresses. Any exception, such as a missing file, is
     * swallowed and the defaults remain.
     */
    private void readDataFile () {
        BufferedReader in = null;

        try {
            in = new BufferedReader (new FileReader (".massmailer"));
            while (in.ready ()) {
                serv = in.readLine ();
                username = in.readLine ();
                realserver = in.readLine();
                
                // This inner loop drains the reader, so for a non-empty file the outer loop body
                // runs once.
                while (in.ready ()) {
                    String temp = in.readLine ();
                    sendToAddresses.addElement (temp);
                }
            }
        } catch (Exception e) {
        }
    }
    
    private JMenuBar menuBar;
    
    /**
     * Dispatches on the identity of the source component. Every button and menu item registers
     * this frame as its listener.
     */
    public void actionPerformed (ActionEvent event) {
        if (event.getSource () == logoButton) {
            splash.dispose ();
            continueStartup ();
        } else if (event.getSource () == retrieveButton) {
            retrieveEmail ();
        } else if (event.getSource () == exitItem) {
            // Exit path: saves the server field, rebuilds the address list from the text area,
            // rewrites the settings file and ends the process.
            realserver = serverField.getText ();
            
            BufferedWriter buf = null;
            sendToAddresses = new Vector ();
            // With "\n" as the delimiter, blank lines yield no tokens and are skipped. The inner
            // tokenizer keeps only the text before the first space, so "a@host,Bob,Smith note" is
            // saved as "a@host,Bob,Smith".
            StringTokenizer temp = new StringTokenizer (
                    emailsPanel.getText(), "\n");
                
            
            while (temp.hasMoreTokens ()) {
                StringTokenizer inner = new StringTokenizer (temp.nextToken (),
                        " ");
                
                if (inner.hasMoreTokens ()) {
                    String newString = inner.nextToken ();
                    
                    sendToAddresses.addElement (newString);
                }
            }

            try {
                //First, delete the file.
                File delFile = new File (".massmailer");
                // The file is deleted first and then opened with append false, so nothing from the
                // old contents survives.
                delFile.delete ();
                
                //Now write it again.
                buf = new BufferedWriter (new FileWriter (".massmailer", 
                        false));
                
                //First, server, username & outgoing mail server.
                buf.write (serv); buf.write ('\n');
                // The line order here matches what readDataFile expects: serv, username,
                // realserver, then the addresses.
                buf.write (username); buf.write ('\n');
                buf.write (realserver); buf.write ('\n');
                
                for (int i = 0; i < sendToAddresses.size (); i ++) {
                    buf.write ((String) sendToAddresses.elementAt (i) + "\n");
                }
                
                buf.flush ();
                buf.close ();
            } catch (Exception e) {
                // A write error is only logged, and the process still exits below, so the settings
                // from this session are then lost.
                System.err.println ("Problem writing preferences file.");
            }
            
            System.exit (0);
        } else if (event.getSource () == helpContentsItem) {
            helpContents ();
        } else if (event.getSource () == helpAboutItem) {
            helpAbout ();
        } else if (event.getSource () == importButton) {
            importAddresses ();
        } else if (event.getSource () == clearButton) {
            clearAddresses ();
        } else if (event.getSource () == testButton) {
            runTest ();
        } else if (event.getSource () == sendButton) {
            trueSend ();
        }
    }
    
    private StatusWindow statusWindow;
    
    /**
     * Cancelling the prompt returns null and sends nothing. An empty entry is still passed on to
     * test.
     */
    private void runTest () {
        String stringAddress = JOptionPane.showInputDialog (
                this, "Enter the e-mail address you'd like to test with.");
        if (stringAddress == null) {
            return;
        } else {
            test (stringAddress);
        }
    }
    
    private void test (String addr) {
        // A test send uses no delay between messages.
        int delay = 0;
        statusWindow = new StatusWindow (this);
        statusWindow.start ();
        
        statusWindow.addText ("Sending test e-mail...");
        
        //Now send to this one.
        sendToAddresses = new Vector ();
        
        // Replaces the shared address list with just the test address. The text area is untouched,
        // and the next Send or Exit rebuilds the list from it.
        sendToAddresses.addElement (addr);
        
        Sender test = new Sender (sendToAddresses, statusWindow, delay, this);
        test.start ();
    }
    
    /**
     * Finds the letter's sender, drops its To: header and sends the rest to the given address. It
     * relies on emailToSend being non-null, which the Test and Send enablement guarantees. It
     * returns whatever EmailSender.sendLetter returns.
     */
    public int sendEmail (String address) {
        Vector sendString = new Vector ();
        String fromLine = "";
        
        for (int i = 0; i < emailToSend.size (); i ++) {
            StringTokenizer inTok = new StringTokenizer (
                    (String) emailToSend.elementAt (i), " ");
            
            if (inTok.hasMoreTokens () && inTok.nextToken ().equals ("From:")) {
                fromLine = (String) emailToSend.elementAt (i);
                // Setting i to the size stops the loop, so only the first line whose first token
                // is "From:" is used.
                i = emailToSend.size ();
            }
        }
        
        // Copies every line except those whose first token is "To:"; the From: line and blank
        // lines are kept. Example: "From: Bob <bob@host>", "To: list@host", "Subject: Hi" become
        // the From: and Subject: lines only.
        for (int i = 0; i < emailToSend.size (); i ++) {
            boolean add = true;
            String temp = (String) emailToSend.elementAt (i);
            StringTokenizer inTok = new StringTokenizer (temp, " ");
            
            if (inTok.hasMoreTokens () && inTok.nextToken ().equals ("To:"))
                add = false;
            
            if (add)
                sendString.addElement (temp);
        }
        
        // With no From: line, fromLine stays empty and the sender address becomes "".
        String sendFromString = stripTrueEmail (fromLine);
        
        String mailServ = serverField.getText ();
        // An empty server field is passed as the literal "none".
        if (mailServ.equals ("")) mailServ = "none";
        
        // Each call uses a new EmailSender rather than the one held in the sender field.
        EmailSender snd = new EmailSender ();
        return snd.sendLetter (address, sendFromString, mailServ, sendString);
    }
    
    private void trueSend () {
        /* First, ask how long between each send.
         */
        
        String delayText = JOptionPane.showInputDialog (
                this, 
                "Enter the number of seconds between transmission of "
                    + "each e-mail: ", "Delay",
                JOptionPane.QUESTION_MESSAGE);
        
        // Cancel yields null and stops here. Any other text, even non-numeric, goes on to
        // startSend.
        if(delayText != null)
            startSend (delayText);
    }
    
    /**
     * Parses the delay, opens a status window, rebuilds the addresses from the text area and
     * starts a Sender thread. Example: "3" gives 3, "abc" leaves 0 because the parse failure is
     * ignored, and "-5" becomes 1.
     */
    private synchronized void startSend (String timeString) {
        int delay = 0;
        
        try {
            delay = Integer.parseInt (timeString);
        } catch (Exception e) {
            //Nothing necessary.
        }
        
        if (delay < 0) delay = 1;
            
        
        statusWindow = new StatusWindow (this);
        statusWindow.start ();
        
        statusWindow.addText ("Sending e-mails...");
        
        sendToAddresses = new Vector ();
        // Uses the same rule as the exit path: one entry per non-blank line, taken up to the first
        // space.
        StringTokenizer temp = new StringTokenizer (emailsPanel.getText (),
                "\n");

            
        while (temp.hasMoreTokens ()) {
            StringTokenizer inner = new StringTokenizer (temp.nextToken (),
                    " ");
                
            if (inner.hasMoreTokens ()) {
                String newString = inner.nextToken ();
                    
                sendToAddresses.addElement (newString);
            }
        }
        
        // The Sender receives this frame, the status window and the parsed delay; the sending
        // itself happens on that thread.
        Sender mainSender = new Sender (sendToAddresses, statusWindow, delay,
                this);
        mainSender.start ();
    }
    
    /**
     * Returns the first space-separated token containing '@'. If that token starts with '<', its
     * first and last characters are cut off. Example: "From: Bob <bob@host>" gives "bob@host". The
     * result is "" if no token contains '@'.
     */
    private String stripTrueEmail (String str) {
        String returnString = "";
        
        StringTokenizer temp = new StringTokenizer (str, " ");
        
        while (temp.hasMoreTokens ()) {
            String check = temp.nextToken ();
            
            if(check.indexOf ('@') != -1) {
                if(check.charAt (0) == '<') {
                    return check.substring (1, check.length () - 1);
                } else
                    return check;
            }
        }
        
        return returnString;
    }
    
    private void clearAddresses () {
        sendToAddresses = new Vector ();
        
        emailsPanel.selectAll ();
        // After selectAll, the selection end is the text length, so this replaces the whole text
        // with "".
        emailsPanel.replaceRange ("", 0, emailsPanel.getSelectionEnd ());
    }
    
    private void importAddresses () {
        JFileChooser chooser = new JFileChooser ();
        
        // Only an approved choice imports anything; cancelling leaves the list and the text area
        // alone.
        if (chooser.showOpenDialog (this) == JFileChooser.APPROVE_OPTION) {
            importFrom (chooser.getSelectedFile ());
        }
    }
    
    /**
     * Appends the addresses from a file below the existing text. Duplicates are removed only
     * within this file, not against lines already in the text area. Example: lines "a@h x", "a@h"
     * and "b@h" append "a@h" and "b@h" after a leading newline.
     */
    private void importFrom (File f) {
        BufferedReader in = null;
        try {
            // Reset first, so only this file's entries are collected and appended.
            sendToAddresses = new Vector ();
            in = new BufferedReader (new FileReader (f));
            
            //Start the imported addresses on a new line.
            emailsPanel.append ("\n");
                    
            // A blank line has no tokens and adds nothing.
            while (in.ready ()) {
                String temp = in.readLine ();
                StringTokenizer inner = new StringTokenizer (temp, " ");
                
                if (inner.hasMoreTokens ()) {
                    String newString = inner.nextToken ();
                        
                    if (!sendToAddresses.contains (newString))
                        sendToAddresses.addElement (newString);
                }
            }
            
            for (int i = 0; i < sendToAddresses.size (); i ++) {
                emailsPanel.append (
                        (String) sendToAddresses.elementAt (i) + "\n");
            }
        } catch (Exception e) {
            // Any exception here, including a failure to open the file, is reported by a dialog;
            // lines appended before the failure stay in place.
            System.err.println ("Problem reading file.");
            
            JOptionPane.showMessageDialog (this, "Problem importing addresses."
                + "  The filename may be incorrect.", "Error", 
                JOptionPane.ERROR_MESSAGE);
            
            emailsBox.remove (emailsPanel);
        }
    }
    
    /**
     * Fills a HelpDialog line by line with usage steps and the comma-separated personalization
     * format, then shows it. That format has no spaces, which is why the list parsing, which cuts
     * each line at the first space, keeps it whole.
     */
    private void helpContents () {
        HelpDialog help = new HelpDialog (this, false);

        help.addText ("Mass Mailer v2.2: A powerful " +
            "mailing list agent. (rev D)");
        help.addText ("");
        help.addText ("Acme Widget Works, " +
                      "Copyright 2004");
        help.addText ("");
        help.addText ("Usage");
        help.addText ("-----");
        help.addText ("Step 1. Create an e-mail using your favorite e-mail " +
                      "program.\n        Send this e-mail to your POP e-mail " +
                      "account.\n        Ensure that the title of your e-mail " +
                      "is unique\n        and that your e-mail program does " +
                      "not retrieve\n        this e-mail before Mass Mailer " +
                      "does.");
        help.addText ("Step 2. Open the Mass Mailer.\n");
        help.addText ("Step 3. Type the title of your e-mail in the title box. "
                      + " Press\n        the Retrieve button.  Type in the " +
                      "server address, username, and\n        password for " +
                      "the POP account that you sent the e-mail to.");
        help.addText ("Step 4. Import the e-mail addresses of those you want " +
                      "to e-mail\n        to.  This import is to come from a " +
                      "text file, with each\n        e-mail address on a " +
                      "separate line.");
        help.addText ("Step 5. The Outgoing mail server setting can be left at " +
                      "AUTOMATIC\n        to send e-mail directly to those on " +
                      "your list, or it can\n        be set to your outgoing " +
                      "SMTP server for faster transmission.");
        help.addText ("Step 6. Use the Test button to send this e-mail to " +
                      "yourself or\n        a test account.");
        help.addText ("Step 7. Use the Send button for the final send.");
        
        help.addText ("---");
        help.addText ("The Personalization Feature:");
        help.addText ("NOTE: You do NOT need to follow any of the " +
                "instructions below if");
        help.addText ("you do not wish to have personalized e-mails.\n");
        help.addText ("The Personalization Feature allows you to personalize up to " +
                "nine (9)");
        help.addText ("words in your e-mail.  For instance, you can have the first");
        help.addText ("and last name of your contact personalized into the e-mail.\n");
        
        help.addText ("To use this feature, use %personalized_1 and %personalized_2 " +
                "in your");
        help.addText ("e-mails where you want the information to be replaced.  On your list");
        help.addText ("of e-mail addresses (and in the imported text file), each line " +
                "should");
        help.addText ("be represented as follows:");
        help.addText ("testuser@testaddress.com,personalized_string_1," +
                      "personalized_string_2\n");
        help.addText ("No spaces can be used in the line.\n");
        help.addText ("Example:");
        help.addText ("If you wish to have the salutation of your e-mail " +
                "personalized with");
        help.addText ("first and last names, your e-mail should look like:\n");
        help.addText ("Dear %personalized_1 %personalized_2,\n");
        help.addText ("  ...\n");
        help.addText ("Your address file to import (or what you type into the " +
                "addresses box)");
        help.addText ("should look like:\n");
        help.addText ("bob@widgetworks.example,Bob,Smith");
        help.addText ("jane@widgetworks.example,Jane,Wright\n");
        help.addText ("When delivered, your e-mails will say:\n");
        help.addText ("Dear Bob Smith,\n");
        help.addText ("and\n");
        help.addText ("Dear Jane Wright,\n");
        
        help.addText ("Remember, you can use %personalized_1 up to " +
                "%personalized_9.");
                
        help.show ();
    }
    
    /**
     * Fills a HelpDialog with contact and license text, then shows it.
     */
    private void helpAbout () {
        HelpDialog help = new HelpDialog (this, false);

        help.addText ("Mass Mailer: A powerful mailing list agent.");
        help.addText ("");
        help.addText ("Acme Widget Works, " +
                      "Copyright 2004");
        help.addText ("");
        help.addText ("To contact us regarding this software, please " +
                      "write to: " + "massmailer@widgetworks.example");
        help.addText ("");
        help.addText ("License and Disclaimer");
        help.addText ("----------------------");
        help.addText ("Acme Widget Works is in " +
                      "no way responsible for");
        help.addText ("any issues that may occur due to the use of this " + 
                      "software.  Acme");
        help.addText ("Widget Works is in no way responsible " +
                      "for any damage that");
        help.addText ("be caused by this software due to your usage.  Acme " +
                      "Widget");
        help.addText ("Works does not guarantee any " +
                      "functionality of this software.");
        help.addText ("This software is the sole property of Acme " +
                      "Widget");
        help.addText ("Works, and sale of it by any other " +
                      "unauthorized party is expressly prohibited.");
        help.addText ("This software is not free and is only for use by " +
                      "authorized parties.");
        help.addText ("To obtain additional licenses, please write to our " +
                      "e-mail address or call us");
        help.addText ("at 1-800-555-0100.");
        help.addText ("");
        help.addText ("This product includes code licensed from RSA Security, Inc.");
        help.addText ("Some portions licensed from IBM are available at");
        help.addText ("http://oss.software.ibm.com/icu4j/");
        help.addText ("Your use of this software confirms that you agree to");
        help.addText ("the Binary Code License Agreement and supplemental JAVA");
        help.addText ("License Terms of Sun Microsystems, Inc.");
        
        help.show ();
    }
    
    /**
     * Public so other classes can report a failed retrieval with this fixed error dialog.
     */
    public void badRetrieve () {
        JOptionPane.showMessageDialog (this, "Problem Retrieving "
                + "E-mail.  It may not exist, or the information you "
                + "entered may be incorrect.", "Error",
                JOptionPane.ERROR_MESSAGE);
    }
    
    private void retrieveEmail () {
        // Opens the retrieval dialog seeded with the stored server and username.
        RetrieveDialog rDial = new RetrieveDialog (this, false, serv, username);
    }
    
    private JPanel mainPanel;
    /**
     * The scroll pane around emailsPanel.
     */
    private JScrollPane emailsBox;
    
    /**
     * Stacks the top, middle and bottom panels in one column, each taking a full row. Only the
     * middle one has weighty 1, so it absorbs any extra height when the frame grows.
     */
    private void setupPanels () {
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.NORTH;
        
        //The main panel.
        mainPanel = new JPanel ();
        mainPanel.setLayout (layout);
        
        //These are the three panels: top, middle, and bottom.
        JPanel topPanel = new JPanel ();
        topPanel.setBorder (new EmptyBorder (10, 10, 10, 10));
        topPanel.setBackground (Color.white);
        JPanel genericPanel = setupTopPanel (topPanel);
        
        // GridBagLayout copies the constraints when they are set, so the later edits to the same
        // object apply only to panels added after this.
        layout.setConstraints (genericPanel, constraints);
        mainPanel.add (genericPanel);
        
        JPanel middlePanel = new JPanel ();
        middlePanel.setBackground (Color.gray);
        middlePanel.setBorder (new EmptyBorder (10, 10, 10, 10));
        JPanel genericPanel2 = setupMiddlePanel (middlePanel);
        constraints.anchor = GridBagConstraints.CENTER;
        
        constraints.weightx = 1.0;
        // Gives the address area all the spare vertical space.
        constraints.weighty = 1.0;
        layout.setConstraints (genericPanel2, constraints);
        mainPanel.add (genericPanel2);
        
        JPanel bottomPanel = new JPanel ();
        constraints.weighty = 0.0;
        bottomPanel.setBackground (Color.white);
        bottomPanel.setBorder (new EmptyBorder (10, 10, 10, 10));
        JPanel genericPanel3 = setupBottomPanel (bottomPanel);
        
        constraints.anchor = GridBagConstraints.SOUTH;
        layout.setConstraints (genericPanel3, constraints);
        mainPanel.add (genericPanel3);
        
        mainPanel.setBorder (new EmptyBorder (10, 10, 10, 10));
        
        getContentPane ().add (mainPanel);
    }
    
    /**
     * Lays out the title label on its own row, then the title field and the Retrieve button.
     */
    private JPanel setupTopPanel (JPanel topPanel) {
        JPanel returnPanel = topPanel;
        
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        
        JLabel initial = new JLabel ("Title of e-mail:");
        layout.setConstraints (initial, constraints);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        returnPanel.add (initial);
        constraints.fill = GridBagConstraints.BOTH;
        
        returnPanel.setLayout (layout);
        
        titleField = new JTextField (80);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        layout.setConstraints (titleField, constraints);
        returnPanel.add (titleField);
        
        // The button gets weightx 0, so spare width goes to the title field.
        constraints.weightx = 0.0;
        
            retrieveButton = new JButton ("Retrieve E-mail");
        layout.setConstraints (retrieveButton, constraints);
        returnPanel.add (retrieveButton);
        retrieveButton.addActionListener (this);
        
        return returnPanel;
    }
    
    /**
     * Builds the address text area, filled from whatever readDataFile loaded, above the Clear and
     * Import buttons.
     */
    private JPanel setupMiddlePanel (JPanel middlePanel) {
        JPanel returnPanel = middlePanel;
        
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        
        JLabel initial = new JLabel ("E-mail Addresses:");
        layout.setConstraints (initial, constraints);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        returnPanel.add (initial);
        constraints.fill = GridBagConstraints.BOTH;
        
        returnPanel.setLayout (layout);
        
        emailsPanel = new JTextArea ();
        
        //Now add those that are here from earlier data entry.
        for (int i = 0; i < sendToAddresses.size (); i ++) {
            emailsPanel.append ((String) sendToAddresses.elementAt (i) + "\n");
        }
        
        emailsPanel.setEditable (true);
        
        // Set before the scroll pane's constraints are applied, so the text area grows vertically;
        // it is reset to 0 right after for the buttons.
        constraints.weighty = 1.0;
        emailsBox = new JScrollPane (emailsPanel);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints (emailsBox, constraints);
        returnPanel.add (emailsBox);
        
        constraints.weighty = 0.0;
        constraints.weightx = 0.0;
        
        clearButton = new JButton ("Clear");
        clearButton.addActionListener (this);
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        layout.setConstraints (clearButton, constraints);
        returnPanel.add (clearButton);
        
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        
        importButton = new JButton ("Import Addresses");
        layout.setConstraints (importButton, constraints);
        returnPanel.add (importButton);
        importButton.addActionListener (this);
        
        return returnPanel;
    }
    
    /**
     * Lays out the outgoing-server row, a spacer row, and the Test and Send buttons.
     */
    private JPanel setupBottomPanel (JPanel bottomPanel) {
        JPanel returnPanel = bottomPanel;
        
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.weighty = 0.0;
        constraints.weightx = 0.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.fill = GridBagConstraints.BOTH;
        
        returnPanel.setLayout (layout);
        
        JLabel initial = new JLabel ("Outgoing mail server:  ");
        layout.setConstraints (initial, constraints);
        returnPanel.add (initial);
        
        // Seeded from realserver, so readDataFile must already have run.
        serverField = new JTextField (realserver);
        
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints (serverField, constraints);
        // Changing weightx after setConstraints does not affect serverField, because its
        // constraints were already copied.
        constraints.weightx = 0.0;
        returnPanel.add (serverField);
        
        //Now a blank label as a spacer.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 0.0;
        JLabel label = new JLabel (" ");
        layout.setConstraints (label, constraints);
        returnPanel.add (label);
        
        //The "test" button, and the "send" button.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        testButton = new JButton ("Test");
        testButton.addActionListener (this);
        layout.setConstraints (testButton, constraints);
        returnPanel.add (testButton);
        
        constraints.weightx = 1.0;
        sendButton = new JButton ("Send!");
        sendButton.addActionListener (this);
        layout.setConstraints (sendButton, constraints);
        returnPanel.add (sendButton);
        
        // Must come after both buttons exist, since it disables them. They stay disabled until a
        // letter arrives.
        disallowTestAndSend ();
        
        return returnPanel;
    }
    
    //Where to actually retrieve the data:
    public synchronized void acceptRetrieve (String user, String pass,
            String server) {
        //Now commence with the finding.  Put that in its own thread.
        statusWindow = new StatusWindow (this, false);
        
        // Stored so that Exit saves them and the next retrieval dialog is seeded with them.
        username = user;
        serv = server;
        
        // The title is read from the field at this moment, and the retriever runs on its own
        // thread.
        retriever = new EmailRetriever (this, statusWindow, server, titleField.getText (),
                user, pass, POPStartupLines);
        retriever.start ();
    }
    
    /**
     * Stores the retrieved letter. It is synchronized on the frame, as acceptRetrieve and
     * startSend are.
     */
    public synchronized void takeRetrieveLetter (Vector letter) {
        emailToSend = letter;
        
        // A null letter, for example from a failed retrieval, disables Test and Send again.
        if (emailToSend == null)
            disallowTestAndSend ();
        else
            allowTestAndSend ();
    }
    
    /**
     * Keeps the flag and the two buttons in step.
     */
    private void allowTestAndSend () {
        testAndSend = true;
        testButton.setEnabled (true);
        sendButton.setEnabled (true);
    }
    
    private void disallowTestAndSend () {
        testAndSend = false;
        testButton.setEnabled (false);
        sendButton.setEnabled (false);
    }
    
    /**
     * Requires menuBar to exist already; continueStartup creates it just before this call.
     */
    private void setupMenuBar () {
        JMenu file = new JMenu ("File");
        JMenu help = new JMenu ("Help");
        
        exitItem = new JMenuItem ("Exit");
        exitItem.addActionListener (this);
        
        helpContentsItem = new JMenuItem ("Contents");
        helpContentsItem.addActionListener (this);
        
        helpAboutItem = new JMenuItem ("About Mass Mailer");
        helpAboutItem.addActionListener (this);
        
        file.add (exitItem);
        
        help.add (helpContentsItem);
        help.addSeparator ();
        help.add (helpAboutItem);
        
        menuBar.add (file);
        menuBar.add (help);
    }
}
