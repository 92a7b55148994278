// Stand-in for the host platform: the current user, org and trace id (one context for the process).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String userName = "admin";
    private long orgId = Long.getLong("frm.org", 100000L);
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
