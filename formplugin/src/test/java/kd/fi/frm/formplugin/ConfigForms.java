package kd.fi.frm.formplugin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.RunScript;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;

/** Loads the data/ scripts once per run and opens forms as the runner does. */
final class ConfigForms {
    private static final Set<String> LOADED = new HashSet<>();

    /** Runs data/file once per run. */
    static synchronized void script(String file) {
        if (LOADED.add(file)) {
            try (Reader r = new InputStreamReader(ConfigForms.class.getResourceAsStream("/data/" + file), StandardCharsets.UTF_8)) {
                RunScript.execute(DB.getConnection(), r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void load(long orgId) {
        script("config.sql");
        RequestContext.get().setOrgId(orgId);
        FormView.drainLog();
    }

    /** Opens formId (pk may be null) with custom params given as name, value pairs. */
    static FormView open(String formId, Object pk, Object... params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(p, FormView.portal());
    }

    /** The last opened form that is still open. */
    static FormView last() {
        return FormView.openViews().get(FormView.openViews().size() - 1);
    }

    static String lastMessage(FormView v) {
        return v.getMessages().get(v.getMessages().size() - 1);
    }

    static String log() {
        return String.join("\n", FormView.drainLog());
    }
}
