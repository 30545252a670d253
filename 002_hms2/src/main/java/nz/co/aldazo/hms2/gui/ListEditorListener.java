package nz.co.aldazo.hms2.gui;

import java.util.EventListener;

/**
 * The listener interface for receiving the events of a {@link ListEditor}.
 */
public interface ListEditorListener extends EventListener
{
    /** Invoked when an item has been added to the list. */
    public void onItemAdded(ListEditorEvent event);

    /** Invoked when an item has been removed from the list; the event value is the item selected afterwards. */
    public void onItemRemoved(ListEditorEvent event);

    /** Invoked when the value of an item has been edited. */
    public void onItemChanged(ListEditorEvent event);

    /** Invoked when another item has been selected. */
    public void onItemSelected(ListEditorEvent event);

    /** Invoked when an item has been moved one place up. */
    public void onItemMovedUp(ListEditorEvent event);

    /** Invoked when an item has been moved one place down. */
    public void onItemMovedDown(ListEditorEvent event);
}
