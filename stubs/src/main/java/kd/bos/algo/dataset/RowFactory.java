// Stand-in for the host platform: creates rows.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {
    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new PersistedArrayRow(rowMeta, values);
    }
}
