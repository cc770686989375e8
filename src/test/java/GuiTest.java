import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;

//Drives the program's windows as a user would.
abstract class GuiTest {
    /**
     * Disposes every window and removes the settings file, so no test sees another's state.
     */
    @AfterEach
    void closeWindows () {
        for (Window w : Window.getWindows ())
            w.dispose ();
        new File (".massmailer").delete ();
    }
    
    //Starts the program as MassMailer does and clicks the logo.
    static EmailInterface start () {
        MassMailer.main (new String[0]);
        // The first showing button is the logo; clicking it opens the main window.
        find (showing (JButton.class), JButton.class, null).doClick ();
        return showing (EmailInterface.class);
    }
    
    //Waits for a showing window that is, or holds, a component of the type.
    static <T extends Component> T showing (Class<T> type) {
        // 200 tries of 50 ms, about 10 seconds, before failing.
        for (int i = 0; i < 200; i ++) {
            for (Window w : Window.getWindows ()) {
                List<T> found = all (w, type);
                // getWindows also lists hidden and disposed windows, hence the isShowing check.
                if (w.isShowing () && !found.isEmpty ())
                    return found.get (0);
            }
            pause ();
        }
        
        return fail ("No window shows a " + type.getName ());
    }
    
    static <T extends Component> List<T> all (Container c, Class<T> type) {
        List<T> found = new ArrayList<> ();
        if (type.isInstance (c))
            found.add (type.cast (c));
        
        for (Component child : c.getComponents ()) {
            if (child instanceof Container)
                found.addAll (all ((Container) child, type));
        }
        
        // A menu's items live in its popup, not among its children, so the popup is searched too.
        if (c instanceof JMenu)
            found.addAll (all (((JMenu) c).getPopupMenu (), type));
        
        return found;
    }
    
    //The first component of the type whose text is text (any, when null).
    static <T extends Component> T find (Container c, Class<T> type,
            String text) {
        for (T t : all (c, type)) {
            // With a text, only buttons can match; other types match only when text is null.
            if (text == null || (t instanceof AbstractButton
                    && text.equals (((AbstractButton) t).getText ())))
                return t;
        }
        
        return fail ("No " + type.getName () + " " + text);
    }
    
    static JTextField field (Container c, int index) {
        // The index counts in the depth-first order of all.
        return all (c, JTextField.class).get (index);
    }
    
    //Clicks on the event thread, for a click that opens a modal dialog.
    static void later (AbstractButton button) {
        // invokeLater returns at once, so a modal dialog opened by the click does not block the
        // test thread.
        SwingUtilities.invokeLater (button::doClick);
    }
    
    //Runs on the event thread, where the program calls its own methods.
    static void edt (Runnable action) throws Exception {
        // invokeAndWait blocks until the action ends, so it suits no click that opens a modal
        // dialog.
        SwingUtilities.invokeAndWait (action);
    }
    
    //Answers the option pane that shows: types the input, if any, and
    //presses OK. Returns its message.
    static String answer (String input) throws Exception {
        JOptionPane pane = showing (JOptionPane.class);
        if (input != null)
            find (pane, JTextField.class, null).setText (input);
        
        edt (find (pane, JButton.class, "OK")::doClick);
        return String.valueOf (pane.getMessage ());
    }
    
    static void waitFor (BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean (); i ++)
            pause ();
        
        // Checked once more after the last pause, so a condition met at the limit still passes.
        if (!condition.getAsBoolean ())
            fail ("Timed out");
    }
    
    private static void pause () {
        try {
            Thread.sleep (50);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked failure of the test.
            throw new RuntimeException (e);
        }
    }
}
