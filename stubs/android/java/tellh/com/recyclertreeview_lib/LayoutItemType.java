// Stand-in for RecyclerTreeView's LayoutItemType: a tree node's content names the row layout (and so the binder) it is shown with.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
    /** Layout resource of the row; TreeViewAdapter picks the binder with the same getLayoutId(). */
    int getLayoutId();
}
