// Stand-in for the host platform: the runtime of an open form: builds controls, model and plug-ins from the form metadata and fires their events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid.GridState;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.ExportEntry;
import kd.bos.form.operate.formop.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView, IDataModelChangeListener, IClientViewProxy {
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final List<String> LOG = new ArrayList<>();
    private static int pages;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static FormView portal;

    protected final String formId;
    protected final Map<String, Object> meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final String pageId = "page" + (++pages);
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final IPageCache pageCache = new PageCache(pageId, false);
    protected String entityId;
    protected AbstractFormDataModel model;
    private OperationStatus status;
    private final FormRoot root = new FormRoot();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Set<String> customControls = new LinkedHashSet<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, String> parentOf = new HashMap<>();
    private final Map<String, GridState> gridStates = new HashMap<>();
    private final Map<String, List<String>> gridHeads = new HashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String title;

    protected FormView(FormShowParameter param, Map<String, Object> meta, FormView parent) {
        this.param = param;
        this.formId = param.getFormId();
        this.meta = meta == null ? Map.of() : meta;
        this.parent = parent;
        this.entityId = this.meta.containsKey("entity") ? (String) this.meta.get("entity") : formId;
        this.title = (String) this.meta.get("name");
    }

    // ---------------------------------------------------------------- opening

    /** Opens a form from its metadata (metadata/FORMID.json) as a child of parent (may be null). */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormView view;
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) param;
            Map<String, Object> formMeta = metadata(lp.getFormId());
            if (formMeta == null) {
                Map<String, Object> entityMeta = metadata(lp.getBillFormId());
                if (entityMeta == null) {
                    throw new IllegalArgumentException("no metadata for list of " + lp.getBillFormId());
                }
                formMeta = new HashMap<>();
                formMeta.put("name", entityMeta.get("name"));
                formMeta.put("plugins", entityMeta.get("listplugins"));
                formMeta.put("controls", entityMeta.get("listcontrols"));
            }
            view = new ListView(lp, formMeta, parent);
        } else {
            Map<String, Object> formMeta = metadata(param.getFormId());
            if (formMeta == null) {
                throw new IllegalArgumentException("no metadata for form " + param.getFormId());
            }
            view = new FormView(param, formMeta, parent);
        }
        view.start();
        return view;
    }

    /** The main page: parent of the forms the user opens from the menu. */
    public static FormView portal() {
        if (portal == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("main");
            portal = new FormView(p, Map.of(), null);
        }
        return portal;
    }

    /**
     * The parsed metadata JSON of a form or entity, or null when there is none. Files with "formfor": NUMBER add
     * their plugins, listplugins, controls and operations to form NUMBER.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> metadata(String number) {
        Map<String, Object> base = number == null ? null : EntityMetadataCache.allMetadata().get(number);
        if (base == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<>(base);
        for (Map<String, Object> layer : EntityMetadataCache.allMetadata().values()) {
            if (number.equals(layer.get("formfor"))) {
                for (String k : new String[]{"plugins", "listplugins", "controls", "listcontrols", "operations"}) {
                    List<Object> l = new ArrayList<>(list(m.get(k)));
                    l.addAll(list(layer.get(k)));
                    m.put(k, l);
                }
            }
        }
        return m;
    }

    protected void start() {
        OPEN.add(this);
        if (parent != null) {
            parent.children.add(this);
        }
        buildControls(root, list(meta.get("controls")));
        for (Object cls : list(meta.get("plugins"))) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName((String) cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + cls, e);
            }
        }
        createModel();
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        boolean load = pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
        if (load) {
            loadData(pk);
        } else if (model != null) {
            model.createNewData();
            defaultOrgs();
        }
        boolean copy = load && Boolean.TRUE.equals(param.getCustomParam("iscopy"));
        if (copy) { // a copy: a new record that holds the loaded one's data
            model.setDataEntity((DynamicObject) new CloneUtils(false, true).clone(model.getDataEntity()));
        }
        boolean loaded = load && !copy;
        status = param.getStatus() != null ? param.getStatus() : (loaded ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        EventObject e = new EventObject(this);
        // In this stub the plug-ins get no preOpenForm or createNewData event. The platform calls
        // both on form plug-ins while it opens a form.
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        afterRegister();
        if (model != null) {
            fire(p -> {
                if (loaded) {
                    p.afterLoadData(e);
                } else {
                    p.afterCreateNewData(e);
                }
            });
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    /** A new record's creating and using org default to the current org. */
    private void defaultOrgs() {
        long org = kd.bos.context.RequestContext.get().getOrgId();
        for (String f : new String[]{"createorg", "useorg"}) {
            if (org != 0 && model.getProperty(f) instanceof BasedataProp && model.getDataEntity().get(f) == null) {
                model.getDataEntity().set(f, org);
            }
        }
    }

    /** Hook for lists: runs after registerListener. */
    protected void afterRegister() {
    }

    private void createModel() {
        MainEntityType type;
        try {
            type = EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException ex) {
            return;
        }
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
        fire(p -> p.getEntityType(args));
        model = new AbstractFormDataModel(args.getNewEntityType() != null ? args.getNewEntityType() : type);
        model.setListener(this);
    }

    private void loadData(Object pk) {
        Object id = pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
        DynamicObject[] objs = DataStore.load(model.getDataEntityType(), List.of(id));
        if (objs.length == 0) {
            throw new IllegalArgumentException("no " + entityId + " with id " + pk);
        }
        model.setDataEntity(objs[0]);
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    @SuppressWarnings("unchecked")
    private void buildControls(Container parentControl, List<Object> defs) {
        for (Object o : defs) {
            Map<String, Object> def = (Map<String, Object>) o;
            String type = String.valueOf(def.get("type"));
            Control c;
            switch (type) {
                case "label": c = new Label(); break;
                case "progressbar": c = new ProgressBar(); break;
                case "entrygrid": c = new EntryGrid(); break;
                case "toolbar": c = new Toolbar(); break;
                case "container": c = new Container(); break;
                case "basedata": c = new BasedataEdit(); break;
                case "mulbasedata": c = new MulBasedataEdit(); break;
                case "combo": c = new ComboEdit(); break;
                case "billlist": c = new BillList(); break;
                case "filtercontainer": c = new FilterContainer(); break;
                case "button": c = new Button(); break;
                default: c = new Control();
            }
            c.setKey((String) def.get("key"));
            c.setView(this);
            c.setMeta(def);
            if (c instanceof Label && def.get("text") != null) {
                ((Label) c).setText((String) def.get("text"));
            }
            if (def.get("visible") != null) {
                visible.put(c.getKey().toLowerCase(), (Boolean) def.get("visible"));
            }
            controls.put(c.getKey().toLowerCase(), c);
            if (parentControl != root) {
                parentOf.put(c.getKey().toLowerCase(), parentControl.getKey().toLowerCase());
            }
            parentControl.getItems().add(c);
            if (c instanceof Container) {
                buildControls((Container) c, list(def.get("items")));
            }
        }
    }

    /** Adds a control the metadata did not declare. */
    protected void addControl(Control c) {
        c.setView(this);
        controls.put(c.getKey().toLowerCase(), c);
        root.getItems().add(c);
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    // ---------------------------------------------------------------- controls

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control c = controls.get(k);
        if (c == null) {
            c = fieldControl(key);
            if (c == null) {
                return null;
            }
            controls.put(k, c);
        }
        if (customControls.contains(k)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null && args.getControl() != c) {
                c = args.getControl();
                c.setView(this);
            }
        }
        return (T) c;
    }

    private Control fieldControl(String key) {
        if (model == null) {
            return null;
        }
        Control c;
        IDataEntityProperty prop = model.getProperty(key);
        if (model.isEntry(key)) {
            c = new EntryGrid();
        } else if (prop instanceof MulBasedataProp) {
            c = new MulBasedataEdit();
        } else if (prop instanceof BasedataProp) {
            c = new BasedataEdit();
        } else if (prop instanceof ComboProp) {
            c = new ComboEdit();
        } else if (prop != null) {
            c = new Control();
        } else {
            return null;
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String k : keys) {
            List<AbstractFormPlugin> l = clickListeners.computeIfAbsent(k.toLowerCase(), x -> new ArrayList<>());
            if (!l.contains(plugin)) {
                l.add(plugin);
            }
        }
    }

    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String k : keys) {
            List<AbstractFormPlugin> l = itemClickListeners.computeIfAbsent(k.toLowerCase(), x -> new ArrayList<>());
            if (!l.contains(plugin)) {
                l.add(plugin);
            }
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            customControls.add(k.toLowerCase());
        }
    }

    // ---------------------------------------------------------------- user actions

    /** The user clicks a button, label or other control; a control with an "operation" runs it. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null && !clickListeners.containsKey(key.toLowerCase())) {
            throw new IllegalArgumentException("no control " + key + " on " + formId);
        } else if (c == null) {
            c = new Control();
            c.setKey(key);
            c.setView(this);
        }
        EventObject e = new EventObject(c);
        for (AbstractFormPlugin p : new ArrayList<>(clickListeners.getOrDefault(key.toLowerCase(), List.of()))) {
            p.click(e);
        }
        Object op = c.getMeta() == null ? null : c.getMeta().get("operation");
        if (op != null) {
            invokeOperation((String) op);
        }
    }

    /** The user clicks an item of a toolbar; an item with an "operation" runs it after itemClick. */
    public void itemClick(String toolbar, String item) {
        Control bar = getControl(toolbar);
        String op = null;
        if (bar instanceof Container) {
            for (Control c : ((Container) bar).getItems()) {
                if (item.equalsIgnoreCase(c.getKey()) && c.getMeta() != null) {
                    op = (String) c.getMeta().get("operation");
                }
            }
        }
        ItemClickEvent evt = new ItemClickEvent(bar, item);
        for (AbstractFormPlugin p : new ArrayList<>(itemClickListeners.getOrDefault(toolbar.toLowerCase(), List.of()))) {
            p.itemClick(evt);
        }
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** The user opens the F7 list of a base-data field (row -1 = header or current row). */
    public void showF7(String key, int row) {
        IDataEntityProperty prop = model.getProperty(key);
        if (!(prop instanceof BasedataProp) && !(prop instanceof MulBasedataProp)) {
            throw new IllegalArgumentException(key + " is not a base-data field");
        }
        String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : ((MulBasedataProp) prop).getBaseEntityId();
        Control c = getControl(key);
        ListShowParameter lp = new ListShowParameter();
        Object f7 = c.getMeta() == null ? null : c.getMeta().get("f7");
        lp.setFormId(f7 != null ? (String) f7 : "bos_listf7");
        lp.setBillFormId(entity);
        lp.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, prop, lp);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).fireBeforeF7Select(evt);
        }
        if (evt.isCancel()) {
            log("F7 of " + key + " cancelled");
            return;
        }
        ListView list = (ListView) open(lp, this);
        list.setLookUpField(key, row);
        log("opened F7 list " + entity + " (" + list.getPageId() + ")");
    }

    /** Runs a form operation: beforeDoOperation, the entity operation, afterDoOperation. */
    public void invokeOperation(String key) {
        Map<String, Object> opMeta = operationMeta(key);
        String type = opMeta == null ? key : String.valueOf(opMeta.getOrDefault("type", key));
        Object source = "save".equals(type) ? new Save() : "exportentry".equals(type) ? new ExportEntry(key) : new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = execute(key, type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, key, result);
        fire(p -> p.afterDoOperation(after));
    }

    /** The work of an operation on this form's data; the outcome of an entity operation, else null. */
    protected OperationResult execute(String key, String type) {
        switch (type) {
            case "close":
                close();
                break;
            case "refresh":
                if (model.getDataEntity().getPkValue() != null) {
                    loadData(model.getDataEntity().getPkValue());
                }
                break;
            case "new":
                model.createNewData();
                fire(p -> p.afterCreateNewData(new EventObject(this)));
                break;
            case "save": case "submit": case "audit": case "unaudit": case "delete": case "enable": case "disable":
                if ("save".equals(type) || "submit".equals(type)) {
                    dropBlankRows(model.getDataEntity());
                }
                OperationResult result;
                if ("save".equals(type) && operation(metadata(entityId), key) == null) {
                    SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
                    result = new OperationResult();
                    result.setSuccess(true);
                } else {
                    result = OperationServiceHelper.executeOperate(key, entityId, new DynamicObject[]{model.getDataEntity()}, null);
                }
                if (result.isSuccess()) {
                    model.setDataChanged(false);
                    if (!"delete".equals(type)) {
                        status = OperationStatus.EDIT;
                    }
                    message("success", key + " ok");
                } else {
                    message("error", key + " failed: " + result.getMessage());
                }
                return result;
            default:
        }
        return null;
    }

    /** Saving drops the entry rows the user left blank (no field holds a value). */
    private static void dropBlankRows(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp && !(p instanceof MulBasedataProp)) {
                obj.getDynamicObjectCollection(p.getName()).removeIf(FormView::blank);
            }
        }
    }

    private static boolean blank(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            Object v = row.get(p.getName());
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v) || "id".equals(p.getName()) || "seq".equals(p.getName())
                    || v instanceof Collection && ((Collection<?>) v).isEmpty() || v instanceof Number && ((Number) v).doubleValue() == 0;
            if (!empty) {
                return false;
            }
        }
        return true;
    }

    /** The operation KEY of the form, else of its entity. */
    private Map<String, Object> operationMeta(String key) {
        Map<String, Object> op = operation(meta, key);
        return op != null || entityId.equals(formId) ? op : operation(metadata(entityId), key);
    }

    /** The operation KEY declared in metadata m, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> operation(Map<String, Object> m, String key) {
        for (Object o : list(m == null ? null : m.get("operations"))) {
            if (key.equalsIgnoreCase((String) ((Map<String, Object>) o).get("key"))) {
                return (Map<String, Object>) o;
            }
        }
        return null;
    }

    /** The user answers the open confirm box. */
    public static void answerConfirm(boolean yes) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        FormView v = confirmView;
        ConfirmCallBackListener l = confirmListener;
        confirmView = null;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        v.fire(p -> p.confirmCallBack(e));
    }

    /** Ticks the running progress bars of this form once; false when none runs. */
    public boolean tick() {
        // In the platform a running progress bar is driven by the client, which polls it on a
        // timer. In this stub a bar only advances when tick is called.
        boolean any = false;
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isRunning() && !closed) {
                ((ProgressBar) c).tick();
                any = true;
            }
        }
        return any;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() { return pageId; }

    @Override
    public String getEntityId() { return entityId; }

    public String getFormId() { return formId; }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public Control getRootControl() { return root; }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) this;
        }
        return null;
    }

    /**
     * In this stub, visibility, enabled state and title are only kept in this view's maps and
     * fields for isVisible, isEnabled and getTitle to read. Nothing is sent to a client, as the
     * platform does when these are set.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase(), value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k.toLowerCase() + "#" + row, value);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) { this.title = title == null ? null : title.toString(); }

    /**
     * In this stub the body is empty, so nothing is redrawn. In the platform, updateView pushes
     * the control's current model values to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * In this stub the show type is only logged: every form opens at once, in-process, as a child
     * of this view. The platform shows it by its open style, for example as a modal window or a
     * new tab.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        FormView child = open(parameter, this);
        log("opened " + child.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ", " + child.getPageId() + ")");
    }

    @Override
    public void showMessage(String msg) { message("message", msg); }

    /**
     * In this stub the message type is ignored, and the detail is cut to its first line by
     * withDetail. The platform shows the message in a box that depends on the type.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type) { message("message", withDetail(msg, detail)); }

    @Override
    public void showErrMessage(String detail, String msg) { message("error", withDetail(msg, detail)); }

    /** The message and the first line of its detail. */
    private static String withDetail(String msg, String detail) {
        if (detail == null || detail.isEmpty()) {
            return msg;
        }
        int nl = detail.indexOf('\n');
        return msg + " | " + (nl < 0 ? detail : detail.substring(0, nl).trim());
    }

    @Override
    public void showTipNotification(String msg) { message("tip", msg); }

    @Override
    public void showErrorNotification(String msg) { message("error", msg); }

    @Override
    public void showSuccessNotification(String msg) { message("success", msg); }

    /**
     * In this stub no dialog is shown. The request is held in two static fields, shared by all
     * forms, until answerConfirm is called, and a second call before an answer replaces the first.
     * The platform shows a confirm box in the client and calls confirmCallBack when the user
     * answers.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmView = this;
        confirmListener = listener;
        message("confirm", msg + "  [answer: confirm yes|no]");
    }

    /**
     * In this stub the URL is only recorded and logged, and a file: URL is logged as a local path.
     * The platform asks the client's browser to download the URL.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
        log("download: " + (url.startsWith("file:") ? java.nio.file.Path.of(java.net.URI.create(url)).toString() : url));
    }

    @Override
    public void returnDataToParent(Object data) { returnData = data; }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent bc = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(bc));
        if (bc.isCancel()) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        OPEN.remove(this);
        PageCache.release(pageId);
        log("closed" + (returnData != null ? ", returned " + returnData : ""));
        if (parent != null && param.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
            Object target = param.getCloseCallBack().getPlugin();
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(e);
            } else {
                parent.fire(p -> p.closedCallBack(e));
            }
        }
    }

    // ---------------------------------------------------------------- model events

    @Override
    public void propertyChanged(PropertyChangedArgs e) { fire(p -> p.propertyChanged(e)); }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) { fire(p -> p.afterAddRow(e)); }

    // ---------------------------------------------------------------- client proxy (recorded)

    @Override
    public void addAction(String action, Map<String, Object> args) {
        // In this stub only actions whose "args" entry is an Object[] are passed on, and
        // everything else is dropped. The platform queues every action for the client.
        if (args.get("args") instanceof Object[]) {
            preInvokeControlMethod(String.valueOf(args.get("key")), String.valueOf(args.get("methodname")), (Object[]) args.get("args"));
        }
    }

    /**
     * In this stub, control methods and entry properties sent to the client are recorded instead.
     * The headers from createGridColumns are kept per grid, and setEntryProperty prints the grid's
     * "data" rows under them in the log. Other methods and properties are ignored.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void preInvokeControlMethod(String key, String method, Object[] args) {
        if ("createGridColumns".equals(method)) {
            List<String> heads = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) ((Map<String, Object>) args[0]).get("columns")) {
                heads.add(String.valueOf(c.get("header")));
            }
            gridHeads.put(key, heads);
            log("columns of " + key + ": " + String.join(" | ", heads));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setEntryProperty(String key, String property, Map<String, Object> value) {
        if ("data".equals(property) && value.get("rows") instanceof List) {
            List<List<Object>> rows = (List<List<Object>>) value.get("rows");
            log("grid " + key + ": " + rows.size() + " rows  " + String.join(" | ", gridHeads.getOrDefault(key, List.of())));
            for (List<Object> r : rows) {
                StringBuilder sb = new StringBuilder();
                r.forEach(x -> sb.append(sb.length() == 0 ? "" : " | ").append(x instanceof java.math.BigDecimal ? ((java.math.BigDecimal) x).stripTrailingZeros().toPlainString() : String.valueOf(x)));
                log("  " + sb);
            }
        }
    }

    // ---------------------------------------------------------------- what the user sees

    protected void message(String kind, String msg) {
        messages.add(kind + ": " + msg);
        log(kind + ": " + msg);
    }

    protected void log(String line) {
        LOG.add("[" + formId + "] " + line);
    }

    /** Lines logged since the last call (messages, opened/closed forms, downloads). */
    public static List<String> drainLog() {
        List<String> l = new ArrayList<>(LOG);
        LOG.clear();
        return l;
    }

    public static List<FormView> openViews() { return new ArrayList<>(OPEN); }

    public static boolean confirmPending() { return confirmView != null; }

    public boolean isClosed() { return closed; }
    public Object getReturnData() { return returnData; }
    public String getTitle() { return title; }
    public OperationStatus getStatus() { return status; }
    public Collection<Control> getControls() { return controls.values(); }
    public List<String> getMessages() { return messages; }
    public List<String> getDownloads() { return downloads; }
    public List<FormView> getChildren() { return children; }

    /** Hidden when the control or a container holding it is hidden. */
    public boolean isVisible(String key) {
        String k = key.toLowerCase();
        return visible.getOrDefault(k, true) && (!parentOf.containsKey(k) || isVisible(parentOf.get(k)));
    }

    /** Paging and selection of a grid of this form. */
    public GridState gridState(String key) {
        return gridStates.computeIfAbsent(String.valueOf(key).toLowerCase(), k -> new GridState());
    }

    public boolean isEnabled(String key) { return enabled.getOrDefault(key.toLowerCase(), true); }
}
