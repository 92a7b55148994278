-- Detail part of the example, loaded after ledger.sql: 杭州明达电子's bill AR-2603-004 (1000) was received with
-- voucher 0005, entered by hand without the bill link (it also books an advance payment of 1000 on 2203).
insert into t_ar_finarbill (fid, fbillno, forgid, fperiodid, fbizdate, fasstactid, famount) values (1004, 'AR-2603-004', 101, 202603, '2026-03-25', 2, 1000);
insert into t_gl_voucher (fid, fbillno, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbizdate, fbillstatus, fsourcetype) values (2005, '0005', 101, 1, 202603, 1, '2026-03-25', 'C', '');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20051, 2005, 1, 1002, 1, 0, 2000, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20052, 2005, 2, 1122, 1, 32, 0, 1000);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal) values (20053, 2005, 3, 2203, 1, 0, 0, 1000);
update t_gl_balance set fcreditlocal = fcreditlocal + 1000, fendlocal = fendlocal + 1000 where fid in (4002, 4003);
update t_gl_balance set fdebitlocal = fdebitlocal + 2000, fendlocal = fendlocal + 2000 where fid = 4004;
