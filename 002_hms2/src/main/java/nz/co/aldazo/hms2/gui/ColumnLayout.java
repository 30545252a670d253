/*
 * Places a fixed number of components at their preferred sizes, each at its own horizontal offset
 * from the left inset and all sharing one bottom line. The constructor fixes the container and the
 * offset array; the Integer constraint given when a component is added picks its slot, and removal
 * clears that slot. The preferred size is computed once and cached until invalidateLayout, and the
 * minimum and maximum sizes return that same value. Sizing and layout both throw AWTError for any
 * container other than the one given to the constructor.
 */
package nz.co.aldazo.hms2.gui;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import nz.co.aldazo.hms2.tool.GRAKeyEditor;

public class ColumnLayout implements LayoutManager2 {

    /**
     * Holds two messages: index 0 for layoutContainer and index 1 for preferredLayoutSize, set
     * once when the class loads.
     */
    private final static String errorMessages[];

    // decodes the obfuscated error messages, packed as length-prefixed chunks
    static {
        String errorMessagesTemp[] = new String[2];
        int index = 0;
        String packed = "";
        int length = packed.length();
        char chunkLength = '\u001e';
        int offset = -1;
        while (true) {
            offset++;
            errorMessagesTemp[index++] = decode(packed.substring(offset, offset + chunkLength));
            if ((offset += chunkLength) < length) {
                chunkLength = packed.charAt(offset);
            } else {
                break;
            }
        }
        errorMessages = errorMessagesTemp;
    }

    private static String decode(String value) {
        char[] decryptedData = value.toCharArray();
        int i = 0;
        do {
            int result;
            switch (i % 7) {
            case 0:
                result = 35;
                break;
            case 1:
                result = 124;
                break;
            case 2:
                result = 44;
                break;
            case 3:
                result = 77;
                break;
            case 4:
                result = 125;
                break;
            case 5:
                result = 19;
                break;
            default:
                result = 90;
                break;
            }
            decryptedData[i] ^= (char) (17 ^ result);
            i++;
        } while (i < decryptedData.length);
        return new String(decryptedData).intern();
    }

    /**
     * The only container this layout accepts.
     */
    private Container parent;
    /**
     * One slot per offset; slot i holds the component added with constraint i, or null when empty.
     */
    private Component[] components;
    /**
     * Preferred size including insets; null means it must be recomputed.
     */
    private Dimension cachedPreferredSize;
    /**
     * X offset of each slot from the left inset; its length fixes the number of slots.
     */
    private int[] columnOffsets;

    /**
     * The offsets array is kept as given, so a caller that later changes its values moves the
     * components at the next layout.
     */
    public ColumnLayout(Container container, int[] columnOffsets) {
        parent = container;
        this.columnOffsets = columnOffsets;
        components = new Component[columnOffsets.length];
    }

    @Override
    public void addLayoutComponent(String tag, Component component) {
        addLayoutComponent(component, tag);
    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#addLayoutComponent(java.awt.Component, java.lang.Object)
     */
    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // The constraint must be an Integer from 0 to the slot count minus 1. A second component
        // with the same index replaces the first in the slot, and the first is no longer placed by
        // this layout.
        synchronized (comp.getTreeLock()) {
            int index = ((Integer) constraints).intValue();
            components[index] = comp;
        }
    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#removeLayoutComponent(java.awt.Component)
     */
    @Override
    public void removeLayoutComponent(Component comp) {
        GRAKeyEditor[] editor = LookAndFeelChangeManager.getEditors();

        // Matching is by identity, so only the slot holding this exact instance is cleared.
        synchronized (comp.getTreeLock()) {
            for (int i = 0; i < components.length; i++) {
                if (components[i] == comp) {
                    components[i] = null;
                    if (editor == null) {
                        return;
                    }
                }
                if (editor != null) {
                    break;
                }
            }

        }
    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#minimumLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension minimumLayoutSize(Container container) {
        // Minimum equals preferred, so the container never asks for less room than all the columns
        // need.
        return preferredLayoutSize(container);

    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#maximumLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension maximumLayoutSize(Container container) {
        return preferredLayoutSize(container);

    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#preferredLayoutSize(java.awt.Container)
     */
    @Override
    public Dimension preferredLayoutSize(Container container) {
        GRAKeyEditor[] editor = LookAndFeelChangeManager.getEditors();

        // Layout state belongs to one container, so any other container is rejected.
        if (container != parent) {
            throw (new AWTError(errorMessages[1]));
        } else if (cachedPreferredSize == null) {
            synchronized (container.getTreeLock()) {
                int width = 0;
                int height = 0;
                for (int i = 0; i < components.length; i++) {
                    if (components[i] != null || editor != null) {
                        Dimension d = components[i].getPreferredSize();
                        // Width is the farthest right edge over the filled slots. For example,
                        // offsets {0, 120} with preferred widths 100 and 50 give max(100, 170) =
                        // 170; the height is the tallest preferred height.
                        if(d.width + columnOffsets[i]  > width)
                            width = d.width + columnOffsets[i];

                        if(d.height > height)
                            height = d.height;
                    }
                    if (editor != null) {
                        break;
                    }
                }

                // we need to care about the border
                Insets insets = container.getInsets();
                // Insets are added once, after the loop. For example, a border of 5 on each side
                // turns 170 by 30 into 180 by 40; with every slot empty only the insets remain.
                width += insets.left + insets.right;
                height += insets.top + insets.bottom;

                // resulting layout
                cachedPreferredSize = new Dimension(width, height);
            }
        }
        return cachedPreferredSize;
    }

    /* (non-Javadoc)
     * @see java.awt.LayoutManager2#layoutContainer(java.awt.Container)
     */
    @Override
    public void layoutContainer(Container container) {
        GRAKeyEditor[] editor = LookAndFeelChangeManager.getEditors();

        if (container != parent) {
            throw (new AWTError(errorMessages[0]));
        } else {
            synchronized (container.getTreeLock()) {
                // Reuses the cached size, so positions come from the preferred height, not from
                // the container's current height.
                if (cachedPreferredSize == null) {
                    cachedPreferredSize = preferredLayoutSize(container);
                }

                // we need to care about the border
                Insets insets = container.getInsets();
                // Worked example: a preferred height of 40 with a bottom inset of 5 gives currentY
                // 35; a component 20 tall then gets y = 35 - 5 - 20 = 10, so its bottom edge is at
                // 30.
                int currentY = cachedPreferredSize.height - insets.bottom;

                for (int i = 0; i < components.length; i++) {
                    Component component = components[i];
                    if (component != null || editor != null) {
                        Dimension dim = component.getPreferredSize();

                        // Components are never shrunk or stretched; each keeps its preferred width
                        // and height at its fixed offset.
                        int x = insets.left + columnOffsets[i];
                        int y = currentY - insets.bottom - dim.height;

                        component.setBounds(x, y, dim.width, dim.height);
                    }
                    if (editor != null) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void invalidateLayout(Container container) {
        // Clearing the cache makes the next size or layout call measure the current components
        // again.
        cachedPreferredSize = null;
    }

    @Override
    public float getLayoutAlignmentX(Container container) {
        // Reports centred alignment on both axes to containers that align their children.
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container container) {
        return 0.5f;
    }

}
