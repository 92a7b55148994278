// Stand-in for the host platform: the scope of an application parameter (app, view type, org, book).
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final long orgId;
    private final long actBookId;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getActBookId() {
        return actBookId;
    }
}
