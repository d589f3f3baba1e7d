// Stand-in for RecyclerTreeView's TreeViewBinder: makes and fills the rows of one layout for TreeViewAdapter.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Binds the tree nodes whose content has this binder's getLayoutId().
 */
public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> implements LayoutItemType {

    /** Makes the holder of a row inflated from getLayoutId(). */
    public abstract VH provideViewHolder(View itemView);

    /** Fills the row at position with node. */
    public abstract void bindView(VH holder, int position, TreeNode node);

    /** Marks this binder's row as selected or not (the binder decides how it shows). */
    public abstract void setIsSelected(boolean isSelected);

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View rootView) {
            super(rootView);
        }
    }
}
