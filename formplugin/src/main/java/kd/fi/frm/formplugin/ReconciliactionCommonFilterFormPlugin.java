/*
 * Backs the edit form of a reconciliation common-filter record. When a business object is chosen,
 * its metadata fills the organization, period and business-date dropdowns, and each selected
 * reconciliation dimension (at most eight) becomes a dropdown column basedata0..basedata7 on row 0
 * of entryentity. Each column's entity and key are recorded in fieldmapentry. afterBindData
 * rebuilds this on load, propertyChanged keeps it in step with edits, and beforeDoOperation checks
 * a Save. Class-item mappings found while columns are built are kept in the page cache under
 * "itemclass" and read back on save to fill itemclasstype.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.util.MetadataUtil;

/**
 * 对账-通用过滤设置-单据插件
 */
public class ReconciliactionCommonFilterFormPlugin extends AbstractFormPlugin implements ReconciliationFormConstant,
    BeforeF7SelectListener {
  /**
   * 业务组织字段
   */
  private static final String BIZ_ORG = "bizorg";
  /**
   * 期间字段
   */
  private static final String PERIOD = "period";
  /**
   * 业务日期字段
   */
  private static final String BIZDATE = "bizdate";

  /** 业务对象标识 **/
  public static final String BIZ_OBJ = "bizobj";
  /** 对账维度标识 **/
  public static final String BIZ_ASSIST = "assist";
  /** 分录对账维度标识 **/
  public static final String ENTRY_ASSIST = "basedata";
  /**对账维度类项的key*/
  public static final String ITEMCLASS = "itemclass";
  /**
   * 定义常量：对账维度size 设置为8
   */
  public static final int ASSIST_SIZE = 8;

  /**
   * Registers this plugin as the F7 listener of the assist field, so beforeF7Select can narrow the
   * dimension picker.
   */
  @Override
  public void initialize() {
    super.initialize();
    BasedataEdit bizAssistfilterF7 = getView().getControl(BIZ_ASSIST);
    bizAssistfilterF7.addBeforeF7SelectListener(this);
  }

  @Override
  public void click(EventObject evt) {
    // Only delegates to the base class; no button is handled here.
    super.click(evt);
  }

  @Override
  public void afterBindData(EventObject e) {
    IFormView parentView = null;
    // A preset value is taken only from the grandparent view, and only when that view is a
    // frm_recdatarule form.
    if(getView().getParentView() != null){
      parentView = getView().getParentView().getParentView();
      if(parentView != null && "frm_recdatarule".equalsIgnoreCase(parentView.getEntityId())){//如果是数据解析规则那边过来，则默认取数
        IDataModel ruleModel = parentView.getModel();
        int rowIndex = ruleModel.getEntryCurrentRowIndex("entryentity");
        // Precondition: the rule's current entryentity row must hold a business object, since
        // getString is called on it directly.
        DynamicObject selectedObj = (DynamicObject)ruleModel.getValue("bizobj",rowIndex);
        getModel().setValue("bizobj",selectedObj.getString("id"));
      }
    }
    // 不需要新增
    getView().setEnable(Boolean.FALSE, "bar_new");
    // 设置辅助字段是否可见
    for (int i = 0; i < ASSIST_SIZE; i++) {
      // 获取字段标识
      String field = ENTRY_ASSIST + i;
      // 设置可见
      getView().setVisible(
          getModel().getValue(field, 0) == "" || getModel().getValue(field, 0) == null ? false : true, field);
    }
    // 初始化业务对象
    DynamicObject sourceBill = (DynamicObject)getModel().getValue(BIZ_OBJ);
    // The saved period, business date and organization are read before their item lists are
    // rebuilt from the source bill's metadata, then written back, so the stored choices stay
    // selected.
    if (sourceBill != null) {
      // 获取期间
      String period = (String)getModel().getValue(PERIOD);
      // 获取业务日期
      String bizdate = (String)getModel().getValue(BIZDATE);
      // 获取组织
      String bizOrg = (String)getModel().getValue(BIZ_ORG);
      // 获取源单
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill.getString("number"));
      // 初始化组织
      initBaseDataItems("bos_org", BIZ_ORG, mainEntityType);
      // 初始化会计期间
      initBaseDataItems("bd_period", PERIOD, mainEntityType);
      // 初始化业务日期
      fillVchDateItems(mainEntityType);
      // 还原期间
      getModel().setValue(PERIOD, period);
      // 还原业务日期
      getModel().setValue(BIZDATE, bizdate);
      // 还原组织
      getModel().setValue(BIZ_ORG, bizOrg);

      // Rebuilds the dimension columns from the stored assist selection and rewrites fieldmapentry
      // to match them.
      initDynamicAssist(sourceBill.getString("number"));
    }

    // The values written during binding are not user edits, so the form is marked unchanged.
    getModel().setDataChanged(false);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // Each branch reacts to one field; fields not handled here change nothing.
    String key = e.getProperty().getName();
    // 判断是否是业务对象
    if (BIZ_OBJ.equals(key)) {
      // A new business object clears the dimension selection inside bizObjChanged, and then all
      // eight columns are hidden and emptied on row 0.
      bizObjChanged();
      // 初始化隐藏掉所有的辅助字段
      for (int i = 0; i < ASSIST_SIZE; i++) {
        // 获取字段标识
        String field = ENTRY_ASSIST + i;
        // 设置可见
        getView().setVisible(false, field);
        getModel().setValue(field, null, 0);
      }
    }

    else if (BIZDATE.equals(key)) {
      // Period and business date exclude each other: setting one clears the other. The non-null
      // check means clearing a field never clears its partner in turn.
      if (getModel().getValue(BIZDATE) != null) {
        getModel().setValue(PERIOD, null);
      }

    } else if (PERIOD.equals(key)) {
      if (getModel().getValue(PERIOD) != null) {
        getModel().setValue(BIZDATE, null);
      }
    }
    else if (BIZ_ASSIST.equals(key)) {
      DynamicObjectCollection assists = (DynamicObjectCollection)getModel().getValue(BIZ_ASSIST);
      // When more than eight dimensions are picked, the whole selection is dropped rather than
      // trimmed, and the user must choose again.
      if (assists != null && assists.size() > ASSIST_SIZE) {
        assists.clear();
        getView().updateView("assist");
        String errMsg = ResManager.loadKDString("对账维度不能超过8个，请重新选择！", "ReconciliactionCommonFilterFormPlugin_9",
            "fi-frm-formplugin", new Object[0]);
        getView().showErrorNotification(errMsg);
        return;
      }

      // Dimension columns live on row 0 of entryentity, so that row must exist before values are
      // read or written.
      if (getModel().getEntryRowCount("entryentity") == 0) {
        getModel().createNewEntryRow("entryentity");
      }

      // Rebuilding can move a dimension to a different basedataN column, so its current value is
      // saved by entity id. For example, if A sat in basedata1 with value "x" and now lands in
      // basedata0, "x" is restored to basedata0.
      Map<String, String> oldValMap = new HashMap<>();
      DynamicObjectCollection fieldMaps = null;
      String assistField = null;
      String entityId = null;
      Object assistValue = null;
      fieldMaps = getModel().getEntryEntity("fieldmapentry");
      for (DynamicObject fieldMap : fieldMaps) {
        entityId = fieldMap.getString("entityid");
        assistField = fieldMap.getString("fieldkey");
        // A field key that cannot be read is skipped silently, and its value is not carried over.
        try {
          assistValue = getModel().getValue(assistField, 0);
          if (assistValue != null) {
            oldValMap.put(entityId, assistValue.toString());
          }
        }
        catch (Exception e1) {
        }

      }

      // 初始化隐藏掉所有的辅助字段
      for (int i = 0; i < ASSIST_SIZE; i++) {
        // 获取字段标识
        String field = ENTRY_ASSIST + i;
        // 设置可见
        getView().setVisible(false, field);
        ((ComboEdit)getControl(field)).setMustInput(false);
        // Every column is hidden, made optional and emptied; initDynamicAssist then shows only
        // those still selected.
        getModel().setValue(field, null, 0);
      }
      DynamicObject sourceBill = (DynamicObject)getModel().getValue(BIZ_OBJ);
      // With no business object, the columns stay hidden and fieldmapentry is left as it was.
      if (sourceBill == null) {
        return;
      }

      // 初始化对账维度相关字段
      initDynamicAssist(sourceBill.getString("number"));

      // 重新回填原有的维度取值
      String fieldVal = null;
      // initDynamicAssist has just rewritten fieldmapentry, so its rows give each entity's new
      // column for restoring the saved values.
      int dynRowCount = getModel().getEntryRowCount("fieldmapentry");
      DynamicObject fieldMap = null;
      for (int i = 0; i < dynRowCount; i++) {
        fieldMap = getModel().getEntryRowEntity("fieldmapentry", i);
        entityId = fieldMap.getString("entityid");
        assistField = fieldMap.getString("fieldkey");
        fieldVal = oldValMap.get(entityId);
        if (fieldVal != null) {
          getModel().setValue(assistField, fieldVal, 0);
        }
      }
    }

  }

  /**
   * 构建动态的对账维度
   */
  private void initDynamicAssist(String entityNum) {
    // The assist collection is assumed non-null, since its size is used before any check.
    DynamicObjectCollection assists = (DynamicObjectCollection)getModel().getValue(BIZ_ASSIST);
    // 根据已经选择的过滤维度字段，调整自动分配对账维度的顺序
    DynamicObjectCollection entries = getModel().getEntryEntity("fieldmapentry");
    // Saved mapping rows set the order: dimensions matched by a stored row are gathered in
    // stored-row order, the others follow in their selected order. The selection is replaced only
    // when at least one matched.
    List assistsReOrder = new ArrayList(assists.size());
    // Saved mapping rows with a repeated fieldkey are counted once, keeping only the first row's
    // entity.
    Set<String> fieldkeySet = new HashSet<>(assists.size());
    for (DynamicObject entry : entries) {
      // Rows with no persisted key, null or "0", are unsaved, so only stored rows decide the
      // order.
      Object pkValue = entry.getPkValue();
      // 处理列表中并没有实际的校验数据
      if (pkValue == null || "0".equals(pkValue.toString())) {
        continue;
      }
      // 字段关键字
      String fieldkey = entry.getString("fieldkey");
      if (fieldkeySet.contains(fieldkey)) {
        continue;
      }
      fieldkeySet.add(fieldkey);
      String entityId = entry.getString("entityid");
      for (DynamicObject assist : assists) {
        DynamicObject basedata = assist.getDynamicObject("fbasedataid");
        // Every selected dimension whose base-data number equals the row's entity id is taken, so
        // one stored row can pull in several dimensions.
        if (entityId.equals(basedata.getString("number"))) {
          assistsReOrder.add(assist);
        }
      }
    }
    if (!assistsReOrder.isEmpty()) {
      for (DynamicObject assist : assists) {
        // Example: selection [A,B,C] with stored rows for C then A gives [C,A,B].
        if (!assistsReOrder.contains(assist)) {
          assistsReOrder.add(assist);
        }
      }
      // The collection is refilled in place, so the model's assist value itself takes the new
      // order before the columns are built from it.
      assists.clear();
      assists.addAll(assistsReOrder);
      getView().updateView("assist");
    }

    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
    int index = 0;
    String field = null;
    DynamicObject basedata = null;
    String number = null;
    String name = null;
    List<DSField> fields = new ArrayList(assists.size());
    // 95 percent is split evenly by integer division: 3 dimensions give 31% each, 8 give 11%. With
    // none, the loop never runs and the width goes unused.
    int width = assists.size() > 0 ? 95 / assists.size() : 95;
    for (DynamicObject assist : assists) {
      // 获取字段标识
      field = ENTRY_ASSIST + index;
      // 获取辅助字段的number和name
      // 获取fbasedataid
      basedata = assist.getDynamicObject("fbasedataid");
      // 获取number和name
      number = basedata.getString("number");
      name = basedata.getString("name");

      // Each dimension becomes one mapping entry with data type "1", its base-data number as
      // entity id, and the key basedataN of the column it fills. The list order equals the column
      // order.
      DSField dsfield = new DSField();
      dsfield.setDataType("1");
      dsfield.setEntityId(number);
      dsfield.setFieldKey(ENTRY_ASSIST + index);
      dsfield.setFieldName(new LocaleString(name));
      fields.add(dsfield);
      Set<String> entityIds = new HashSet<>();
      entityIds.add(number);
      // 获取下拉
      List<ComboItem> items = MetadataUtil.buildPropComboItems(entityIds, mainEntityType, true, true, true);
      // 是否存在类项 关联引用是否类项的字段
      Map<String, String> classTypeMap = new HashMap<>();
      // Class-item properties come keyed as "typeField==typeValue"; each is merged into the plain
      // items unless an item with the same value is already there.
      Map<String, ComboItem> itemClassProps =
          MetadataUtil.buildPropComboItemsByItemClass(entityIds, mainEntityType, null, null, true, true, true);
      if (itemClassProps.size() > 0) {
        ComboItem item = null;
        List<ComboItem> itemCopy = new ArrayList<>(items.size());
        itemCopy.addAll(items);
        for (Map.Entry<String, ComboItem> classType : itemClassProps.entrySet()) {
          item = itemClassProps.get(classType.getKey());
          boolean isAdded = true;
          for (ComboItem existItem : itemCopy) {
            // Duplicates are checked against the snapshot taken before this loop, so class items
            // added in this loop are not compared with each other.
            if (StringUtils.isNotEmpty(item.getValue()) && item.getValue().equals(existItem.getValue())) {
              isAdded = false;
              break;
            }
          }
          if (isAdded) {
            items.add(item);
          }
          // The key must contain "==", since the second part is read without a check. Example: key
          // "t==01" with item value "f1" stores "01-f1" → "t:01".
          String[] types = classType.getKey().split("==");
          String typeField = types[0];
          String typeValue = types[1];
          classTypeMap.put(typeValue + "-" + item.getValue(), typeField + ":" + typeValue);
        }
      }

      // The cached map is merged across dimensions and across rebuilds. Entries with the same key
      // are overwritten, and the shown code never removes any.
      if (classTypeMap.size() > 0) {
        // 类项key+辅助字段 类项的编码
        if (getPageCache().get(ITEMCLASS) == null) {
          getPageCache().put(ITEMCLASS, SerializationUtils.serializeToBase64(classTypeMap));
        }
        else {
          Map<String, String> itemClassMap =
              SerializationUtils.deSerializeFromBase64(getPageCache().get(ITEMCLASS));
          itemClassMap.putAll(classTypeMap);
          getPageCache().put(ITEMCLASS, SerializationUtils.serializeToBase64(itemClassMap));
        }
      }

      // 获取控件
      ComboEdit comboEditor = getView().getControl(field);
      // 设置下拉
      comboEditor.setComboItems(items);
      // 设置可见
      getView().setVisible(true, field);
      // 设置控件必录

      ((ComboEdit)getControl(field)).setMustInput(true);
      // 设置动态列表列标题
      AbstractGrid grid = getView().getControl("entryentity");
      // The column header shows the dimension's name, and the width uses the even share computed
      // above.
      grid.setColumnProperty(field, "header", new LocaleString(name));
      grid.setColumnProperty(field, "w", new LocaleString(width + "%"));
      index++;
    }
    // fieldmapentry is replaced with the mappings for the columns just built, in column order.
    saveFactorDataToModel(fields);
  }

  /**
   * All existing rows, including persisted ones, are deleted first. Each field then gets one new
   * row in list order, so row i describes basedata i.
   */
  private void saveFactorDataToModel(List<DSField> refList) {
    // 1,删除子分录数据； 2：创建子分录行数据； 3：设置数据； refList 已经是排序后的
    IDataModel model = getModel();
    model.deleteEntryData("fieldmapentry");
    for (DSField field : refList) {
      int rowIndex = model.createNewEntryRow("fieldmapentry");
      model.setValue("datatype", field.getDataType(), rowIndex);
      model.setValue("entityid", field.getEntityId(), rowIndex);
      model.setValue("fieldname", field.getFieldName(), rowIndex);
      model.setValue("fieldkey", field.getFieldKey(), rowIndex);
    }
  }

  /**
   * Fills the same three dropdowns that afterBindData fills for a stored business object.
   */
  private void initCombox(MainEntityType mainEntityType) {
    // 初始化组织
    initBaseDataItems("bos_org", BIZ_ORG, mainEntityType);
    // 初始化会计期间
    initBaseDataItems("bd_period", PERIOD, mainEntityType);
    // 初始化业务日期
    fillVchDateItems(mainEntityType);
  }

  /**
   * 通过业务单据带出 组织、期间和对账维度
   */
  private void bizObjChanged() {
    // 获取源单
    DynamicObject sourceBill = (DynamicObject)getModel().getValue(BIZ_OBJ);
    // 清空
    getModel().setValue(BIZ_ASSIST, null);
    // 如果源单不为空
    if (sourceBill != null) {
      // 获取源单编码
      String srcFormNumber = (String)sourceBill.getPkValue();
      // 获取源单元数据
      MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcFormNumber);
      // 初始化下拉
      initCombox(mainEntityType);

      // Dimensions can be picked only once a business object is set; here its primary key is used
      // as the entity number for the metadata lookup.
      getView().setEnable(Boolean.TRUE, BIZ_ASSIST);

    }
    else {
      // One empty list is used to clear all three dropdowns, and the dimension field is disabled.
      List<ComboItem> items = new ArrayList<>();
      // 获取控件
      ComboEdit orgEditor = getView().getControl(BIZ_ORG);
      // 设置下拉
      orgEditor.setComboItems(items);
      // 获取控件
      ComboEdit periodEditor = getView().getControl(PERIOD);
      // 设置下拉
      periodEditor.setComboItems(items);
      // 获取控件
      ComboEdit bizdateEditor = getView().getControl(BIZDATE);
      // 设置下拉
      bizdateEditor.setComboItems(items);

      getView().setEnable(Boolean.FALSE, BIZ_ASSIST);

    }
  }

  /**
   * 初始化基础数据
   *
   * @param prop 基础资料标识
   * @param field 下拉字段标识
   * @param mainEntityType 源单元数据
   */
  private void initBaseDataItems(String prop, String field, MainEntityType mainEntityType) {
    // The dropdown offers the source bill's properties that MetadataUtil matches to this single
    // entity id; whatever list it returns replaces the control's items.
    Set<String> entityIds = new HashSet<>();
    entityIds.add(prop);
    // 获取下拉
    List<ComboItem> items = MetadataUtil.buildPropComboItems(entityIds, mainEntityType, true, true, true);
    // 获取控件
    ComboEdit orgEditor = getView().getControl(field);
    // 设置下拉
    orgEditor.setComboItems(items);
  }

  /**
   *
   * 填充日期字段
   *
   * @param srcMainET 源单
   */
  private void fillVchDateItems(MainEntityType srcMainET) {
    // Captions use the current language. Null metadata yields an empty list, which clears the
    // business-date dropdown.
    List<ComboItem> items = new ArrayList<>();
    String currLCId = Lang.get().toString();
    if (srcMainET != null) {
      for (IDataEntityProperty prop : srcMainET.getProperties()) {
        // Only date-time properties with a non-empty alias are offered; the item value is the
        // property name.
        if (prop instanceof DateTimeProp && StringUtils.isNotEmpty(prop.getAlias())) {
          DateTimeProp dateProp = (DateTimeProp)prop;
          ComboItem item = new ComboItem();
          item.setValue(dateProp.getName());
          item.setCaption(new LocaleString(currLCId, buildPropCaption(dateProp)));
          items.add(item);
        }
      }
    }

    ComboEdit fieldEditor = getView().getControl(BIZDATE);
    fieldEditor.setComboItems(items);
  }

  /**
   * Builds "parent caption.property caption", for example "Header.Date". It casts the parent to
   * EntityType, so every property passed in must have an entity-type parent.
   */
  private String buildPropCaption(DynamicProperty prop) {
    EntityType parentType = (EntityType)prop.getParent();
    String parentName = ResManager.loadKDString("单据体", "ReconciliactionCommonFilterFormPlugin_0",
        "fi-ai-formplugin", new Object[0]);
    // The localized "单据体" text is the fallback used when the parent has no display name.
    if (parentType.getDisplayName() != null) {
      parentName = parentType.getDisplayName().toString();
    }

    String propName;
    if (prop.getDisplayName() != null) {
      propName = prop.getDisplayName().toString();
    }
    else {
      propName = getFieldSelector(prop);
    }
    return String.format("%s.%s", parentName, propName);
  }

  private String getFieldSelector(DynamicProperty prop) {
    // A property exactly three parent levels deep (its great-grandparent has no parent) is
    // prefixed with its grandparent and parent names, as "g.p.name". At any other depth, the bare
    // name is used.
    String selector = prop.getName();
    if (prop.getParent() != null && prop.getParent().getParent() != null
        && prop.getParent().getParent().getParent() != null
        && prop.getParent().getParent().getParent().getParent() == null) {
      selector = prop.getParent().getParent().getName() + "." + prop.getParent().getName() + "." + selector;
    }
    return selector;
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    // The dimension picker lists only entries whose modeltype is BaseFormModel.
    String name = e.getProperty().getName();
    if (BIZ_ASSIST.equals(name)) {
      QFilter typeFilter = new QFilter("modeltype", "=", "BaseFormModel");
      ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
      ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
      listFilterParameter.setFilter(typeFilter);
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    // Only Save is checked. The checks run in order, and the first failure cancels the save, shows
    // its message and returns.
    if (e.getSource() instanceof Save) {
      // 会计期间和业务日期字段最多只能填写一个
      Object periodFld = getModel().getValue(PERIOD);
      Object bizDateFld = getModel().getValue(BIZDATE);
      // Both fields count as filled only when non-null with non-empty text.
      if (periodFld != null && StringUtils.isNotEmpty(periodFld.toString()) && bizDateFld != null
          && StringUtils.isNotEmpty(bizDateFld.toString())) {
        String errMsg = ResManager.loadKDString("会计期间和业务日期字段最多只能填写一个",
            "ReconciliactionCommonFilterFormPlugin_1", "fi-ai-formplugin", new Object[0]);
        e.setCancel(true);
        e.setCancelMessage(errMsg);
        getView().showErrorNotification(errMsg);
        return;
      }

      // 判断取数类型：是初始化的话，会计期间与业务日期字段都不允许设置值；借方或贷方时两者至少有一个必须设置
      Object objDataType = getView().getFormShowParameter().getCustomParam("datatype");
      // Without a datatype parameter, the data-type check is skipped; a non-numeric value would
      // make parseInt throw.
      if (objDataType != null) {
        int dataType = Integer.parseInt(objDataType.toString());
        boolean isCancel = false;
        String msg = "";
        // 初始化类型
        if (BizDataTypeEnum.Init.getValue() == dataType) {
          // The Init type needs both fields empty, while Debit or Credit need at least one filled.
          // Other types pass.
          if (isNotNullAndEmpty(periodFld) || isNotNullAndEmpty(bizDateFld)) {
            msg = ResManager.loadKDString("取数类型为初始化时，会计期间、业务日期需设置为空，请检查!",
                "ReconciliactionCommonFilterFormPlugin_6", "fi-ai-formplugin", new Object[0]);
            isCancel = true;
          }
        }
        else if (BizDataTypeEnum.Debit.getValue() == dataType || BizDataTypeEnum.Credit.getValue() == dataType) {
          if (isNullAndEmpty(periodFld) && isNullAndEmpty(bizDateFld)) {
            String name = "";
            if (BizDataTypeEnum.Debit.getValue() == dataType) {
              name = BizDataTypeEnum.Debit.getName();
            }
            else {
              name = BizDataTypeEnum.Credit.getName();
            }
            msg = String.format(ResManager.loadKDString("取数类型为%s时，会计期间、业务日期不能同时为空，请检查!",
                "ReconciliactionCommonFilterFormPlugin_7", "fi-ai-formplugin", new Object[0]), name);

            isCancel = true;
          }
        }

        if (isCancel) {
          e.setCancel(true);
          e.setCancelMessage(msg);
          getView().showErrorNotification(msg);
          return;
        }

      }

      // 业务对象+编码 不允许重复
      List<QFilter> filters = new ArrayList<>();
      // Id 作为过滤条件
      Object idPk = getModel().getValue("id");
      // When editing a stored record, its own id is excluded so it does not clash with itself.
      if (idPk != null) {
        filters.add(new QFilter("id", "!=", idPk));
      }
      Object bizObj = getModel().getValue(BIZ_OBJ);
      String bizObjName = "";
      if (bizObj != null) {
        DynamicObject dyBizObj = (DynamicObject)bizObj;
        bizObjName = dyBizObj.getString("name");
        // The stored bizobj is matched by the business object's number. Without a business object,
        // only number and id filter the query.
        filters.add(new QFilter(BIZ_OBJ, "=", dyBizObj.get("number")));
      }
      Object number = getModel().getValue("number");
      filters.add(new QFilter("number", "=", number));
      QFilter[] filterArr = new QFilter[filters.size()];
      // Any other frm_rec_common_filter record with the same business object and number blocks the
      // save.
      if (QueryServiceHelper.exists("frm_rec_common_filter", filters.toArray(filterArr))) {
        String msg =
            String.format(ResManager.loadKDString("业务对象[%1$s]已存在编码[%2$s]的通用设置，请检查",
                "ReconciliactionCommonFilterFormPlugin_8", "fi-ai-formplugin", new Object[0]),
                bizObjName, number);
        e.setCancel(true);
        e.setCancelMessage(msg);
        getView().showErrorNotification(msg);
        return;
      }

      // 校验通过之后，判断是否存在 类项的标记 然后将未填写的类项设置为存在
      // 没有存在的，类项就是空的
      DynamicObjectCollection fieldMapEntry = getModel().getEntryEntity("fieldmapentry");
      // Every column listed in fieldmapentry must have a value on row 0 of entryentity.
      DynamicObject assistRow = getModel().getEntryRowEntity("entryentity", 0);
      String entityId = null;
      String fieldKey = null;
      String fieldValue = null;
      String itemClassKey = null;
      String itemClassValue = null;
      // 校验 字段字段维度不能为空
      for (DynamicObject fieldMap : fieldMapEntry) {
        fieldKey = fieldMap.getString("fieldkey");
        try {
          // If a field key cannot be read, the method returns without cancelling, so the save goes
          // on and the steps below are skipped.
          fieldValue = assistRow.getString(fieldKey);
          if (StringUtils.isEmpty(fieldValue)) {
            // 判断当前维度对应的值存不存在
            String errMsg = ResManager.loadKDString("存在未指定的对账维度", "ReconciliactionCommonFilterFormPlugin_3",
                "fi-ai-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(errMsg);
            getView().showErrorNotification(errMsg);
            return;
          }
        }
        catch (Exception e1) {
          // 匹配不上说明存在问题 这里省略处理
          return;
        }

      }
      // itemclasstype starts empty and stays that way when no class-item map was cached.
      getModel().setValue("itemclasstype", "");
      if (getPageCache().get(ITEMCLASS) == null) {
        return;
      }
      Map<String, String> itemClassMap =
          SerializationUtils.deSerializeFromBase64(getPageCache().get(ITEMCLASS));
      // 匹配 类项
      if (itemClassMap.size() > 0) {
        fieldMapEntry = getModel().getEntryEntity("fieldmapentry");
        assistRow = getModel().getEntryRowEntity("entryentity", 0);
        for (DynamicObject fieldMap : fieldMapEntry) {
          entityId = fieldMap.getString("entityid");
          fieldKey = fieldMap.getString("fieldkey");
          fieldValue = assistRow.getString(fieldKey);
          // The lookup key is entity id plus "-" plus the chosen value. When several dimensions
          // match, the last one in fieldmapentry order wins.
          itemClassKey = entityId + "-" + fieldValue;
          itemClassValue = itemClassMap.get(itemClassKey);
          if (itemClassValue != null) {
            // 将类项数据 和类项的key都填充
            getModel().setValue("itemclasstype", itemClassValue);
          }
        }
      }
      else {
        getModel().setValue("itemclasstype", null);
      }

      // 校验对账维度范围须包含对应取数类型的对账维度
      Object amountTypeDims = getView().getFormShowParameter().getCustomParam("amountTypeDims");
      Object amtTypePk = getView().getFormShowParameter().getCustomParam("amtTypePk");
      if (amountTypeDims != null && amtTypePk != null) {
        // amountTypeDims must be a map whose values are JSON arrays of dimension numbers; the
        // entry for amtTypePk lists the required dimensions.
        Map<String, Set<String>> amountTypeMap = (Map<String, Set<String>>)amountTypeDims;
        String amountTypePk = (String)amtTypePk;
        Object objDim = amountTypeMap.get(amountTypePk);
        JSONArray dimArr = (JSONArray)objDim;
        Set<String> dimSet = new HashSet<>();
        if (dimArr != null && !dimArr.isEmpty()) {
          for (int i = 0; i < dimArr.size(); i++) {
            dimSet.add(dimArr.getString(i));
          }
        }

        DynamicObjectCollection assistCols = (DynamicObjectCollection)getModel().getValue("assist");
        Set<String> comDimSet = new HashSet<>();
        for (DynamicObject dyAssist : assistCols) {
          // The dimension's base data is read by property index 1 of the assist row, not by name.
          DynamicObject dyDim = dyAssist.getDynamicObject(1);
          comDimSet.add(dyDim.getString("number"));
        }
        // The count is checked before membership. With required {A,B}, choosing {A} fails here,
        // and choosing {A,C} fails below naming B.
        if (comDimSet.size() < dimSet.size()) {
          String tipInfo =
              ResManager.loadKDString("对账通用设置对账维度的范围不能小于对应取数类型对账维度的范围，请检查",
                  "ReconciliactionCommonFilterFormPlugin_4", "fi-ai-formplugin", new Object[0]);
          // 需要停止操作
          e.setCancel(true);
          e.setCancelMessage(tipInfo);
          // These two failures show a tip notification, not an error notification like the checks
          // above.
          getView().showTipNotification(tipInfo);
          return;
        }
        else {
          for (String curDim : dimSet) {
            if (!comDimSet.contains(curDim)) {
              // amountTypeIdNameCol maps a dimension number to the name shown in the message.
              Map<String, String> amountTypeIdNameCol =
                  (Map<String, String>)getView().getFormShowParameter().getCustomParam("amountTypeIdNameCol");
              String tipInfo =
                  String.format(ResManager.loadKDString(
                      "您选择的对账维度范围必须包含对应取数类型的对账维度[%s]，请检查",
                      "ReconciliactionCommonFilterFormPlugin_5", "fi-ai-formplugin", new Object[0]),
                      amountTypeIdNameCol.get(curDim));
              // 需要停止操作
              e.setCancel(true);
              e.setCancelMessage(tipInfo);
              getView().showTipNotification(tipInfo);
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs e) {
    super.afterDoOperation(e);
    // 保存后 设置新增按钮可见、可用
    if ("save".equalsIgnoreCase(e.getOperateKey())) {
      getView().setVisible(true, "bar_new");
      getView().setEnable(Boolean.TRUE, "bar_new");
    }
  }

  /**
   * 判断值是否为空
   */
  private boolean isNullAndEmpty(Object param) {
    // Whitespace-only text counts as empty; isNotNullAndEmpty is its exact negation.
    return param == null || param.toString().trim().length() == 0;
  }

  /**
   * 判断值是不为空
   */
  private boolean isNotNullAndEmpty(Object param) {
    return param != null && param.toString().trim().length() > 0;
  }

}
