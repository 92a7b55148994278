// Stand-in for the host platform: the runner; reads typed commands (from a script file or standard input), acts on forms like a user and prints what the user would see.
package runner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class Runner {
    private FormView cur;
    private FormView last;
    private java.io.File base;
    private final Map<FormView, List<String>> shown = new java.util.HashMap<>();

    public static void main(String[] args) throws Exception {
        // POI logs through log4j-api: errors only, without the missing-provider notice
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Reader in = args.length > 0 ? new FileReader(args[0], java.nio.charset.StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8);
        Runner r = new Runner();
        r.base = args.length > 0 ? new java.io.File(args[0]).getAbsoluteFile().getParentFile() : null;
        try (BufferedReader br = new BufferedReader(in)) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                r.run(line);
            }
        }
        System.exit(0);
    }

    /** Runs one command and prints what changed on screen. */
    public void run(String line) {
        List<FormView> before = FormView.openViews();
        boolean show = false;
        ThreadCache.clear(); // each command is a request of its own
        try {
            show = exec(words(line));
        } catch (Throwable e) {
            Throwable t = e;
            while ((t instanceof InvocationTargetException || t.getCause() != null && t.getMessage() == null) && t.getCause() != null) {
                t = t.getCause();
            }
            FormView.drainLog().forEach(l -> System.out.println("  " + l));
            System.out.println("  error: " + t.getMessage() + where(t));
        }
        for (FormView v : FormView.openViews()) {
            if (!before.contains(v)) {
                cur = v;
                show = true;
            }
        }
        if (cur != null && cur.isClosed()) {
            FormView p = (FormView) cur.getParentView();
            List<FormView> open = FormView.openViews();
            cur = open.contains(p) ? p : open.isEmpty() ? null : open.get(open.size() - 1);
        }
        FormView.drainLog().forEach(l -> System.out.println("  " + l));
        if (cur != null) {
            List<String> out = new ArrayList<>();
            print(out, cur, line.startsWith("print"));
            List<String> prev = shown.get(cur);
            if (show || prev == null) {
                out.forEach(System.out::println);
            } else {
                if (cur != last) {
                    System.out.println(out.get(0));
                }
                prev.stream().filter(l -> !out.contains(l)).forEach(l -> System.out.println("  -" + l.substring(2)));
                out.stream().filter(l -> !prev.contains(l)).forEach(l -> System.out.println("  +" + l.substring(2)));
            }
            shown.put(cur, out);
        }
        last = cur;
    }

    /** The words of a command; "double quotes" keep spaces inside a value. */
    private static String[] words(String line) {
        List<String> w = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            w.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return w.toArray(new String[0]);
    }

    private static String where(Throwable t) {
        if (t.getClass().getName().startsWith("kd.bos.exception")) {
            return "";
        }
        for (StackTraceElement s : t.getStackTrace()) {
            if (s.getClassName().startsWith("kd.fi.")) {
                return " (" + t.getClass().getSimpleName() + " at " + s.getClassName().replaceAll(".*\\.", "") + ":" + s.getLineNumber() + ")";
            }
        }
        return " (" + t.getClass().getSimpleName() + ")";
    }

    /** Returns true when the current form should be printed afterwards. */
    private boolean exec(String[] a) throws Exception {
        switch (a[0]) {
            case "sql":
                java.io.File f = new java.io.File(a[1]);
                if (!f.exists() && base != null) {
                    f = new java.io.File(base, a[1]);
                }
                try (Reader r = new FileReader(f, java.nio.charset.StandardCharsets.UTF_8)) {
                    RunScript.execute(DB.getConnection(), r);
                }
                System.out.println("  loaded " + a[1]);
                return false;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(a[1]));
                if (a.length > 2) {
                    RequestContext.get().setUserName(a[2]);
                }
                return false;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(a[1]));
                return false;
            case "lock":
                // another session is running task ID: it holds the task's lock
                kd.bos.dlock.DLock.create(a[1]).tryLock(0);
                return false;
            case "open": {
                BaseShowParameter p = new BillShowParameter();
                p.setFormId(a[1]);
                for (int i = 2; i < a.length; i++) {
                    int eq = a[i].indexOf('=');
                    if (eq < 0) {
                        p.setPkId(a[i]);
                    } else {
                        String v = a[i].substring(eq + 1);
                        p.setCustomParam(a[i].substring(0, eq), v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v);
                    }
                }
                cur = FormView.open(p, FormView.portal());
                return true;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(a[1]);
                cur = FormView.open(p, FormView.portal());
                return true;
            }
            case "set":
                view().getModel().setValue(a[1], value(a[1], a.length > 2 ? a[2] : ""), a.length > 3 ? Integer.parseInt(a[3]) : -1);
                return false;
            case "addrow":
                System.out.println("  row " + view().getModel().createNewEntryRow(a[1]));
                return false;
            case "click":
                view().click(a[1]);
                return false;
            case "item":
                view().itemClick(a[1], a[2]);
                return false;
            case "op":
                view().invokeOperation(a[1]);
                return false;
            case "f7":
                view().showF7(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1);
                return false;
            case "cell":
                ((EntryGrid) view().getControl(a[1])).clickCell(a[2], Integer.parseInt(a[3]));
                return false;
            case "row":
                if (view() instanceof ListView) {
                    ((ListView) view()).clickRow(Integer.parseInt(a[a.length - 1]));
                } else {
                    ((EntryGrid) view().getControl(a[1])).clickRow(Integer.parseInt(a[2]));
                }
                return false;
            case "page":
                if (a.length > 3) {
                    ((EntryGrid) view().getControl(a[1])).setPageRows(Integer.parseInt(a[3]));
                }
                ((EntryGrid) view().getControl(a[1])).showPage(Integer.parseInt(a[2]));
                return true;
            case "prop":
                System.setProperty(a[1], a[2]);
                return false;
            case "link":
                ((ListView) view()).clickLink(a[1], Integer.parseInt(a[2]));
                return false;
            case "confirm":
                FormView.answerConfirm(a[1].equalsIgnoreCase("yes"));
                return false;
            case "tick":
                tick();
                return false;
            case "switch":
                for (FormView v : FormView.openViews()) {
                    if (v.getFormId().equals(a[1]) || v.getPageId().equals(a[1])) {
                        cur = v;
                    }
                }
                return true;
            case "close":
                view().close();
                return false;
            case "print":
                return true;
            default:
                throw new IllegalArgumentException("unknown command " + a[0]);
        }
    }

    private FormView view() {
        if (cur == null) {
            throw new IllegalStateException("no form is open");
        }
        return cur;
    }

    /** Ticks every running progress bar until none runs (at most about a minute). */
    private void tick() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            boolean any = false;
            for (FormView v : FormView.openViews()) {
                any |= v.tick();
            }
            if (!any) {
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("  progress still running after 600 ticks");
    }

    /** The typed text as a value of the field: numbers, dates, booleans; base data by id or number. */
    private Object value(String field, String text) {
        if (text.isEmpty() || text.equals("null")) {
            return null;
        }
        IDataEntityProperty p = ((AbstractFormDataModel) view().getModel()).getProperty(field);
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String s : text.split(",")) {
                ids.add(ref(((MulBasedataProp) p).getBaseEntityId(), s));
            }
            return ids.toArray();
        }
        if (p instanceof BasedataProp) {
            return ref(((BasedataProp) p).getBaseEntityId(), text);
        }
        String t = p == null ? "" : p.getClass().getSimpleName();
        try {
            if (t.contains("Boolean")) {
                return text.equals("1") || text.equalsIgnoreCase("true");
            } else if (t.contains("Decimal") || t.contains("Amount")) {
                return new BigDecimal(text);
            } else if (t.contains("Long") || t.contains("BigInt")) {
                return Long.valueOf(text);
            } else if (t.contains("Integer")) {
                return Integer.valueOf(text);
            } else if (t.contains("Date")) {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd").parse(text);
            }
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
        return text;
    }

    private static Object ref(String entity, String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", text)});
        return row == null ? text : row.get("id");
    }

    // ---------------------------------------------------------------- printing

    private static void print(List<String> out, FormView v, boolean full) {
        out.add("  == " + v.getFormId() + (v.getTitle() != null ? " \"" + v.getTitle() + "\"" : "") + " " + v.getPageId()
                + (v.getModel() != null && !(v instanceof ListView) ? " [" + v.getStatus() + "]" : "")
                + (v.getParentView() != FormView.portal() ? " parent " + v.getParentView().getPageId() : ""));
        if (v instanceof ListView) {
            printList(out, (ListView) v);
        } else if (v.getModel() != null) {
            printModel(out, v);
        }
        for (Control c : v.getControls()) {
            if (c instanceof Label && ((Label) c).getText() != null && v.isVisible(c.getKey())) {
                out.add("  label " + c.getKey() + ": " + ((Label) c).getText());
            } else if (c instanceof kd.bos.form.field.ComboEdit && v.isVisible(c.getKey()) && !((kd.bos.form.field.ComboEdit) c).getComboItems().isEmpty()) {
                List<String> items = new ArrayList<>();
                ((kd.bos.form.field.ComboEdit) c).getComboItems().forEach(i -> items.add(i.getValue() + (i.getCaption() == null ? "" : " " + i.getCaption())));
                out.add("  items " + c.getKey() + ": " + String.join(", ", items));
            } else if (c instanceof ProgressBar && v.isVisible(c.getKey())) {
                ProgressBar b = (ProgressBar) c;
                out.add("  progress " + c.getKey() + ": " + b.getPercent() + "%" + (b.getText() != null && !b.getText().equals(b.getPercent() + "%") ? " " + b.getText() : "")
                        + (b.isRunning() ? " (running)" : ""));
            }
        }
        for (FormView c : v.getChildren()) {
            if (full || !c.isClosed()) {
                out.add("  opened " + c.getFormId() + " " + c.getPageId() + (c.isClosed() ? " (closed)" : ""));
            }
        }
        if (full) {
            v.getMessages().forEach(m -> out.add("  msg " + m));
            v.getDownloads().forEach(m -> out.add("  download " + m));
        }
    }

    private static void printModel(List<String> out, FormView v) {
        AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
        DynamicObject data = m.getDataEntity();
        StringBuilder sb = new StringBuilder();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : m.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                entries.add((EntryProp) p);
                continue;
            }
            String s = show(p, data.get(p.getName()));
            if (!s.isEmpty() && v.isVisible(p.getName()) && !(p.getName().equals("id") && s.equals("0"))) {
                sb.append("  ").append(p.getName()).append(" = ").append(s).append(v.isEnabled(p.getName()) ? "" : " (locked)").append('\n');
            }
        }
        if (sb.length() > 0) {
            out.addAll(List.of(sb.toString().split("\n")));
        }
        for (EntryProp e : entries) {
            printEntry(out, v, m, e, "  ");
        }
    }

    private static void printEntry(List<String> out, FormView v, AbstractFormDataModel m, EntryProp e, String indent) {
        String key = e.getName();
        if (!v.isVisible(key)) {
            return;
        }
        DynamicObjectCollection rows = m.getEntryEntity(key);
        int start = m.getDataEntity().getDataEntityState().getEntryStartRowIndex(key);
        int count = m.getDataEntity().getDataEntityState().getEntryRowCount(key);
        out.add(indent + "grid " + key + ": " + rows.size() + " rows" + (rows.isEmpty() ? "" : ", current " + m.getEntryCurrentRowIndex(key))
                + (count > rows.size() && !rows.isEmpty() ? " (rows " + (start + 1) + "-" + (start + rows.size()) + " of " + count + ")" : ""));
        List<EntryProp> subs = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder(indent + "  #" + i);
            for (IDataEntityProperty p : e.getItemType().getProperties()) {
                if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                    if (i == 0) {
                        subs.add((EntryProp) p);
                    }
                    continue;
                }
                String s = show(p, rows.get(i).get(p.getName()));
                if (!s.isEmpty() && !p.getName().equals("id") && !p.getName().equals("seq") && v.isVisible(p.getName())) {
                    sb.append(" | ").append(p.getName()).append('=').append(s);
                }
            }
            out.add(sb.toString());
        }
        for (EntryProp s : subs) {
            printEntry(out, v, m, s, indent + "  ");
        }
    }

    /** The rows of a list; columns empty in every row are left out. */
    private static void printList(List<String> out, ListView v) {
        DynamicObjectCollection rows = v.getRows();
        List<String> cols = new ArrayList<>();
        for (String c : v.getColumns()) {
            if (rows.stream().anyMatch(r -> !show(r.get(c)).isEmpty())) {
                cols.add(c);
            }
        }
        AbstractFormDataModel m = (AbstractFormDataModel) v.getModel();
        out.add("  rows: " + rows.size() + "   columns: " + String.join(", ", cols));
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder("  " + (v.isSelected(i) ? "*" : " ") + "#" + i);
            for (String c : cols) {
                sb.append(" | ").append(show(m == null || c.contains(".") ? null : m.getProperty(c), rows.get(i).get(c)));
            }
            out.add(sb.toString());
        }
    }

    /** A drop-down value shows its item name. */
    static String show(IDataEntityProperty p, Object o) {
        if (p instanceof ComboProp && o != null) {
            for (Map<String, Object> item : ((ComboProp) p).getItems()) {
                if (String.valueOf(item.get("value")).equals(o.toString())) {
                    return o + " " + item.get("name");
                }
            }
        }
        return show(o);
    }

    /** A value as the user sees it: base data as "number name", dates and amounts plainly. */
    static String show(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof DynamicObjectCollection) {
            List<String> l = new ArrayList<>();
            for (DynamicObject d : (DynamicObjectCollection) o) {
                Object ref = d.get("fbasedataid");
                l.add(show(ref != null ? ref : d.get("fbasedataid_id")));
            }
            return String.join(", ", l);
        }
        if (o instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) o;
            StringBuilder sb = new StringBuilder();
            for (String k : new String[]{"number", "name"}) {
                Object x = d.get(k);
                if (x != null && !x.toString().isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(x);
                }
            }
            return sb.length() > 0 ? sb.toString() : String.valueOf(d.getPkValue());
        }
        if (o instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) o).stripTrailingZeros();
            return b.signum() == 0 ? "0" : b.toPlainString();
        }
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o).replace(" 00:00:00", "");
        }
        return o.toString();
    }
}
