-- Example data: a small group with two companies, each keeping one general-ledger book.
-- User
insert into t_sec_user (fid, fnumber, fname) values (10, 'zhangsan', '张三');
-- Orgs: the group and its two companies (accounting orgs)
insert into t_org_org (fid, fnumber, fname, fparentid) values (100, 'G00', '示例集团', 0);
insert into t_org_org (fid, fnumber, fname, fparentid) values (101, 'E01', '华东公司', 100);
insert into t_org_org (fid, fnumber, fname, fparentid) values (102, 'S01', '华南公司', 100);
-- Book type, period type, periods (ids follow the dates)
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', '主账簿', '1');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'M', '自然月');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202512, '2025-12', '2025年12期', 1, 2025, 12, '2025-12-01', '2025-12-31');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202601, '2026-01', '2026年1期', 1, 2026, 1, '2026-01-01', '2026-01-31');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202602, '2026-02', '2026年2期', 1, 2026, 2, '2026-02-01', '2026-02-28');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202603, '2026-03', '2026年3期', 1, 2026, 3, '2026-03-01', '2026-03-31');
-- Currencies and the chart of accounts; 1122 is kept by customer
insert into t_bd_currency (fid, fnumber, fname, fmasterid, fsign, famtprecision) values (1, 'CNY', '人民币', 1, '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fmasterid, fsign, famtprecision) values (2, 'USD', '美元', 2, '$', 2);
insert into t_bd_accounttable (fid, fnumber, fname) values (1, 'T01', '企业会计科目表');
insert into t_meta_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', '客户');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', '上海联华商贸');
insert into t_bd_customer (fid, fnumber, fname) values (2, 'C002', '杭州明达电子');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid, fenable) values (1, 'KH', '客户', 'f000001', '1', 'bd_customer', '1');
insert into t_bd_account (fid, fnumber, fname, flongnumber, ffullname, fmasterid, faccounttableid, fisleaf, fstartdate, fenddate, fcreateorgid, fuseorgid, fenable) values (1122, '1122', '应收账款', '1122', '应收账款', 1122, 1, '1', '2000-01-01', '2999-12-31', 100, 100, '1');
insert into t_bd_account (fid, fnumber, fname, flongnumber, ffullname, fmasterid, faccounttableid, fisleaf, fstartdate, fenddate, fcreateorgid, fuseorgid, fenable) values (2203, '2203', '预收账款', '2203', '预收账款', 2203, 1, '1', '2000-01-01', '2999-12-31', 100, 100, '1');
insert into t_bd_account_check (fentryid, fid, fseq, fasstactitemid) values (11221, 1122, 1, 1);
-- Books: 华东公司 is in March, 华南公司 still in February
insert into t_bd_accountbooks (fid, fnumber, fname, forgid, fbookstypeid, fenable, fisbizunit, fisendinit, faccounttableid, fbasecurrencyid, fperiodtypeid, fstartperiodid, fcurperiodid) values (11, 'E01-01', '华东公司主账簿', 101, 1, '1', '1', '1', 1, 1, 1, 202601, 202603);
insert into t_bd_accountbooks (fid, fnumber, fname, forgid, fbookstypeid, fenable, fisbizunit, fisendinit, faccounttableid, fbasecurrencyid, fperiodtypeid, fstartperiodid, fcurperiodid) values (12, 'S01-01', '华南公司主账簿', 102, 1, '1', '1', '1', 1, 1, 1, 202601, 202602);
-- Business apps and the receivable bill
insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('app_ar', 'ar', '应收管理');
insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('app_ap', 'ap', '应付管理');
insert into t_meta_entityobject (fid, fnumber, fname, fbizappidid, fvoucher) values ('ar_finarbill', 'ar_finarbill', '财务应收单', 'app_ar', '1');
insert into t_frm_amouttype_layout (fid, fnumber, fname) values (1, 'LOCAL', '本位币金额');
-- Common filter of the receivable bill: its period, date and org fields, and its customer field as dimension 0
insert into t_frm_rec_common_filter (fid, fnumber, fname, fstatus, fenable, fbizobjid, fperiod, fbizdate, fbizorg) values (1, 'CF01', '财务应收单', 'C', '1', 'ar_finarbill', 'period', 'bizdate', 'org');
insert into t_frm_rec_common_filter_entry (fentryid, fid, fseq, fbasedata0) values (1, 1, 1, 'asstact');
insert into t_frm_rec_common_filter_fmap (fentryid, fid, fseq, fdatatype, fentityid, ffieldname, ffieldkey) values (1, 1, 1, '0', 'bd_customer', '客户', 'basedata0');
-- Data rule of 应收管理: debit amount and closing balance from the receivable bills
insert into t_frm_recdatarule (fid, fnumber, fname, fstatus, fenable, fcreateorgid, fuseorgid, fbizappid) values (1, 'R01', '应收取数规则', 'C', '1', 101, 101, 'app_ar');
insert into t_frm_recdatarule_entry (fentryid, fid, fseq, fdatatype, fbizobjid, fcommonfilterid, famttypeid, famount, famount_tag, ftasksize) values (1, 1, 1, '2', 'ar_finarbill', 1, 1, 'amount', 'amount', 1);
insert into t_frm_recdatarule_entry (fentryid, fid, fseq, fdatatype, fbizobjid, fcommonfilterid, famttypeid, famount, famount_tag, ftasksize) values (2, 1, 2, '4', 'ar_finarbill', 1, 1, 'amount', 'amount', 1);
-- Plan of 华东公司 for 应收管理: 1122 by customer, 2203 by account (华南公司 has no plan yet)
insert into t_ai_recon_scheme (fid, fnumber, fname, fstatus, fenable, fbak, fcreateorgid, fuseorgid, forgid, fbooktypeid, faccounttableid, fbizappid, freconciliactionconfigid, fdataruledesc, freconamounttype, fbalancebasis) values (1, 'AR01', '应收对账方案', 'C', '1', '0', 101, 101, 101, 1, 1, 'app_ar', 1, '应收取数规则', '3', '5');
insert into t_ai_recon_scheme_entry1 (fentryid, fid, fseq, ftab1_accountid, fmulassistinfodesc, fmulassistinfo_tag, fignoreempty) values (11, 1, 1, 1122, '客户', '[{"assistId":"1","conditionTag":""}]', '0');
insert into t_ai_recon_scheme_amtype1 (fpkid, fentryid, fbasedataid) values (111, 11, 1);
insert into t_ai_recon_scheme_entry (fentryid, fid, fseq) values (12, 1, 1);
insert into t_ai_recon_scheme_accts (fpkid, fid, fbasedataid) values (121, 12, 2203);
insert into t_ai_recon_scheme_amtype (fpkid, fentryid, fbasedataid) values (122, 12, 1);
insert into t_ai_recon_scheme_fmap (fentryid, fid, fseq, fdatatype, fentityid, ffieldname, ffieldkey) values (13, 1, 1, '0', 'bd_customer', '客户', 'basedata0');
-- Earlier reconciliation tasks of 华东公司: a finished summary run of February with its plan and rule log, and a stopped run
insert into t_frm_task (fid, forgid, fcreateorgid, fbizappid, fcreatorid, fcreatetime, finit, fbooktypeid, fperiodid, ftaskstatus, freconresulttype, freconresult, fbatchno, fpercent, fbegintime, fendtime, freconplanid, fdataruleid) values (9001, 101, 101, 'app_ar', 10, '2026-03-02 09:00:00', '0', 1, 202602, '2', '2', '1', '1772413200000', 100, '2026-03-02 09:00:02', '2026-03-02 09:00:14', 1, 1);
insert into t_frm_task_entry (fentryid, fid, fseq, fplandetailid, fassisttype, fstatus, ftotalcount, fexeced, fentrybegin, fentryend) values (9011, 9001, 1, 11, '2', '2', 2, 2, '2026-03-02 09:00:03', '2026-03-02 09:00:13');
insert into t_frm_task_entry_acct (fpkid, fid, fbasedataid) values (90111, 9011, 1122);
insert into t_frm_task_entry (fentryid, fid, fseq, fplandetailid, fassisttype, fstatus, ftotalcount, fexeced, fentrybegin, fentryend) values (9012, 9001, 2, 12, '1', '2', 1, 1, '2026-03-02 09:00:03', '2026-03-02 09:00:05');
insert into t_frm_task_entry_acct (fpkid, fid, fbasedataid) values (90121, 9012, 2203);
insert into t_frm_task_detail (fdetailid, fentryid, fseq, fplanentryid, ftaskid, fruleentryid, fstatus, famttypeid, fdatatype, fbizobjid, fdetailbegin, fdetailend) values (90101, 9011, 1, 9011, 9001, 1, '2', 1, '2', 'ar_finarbill', '2026-03-02 09:00:03', '2026-03-02 09:00:07.500');
insert into t_frm_task_detail (fdetailid, fentryid, fseq, fplanentryid, ftaskid, fruleentryid, fstatus, famttypeid, fdatatype, fbizobjid, fdetailbegin, fdetailend) values (90102, 9011, 2, 9011, 9001, 2, '2', 1, '4', 'ar_finarbill', '2026-03-02 09:00:08', '2026-03-02 09:00:13');
insert into t_frm_task_detail (fdetailid, fentryid, fseq, fplanentryid, ftaskid, fruleentryid, fstatus, famttypeid, fdatatype, fbizobjid, fdetailbegin, fdetailend) values (90201, 9012, 1, 9012, 9001, 1, '2', 1, '2', 'ar_finarbill', '2026-03-02 09:00:03', '2026-03-02 09:00:05');
insert into t_frm_task (fid, forgid, fcreateorgid, fbizappid, fcreatorid, fcreatetime, finit, fbooktypeid, fperiodid, ftaskstatus, freconresulttype, fbatchno, fpercent, fendtime, ferror, ferror_tag) values (9002, 101, 101, 'app_ar', 10, '2026-03-05 10:20:00', '0', 1, 202603, '4', '1', '1772706000000', 0, '2026-03-05 10:21:30', '用户终止了对账任务', '用户终止了对账任务');
-- A March run started a minute ago and still going on (another session holds its lock: runner command "lock 9003")
insert into t_frm_task (fid, forgid, fcreateorgid, fbizappid, fcreatorid, fcreatetime, finit, fbooktypeid, fperiodid, ftaskstatus, freconresulttype, fbatchno, fpercent, fbegintime) values (9003, 101, 101, 'app_ar', 10, DATEADD('SECOND', -80, LOCALTIMESTAMP), '0', 1, 202603, '1', '1', '1772809200000', 40, DATEADD('SECOND', -78, LOCALTIMESTAMP));
-- Configuration forms (example/config.txt): the catalog's model types and the app's deploy status the F7 lists filter on,
-- the app's amount type, the business dimension 客户 of the rule and the common filter, and the plan's dimension
-- column as the plan form writes it (multi-select, data type 3)
update t_meta_entityobject set fmodeltype = 'BaseFormModel' where fid = 'bd_customer';
update t_meta_entityobject set fmodeltype = 'BillFormModel' where fid = 'ar_finarbill';
update t_bos_devportal_bizapp set fdeploystatus = '2' where fid = 'app_ar';
insert into t_frm_amount_type (fid, fnumber, fname, fbizappid) values (1, 'AR', '应收取数类型', 'app_ar');
update t_frm_amouttype_layout set famounttypeid = 1 where fid = 1;
insert into t_frm_recdatarule_bizassist (fpkid, fid, fbasedataid) values (5001, 1, 'bd_customer');
insert into t_frm_rec_common_filter_assist (fpkid, fid, fbasedataid) values (5002, 1, 'bd_customer');
update t_ai_recon_scheme_fmap set fdatatype = '3' where fid = 1;
-- The customers are their own master data (the summary shows dimension names through masterid)
update t_bd_customer set fmasterid = fid;
