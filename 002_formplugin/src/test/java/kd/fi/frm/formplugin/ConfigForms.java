package kd.fi.frm.formplugin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.h2.tools.RunScript;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;

/** Loads data/config.sql once and opens forms as the runner does. */
final class ConfigForms {
    private static boolean loaded;

    static synchronized void load(long orgId) {
        if (!loaded) {
            try (Reader r = new InputStreamReader(ConfigForms.class.getResourceAsStream("/data/config.sql"), StandardCharsets.UTF_8)) {
                RunScript.execute(DB.getConnection(), r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            loaded = true;
        }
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

    static String log() {
        return String.join("\n", FormView.drainLog());
    }
}
