/*
 * Turns entity fields into tree nodes, first as a flat list and then linked into a tree by parent
 * id.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树工具
 */
public class EntityTreeUtil {

    /** 按选项生成实体的字段节点（平铺，节点记录上级 id） */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        return new EntityFieldNodeHandle(option).getNodes();
    }

    /**
     * 按上级 id 把平铺的节点连成树，返回顶层节点（上级不在列表中的节点，取最后一个，即实体节点）
     */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            // If an id repeats, the first node with that id is the one that children attach to.
            byId.putIfAbsent(node.getId(), node);
        }
        TreeNode top = null;
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            // A node becomes top when its parent id is null, unknown or its own. A later such node
            // replaces an earlier one, and an empty list returns null.
            if (parent == null || parent == node) {
                top = node;
            } else {
                parent.addChild(node);
            }
        }
        return top;
    }
}
