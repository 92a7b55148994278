insert into t_org_org (fid, fnumber, fname) values (11, 'T11', '任务组织');
insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('frm_app', 'frm', '对账应用');
insert into t_bd_period (fid, fnumber, fname) values (12, '2026-01', '2026年1期');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (13, '01', '主账簿');
insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', '管理员');
