/*
 * Collects the fields of an entity's metadata that point at chosen base data types and turns them
 * into combo items: the value is a dotted property path and the caption is a dotted chain of
 * display names. Each public builder starts a recursive walk over the properties.
 * buildPropComboItems uses searchBDField, which adds matching base data fields to a list that is
 * then sorted. buildPropComboItemsByItemClass uses searchBDFieldByItemClass, which fills two maps
 * keyed by the same path and then joins them. Each walk goes into entries, sub-entries and, for
 * base data fields, complex types, as its flags allow.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetadataUtil {
	private static final Log log = LogFactory.getLog(MetadataUtil.class);

	/**
	 * 返回可用的特定基础资料属性字段
	 * 
	 * @param entityIds          限定类型
	 * @param srcMainEntityType  原始实体类型
	 * @param isComplexProp      是否包含复杂属性，即：分别取其下属的基础资料字段
	 * @param searchSubAnntry    是否搜索单据体属性
	 * @param searchSubEntryLvl2 是否搜索单据体属性的单据体属性
	 * @return 下拉项列表，首项为空项
	 */
	public static List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType,
			boolean isComplexProp, boolean searchSubAnntry, boolean searchSubEntryLvl2) {

		List<ComboItem> items = new ArrayList<>();
		// 添加空显示
		ComboItem blankItem = new ComboItem();
		// The empty value is what the comparator below tests for to keep this blank item at the
		// head of the list.
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		items.add(blankItem);

		// 遍历寻找匹配项
		searchBDField(entityIds, srcMainEntityType, items, null, null, isComplexProp, searchSubAnntry,
				searchSubEntryLvl2);

		// 按照value进行排序
		items.sort(new Comparator<ComboItem>() {

			@Override
			public int compare(ComboItem item1, ComboItem item2) {

				// Sort order is the blank item first, then paths without a dot, then dotted paths,
				// each group in descending value order; for example "a", "b" and "e1.x" end up as
				// "", "b", "a", "e1.x".
				String value1 = item1.getValue();
				String value2 = item2.getValue();

				// 空的永远放在前面
				if ("".equals(value1)) {
					return -1;
				} else if ("".equals(value2)) {
					return 1;
				}

				// 带层级（含“.”）的排在后面
				if (value1.indexOf('.') >= 0 && value2.indexOf('.') < 0) {
					// A dot means the field was found inside an entry or a complex property, so
					// these nested paths come after the top-level fields.
					return 1;
				} else if (value1.indexOf('.') < 0 && value2.indexOf('.') >= 0) {
					return -1;
				}

				// 其余按字段名称倒序
				return item2.getValue().compareTo(item1.getValue());
			}
		});

		return items;
	}

	/**
	 * 返回可用的特定基础资料属性字段及类型（按照上级级联）
	 * 
	 * @param entityIds          限定类型
	 * @param srcMainEntityType  原始实体类型
	 * @param parentRoot         上级显示名称
	 * @param parentKey          上级标识
	 * @param isComplexProp      是否包含复杂属性
	 * @param searchSubAnntry    是否搜索单据体属性
	 * @param searchSubEntryLvl2 是否搜索单据体属性的单据体属性
	 * @return key为“属性标识==类型”的下拉项
	 */
	public static Map<String, ComboItem> buildPropComboItemsByItemClass(Set<String> entityIds,
			MainEntityType srcMainEntityType, String parentRoot, String parentKey, boolean isComplexProp,
			boolean searchSubAnntry, boolean searchSubEntryLvl2) {
		Map<String, ComboItem> result = new HashMap<>();

		// props is keyed by the path of the type property that a dimension field names, and types
		// is keyed by the path of that type property itself, so the same key in both maps links a
		// dimension field to its base entity id.
		Map<String, ComboItem> props = new HashMap<>();
		Map<String, String> types = new HashMap<>();

		// 获取对应的属性类型
		searchBDFieldByItemClass(entityIds, srcMainEntityType, props, types, parentRoot, parentKey, isComplexProp,
				searchSubAnntry, searchSubEntryLvl2);

		// 拼装
		String key = null;
		// Only dimension fields whose type property matched one of entityIds survive the join. For
		// example, props["e1.dimtype"] holding value "e1.dim" and types["e1.dimtype"] = "b1" give
		// the result key "e1.dimtype==b1".
		for (Map.Entry<String, ComboItem> propItem : props.entrySet()) {
			String propKey = propItem.getKey();
			if (types.containsKey(propKey)) {
				key = propKey + "==" + types.get(propKey);
				result.put(key, propItem.getValue());
			}
		}
		return result;

	}

	/**
	 * 寻找核算维度属性，包含单据体、属性内的单据体
	 * 
	 * @param entityIds
	 * @param entityType
	 * @param props
	 * @param types
	 * @param parentName
	 * @param parentKey
	 * @param isComplexProp
	 * @param searchSubAnntry
	 * @param searchSubEntryLvl2
	 */
	private static void searchBDFieldByItemClass(Set<String> entityIds, EntityType entityType,
			Map<String, ComboItem> props, Map<String, String> types, String parentName, String parentKey,
			boolean isComplexProp, boolean searchSubAnntry, boolean searchSubEntryLvl2) {

		// Recurses through entries. A dimension type property records its base id in types, and a
		// dimension property records its combo item in props. A dimension item is added whatever
		// its base type, because the later join filters it.
		for (IDataEntityProperty prop : entityType.getProperties()) {
			// Sub-entries are followed only when searchSubAnntry is set. A plain entry is followed
			// only at the root (parentKey null), so an entry reached inside a complex or nested
			// type is never searched.
			if (prop instanceof EntryProp) {
				// 单据体
				// 属性内的单据体
				if ((prop instanceof SubEntryProp) && !searchSubAnntry) {
					// 禁止单据体的单据体
					continue;
				} else if (!(prop instanceof SubEntryProp) && parentKey != null) {
					// 禁止属性内的单据体
					continue;
				}

				EntityType type = (EntityType) ((EntryProp) prop).getItemType();

				// 进行初始化
				String parentKeySub = null;
				String parentNameSub = type.getDisplayName().toString();

				if (prop instanceof SubEntryProp) {
					// A sub-entry key is built from the entry that contains it, for example
					// "e1.sub1", and not from the incoming parentKey.
					parentKeySub = prop.getParent().getName() + '.' + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else if (parentKey != null) {
					parentKeySub = parentKey + '.' + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else {
					parentKeySub = prop.getName();
				}

				// The nested call passes searchSubEntryLvl2 as both isComplexProp and
				// searchSubEntryLvl2, so at the next level those two settings come from this
				// single flag.
				searchBDFieldByItemClass(entityIds, type, props, types, parentNameSub, parentKeySub, searchSubEntryLvl2,
						searchSubAnntry, searchSubEntryLvl2);
			} else if (prop instanceof ItemClassTypeProp) {
				// 核算维度属性
				ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;

				// 判断是否需要
				for (String baseId : typeProp.getBaseEntityIds()) {
					// Every base id listed on the type property that is also in entityIds is put
					// under the same key, so only the last such id in iteration order is kept.
					if (entityIds.contains(baseId)) {
						// 根级
						if (parentKey == null) {
							types.put(typeProp.getName(), baseId);
						} else {
							types.put(parentKey + "." + typeProp.getName(), baseId);
						}
					}
				}
			} else if (prop instanceof ItemClassProp) {
				// 核算维度
				ItemClassProp itemProp = (ItemClassProp) prop;
				// At the root parentName is null. The concatenation would then start with "null.",
				// so that text is replaced by the bare display name.
				String parentNameNext = parentName + "." + itemProp.getDisplayName().toString();
				if (parentName == null) {
					parentNameNext = itemProp.getDisplayName().toString();
				}

				// 获取其属性字段
				String propKey = itemProp.getTypePropName();

				// 构造combo项
				ComboItem item = new ComboItem();
				// The combo value is the dimension field's own path, while the map key below uses
				// the path of its type property.
				if (parentKey != null) {
					item.setValue(parentKey + '.' + itemProp.getName());
				} else {
					item.setValue(itemProp.getName());
				}
				if (parentName != null) {
					item.setCaption(new LocaleString(parentNameNext));
				} else {
					// At the root the caption is prefixed with the owning entity's display name,
					// for example "Voucher.Dimension".
					parentNameNext = entityType.getDisplayName().toString() + "." + itemProp.getDisplayName().toString();
					item.setCaption(new LocaleString(parentNameNext));
				}

				// 加入列表
				if (parentKey != null) {
					// This key must match the one written into types for the type property, or the
					// join in buildPropComboItemsByItemClass drops the item.
					props.put(parentKey + "." + propKey, item);
				} else {
					props.put(propKey, item);
				}
			}
		}
	}

	/**
	 * 寻找基础资料属性，包含多个维度（单据体、属性内的单据体、复杂属性）
	 * 
	 * @param entityIds
	 * @param entityType
	 * @param items
	 * @param parentName
	 * @param parentKey
	 * @param isComplexProp
	 * @param searchSubAnntry
	 * @param searchSubEntryLvl2
	 */
	private static void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem> items,
			String parentName, String parentKey, boolean isComplexProp, boolean searchSubAnntry,
			boolean searchSubEntryLvl2) {

		// Recurses like searchBDFieldByItemClass over entries, but gathers base data fields
		// directly into items. A field with an empty alias is skipped in both branches below.
		for (IDataEntityProperty prop : entityType.getProperties()) {
			if (prop instanceof EntryProp) {
				// 单据体
				// 属性内的单据体
				if ((prop instanceof SubEntryProp) && !searchSubAnntry) {
					// 禁止单据体的单据体
					continue;
				} else if (!(prop instanceof SubEntryProp) && parentKey != null) {
					// 禁止属性内的单据体
					continue;
				}

				// The entry's row type is walked with a key and caption extended by the entry, so
				// fields found inside get paths such as "e1.material".
				EntityType type = (EntityType) ((EntryProp) prop).getItemType();

				// 进行初始化
				String parentKeySub = null;
				String parentNameSub = type.getDisplayName().toString();

				if (prop instanceof SubEntryProp) {
					parentKeySub = prop.getParent().getName() + '.' + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else if (parentKey != null) {
					parentKeySub = parentKey + '.' + prop.getName();
					parentNameSub = parentName + "." + parentNameSub;
				} else {
					parentKeySub = prop.getName();
				}

				// As in the dimension walk, searchSubEntryLvl2 is passed in the isComplexProp
				// slot, so expanding complex properties inside entries depends on that flag.
				searchBDField(entityIds, type, items, parentNameSub, parentKeySub, searchSubEntryLvl2, searchSubAnntry,
						searchSubEntryLvl2);
			} else if (prop instanceof BasedataProp) {
				// 基础资料
				BasedataProp baseProp = (BasedataProp) prop;
				String parentNameNext = parentName + "." + baseProp.getDisplayName().toString();
				if (parentName == null) {
					parentNameNext = baseProp.getDisplayName().toString();
				}

				// 获取其基础资料类型
				if (entityIds.contains(baseProp.getBaseEntityId()) && StringUtils.isNotEmpty(prop.getAlias())) {
					// 构造combo项
					ComboItem item = new ComboItem();
					// Reached only when the field's base entity is one of entityIds and the field
					// has an alias; then the field itself becomes an item and its complex type is
					// not expanded.
					if (parentKey != null) {
						item.setValue(parentKey + '.' + baseProp.getName());
					} else {
						item.setValue(baseProp.getName());
					}
					if (parentName != null) {
						item.setCaption(new LocaleString(parentNameNext));
					} else {
						parentNameNext = entityType.getDisplayName().toString() + "."
								+ baseProp.getDisplayName().toString();
						item.setCaption(new LocaleString(parentNameNext));
					}

					// 加入列表
					items.add(item);
				} else if (isComplexProp && StringUtils.isNotEmpty(prop.getAlias()) && !(baseProp instanceof FlexProp)) {
					// 查找其复杂类型下的
					String propName = baseProp.getName();
					// Only inside an entry row type is the key prefixed; a top-level base field
					// keeps its bare name as the parent key.
					if (entityType instanceof EntryType) {
						propName = parentKey + '.' + propName;
					}

					// The complex type is read from the metadata cache and searched with every
					// flag false, so expansion goes one level deep and ignores entries there. For
					// example, a match "unit" under field "material" in entry "e1" yields
					// "e1.material.unit".
					searchBDField(entityIds,
							EntityMetadataCache.getDataEntityType(baseProp.getComplexType().getName()), items,
							parentNameNext, propName, false, false, false);
				}
			}
		}
	}
}
