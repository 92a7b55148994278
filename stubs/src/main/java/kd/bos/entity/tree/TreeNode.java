// Stand-in for the host platform: a node of a tree with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() { return parentid; }
    public String getId() { return id; }
    public String getText() { return text; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public List<TreeNode> getChildren() { return children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** The node with this id in this node and its children, searched to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, depth - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
