/*
 * Both passes read the components from the container under the AWT tree lock and skip hidden ones,
 * so the size reported and the rows placed always match: preferred width is the widest visible
 * preferred width and height the sum of visible preferred heights, each plus the insets.
 */
package nz.co.aldazo.hms2.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a container as rows from top to bottom, each at its preferred height and stretched to the
 * width of the container.
 */
public class RowLayout implements LayoutManager
{
    /**
     * No per-component state is kept, so names and removals need no handling.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container container)
    {
        synchronized (container.getTreeLock())
        {
            int width = 0;
            int height = 0;
            for (int i = 0; i < container.getComponentCount(); i++)
            {
                Component component = container.getComponent(i);
                // Hidden components take no space; heights 20, 30 and a hidden 40 give a height of
                // 50.
                if (!component.isVisible())
                    continue;
                Dimension d = component.getPreferredSize();
                width = Math.max(width, d.width);
                height += d.height;
            }
            Insets insets = container.getInsets();
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }
    }

    public Dimension minimumLayoutSize(Container container)
    {
        // Minimum equals preferred, so rows are never reported as shrinkable.
        return preferredLayoutSize(container);
    }

    public void layoutContainer(Container container)
    {
        synchronized (container.getTreeLock())
        {
            Insets insets = container.getInsets();
            // Every row gets the full inner width whatever its own preferred width.
            int width = container.getWidth() - insets.left - insets.right;
            int y = insets.top;
            for (int i = 0; i < container.getComponentCount(); i++)
            {
                Component component = container.getComponent(i);
                if (!component.isVisible())
                    continue;
                int height = component.getPreferredSize().height;
                component.setBounds(insets.left, y, width, height);
                // Rows touch with no gap; spare height stays empty below the last row.
                y += height;
            }
        }
    }
}
