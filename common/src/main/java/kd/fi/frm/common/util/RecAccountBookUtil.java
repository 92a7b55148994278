/*
 * Resolves and checks the accounting books behind a reconciliation. It maps between an accounting
 * book, the business books or organizations linked to it in an app-specific link table, and the
 * book types of an accounting organization. Link tables are read with SQL on the "gl" route, and
 * gl_accountbook records are read through the data service helpers. Each lookup reports its
 * outcome through a RecAccountBookResult code (noBook, moreBook, notonly or Pass) alongside
 * organization, book type and business ids. getAccountBookResultFromFRM chains these steps and
 * falls back to ReconciliationUtil when no linked business ids are found.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账核心帐簿获取工具类
 */
public class RecAccountBookUtil {
	private static final ThreadLocal<Map<String, Set<Long>>> bizBookIdMap = new ThreadLocal<>();

	/**
	 * Maps a reconciliation app number to the field on gl_accountbook that holds that app's
	 * business books; getAcctBookByBizBook reads this field, and getAccountBookResultFromFRM uses
	 * the key to choose the app branch of DapCache.
	 */
	private static final Map<String, String> appConfig = new HashMap<>();

	/**
	 * App numbers whose link table is taken from the organization configuration in DapCache
	 * instead of the app configuration.
	 */
	private static final Map<String, String> orgConfig = new HashMap<>();

	static {
		// key是对账方案中的对账应用，value是会计核算体系上的业务组织字段
		appConfig.put("fa", "assetbook");
		appConfig.put("cal", "costaccount");
		appConfig.put("ar", "policybook");

		orgConfig.put("ap", "aporg");
		orgConfig.put("cas", "casorg");
	}

	/**
	 * Returns the static map itself, so any change a caller makes is seen by every other user of
	 * this class.
	 */
	public static Map<String, String> getAppConfig() {
		return appConfig;
	}

	public static final Map<String, String> getOrgConfig() {

		return orgConfig;
	}

