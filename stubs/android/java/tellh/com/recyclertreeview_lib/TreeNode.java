// Stand-in for RecyclerTreeView's TreeNode: one node of an expandable tree with its content.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node holding a content (which names its row layout). Children can be added at any
 * time (e.g. when loaded lazily); a node starts collapsed.
 */
public class TreeNode<T extends LayoutItemType> {
    private final T mContent;
    private TreeNode mParent;
    private final List<TreeNode> mChildren = new ArrayList<>();
    private boolean mIsExpand;

    public TreeNode(T content) {
        mContent = content;
    }

    public T getContent() {
        return mContent;
    }

    public void addChild(TreeNode child) {
        child.mParent = this;
        mChildren.add(child);
    }

    public List<TreeNode> getChildList() {
        return mChildren;
    }

    public boolean isLeaf() {
        return mChildren.isEmpty();
    }

    /** Depth below the root (a root is 0). */
    public int getHeight() {
        return mParent == null ? 0 : mParent.getHeight() + 1;
    }

    public boolean isExpand() {
        return mIsExpand;
    }

    public void expand() {
        mIsExpand = true;
    }

    /** Expands a collapsed node or collapses an expanded one; returns the new state. */
    public boolean toggle() {
        mIsExpand = !mIsExpand;
        return mIsExpand;
    }
}
