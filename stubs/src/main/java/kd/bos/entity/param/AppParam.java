// Stand-in for the host platform: the scope of an application parameter (app, view type, org, book);
// parameters here are kept per app and org only.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final long orgId;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }
}
