package kd.fi.frm.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Loads a SQL data file of data/ once per run; statements end with ";" at the end of a line. */
public class TestData {
    private static final Set<String> LOADED = new HashSet<>();

    public static synchronized void load(String file) {
        if (!LOADED.add(file)) {
            return;
        }
        try (InputStream in = TestData.class.getResourceAsStream("/data/" + file)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String sql : text.split(";\\s*\\n")) {
                if (!sql.isBlank()) {
                    DB.execute(DBRoute.of("fi"), sql.trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
