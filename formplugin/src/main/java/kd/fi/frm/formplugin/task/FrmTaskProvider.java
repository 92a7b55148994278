/*
 * Extends each fetched page of task list rows with an elapsed-time text column. The start time
 * falls back from begintime to createtime and then to now, and the end time falls back from
 * endtime to now.
 */
package kd.fi.frm.formplugin.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskProvider extends ListDataProvider {
    private static final String TIME_SPENT_DESC = "timespentdesc";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows=super.getData(start,limit);
        // The property is added to the fetched page's row type before any row is set, since
        // setting an undeclared property would fail.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(TIME_SPENT_DESC, String.class, ""));
        for (DynamicObject row : rows) {
            Date startTime;
            if(row.getDate("begintime")!=null){
                startTime=row.getDate("begintime");
            } else if (row.getDate("createtime")!=null){
                startTime=row.getDate("createtime");
            } else{
                startTime=new Date();
            }
            Date endTime;
            if(row.getDate("endtime")!=null){
                endTime=row.getDate("endtime");
            }else{
                endTime=new Date();
            }
            row.set(TIME_SPENT_DESC, DateUtil.getPeriodStr(startTime,endTime));
        }

        return rows;
    }
}
