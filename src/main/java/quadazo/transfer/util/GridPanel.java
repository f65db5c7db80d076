/*
 * A Container that lays out its children with its own GridBagLayout. addComponent copies its
 * arguments into one reused constraints object, registers a copy with the layout and then adds the
 * component.
 */
package quadazo.transfer.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public final class GridPanel extends Container
{
    private GridBagLayout layout;
    private GridBagConstraints constraints = new GridBagConstraints();
    private static final long serialVersionUID = 1L;

    public GridPanel()
    {
        layout = new GridBagLayout();
        setLayout(layout);
    }

    /**
     * Note the order: fill comes before insets here, while AppResources.addToGrid puts weightx
     * there instead.
     */
    public final void addComponent(Component component,
            int gridx,
            int gridy,
            int gridwidth,
            int gridheight,
            int fill,
            Insets insets,
            int anchor,
            int weightx,
            int weighty)
    {
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.insets = insets;
        constraints.anchor = anchor;
        constraints.weightx = weightx;
        constraints.weighty = weighty;

        layout.setConstraints(component, constraints);
        add(component);
    }
}
