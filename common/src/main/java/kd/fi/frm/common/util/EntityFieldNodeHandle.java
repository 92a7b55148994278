/*
 * Builds the flat list of tree nodes that describes an entity's fields. getNodes first gathers the
 * split-able field names; buildFldTreeNodes then walks the properties recursively, descending into
 * entries and referenced base data. buildBDFldRefPropNodes expands the properties of referenced
 * base data, and buildFldTreeNode decides whether a single property becomes a node. All nodes land
 * in one shared result, each entity node after its children. Node ids are dotted property paths,
 * wrapped in braces in dynamic-text mode.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

class EntityFieldNodeHandle {

	/** 日志对象 */
	private static Log log = LogFactory.getLog(EntityFieldNodeHandle.class);

	/** 单据结构视图配置选项 */
	private EntityFieldTreeOption option;

	/** 可分单字段 */
	private Set<String> vchAbleFields;

	/** 单据结构视图树节点结果 */
	private EntityFieldTreeResult result = new EntityFieldTreeResult();


	/**
	 * 构造函数
	 */
	public EntityFieldNodeHandle(EntityFieldTreeOption option) {
		this.option = option;
	}

	/**
	 * 获取树节点
	 */
	public EntityFieldTreeResult getNodes() {
		// Must run before the walk, because buildFldTreeNodes skips non-entry fields missing from
		// this set whenever the set is non-empty.
		this.vchAbleFields = DapUtil.getVchFields(option.getEntityType());
		try {
			this.buildFldTreeNodes(option.getEntityType(), option.getParentNode(), option.isReadEntryEntity(), true, null, "");
		} catch (CloneNotSupportedException e) {
			// The exception is logged and the nodes built so far are still returned.
			log.error(e);
		}
		// In dynamic-text mode two fixed nodes for shared-service messages are appended after the
		// field nodes, with ids in the same brace form.
		if (option.getExprType() == ExpressionType.DynamicText) {
			TreeNode sscApproveMsg = new TreeNode(option.getEntityType().getName(), "{sscApproveMsg}",
					ResManager.loadKDString("共享审批信息", "EntityTreeUtil_1", "fi-ai-common", new Object[0]));
			TreeNode sscInnerMsg = new TreeNode(option.getEntityType().getName(), "{sscInnerMsg}",
					ResManager.loadKDString("共享内部说明", "EntityTreeUtil_2", "fi-ai-common", new Object[0]));
			result.getNodes().add(sscApproveMsg);
			result.getNodes().add(sscInnerMsg);
		}
		else if (option.getFieldType() != DateTimeProp.class && option.getFieldType() == null){
            //不添加任何节点
		}
		return result;
	}

	/***
	 * 构建属性字段树节点 <产生新的属性节点层级列表，放入树型> fldTree;
	 * 
	 * @param entityType 单据实体
	 * @param parentNode 父节点
	 * @param readEntryEntity 是否读取分录实体
	 * @param searchSubBaseData 读取引用基础资料
	 * @param currentEntityNode 当前实体节点
	 */
	private void buildFldTreeNodes(IDataEntityType entityType, TreeNode parentNode, boolean readEntryEntity, boolean searchSubBaseData,
			TreeNode currentEntityNode, String prefix) throws CloneNotSupportedException {

		// Only the first call has no entity node; it makes the root node with the entity name as
		// id and records that id as a non-field.
		if (currentEntityNode == null) {
			String parentId = "";
			if (parentNode != null) {
				parentId = parentNode.getId();
			}
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			if (((EntityType) entityType).getDisplayName() != null) {
				entityNodeName = ((EntityType) entityType).getDisplayName().toString();
			}
			result.getNonFields().add(entityNodeId);
			currentEntityNode = new TreeNode(parentId, entityNodeId, entityNodeName);
		}

		TreeNode entityNode = null;

		int oriNodeCount = result.getNodes().size();
		for (IDataEntityProperty property : entityType.getProperties()) {
			boolean personNodeFlag = this.createPersonNode(prefix, property, currentEntityNode);
			if (personNodeFlag) {
				continue;
			}
			// Entries are recorded as non-fields. With readEntryEntity, their item type is walked
			// under a new node whose prefix extends the path, e.g. entryentity and then
			// entryentity.amount.
			if (property instanceof EntryProp) {
				result.getNonFields().add(property.getName());
				if (readEntryEntity) {
					IDataEntityType childEntity = (EntityType) ((EntryProp) property).getItemType();
					// 不读取没有别名的分录
					if (StringUtils.isBlank(childEntity.getAlias()))
						continue;
					entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), ((EntryProp) property).getDisplayName().toString());
					String pfx = property.getName();
					if (!StringUtils.isBlank(prefix)) {
						pfx = prefix + "." + property.getName();
					}
					this.buildFldTreeNodes(childEntity, currentEntityNode, readEntryEntity, searchSubBaseData, entityNode, pfx);
				}
			} else {
				// The split-able filter applies only while searchSubBaseData is true, so fields
				// inside walked base data are not filtered; an empty set disables it.
				if (searchSubBaseData && vchAbleFields.size() > 0 && !vchAbleFields.contains(property.getName())) {
					continue;
				}
				// At the top level a base-data field becomes a branch. Its referenced type is
				// walked with entry reading and further branching turned off, so base-data fields
				// inside it take the else branch below.
				if (property instanceof BasedataProp && searchSubBaseData) {
					BasedataProp bdProp = (BasedataProp) property;
					IDataEntityType bdType = bdProp.getComplexType();
					entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), bdProp.getDisplayName().toString());
					String pfx = property.getName();
					if (!StringUtils.isBlank(prefix)) {
						pfx = prefix + "." + property.getName();
					}
					this.buildFldTreeNodes(bdType, currentEntityNode, false, false, entityNode, pfx);
				} else {
					TreeNode fldNode = this.buildFldTreeNode(property, currentEntityNode, prefix);
					if (fldNode != null) {
						result.getNodes().add(fldNode);
						if (property instanceof BasedataProp) {
							BasedataProp bdProp = (BasedataProp) property;
							IDataEntityType bdType = bdProp.getComplexType();
							if (!(property instanceof FlexProp)) {
								try {
									// Reloads the full metadata of the referenced type unless it
									// is a flex field; on KDException the stack is printed and the
									// type from the property is kept.
									bdType = MetadataServiceHelper.getDataEntityType(bdType.getName());
								} catch (KDException e) {
									e.printStackTrace();
								}
							}
							String pfx = property.getName();
							if (!StringUtils.isBlank(prefix)) {
								pfx = prefix + "." + property.getName();
							}
							// Referenced properties hang under the field node itself, not under
							// the entity node.
							this.buildBDFldRefPropNodes(bdType, fldNode, pfx, true);
						}
					}
				}
			}
		}
		// Appended after its children, and only when the walk added at least one node, so an entry
		// or base data with no visible fields leaves no node.
		if (oriNodeCount != result.getNodes().size()) {
			result.getNodes().add(currentEntityNode);
		}
	}

	/**
	 * 构造基础资料字段的树节点
	 */
	private void buildBDFldRefPropNodes(IDataEntityType bdType, TreeNode bdFldNode, String prefix, boolean loadSubBaseMeta) {
		for (IDataEntityProperty property : bdType.getProperties()) {
			boolean personNodeFlag = this.createPersonNode(prefix, property, bdFldNode);
			if (personNodeFlag) {
				continue;
			}
			if (!(property instanceof EntryProp)) {
				TreeNode fldNode = this.buildFldTreeNode(property, bdFldNode, prefix);
				if (fldNode != null) {
					result.getNodes().add(fldNode);
					if (property instanceof BasedataProp) {
						BasedataProp subBdProp = (BasedataProp) property;
						IDataEntityType subBdType = subBdProp.getComplexType();
						// Metadata is reloaded only at the first level. Deeper calls pass false
						// and use the property's complex type as is, but still recurse into each
						// nested base-data field that yields a node.
						if (loadSubBaseMeta && !(property instanceof FlexProp)) {
							try {
								subBdType = MetadataServiceHelper.getDataEntityType(subBdType.getName());
							} catch (KDException e) {
								e.printStackTrace();
							}
						}
						// The prefix here is the non-blank parent path, so the dot is always
						// added.
						String subPrefix = prefix + "." + subBdProp.getName();
						this.buildBDFldRefPropNodes(subBdType, fldNode, subPrefix, false);
					}
				}
			}
		}
	}

	private TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, TreeNode parentNode, String prefix) {
		TreeNode fldNode = null;
		boolean isMatch = true;
		// With no field type set every property matches; otherwise the property must be an
		// instance of that type.
		if (this.option.getFieldType() != null) {
			if (!this.option.getFieldType().isInstance(fldProperty)) {
				isMatch = false;
			}
			//DecimalProp 类型也会匹配到 BigIntProp，需排除
			if (DecimalProp.class.equals(this.option.getFieldType())
					&& BigIntProp.class.isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		DynamicProperty prop = (DynamicProperty) fldProperty;
		// A node is built only for a matching property with a non-empty alias that either has a
		// display name or is the id field while includeID is set. An id field without a display
		// name is labelled by its property name.
		if (isMatch && prop != null && ((this.option.isIncludeID() && "id".equalsIgnoreCase(prop.getName())) || prop.getDisplayName() != null) && StringUtils.isNotEmpty(fldProperty.getAlias())) {
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (option.getExprType() == ExpressionType.DynamicText){
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
		}
		return fldNode;
	}

	private boolean createPersonNode(String prefix, IDataEntityProperty property, TreeNode node) {
		// Under creator, modifier or disabler paths only number, name and masterid become nodes.
		// Returning true makes callers skip every property there, e.g. prefix creator with
		// property phone adds nothing.
		boolean personFlag = prefix.endsWith("creator") || prefix.endsWith("modifier") || prefix.endsWith("disabler");
		boolean personPropertyFlag = "number".equals(property.getName()) || "name".equals(property.getName()) || "masterid".equals(property.getName());
		if (personFlag) {
			if (personPropertyFlag) {
				TreeNode fldNode = this.buildFldTreeNode(property, node, prefix);
				if (fldNode != null) {
					result.getNodes().add(fldNode);
				}
			}
			return true;
		}
		return false;
	}

}