	/**
	 * 从业务数据里获取业务核算组织
	 * bizBook-> gl_accountbook-> fbasedataid
	 *
	 * @param tableName 会计核算体系配置表tableName
	 * @param bizId 业务组织Id
	 * @return 账簿查询结果
	 */
	public static RecAccountBookResult getAcctBookFromBiz(String tableName, long bizId) {
		RecAccountBookResult result = new RecAccountBookResult();
		List<Long> acctBookIds = new ArrayList<>();
		// The join to t_bd_accountbooks keeps only enabled books linked to the given business id.
		String sql = "SELECT t1.fid AS fid from " + tableName
				+ " t1 INNER JOIN t_bd_accountbooks t2 ON t1.fid = t2.fid WHERE t1.fbasedataid = " + bizId
				+  " AND t2.fenable = '1'";
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql);){
			for (Row row : ds) {
				// A book id can appear on several link rows, so it is added once and the count
				// below is of distinct books.
				if (!acctBookIds.contains(row.getLong("fid"))) {
					acctBookIds.add(row.getLong("fid"));
				}
			}
		}
		//当只找到1个会计核算体系时（总账被启用），获取对应的核算组织
		if (acctBookIds.size() == 0) {
			// The result is usable only with exactly one book: none gives noBook and two or more
			// give moreBook, each returned without further lookups.
			result.setCode(ReconcilationResultEnum.noBook);
			return result;
		} else if (acctBookIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
			return result;
		}

		//判断会计核算体系上关联的业务组织个数是否仅仅一个
		Set<Long> relateBizIds = new HashSet<>(6);
		// A second query lists every business id linked to the single book found, to check whether
		// the book is shared.
		String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookIds.get(0);
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql);){
			for (Row row : ds) {
				relateBizIds.add(row.getLong("fbasedataid"));
			}
		}
		// If the book is linked to more than one business id, the code is notonly and no
		// organization or book type is filled in.
		if (relateBizIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.notonly);
		} else {
			// For a book used by this business id alone, the organization and book type come from
			// the cached gl_accountbook record, and the result is Pass.
			DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "org,bookstype",
					new QFilter("id", "=", acctBookIds.get(0)).toArray());
			result.setCode(ReconcilationResultEnum.Pass);
			result.setBizIds(relateBizIds);
			result.setAcctOrgId(acctBook.getLong("org_id"));
			result.setAcctBookTypeId(acctBook.getLong("bookstype_id"));
		}
		return result;
	}

	/**
	 * 从会计核算体系里获取业务核算组织
	 * gl_accountbook-> bizBook-> fbasedataid
	 *
	 * @param tableName 会计核算体系配置表tableName
	 * @param acctBookId 会计核算体系Id
	 * @return 关联的业务账簿Id集合
	 */
	public static Set<Long> getAcctBookFromFRM(String tableName, long acctBookId) {
		// Returns only the linked business ids; an unknown book gives an empty set.
		Set<Long> bizBookIDs = new HashSet<>();
		String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql);){
			for (Row row : ds) {
				bizBookIDs.add(row.getLong("fbasedataid"));
			}
		}

		return bizBookIDs;
	}

	/**
	 * 从会计核算体系里获取业务核算组织，并补充业务账簿对应的业务组织
	 * gl_accountbook-> bizBook-> fbasedataid
	 *
	 * @param appNumber 对账应用
	 * @param tableName 会计核算体系配置表tableName
	 * @param acctBookId 会计核算体系Id
	 * @return 业务账簿Id及其业务组织Id集合
	 */
	public static Set<Long> getAcctBookFromFRM(String appNumber, String tableName, long acctBookId) {
		Set<Long> bizBookIDs = new HashSet<>();
		String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql);){
			for (Row row : ds) {
				bizBookIDs.add(row.getLong("fbasedataid"));
			}
		}
		// The linked business book ids are then extended with their organizations by
		// getBizBookOrgIds.
		return getBizBookOrgIds(appNumber, bizBookIDs);
	}

	/**
	 * 根据业务账簿Id补充其对应的业务组织Id
	 *
	 * @param appNumber 对账应用
	 * @param bizBookIds 业务账簿Id集合，结果追加到该集合中
	 * @return 传入的集合
	 */
	public static Set<Long> getBizBookOrgIds(String appNumber, Set<Long> bizBookIds) {
		// Adds the organization of each business book to the set passed in and returns that same
		// set, so book ids and organization ids end up mixed, for example {101} becoming {101, 7}.
		// If the app has no DapCache configuration the set is returned unchanged.
		AppBookConfig appBookConfig = DapCache.getAppConfig().get(appNumber);
		if (appBookConfig != null) {
			DynamicObjectCollection bizBooks = QueryServiceHelper.query(appBookConfig.bookEntity,
					appBookConfig.bookEntityOrgField, new QFilter[] { new QFilter("id", "in", bizBookIds) });
			for (DynamicObject bizBook : bizBooks) {
				bizBookIds.add(bizBook.getLong(appBookConfig.bookEntityOrgField));
			}
		}
		return bizBookIds;
	}

	/**
	 * 根据业务账簿Id获取账簿类型s
	 *
	 * @param appNumber 对账应用
	 * @param bizBookId 业务账簿Id
	 * @param org 账务组织Id过滤条件
	 * @param enable 是否启用有效过滤器
	 * @param acctBookTypeIds  匹配到的账簿类型，结果追加到该集合中
	 * @return 账簿查询结果
	 */
	public static RecAccountBookResult getAcctBookByBizBook(String appNumber, Long bizBookId, QFilter org, QFilter enable, Set<Long> acctBookTypeIds) {
		RecAccountBookResult result = new RecAccountBookResult();
		int bizCount = 0;
		// The app's business book field from appConfig is loaded with each book so that its
		// entries can be matched against bizBookId.
		String acctorgSelectFields = "bookstype.id," + "startperiod.id," + appConfig.get(appNumber) +".id";
		DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
				new QFilter[] { org, enable });
		for (DynamicObject acctBook : acctBooks) {
			DynamicObjectCollection bizBooks = (DynamicObjectCollection) acctBook.get(appConfig.get(appNumber));
			if (bizBooks == null || bizBooks.size() == 0) {
				continue;
			}
			for (DynamicObject eachBook : bizBooks) {
				// Each accounting book whose business book list contains bizBookId adds one to
				// bizCount and adds its book type to the caller's set.
				if (bizBookId.longValue() == eachBook.getLong("fbasedataid_id")) {
					// A match in a book that also lists other business books ends the search at
					// once with notonly, and book types already added stay in the caller's set.
					if (bizBooks.size() > 1) {
						result.setCode(ReconcilationResultEnum.notonly);
						return result;
					}
					bizCount++;
					acctBookTypeIds.add(acctBook.getLong("bookstype_id"));
				}
			}
		}
		// Two or more matching books give moreBook and none gives noBook; with exactly one match
		// no code is set here.
		if (bizCount > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
		} else if (bizCount == 0) {
			result.setCode(ReconcilationResultEnum.noBook);
		}
		return result;
	}

	/**
	 * 根据核算组织获取账簿类型并校验账簿
	 *
	 * @param tableName 核算组织维度表名
	 * @param acctOrgId 核算组织Id
	 * @param org 核算组织过滤条件
	 * @param enable 是否启用有效过滤器
	 * @param acctBookTypeIds 账簿类型Id集合，结果追加到该集合中
	 * @return 账簿查询结果
	 */
	public static RecAccountBookResult getAcctBook4Org(String tableName,Long acctOrgId, QFilter org, QFilter enable, Set<Long> acctBookTypeIds) {
		RecAccountBookResult result = new RecAccountBookResult();

		// Only books whose book type has accounttype "1" are loaded, on top of the caller's
		// organization and enable filters.
		QFilter accountType = new QFilter("bookstype" + '.' + "accounttype", "=", "1");
		String acctorgSelectFields = "id," + "bookstype.id," + "startperiod.id";
		DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
				new QFilter[] { org, enable, accountType });
		Long acctBookId = null;
		for (DynamicObject acctBook : acctBooks) {
			// The counts below are of distinct type ids in the caller's set, including any it
			// already held. When several books share one type, acctBookId is the last one loaded.
			acctBookTypeIds.add(acctBook.getLong("bookstype_id"));
			acctBookId = acctBook.getLong("id");
		}
		if (acctBookTypeIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
		} else if (acctBookTypeIds.size() == 0) {
			result.setCode(ReconcilationResultEnum.noBook);
		} else if (acctBookTypeIds.size() == 1 && tableName != null) {

			// This branch is reached only after at least one book was loaded, so acctBookId is not
			// null here, and the organization check supplies the code.
			result.setCode(isCorrect4Org(tableName, acctBookId, acctOrgId));
		}
		return result;
	}

	/**
	 * 判断传入的核算组织是否正确
	 *
	 * @param tableName 核算组织维度表名
	 * @param acctBookId 账簿Id
	 * @param acctOrgId 核算组织Id
	 * @return 校验不通过时的结果码，通过时为null
	 */
	private static ReconcilationResultEnum isCorrect4Org(String tableName, long acctBookId, Long acctOrgId) {
		if (tableName == null) {
			return null;
		}
		Set<Long> bizOrgIds = new HashSet<>();
		String sql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql);){
			for (Row row : ds) {
				bizOrgIds.add(row.getLong("fbasedataid"));
			}
		}
		// No links, or a single link equal to acctOrgId, passes with null. Links that leave out
		// acctOrgId give noBook, and several links that include it give moreBook; for example {5}
		// with acctOrgId 5 passes, while {5, 6} with acctOrgId 5 gives moreBook.
		if (bizOrgIds.size() == 0 || (bizOrgIds.size() == 1 && bizOrgIds.contains(acctOrgId))) {
			return null;
		} else if (bizOrgIds.size() == 1 && !bizOrgIds.contains(acctOrgId)) {
			return ReconcilationResultEnum.noBook;
		} else if (!bizOrgIds.contains(acctOrgId)){
			return ReconcilationResultEnum.noBook;
		} else {
			return ReconcilationResultEnum.moreBook;
		}
	}

	/**
	 * 根据应用编码，核算组织，账簿类型,主数据映射关系,
	 * 获取核算组织对应的核算体系上的业务组织,再由业务组织过滤获取账簿
	 *
	 * @param appNumber 对账应用
	 * @param acctOrgId 核算组织
	 * @param acctBookTypeId 账簿类型
	 * @param isAPI 数据处理方式(true:API;false:UI)
	 * @return 账簿查询结果
	 */
	public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long acctOrgId,
			Long acctBookTypeId, boolean isAPI) {
		RecAccountBookResult result = new RecAccountBookResult();
		// Only apps listed in appConfig or orgConfig go through the link table; any other app goes
		// straight to the fallback below.
		boolean appFlag = appConfig.containsKey(appNumber);
		boolean orgFlag = orgConfig.containsKey(appNumber);
		if (appFlag || orgFlag) {
			QFilter org = new QFilter("org", "=", acctOrgId);
			QFilter bookstype = new QFilter("bookstype", "=", acctBookTypeId);
			QFilter enable = new QFilter("enable", "=", true);
			// Only an enabled book for exactly this organization and book type is used; without
			// one the call ends with noBook.
			DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[] { org, bookstype, enable });
			if (accountBook == null) {
				result.setCode(ReconcilationResultEnum.noBook);
				return result;
			}
			result.setAcctOrgId(acctOrgId);
			result.setAcctBookTypeId(acctBookTypeId);
			// An app found in both maps takes its table name from the app configuration.
			String tableName = appFlag
					? DapCache.getAppConfig().get(appNumber).acctBookEnryTableName
					: DapCache.getOrgConfig().get(appNumber).acctBookEnryTableName;
			Long acctBookId = accountBook.getLong("id");
			Set<Long> bizOrgIds = getAcctBookFromFRM(appNumber, tableName,
					acctBookId.longValue());
			if (bizOrgIds != null && bizOrgIds.size() > 0) {
				//补充账务组织作为业务组织
				bizOrgIds.add(acctOrgId);
				result.setBizIds(bizOrgIds);
			} else if (!isAPI) {
				// In UI mode an empty link result is marked noBook, but control still continues
				// into the fallback below; API mode skips the mark.
				result.setCode(ReconcilationResultEnum.noBook);
			}
		}
		
		// Runs whenever no business ids were set above, including for apps outside both maps, and
		// takes them from ReconciliationUtil for this single organization and book type.
		if (result.getBizIds() == null || result.getBizIds().size() == 0) {
			Set<Long> acctOrgIds = new HashSet<>(1);
			acctOrgIds.add(acctOrgId);
			Map<Long, Set<Long>> bizOrgMap = ReconciliationUtil.getBizOrgIds(acctOrgIds, acctBookTypeId);
			if (bizOrgMap == null) {
				result.setCode(ReconcilationResultEnum.noBook);
				return result;
			}
			result.setAcctOrgId(acctOrgId);
			result.setAcctBookTypeId(acctBookTypeId);
			Set<Long> bizOrgIds = bizOrgMap.get(acctOrgId);
			if (bizOrgIds == null || bizOrgIds.size() <= 0) {
				result.setCode(ReconcilationResultEnum.noBook);
				return result;
			}

			result.setBizIds(bizOrgIds);
		}
		return result;
	}
}
