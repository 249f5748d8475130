package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The row of one tree node: the node's own view (from getLayoutRes) with the container of its
 * children's rows below it. The row is added to the given container.
 */
public abstract class NodeRowView {

    protected final int baseNodeLevel;
    protected final LayoutInflater inflater;
    public final View rowView;
    public final LinearLayout childrenContainer;

    public NodeRowView(int baseNodeLevel, LayoutInflater inflater, ViewGroup container) {
        this.baseNodeLevel = baseNodeLevel;
        this.inflater = inflater;
        LinearLayout row = new LinearLayout(inflater.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(inflater.inflate(getLayoutRes(), row, false));
        childrenContainer = new LinearLayout(inflater.getContext());
        childrenContainer.setOrientation(LinearLayout.VERTICAL);
        row.addView(childrenContainer);
        rowView = row;
        setupViews();
        if (container != null) {
            container.addView(row);
        }
    }

    protected abstract int getLayoutRes();

    protected abstract void setupViews();
}
