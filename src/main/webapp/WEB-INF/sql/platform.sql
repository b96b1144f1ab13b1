-- 平台库 platform：连接 URL 的 INIT=RUNSCRIPT 每次打开都执行本脚本，故每块都须幂等
-- （CREATE TABLE IF NOT EXISTS、ALTER TABLE ... ADD COLUMN IF NOT EXISTS、示例行用 MERGE INTO ... KEY(...)）。
-- 脚本分块，每块以 "-- <用途>" 开头。

-- 资源表 t_res（数据层建表：代码读取 res_id、res_name、res_gradepath(上级资源 id，逗号分隔)；
-- 资源服务的其余列在它自己的块中用 ALTER TABLE t_res ADD COLUMN IF NOT EXISTS 增加）
CREATE TABLE IF NOT EXISTS t_res (
	res_id INT AUTO_INCREMENT PRIMARY KEY,
	res_name VARCHAR(200),
	res_gradepath VARCHAR(500)
);

-- 链接 rt_ngr_link（LinkDao/MyLink：短链接即应用内的链接路径；Is_Res=1 时 Link_Url 为 t_res.res_id；
-- Params 形如 "参数名,默认值;"）与字段链接 rt_ngr_dsfieldlink（AloneUtils.getFieldLinkExp）
CREATE TABLE IF NOT EXISTS rt_ngr_link (
	Short_Link VARCHAR(200) PRIMARY KEY,
	Link_Name VARCHAR(200),
	Is_Res INT DEFAULT 0,
	Link_Url VARCHAR(500),
	Params VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS rt_ngr_dsfieldlink (
	DataSource_Name VARCHAR(100),
	DataSet_Name VARCHAR(100),
	DSField_Name VARCHAR(100),
	Short_Link VARCHAR(200),
	Param_Name VARCHAR(100),
	Expression VARCHAR(500),
	PRIMARY KEY (DataSource_Name, DataSet_Name, DSField_Name, Short_Link)
);
MERGE INTO rt_ngr_link (Short_Link, Link_Name, Is_Res, Link_Url, Params) KEY (Short_Link) VALUES
	('/salesDetail', '省份销售明细', 0, '/mis2/reportcenter/salesDetail.jsp', 'province,全部;');
MERGE INTO rt_ngr_dsfieldlink (DataSource_Name, DataSet_Name, DSField_Name, Short_Link, Param_Name, Expression)
	KEY (DataSource_Name, DataSet_Name, DSField_Name, Short_Link) VALUES
	('demo', 'sales', 'PROVINCE', '/salesDetail', 'province', 'value()');

-- 别名 rt_ngr_alias（IAliasManager：按别名方案 Alias_Lang 取数据集和字段的别名；DSField_Name 为空串的行是数据集别名；
-- 默认方案为设置项 conf_defAlias）
CREATE TABLE IF NOT EXISTS rt_ngr_alias (
	Alias_Lang VARCHAR(20),
	DataSource_Name VARCHAR(100),
	DataSet_Name VARCHAR(100),
	DSField_Name VARCHAR(100) DEFAULT '',
	Alias_Name VARCHAR(200),
	PRIMARY KEY (Alias_Lang, DataSource_Name, DataSet_Name, DSField_Name)
);
MERGE INTO rt_ngr_alias (Alias_Lang, DataSource_Name, DataSet_Name, DSField_Name, Alias_Name)
	KEY (Alias_Lang, DataSource_Name, DataSet_Name, DSField_Name) VALUES
	('zh_CN', 'demo', 'sales', '', '销售数据'),
	('zh_CN', 'demo', 'sales', 'REGION', '大区'),
	('zh_CN', 'demo', 'sales', 'PROVINCE', '省份'),
	('zh_CN', 'demo', 'sales', 'PRODUCT', '产品'),
	('zh_CN', 'demo', 'sales', 'CATEGORY', '类别'),
	('zh_CN', 'demo', 'sales', 'SALE_YEAR', '年份'),
	('zh_CN', 'demo', 'sales', 'SALE_DATE', '销售日期'),
	('zh_CN', 'demo', 'sales', 'AMOUNT', '销售额'),
	('zh_CN', 'demo', 'sales', 'QUANTITY', '数量');

-- 字段的显示值数据集 rt_ngr_dsfielddisp（IDataSetManager.getFieldRelatedDataSet 返回 "Exp_Type@@Disp_Exp"；
-- Exp_Type 1 = 码表：Disp_Exp 为 {"dataset","codeCol","displayCol","exp","format"}，数据集与主数据集同一数据源；2 = 表达式 exp）
CREATE TABLE IF NOT EXISTS rt_ngr_dsfielddisp (
	DataSet_Name VARCHAR(100),
	DSField_Name VARCHAR(100),
	Exp_Type VARCHAR(10),
	Disp_Exp VARCHAR(1000),
	PRIMARY KEY (DataSet_Name, DSField_Name)
);
MERGE INTO rt_ngr_dsfielddisp (DataSet_Name, DSField_Name, Exp_Type, Disp_Exp) KEY (DataSet_Name, DSField_Name) VALUES
	('sales', 'CATEGORY', '1', '{"dataset":"category_dict","codeCol":"CODE","displayCol":"NAME","exp":"","format":""}');

-- 预定义样式 t_style（StyleManagerDBUtils.getStyleInfo(styleType, styleName)：style_info 为样式文档 style 元素中的 XML 片段，
-- 属性同样式文件；名称以 _private 开头的是私有样式，GlobalStyleUtil 把它转成 CSS）
CREATE TABLE IF NOT EXISTS t_style (
	style_type VARCHAR(50),
	style_name VARCHAR(100),
	style_info VARCHAR(4000),
	PRIMARY KEY (style_type, style_name)
);
MERGE INTO t_style (style_type, style_name, style_info) KEY (style_type, style_name) VALUES
	('predefineStyle', '_private_alarm', '<cell color="#c00000" backgroundColor="#fff2cc" fontWeight="bold" fontSize="12" textAlign="right"/>');

-- 资源服务的列（ResourceService、ResourceCacheOperator：资源类型、修改时间 yyyy-MM-dd HH:mm:ss、资源的JSON；
-- 顶层资源的 res_gradepath 为 '0'）及示例数据集资源（我的数据集 10024：demo.sales；专题数据集 10025：subject_demo.sales_subject）
ALTER TABLE t_res ADD COLUMN IF NOT EXISTS res_type INT;
ALTER TABLE t_res ADD COLUMN IF NOT EXISTS res_modify_date VARCHAR(19);
ALTER TABLE t_res ADD COLUMN IF NOT EXISTS res_json CLOB;
MERGE INTO t_res (res_id, res_name, res_gradepath, res_type, res_modify_date, res_json) KEY (res_id) VALUES
	(1, '销售数据', '0', 10024, '2024-01-01 00:00:00',
	'{"resName":"销售数据","resType":10024,"serverResPath":"/mis2/reportcenter/res/dataManager/dataset/demo.sales.xml"}'),
	(2, '销售专题', '0', 10025, '2024-01-01 00:00:00',
	'{"resName":"销售专题","resType":10025,"serverResPath":"/mis2/reportcenter/res/dataManager/dataset/subject_demo.sales_subject.xml","subjectName":"subject_demo.sales_subject.xml"}');
