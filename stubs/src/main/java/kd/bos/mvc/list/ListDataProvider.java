// Stand-in for the host platform: reads one page of list rows of an entity through the query service.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityName;
    private String selectFields = "id";
    private List<QFilter> filters = List.of();

    public void setEntityName(String entityName) { this.entityName = entityName; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public void setFilters(List<QFilter> filters) { this.filters = filters; }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]));
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = Math.min(rows.size(), from + limit);
        rows.subList(to, rows.size()).clear();
        rows.subList(0, from).clear();
        return rows;
    }
}
