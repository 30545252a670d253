package nz.co.aldazo.hms2.gui;

import java.util.EventObject;

/**
 * An event fired by a {@link ListEditor} when one of its items is added, removed, changed, selected or moved.
 * <p>
 * The event carries the index and value of the item concerned together with the value that was current before the
 * change (the previously selected item, the removed item or the value before an edit).
 */
public class ListEditorEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    /**
     * The index and value describe the item after the change.
     */
    private final int index;
    private final String value;
    private final String previousValue;

    /**
     * Creates a new list editor event.
     * 
     * @param source
     *                      the list editor that fired the event
     * @param index
     *                      the index of the item concerned, -1 if none
     * @param value
     *                      the value of the item concerned, null if none
     * @param previousIndex
     *                      the index before the change, -1 if none (no listener reads it)
     * @param previousValue
     *                      the value before the change, null if none
     */
    public ListEditorEvent(Object source, int index, String value, int previousIndex, String previousValue)
    {
        // EventObject throws IllegalArgumentException for a null source. The previous index is not
        // stored.
        super(source);
        this.index = index;
        this.value = value;
        // May be null, for example when nothing was selected before.
        this.previousValue = previousValue;
    } // constructor

    /**
     * @return the index of the item concerned, -1 if none
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @return the value of the item concerned, null if none
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the value before the change, null if none
     */
    public String getPreviousValue()
    {
        return previousValue;
    }
}
