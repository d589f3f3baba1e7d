// Stand-in for RecyclerTreeView's TreeViewAdapter: a RecyclerView adapter over the visible rows of an expandable tree.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the roots and, below each expanded node, its children, indented by depth. A row's
 * binder is the one whose getLayoutId() equals the node content's getLayoutId(). A tap on a row
 * first asks the OnTreeNodeListener; unless it returns true the node is expanded or collapsed.
 */
public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTreeNodeListener {
        /** A row was tapped; return true when handled, false to let the adapter expand / collapse it. */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        /** The tapped node was expanded (true) or collapsed (false) by the adapter. */
        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    private final List<? extends TreeViewBinder> mBinders;
    private final List<TreeNode> mRoots = new ArrayList<>();
    private final List<TreeNode> mDisplayNodes = new ArrayList<>();
    private OnTreeNodeListener mListener;
    /** Indent per tree level, in pixels. */
    private static final int PADDING_LEFT = 30;

    public TreeViewAdapter(List<TreeNode> roots, List<? extends TreeViewBinder> binders) {
        mBinders = binders;
        mRoots.addAll(roots);
        flatten();
    }

    public void setOnTreeNodeListener(OnTreeNodeListener listener) {
        mListener = listener;
    }

    /** Replaces the roots and shows the tree again. */
    public void refresh(List<TreeNode> roots) {
        mRoots.clear();
        mRoots.addAll(roots);
        flatten();
        notifyDataSetChanged();
    }

    /** Shows the tree again after nodes were added, expanded or collapsed from outside. */
    public void refresh() {
        flatten();
        notifyDataSetChanged();
    }

    private void flatten() {
        mDisplayNodes.clear();
        for (TreeNode root : mRoots) {
            addVisible(root);
        }
    }

    private void addVisible(TreeNode node) {
        mDisplayNodes.add(node);
        if (node.isExpand()) {
            for (Object child : node.getChildList()) {
                addVisible((TreeNode) child);
            }
        }
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : mBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        throw new IllegalStateException("no binder for layout " + layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        return mDisplayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TreeNode node = mDisplayNodes.get(position);
        View itemView = holder.itemView;
        itemView.setPadding(node.getHeight() * PADDING_LEFT, itemView.getPaddingTop(),
                itemView.getPaddingRight(), itemView.getPaddingBottom());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                TreeNode clicked = mDisplayNodes.get(pos);
                if (mListener != null && mListener.onClick(clicked, holder)) {
                    return;
                }
                if (clicked.isLeaf()) {
                    return;
                }
                boolean expand = clicked.toggle();
                refresh();
                if (mListener != null) {
                    mListener.onToggle(expand, holder);
                }
            }
        });
        binderFor(node.getContent().getLayoutId()).bindView(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return mDisplayNodes.size();
    }
}
