/*
 * Options for EntityTreeUtil.getEntityFieldNodes: the entity type, the readEntryEntity and
 * includeID flags, the expression type, an optional field type filter and a parent node. Start
 * from create and fill in the values with the setters.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的选项
 */
public class EntityFieldTreeOption {
    private IDataEntityType entityType;
    private boolean readEntryEntity;
    /**
     * Defaults to a condition expression when the caller sets nothing.
     */
    private ExpressionType exprType = ExpressionType.Condition;
    /** 只列出此类型的字段，为空时不限 */
    private Class<?> fieldType;
    private TreeNode parentNode;
    private boolean includeID;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    public boolean isIncludeID() {
        return includeID;
    }
}
