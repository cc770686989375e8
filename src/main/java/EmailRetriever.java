/*
 * Fetches one letter from a POP3 mailbox on a worker thread. It logs in, counts the messages with
 * STAT, reads the headers of each with TOP, and downloads with RETR the first message whose
 * Subject equals the title. Progress and server refusals go to the status window. The result goes
 * to the owner, and is null when no letter was downloaded. The in and out fields are set in run
 * once the socket opens, and command and readLines share them, so those two only work after that
 * point.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class EmailRetriever extends Thread {
    private EmailInterface owner;
    private StatusWindow statusWindow;
    private String server;
    private String title;
    private String user;
    private String pass;
    /**
     * Sent as the line count of each TOP command; hasTitle looks only at header lines, so the body
     * lines TOP brings are read and then ignored.
     */
    private int startupLines;
    
    private BufferedReader in;
    private Writer out;
    
    public EmailRetriever (EmailInterface owner, StatusWindow statusWindow,
            String server, String title, String user, String pass,
            int startupLines) {
        this.owner = owner;
        this.statusWindow = statusWindow;
        this.server = server;
        // Trimmed once here because hasTitle compares it with the trimmed Subject text; a title of
        // " Spring news " thus matches "Subject: Spring news".
        this.title = title.trim ();
        this.user = user;
        this.pass = pass;
        this.startupLines = startupLines;
    }
    
    public void run () {
        Vector letter = null;
        
        statusWindow.start ();
        statusWindow.addText ("Connecting to " + server + "...");
        
        try {
            // Port 110 is the POP3 port. ISO-8859-1 maps each byte to one char, so message bytes
            // come through the reader unchanged.
            Socket socket = new Socket (server, 110);
            in = new BufferedReader (new InputStreamReader (
                    socket.getInputStream (), "ISO-8859-1"));
            out = new OutputStreamWriter (socket.getOutputStream (),
                    "ISO-8859-1");
            
            // The greeting, USER and PASS must each answer +OK. The && stops at the first refusal,
            // which check has already written to the status window, and the session then goes on
            // to QUIT.
            if (check (in.readLine ()) && check (command ("USER " + user))
                    && check (command ("PASS " + pass))) {
                String stat = command ("STAT");
                
                if (check (stat)) {
                    //"+OK count size"
                    StringTokenizer tok = new StringTokenizer (stat, " ");
                    // Skips the "+OK" token, so for "+OK 2 320" count becomes 2.
                    tok.nextToken ();
                    int count = Integer.parseInt (tok.nextToken ());
                    statusWindow.addText (count + " messages on the server.");
                    
                    // Messages are numbered from 1. The loop stops at the first match because
                    // letter becomes non-null, and with a count of 0 it never runs.
                    for (int n = 1; n <= count && letter == null; n ++) {
                        // The TOP answer is read off in full even when the title does not match,
                        // or the next command would take its lines as its reply. RETR is sent only
                        // after a match.
                        if (check (command ("TOP " + n + " " + startupLines))
                                && hasTitle (readLines ())
                                && check (command ("RETR " + n))) {
                            statusWindow.addText ("Found \"" + title
                                    + "\" as message " + n + ".");
                            letter = readLines ();
                        }
                    }
                }
            }
            
            // QUIT is sent whether or not a letter was found, ending the session before the socket
            // closes.
            command ("QUIT");
            socket.close ();
        } catch (Exception e) {
            statusWindow.addText ("Problem: " + e);
        }
        
        if (letter == null)
            statusWindow.addText ("\"" + title + "\" was not found.");
        
        // The owner is called in every case, with null when nothing was downloaded, and
        // badRetrieve follows only in that case.
        owner.takeRetrieveLetter (letter);
        
        if (letter == null)
            owner.badRetrieve ();
    }
    
    /**
     * Flushes so the server sees the line at once, then returns the first reply line, or null at
     * end of stream.
     */
    private String command (String line) throws IOException {
        out.write (line + "\r\n");
        out.flush ();
        return in.readLine ();
    }
    
    //Writes a refusal in the status window.
    private boolean check (String reply) {
        // A null reply from a closed connection also counts as a refusal, and is written out as
        // "null".
        if (reply != null && reply.startsWith ("+OK"))
            return true;
        
        statusWindow.addText ("The server answered: " + reply);
        return false;
    }
    
    //The lines of a multi-line answer, the dot-stuffing undone.
    private Vector readLines () throws IOException {
        Vector lines = new Vector ();
        String line = in.readLine ();
        
        // A lone "." ends the answer; a null from a closed stream also ends it, returning what was
        // read so far.
        while (line != null && !line.equals (".")) {
            // For example "..hidden" comes back as ".hidden".
            if (line.startsWith ("."))
                line = line.substring (1);
            
            lines.addElement (line);
            line = in.readLine ();
        }
        
        return lines;
    }
    
    private boolean hasTitle (Vector headers) {
        for (int i = 0; i < headers.size (); i ++) {
            String line = (String) headers.elementAt (i);
            
            // Matches "Subject:" in any case, then compares the trimmed rest exactly with the
            // title. So "subject:  Spring news " matches the title "Spring news", but "Subject:
            // Spring news!" does not. A line shorter than eight chars fails regionMatches before
            // substring runs.
            if (line.regionMatches (true, 0, "Subject:", 0, 8)
                    && line.substring (8).trim ().equals (title))
                return true;
        }
        
        return false;
    }
}
