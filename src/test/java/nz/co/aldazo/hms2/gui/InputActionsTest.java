/*
 * Checks the actions that filter typing into a text field. Numeric input stays within the given
 * range, and limited input takes only the listed characters. Single-case input lowers letters, and
 * control characters are ignored. Typing is simulated by firing one action event per character.
 */
package nz.co.aldazo.hms2.gui;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTextField;

import org.junit.Test;

public class InputActionsTest {

    /**
     * Puts the caret at the end before each character, so each one is appended as if typed; the
     * character travels as the action command.
     */
    private static String type(Action action, JTextField field, String keys) {
        for (char c : keys.toCharArray()) {
            field.setCaretPosition(field.getText().length());
            action.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, String.valueOf(c)));
        }
        return field.getText();
    }

    @Test
    public void numericInputKeepsTheNumberWithinRange() {
        JTextField port = new JTextField();
        // In range 1–65535 the x is dropped, and the final 9 would make 65539, above the maximum,
        // so it is refused, leaving 6553.
        assertEquals("6553", type(new NumericInputAction(port, 1, 65535), port, "6x55369"));

        JTextField minutes = new JTextField();
        // In range 1–10, 1 and 10 are accepted but 100 exceeds 10, leaving 10; in "05" the leading
        // 0 is refused, so only 5 remains.
        assertEquals("10", type(new NumericInputAction(minutes, 1, 10), minutes, "100"));

        JTextField size = new JTextField();
        assertEquals("5", type(new NumericInputAction(size, 1, 10), size, "05"));
    }

    @Test
    public void limitedInputTakesOnlyTheAllowedCharacters() {
        JTextField host = new JTextField();
        assertEquals("ab.c", type(new LimitedInputAction(host, "abc.".toCharArray()), host, "a b!.c"));
    }

    @Test
    public void singleCaseInputTypesLowerCase() {
        JTextField alias = new JTextField();
        assertEquals("abc1", type(new SingleCaseInputAction(alias), alias, "AbC1"));
    }

    @Test
    public void controlCharactersAreLeftToTheKeyBindings() {
        JTextField field = new JTextField("12");
        // Backspace and tab are not treated as input, so the text stays 12.
        assertEquals("12", type(new NumericInputAction(field, 1, 99), field, "\b"));
        assertEquals("12", type(new SingleCaseInputAction(field), field, "\t"));
    }
}
