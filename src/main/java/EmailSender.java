/*
 * Delivers one letter to one recipient over SMTP. It returns 0 on success, the failing reply code
 * on a refusal, or -1 when the connection, a read or a reply parse fails. sendLetter splits the
 * recipient field into an address and up to nine personal values, and picks the host, looking up
 * the domain's mail exchanger when told AUTOMATIC. It then walks HELO, MAIL, RCPT and DATA, each
 * step only if the one before gave its expected code. Body lines are personalized and dot-stuffed
 * on the way out, and the in and out fields hold the current call's connection for command and
 * reply.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

public class EmailSender {
    private BufferedReader in;
    private Writer out;
    
    //to is "address[,personalized_1[,...,personalized_9]]".
    public int sendLetter (String to, String from, String server,
            Vector lines) {
        // The first comma-separated field, trimmed, is the address, and the fields after it fill
        // personalized in order. Only the address is trimmed, so spaces around the other fields
        // are kept.
        StringTokenizer fields = new StringTokenizer (to, ",");
        String address = fields.nextToken ().trim ();
        
        Vector personalized = new Vector ();
        // At most nine values are kept, one for each of %personalized_1 to %personalized_9; a
        // tenth field and any later ones are ignored.
        while (fields.hasMoreTokens () && personalized.size () < 9)
            personalized.addElement (fields.nextToken ());
        
        String host = server;
        // indexOf finds the first '@'. For an address with no '@' it gives -1, so the whole
        // address is used as the domain.
        if (server.equals ("AUTOMATIC"))
            host = findMailExchanger (
                    address.substring (address.indexOf ('@') + 1));
        
        Socket socket;
        try {
            // Port 25 is the SMTP port; a failed connect returns -1 before any stream is made.
            socket = new Socket (host, 25);
        } catch (IOException e) {
            return -1;
        }
        
        try {
            in = new BufferedReader (new InputStreamReader (
                    socket.getInputStream (), "ISO-8859-1"));
            out = new OutputStreamWriter (socket.getOutputStream (),
                    "ISO-8859-1");
            
            // Success codes are 220 for the greeting and 250 for HELO, MAIL and RCPT, with 251
            // also accepted for RCPT, and 354 for DATA. Otherwise code keeps the failing reply,
            // and the later steps are skipped.
            int code = reply ();
            if (code == 220)
                code = command ("HELO "
                        + InetAddress.getLocalHost ().getHostName ());
            if (code == 250)
                code = command ("MAIL FROM:<" + from + ">");
            if (code == 250)
                code = command ("RCPT TO:<" + address + ">");
            if (code == 250 || code == 251)
                code = command ("DATA");
            
            // The body lines are written without flushing; the closing "." sent through command
            // flushes them all, and its 250 becomes the 0 result.
            if (code == 354) {
                for (int i = 0; i < lines.size (); i ++) {
                    String line = personalize ((String) lines.elementAt (i),
                            personalized);
                    
                    //A leading dot is doubled, so that the letter goes on.
                    if (line.startsWith ("."))
                        line = "." + line;
                    
                    out.write (line + "\r\n");
                }
                
                code = command (".");
            }
            
            // QUIT's reply is not stored, so it cannot overwrite the code the letter got.
            command ("QUIT");
            socket.close ();
            
            return code == 250 ? 0 : code;
        } catch (IOException e) {
            return -1;
        }
    }
    
    //%personalized_1 to %personalized_9 become the fields after the address.
    private String personalize (String line, Vector personalized) {
        // A placeholder with no value stays in the line unchanged; for example, %personalized_3
        // remains when only two fields were given.
        for (int i = 0; i < personalized.size (); i ++) {
            line = line.replace ("%personalized_" + (i + 1),
                    (String) personalized.elementAt (i));
        }
        
        return line;
    }
    
    //The mail exchanger of the domain with the lowest preference, else the
    //domain itself.
    private String findMailExchanger (String domain) {
        // Starts from the domain itself, so a failed lookup or a domain without MX records returns
        // the domain unchanged.
        String best = domain;
        int bestPreference = Integer.MAX_VALUE;
        
        try {
            Hashtable env = new Hashtable ();
            env.put ("java.naming.factory.initial",
                    "com.sun.jndi.dns.DnsContextFactory");
            // When the answer holds no MX attribute, get gives null and the call on it throws into
            // the catch below, as does any lookup failure.
            Attribute mx = new InitialDirContext (env).getAttributes (
                    domain, new String[] {"MX"}).get ("MX");
            
            NamingEnumeration records = mx.getAll ();
            while (records.hasMore ()) {
                //"preference host."
                StringTokenizer tok = new StringTokenizer (
                        (String) records.next (), " ");
                // A record reads like "10 mx.example.org.". The lowest preference wins, and on a
                // tie the first record read is kept because the test is strictly less.
                int preference = Integer.parseInt (tok.nextToken ());
                String host = tok.nextToken ();
                
                if (preference < bestPreference) {
                    bestPreference = preference;
                    // Drops the trailing dot of the fully qualified name before the name is used
                    // as a socket host.
                    best = host.endsWith (".")
                            ? host.substring (0, host.length () - 1) : host;
                }
            }
        } catch (Exception e) {
            //No MX record: the domain itself.
        }
        
        return best;
    }
    
    private int command (String line) throws IOException {
        // Flushes the line at once, then waits for the whole reply, which may be several lines.
        out.write (line + "\r\n");
        out.flush ();
        return reply ();
    }
    
    //The code of a reply, reading all its lines.
    private int reply () throws IOException {
        // Lines such as "250-first" continue a reply and are skipped; "250 done" or a bare "250"
        // ends it. For "250-a" followed by "250 b", the result is 250.
        String line = in.readLine ();
        
        while (line != null && line.length () > 3 && line.charAt (3) == '-')
            line = in.readLine ();
        
        // A closed stream or a line under three chars gives -1, and so does a code that is not a
        // number.
        if (line == null || line.length () < 3)
            return -1;
        
        try {
            return Integer.parseInt (line.substring (0, 3));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
