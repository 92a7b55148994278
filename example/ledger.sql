-- Ledger part of the example, loaded after data.sql: 华东公司's receivable bills of March 2026, their vouchers and GL balances.
-- The plan compares the bills' amount with the ledger's credit side (business debit = GL credit) and their running total
-- with the closing balance, so the balances below state each account's credit side and closing balance as positive amounts.
-- 华东公司's receivables book, linked to its GL book 11
insert into t_ar_policybook (fid, fnumber, fname, forgid) values (21, 'E01-AR', '华东公司应收账簿', 101);
insert into t_bd_accountbooks_ar (fpkid, fid, fbasedataid) values (1, 11, 21);
-- The bank account on the other side of the vouchers, and the voucher type
insert into t_bd_account (fid, fnumber, fname, flongnumber, ffullname, fmasterid, faccounttableid, fisleaf, fstartdate, fenddate, fcreateorgid, fuseorgid, fenable) values (1002, '1002', '银行存款', '1002', '银行存款', 1002, 1, '1', '2000-01-01', '2999-12-31', 100, 100, '1');
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', '记');
-- Receivable bills: 上海联华商贸 5000 + 3000, 杭州明达电子 2000
insert into t_ar_finarbill (fid, fbillno, forgid, fperiodid, fbizdate, fasstactid, famount) values (1001, 'AR-2603-001', 101, 202603, '2026-03-05', 1, 5000);
insert into t_ar_finarbill (fid, fbillno, forgid, fperiodid, fbizdate, fasstactid, famount) values (1002, 'AR-2603-002', 101, 202603, '2026-03-12', 2, 2000);
insert into t_ar_finarbill (fid, fbillno, forgid, fperiodid, fbizdate, fasstactid, famount) values (1003, 'AR-2603-003', 101, 202603, '2026-03-20', 1, 3000);
-- Customer combinations of the GL dimension f000001
insert into t_gl_assist_bd (fid, ff000001) values (31, 1);
insert into t_gl_assist_bd (fid, ff000001) values (32, 2);
-- One voucher per bill; the deliberate difference: bill AR-2603-002 (2000) was posted as 1800 in voucher 0002.
-- Voucher 0004 books the customers' advance payments of the month on 2203 in one line (no bill).
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbizdate, fbillstatus, fsourcetype) values (2001, '0001', 101, 1, 202603, 1, '2026-03-05', 'C', 'ar_finarbill');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20011, 2001, 1, 1002, 1, 0, 5000, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20012, 2001, 2, 1122, 1, 31, 0, 5000);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbizdate, fbillstatus, fsourcetype) values (2002, '0002', 101, 1, 202603, 1, '2026-03-12', 'C', 'ar_finarbill');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20021, 2002, 1, 1002, 1, 0, 1800, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20022, 2002, 2, 1122, 1, 32, 0, 1800);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbizdate, fbillstatus, fsourcetype) values (2003, '0003', 101, 1, 202603, 1, '2026-03-20', 'C', 'ar_finarbill');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20031, 2003, 1, 1002, 1, 0, 3000, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20032, 2003, 2, 1122, 1, 31, 0, 3000);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbizdate, fbillstatus, fsourcetype) values (2004, '0004', 101, 1, 202603, 1, '2026-03-31', 'C', '');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20041, 2004, 1, 1002, 1, 0, 10000, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20042, 2004, 2, 2203, 1, 0, 0, 10000);
-- Bill -> voucher links
insert into t_ai_daptracker (fid, fbilltypeid, fsourcebillid, fvoucherid, forgid, fperiodid) values (3001, 'ar_finarbill', 1001, 2001, 101, 202603);
insert into t_ai_daptracker (fid, fbilltypeid, fsourcebillid, fvoucherid, forgid, fperiodid) values (3002, 'ar_finarbill', 1002, 2002, 101, 202603);
insert into t_ai_daptracker (fid, fbilltypeid, fsourcebillid, fvoucherid, forgid, fperiodid) values (3003, 'ar_finarbill', 1003, 2003, 101, 202603);
-- GL balances of March (nothing before March): 1122 by customer, 2203 and 1002 without dimension
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid, fcurrencyid, fassgrpid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal) values (4001, 101, 1, 202603, 1122, 1, 31, 0, 0, 8000, 8000);
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid, fcurrencyid, fassgrpid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal) values (4002, 101, 1, 202603, 1122, 1, 32, 0, 0, 1800, 1800);
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid, fcurrencyid, fassgrpid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal) values (4003, 101, 1, 202603, 2203, 1, 0, 0, 0, 10000, 10000);
insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid, fcurrencyid, fassgrpid, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal) values (4004, 101, 1, 202603, 1002, 1, 0, 0, 19800, 0, 19800);
