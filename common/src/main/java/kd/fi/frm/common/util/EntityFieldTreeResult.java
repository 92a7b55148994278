/*
 * Result of EntityTreeUtil.getEntityFieldNodes; callers fill and read the node list and the name
 * set through the getters.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的结果：平铺的节点及不可选（非字段）节点
 */
public class EntityFieldTreeResult {
    private final List<TreeNode> nodes = new ArrayList<>();
    /**
     * The set keeps insertion order and holds no duplicates.
     */
    private final Set<String> nonFields = new LinkedHashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
