/*
 * Collects the results for one business application and org. For each BizDataKey it keeps a summed
 * amount and a list of detail rows, both in synchronized maps, so data filed under equal keys
 * lands in one entry.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务类数据
 */
public class BizDataResult implements Serializable
{

	private static final long serialVersionUID = -6197501722825660953L;

	private String id;// 主键 方案id+组织id
	private String appId;// 业务应用Id
	private Long orgId;// 组织

	private Map<BizDataKey, BigDecimal> resultSum = Collections.synchronizedMap(new HashMap<>(16));
	private Map<BizDataKey, List<BizDataDetail>> resultDetail = Collections
			.synchronizedMap(new HashMap<>(16));

	

	public BizDataResult()
	{
	}

	public Map<BizDataKey, List<BizDataDetail>> getResultDetail()
	{
		return resultDetail;
	}
	
	public Map<BizDataKey, BigDecimal> getResultSum()
	{
		return resultSum;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public void setResultDetail(Map<BizDataKey, List<BizDataDetail>> resultDetail)
	{
		this.resultDetail = resultDetail;
	}

	public String getId()
	{
		// Concatenates appId and orgId as text, so appId "A1" and orgId 100 give "A1100", and a
		// null part appears as "null".
		return appId + orgId;
	}

	public void setId(String id){
		this.id = id;
	}
}
