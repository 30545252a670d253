/*
 * Checks ListEditor's list behaviour and the events it sends to listeners. It covers removing,
 * moving, replacing all values, keeping order-insensitive lists sorted, and finding duplicates.
 * Recorder turns each event into a string, so the order and values of events are compared in one
 * assertion. Button states are checked after changes.
 */
package nz.co.aldazo.hms2.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListEditorTest {

    /** Records the events in the form "kind:value<previousValue". */
    private static class Recorder implements CustomListEditorListener {
        final List<String> events = new ArrayList<String>();

        private void record(String kind, ListEditorEvent e) {
            events.add(kind + ":" + e.getValue() + "<" + e.getPreviousValue());
        }

        public void onItemAdded(ListEditorEvent e) { record("added", e); }
        public void onItemRemoved(ListEditorEvent e) { record("removed", e); }
        public void onItemChanged(ListEditorEvent e) { record("changed", e); }
        public void onItemSelected(ListEditorEvent e) { record("selected", e); }
        public void onItemMovedUp(ListEditorEvent e) { record("up", e); }
        public void onItemMovedDown(ListEditorEvent e) { record("down", e); }
        public void onItemCopied(ListEditorEvent e) { record("copied", e); }
    }

    @Test
    public void removingTellsTheRemovedAndTheNewlySelectedItem() {
        ListEditor editor = new ListEditor(new String[] { "alice", "bob", "carol" });
        Recorder recorder = new Recorder();
        editor.addListEditorListener(recorder);

        editor.list.setSelectedIndex(1);
        editor.remove();

        // Selecting index 1 sends selected with alice as previous value. The removed event then
        // carries the newly selected item as value and the removed item as previous value, giving
        // alice<bob. The selection lands on index 0.
        assertEquals("[selected:bob<alice, removed:alice<bob]", recorder.events.toString());
        assertArrayEquals(new String[] { "alice", "carol" }, editor.getValues());
        assertEquals(0, editor.getSelectedIndex());
    }

    @Test
    public void removingTheLastItemLeavesNoSelection() {
        ListEditor editor = new ListEditor(new String[] { "alice" });
        Recorder recorder = new Recorder();
        editor.addListEditorListener(recorder);

        editor.remove();

        // With nothing left the value is null, and edit and remove are disabled.
        assertEquals("[removed:null<alice]", recorder.events.toString());
        assertFalse(editor.editButton.isEnabled());
        assertFalse(editor.removeButton.isEnabled());
    }

    @Test
    public void settingValuesSelectsTheFirstWithoutEvents() {
        ListEditor editor = new ListEditor(new String[] { "x" });
        Recorder recorder = new Recorder();
        editor.addListEditorListener(recorder);

        // Values are trimmed, and empty and null entries dropped, so " b " becomes b. No events
        // are sent for this bulk change, yet the first value becomes selected and selectedValue is
        // set.
        editor.setValues(new String[] { " b ", "", null, "a" });

        assertTrue(recorder.events.isEmpty());
        assertArrayEquals(new String[] { "b", "a" }, editor.getValues());
        assertEquals(0, editor.getSelectedIndex());
        assertEquals("b", editor.selectedValue);
    }

    @Test
    public void orderInsensitiveListsStayAlphabetizedAndCannotMove() {
        ListEditor editor = new ListEditor(new String[] { "Carol", "alice", "Bob" });
        // Turning order sensitivity off sorts ignoring case, giving alice, Bob, Carol, and up and
        // down stay disabled whatever is selected.
        editor.setOrderSensitive(false);

        assertArrayEquals(new String[] { "alice", "Bob", "Carol" }, editor.getValues());
        editor.list.setSelectedIndex(1);
        assertFalse(editor.upButton.isEnabled());
        assertFalse(editor.downButton.isEnabled());
    }

    @Test
    public void movingSwapsWithTheNeighbour() {
        ListEditor editor = new ListEditor(new String[] { "a", "b", "c" });
        Recorder recorder = new Recorder();
        editor.list.setSelectedIndex(1);
        // The listener is added after the selection, so that selection event is not recorded.
        editor.addListEditorListener(recorder);

        // b at index 1 moves up to give b, a, c, and up is disabled at the top; two downs take b
        // to the bottom, giving a, c, b. Each move event has the moved item as both value and
        // previous value.
        editor.up();
        assertArrayEquals(new String[] { "b", "a", "c" }, editor.getValues());
        assertFalse(editor.upButton.isEnabled());
        editor.down();
        editor.down();

        assertArrayEquals(new String[] { "a", "c", "b" }, editor.getValues());
        assertEquals("[up:b<b, down:b<b, down:b<b]", recorder.events.toString());
        assertFalse(editor.downButton.isEnabled());
    }

    @Test
    public void duplicatesAreFoundIgnoringCaseUnlessAllowed() {
        ListEditor editor = new ListEditor(new String[] { "Alice" });
        // The default editor counts alice as a duplicate of Alice; the two flag-built editors
        // below find no duplicate for a case change or for an exact copy.
        assertTrue(editor.isDuplicate("alice"));
        assertFalse(editor.isDuplicate("bob"));

        ListEditor caseSensitive = new ListEditor(false, true);
        caseSensitive.setValues(new String[] { "Alice" });
        assertFalse(caseSensitive.isDuplicate("alice"));

        ListEditor duplicates = new ListEditor(true, false);
        duplicates.setValues(new String[] { "Alice" });
        assertFalse(duplicates.isDuplicate("Alice"));
    }
}
