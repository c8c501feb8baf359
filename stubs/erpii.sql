-- Stand-in for the outside ERP database that dordevio.dao.ErpiiDao reads (queryReport: saleboard, buyers,
-- sales, workers, undotasks, undodevices, salelines, workrate, devices). The real ERP cannot be had here.
-- This script makes the tables t10001_* with only the columns ErpiiDao's queries use, and a few rows of
-- our own. Run it in an empty MariaDB database (e.g. `erpii`), then point the unit's outdb row
-- id = <unit>.erpiiid (default 6) at that database with stubs/erpii-unit.sql (run in the unit's database).
--   mariadb -udordevio -pdordevio -e 'CREATE DATABASE erpii' && mariadb -udordevio -pdordevio erpii < stubs/erpii.sql

-- sale contracts (销售订单)
CREATE TABLE t10001_c0166 (dan_ju_bian_hao VARCHAR(45), ke_hu VARCHAR(100), dan_ju_ri_qi DATE,
  he_tong_zong_jin_e DECIMAL(14,2), shen_he INT, guan_bi INT, f8 VARCHAR(20), f1 DATE);
INSERT INTO t10001_c0166 VALUES
  ('XS001', '甲公司', '2024-01-05', 1000, 1, 0, '', '2024-01-20'),
  ('XS002', '甲公司', '2024-01-25', 500, 1, NULL, NULL, '2024-02-10'),
  ('XS003', '乙公司', '2024-02-03', 800, 1, 1, '关闭', '2024-02-28'),
  ('XS004', '乙公司', '2024-02-10', 300, 0, 0, '', NULL);

-- outbound bills (出库单)
CREATE TABLE t10001_C0189 (dan_ju_ri_qi DATE, jin_e_he_ji DECIMAL(14,2), shen_he INT, ru_ku_lei_xing VARCHAR(20));
INSERT INTO t10001_C0189 VALUES
  ('2024-01-10', 400, 1, '销售出库单'),
  ('2024-01-15', 100, 1, '其他出库单'),
  ('2024-02-12', 600, 1, '销售出库单');

-- customers (客户)
CREATE TABLE t10001_C0265 (ke_hu_bian_ma VARCHAR(20), ke_hu_ming_cheng VARCHAR(100));
INSERT INTO t10001_C0265 VALUES ('K02', '乙公司'), ('K01', '甲公司');

-- part lists of the sale orders (产品清单) and their lines
CREATE TABLE t10001_C0067 (latoid INT, xiao_shou_ding_dan VARCHAR(45), ke_hu_ming_cheng VARCHAR(100), ri_qi DATE, shen_he INT);
INSERT INTO t10001_C0067 VALUES
  (1, 'XS001', '甲公司', '2024-01-06', 1),
  (2, 'XS002', '甲公司', '2024-01-26', 1);
CREATE TABLE t10001_C0067_d01 (formid INT, shu_liang DECIMAL(14,2), f5 DECIMAL(14,2), f9 DECIMAL(14,2), f24 DECIMAL(14,2),
  tu_hao VARCHAR(45), f13 VARCHAR(45), f14 VARCHAR(100), f16 VARCHAR(45), zhui_zong_hao VARCHAR(45));
INSERT INTO t10001_C0067_d01 VALUES
  (1, 120, 30, 10, 20, 'TH-1', 'P1', '轴', '', 'Z1'),
  (1, 0, 0, 0, 0, 'TH-2', 'P2', '轴套', 'P1', 'Z2'),
  (2, 50, 50, 0, 0, 'TH-3', 'P3', '端盖', '', 'Z3');

-- production plans (生产计划) and their lines
CREATE TABLE t10001_C0087 (latoid INT);
INSERT INTO t10001_C0087 VALUES (1);
CREATE TABLE t10001_C0087_d01 (formid INT, f2 VARCHAR(45));
INSERT INTO t10001_C0087_d01 VALUES (1, 'Z1');

-- work tasks (派工单): f15 device, f29 expected finish, f42 latest delivery, f37 schedule order, f31 hours,
-- f39 finished flag; and their lines: f11 sale order, f13 product, f10 finished quantity, f15 planned finish
CREATE TABLE t10001_C0246 (latoid INT, bian_hao VARCHAR(45), f15 VARCHAR(45), f29 DATE, f42 DATE, f37 DECIMAL(10,2),
  f31 DECIMAL(10,2), f39 INT, shen_he INT, xia_da_ri_qi DATE, yao_qiu_wan_gong_ri_qi DATE);
INSERT INTO t10001_C0246 VALUES
  (1, 'RW001', '车床1', '2024-01-20', '2024-01-18', 1, 8, 0, 1, '2024-01-08', '2024-01-19'),
  (2, 'RW002', '车床1', '2024-01-22', '2024-01-25', 2, 6, NULL, 1, '2024-01-09', '2024-01-12'),
  (3, 'RW003', NULL, '2024-02-01', '2024-02-05', 3, 4, 0, 1, NULL, NULL),
  (4, 'RW004', '铣床2', '2024-02-01', '2024-02-05', 1, 5, 1, 1, '2024-01-10', NULL);
CREATE TABLE t10001_C0246_d02 (formid INT, f11 VARCHAR(45), tu_hao VARCHAR(45), zhui_zong_hao VARCHAR(45), f13 VARCHAR(100),
  fu_zhu_shu_liang DECIMAL(14,2), f10 DECIMAL(14,2), f15 DATE);
INSERT INTO t10001_C0246_d02 VALUES
  (1, 'XS001', 'TH-1', 'Z1', '轴', 120, 60, '2024-01-18'),
  (2, 'XS001', 'TH-2', 'Z2', '轴套', 10, 0, NULL),
  (3, 'XS002', 'TH-3', 'Z3', '端盖', 50, 0, NULL);

-- devices (设备): f2 name, f5/f7 out of use flags; lines: f5 capacity
CREATE TABLE t10001_C0088 (latoid INT, f2 VARCHAR(45), f5 INT, f7 INT);
INSERT INTO t10001_C0088 VALUES (1, '车床1', 0, NULL), (2, '铣床2', NULL, 0), (3, '报废机', 1, 0);
CREATE TABLE t10001_C0088_d01 (formid INT, f5 DECIMAL(10,2));
INSERT INTO t10001_C0088_d01 VALUES (1, 8), (1, 10), (2, 6);

-- work reports (报工): f3 device, f7 hours done, f8 date
CREATE TABLE t10001_C0002 (f3 VARCHAR(45), f7 DECIMAL(10,2), f8 DATE);
INSERT INTO t10001_C0002 VALUES
  ('车床1', 4, '2024-01-05'), ('车床1', 6, '2024-02-05'), ('铣床2', 3, '2024-02-10'), ('铣床2', 0, '2024-02-11');
