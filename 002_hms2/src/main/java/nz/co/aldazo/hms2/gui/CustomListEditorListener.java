package nz.co.aldazo.hms2.gui;

/**
 * The listener interface for receiving the events of a {@link CustomListEditor}, which also tells when an account was
 * added as a copy of the selected one.
 */
public interface CustomListEditorListener extends ListEditorListener
{
    /** Invoked when an item has been added as a copy of the previously selected item. */
    public void onItemCopied(ListEditorEvent event);
}
