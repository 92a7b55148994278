/*
 * Holds the working state for reading one source entity: its EntityType, the fields chosen for
 * selection, grouping and summing, the source bill ids gathered, the select string, field aliases
 * and properties, and the fetched rows grouped by parent id. Each map starts wrapped by
 * Collections.synchronizedMap, so single put and get calls may come from several threads, but
 * iterating a map still needs the caller to lock it. The setters store the given map as is, so a
 * replacement map is synchronized only if the caller passes one that is.
 */
package kd.fi.frm.common.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

public class SelectedSourceEntity {

	private EntityType entityType;
	// key:多语id:字段;如果是父单据字段;则为parentid:字段；value:Filed
	private Map<String, SourceBillFieldMode> selectedFields = Collections
			.synchronizedMap(new HashMap<>(16));
	/**
	 * Starts empty and has no setter; callers fill it through the set that getSrcBillIds returns.
	 */
	private HashSet<Object> srcBillIds = new HashSet<>();
	private String selectString;
	// parentid:字段；value：别名
	private Map<String, String> fldAlias = Collections
			.synchronizedMap(new HashMap<>(16));
	private Map<String, DynamicProperty> fldProperties = Collections
			.synchronizedMap(new HashMap<>(16));
	private DynamicProperty entryPKProperty;
	// key:父ID，多个值
	private Map<Object, List<DynamicObject>> sourceRows = Collections
			.synchronizedMap(new HashMap<>(16));

	// key:多语id:字段;如果是父单据字段;则为parentid:字段；value:Filed
	private Map<String, SourceBillFieldMode> groupFields = Collections
			.synchronizedMap(new HashMap<>(16));
	// key:多语id:字段;如果是父单据字段;则为parentid:字段；value:Filed
	private Map<String, SourceBillFieldMode> sumFields = Collections
			.synchronizedMap(new HashMap<>(16));

	private boolean isSecond = false;

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public Map<String, SourceBillFieldMode> getSelectedFields() {
		return selectedFields;
	}

	public void setSelectedFields(
			Map<String, SourceBillFieldMode> selectedFields) {
		this.selectedFields = selectedFields;
	}

	/**
	 * The lock is held only while the reference is returned; later reads and writes on the
	 * returned set are not guarded by it.
	 */
	public synchronized HashSet<Object> getSrcBillIds() {
		return srcBillIds;
	}

	public String getSelectString() {
		return selectString;
	}

	public void setSelectString(String selectString) {
		this.selectString = selectString;
	}

	public Map<String, String> getFldAlias() {
		return fldAlias;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}

	/**
	 * Builds the primary key name used when selecting. For a main entity it is the bare key name,
	 * such as "id". For any other entity type it is prefixed with the entity name, so an entity
	 * named "entry" with key "id" gives "entry.id". Calling this before setEntityType throws
	 * NullPointerException.
	 */
	public String getEntryPKPropName() {
		if (entityType instanceof MainEntityType) {
			return entityType.getPrimaryKey().getName();
		} else {
			return entityType.getName() + "."
					+ entityType.getPrimaryKey().getName();
		}
	}

	public DynamicProperty getEntryPKProperty() {
		return entryPKProperty;
	}

	public void setEntryPKProperty(DynamicProperty entryPKProperty) {
		this.entryPKProperty = entryPKProperty;
	}

	public Map<Object, List<DynamicObject>> getSourceRows() {
		return sourceRows;
	}

	public void setSourceRows(Map<Object, List<DynamicObject>> sourceRows) {
		this.sourceRows = sourceRows;
	}

	public Map<String, SourceBillFieldMode> getSumFields() {
		return sumFields;
	}

	public void setSumFields(Map<String, SourceBillFieldMode> sumFields) {
		this.sumFields = sumFields;
	}

	public Map<String, SourceBillFieldMode> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(Map<String, SourceBillFieldMode> groupFields) {
		this.groupFields = groupFields;
	}

	public boolean isSecond() {
		return isSecond;
	}

	public void setSecond(boolean isSecond) {
		this.isSecond = isSecond;
	}

}
