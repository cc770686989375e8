/**
 * Starts the program by building an EmailInterface around a new EmailSender.
 */
public class MassMailer {
    public static void main (String[] args) {
        new EmailInterface (new EmailSender ());
    }
}
