-- What a unit needs to read the ERP stand-in (stubs/erpii.sql): run it in the unit's database.
-- 1. The outer-database row: its id is the unit's <unit>.erpiiid setting (default 6); dordevio.db.Outdb connects
--    with the content's url (host[:port]), dbname, user and password. Change them to fit your server.
-- 2. The permission objects of the boards (项目看板, 作业看板, 开工率): no code path makes them (业绩图表 comes
--    with setDBT); grant them to roles afterwards (addObjRole).
DELETE FROM outdb WHERE id = '6';
INSERT INTO outdb (id, parentid, name, type, state, content, createname, createtime, updatename, updatetime)
VALUES ('6', '', 'ERPII', 'MySQL', '启用', '{"url":"localhost","dbname":"erpii","user":"dordevio","password":"dordevio"}',
  'sys', NOW(), 'sys', NOW());
INSERT INTO objs (objname, objtitle, description)
SELECT n, n, '统计图表' FROM (SELECT '项目看板' AS n UNION SELECT '作业看板' UNION SELECT '开工率') b
WHERE NOT EXISTS (SELECT 1 FROM objs WHERE objname = b.n);
