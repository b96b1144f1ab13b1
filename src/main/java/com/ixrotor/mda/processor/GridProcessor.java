package com.ixrotor.mda.processor;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetConfigContextManager;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.tools.XMLTools;
import com.ixrotor.utils.NGRPathUtils;
import com.runqian.report4.usermodel.Context;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多维分析处理器：按报表配置从数据集的SQL取数（调用方给出的JDBC连接），在内存中分组汇总，
 * 生成行、列表头树和数据区，供 MDAToFast / MDAToPivot 分页展现。
 * <ul>
 * <li>快速报表（根 fastreport）：分组字段 groupFields/field 为行表头各层（groupFields@showDetail 时最内层下列出明细行），
 * 选择字段 selectFields/field（含 folder 下的）为列，按 statExp 统计；statPosition 0 无、1 在前、其他在后
 * 给出各组的" 合计"行与" 总计"行。数据区只有一个系列，按行依次列出各列的值。</li>
 * <li>交叉表（根 pivot）：rowDims/dim、colDims/dim 为行、列表头各层，stats/dim 为统计项；
 * 小计 showStat=yes 与 statPosition(top/bottom/left/right)，总计 showTotal=yes 与 row/colTotalPosition(1 在前)；
 * 度量位置取 sele 命令的第6段：1 度量在行表头最内层，2 在列表头最内层，其他不出度量层。每个统计项一个系列。</li>
 * <li>过滤：快速报表字段的 dataFilter、交叉表的 filtrate/dim@field（字段别名）给出保留的值（逗号分隔，空值表示null，
 * ALLDATA 表示全部）；交叉表 expand/dim@field 给出初始展开的值。</li>
 * </ul>
 * 命令：metadata;size | sele;z;x;y;t;&lt;度量位置&gt;;&lt;排序优先级&gt; | sele_unlimited;... | show;x,y,行数,列数 |
 * statistics;&lt;系列字段&gt;;;&lt;统计字段,...&gt; | expand|collapse|switch;row|col;&lt;rowIndex&gt;,&lt;colIndex&gt; |
 * expand|collapse|switch;row|col;all[;&lt;层号&gt;]。
 */
public class GridProcessor implements MDAProcessor {

	private static final long serialVersionUID = 1L;

	/** 非 sele_unlimited 取数时允许的最多记录数，超出时 WARNING 2 */
	private static final int MAX_RECORDS = 100000;

	private static final String SEP = "\u0001", CROSS = "\u0002";

	private static final String MEASURES = "MEASURES";

	private final boolean fast;

	private final String datasetXml;

	private final String querys;

	private final String commonJson;

	/** 数据集中用到的列，记录按此顺序存放 */
	private final List<String> columns = new ArrayList<String>();

	private final List<Fld> rowDims = new ArrayList<Fld>();

	private final List<Fld> colDims = new ArrayList<Fld>();

	private final List<Fld> measures = new ArrayList<Fld>();

	/** 小计、总计位置：0 不显示，1 在前，2 在后 */
	private int rowSub, rowTotal, colSub, colTotal;

	private boolean showDetail;

	/** 交叉表初始展开的值：维的别名 -> 值 */
	private final Map<String, Set<String>> expanded = new HashMap<String, Set<String>>();

	/** 排序优先级中写明方向的字段 -> 方向，分组时优先于字段的 order */
	private final Map<Fld, Integer> sortDirs = new HashMap<Fld, Integer>();

	private boolean measureInRows, measureInCols;

	private List<Object[]> records;

	/** 行前缀 + CROSS + 列前缀 -> 各统计项的汇总 */
	private Map<String, Acc[]> accs;

	private List<Node> rowRoots = new ArrayList<Node>(), colRoots = new ArrayList<Node>();

	/** 最近一次 show 的起始行、列，展开/折叠命令据此定位单元格 */
	private int lastX, lastY;

	/** 行、列的叶子；表头树变动（sele、展开/折叠）时置 null，用时由 leaves 重算（从会话恢复后也为 null） */
	private transient List<Node> rowLeaves, colLeaves;

	GridProcessor(Element root) {
		fast = "fastreport".equals(root.getName());
		datasetXml = root.elementText("realDataset");
		querys = root.elementTextTrim("querys");
		commonJson = root.elementText("commonJson");
		if (fast) {
			addFields(root.element("selectFields"), measures);
			Element groups = root.element("groupFields");
			if (groups != null) {
				for (Element e : children(groups, "field")) {
					rowDims.add(fld(e, true, e.attributeValue("dataFilter")));
				}
				showDetail = Arrays.asList("true", "yes", "1").contains(groups.attributeValue("showDetail"));
			}
			String sp = root.elementTextTrim("statPosition");
			rowSub = rowTotal = rowDims.isEmpty() || "0".equals(sp) ? 0 : "1".equals(sp) ? 1 : 2;
		} else {
			Map<String, String> filtrate = dimTexts(root.element("filtrate"));
			for (Map.Entry<String, String> e : dimTexts(root.element("expand")).entrySet()) {
				if (e.getValue().length() > 0) {
					expanded.put(e.getKey(), new HashSet<String>(Arrays.asList(e.getValue().split(","))));
				}
			}
			Element rows = root.element("rowDims"), cols = root.element("colDims"), stats = root.element("stats");
			for (Element e : children(rows, "dim")) {
				rowDims.add(fld(e, true, filtrate.get(e.attributeValue("field"))));
			}
			for (Element e : children(cols, "dim")) {
				colDims.add(fld(e, true, filtrate.get(e.attributeValue("field"))));
			}
			for (Element e : children(stats, "dim")) {
				measures.add(fld(e, false, filtrate.get(e.attributeValue("field"))));
			}
			rowSub = position(rows, "showStat", "statPosition", "top");
			rowTotal = position(rows, "showTotal", "rowTotalPosition", "1");
			colSub = position(cols, "showStat", "statPosition", "left");
			colTotal = position(cols, "showTotal", "colTotalPosition", "1");
		}
	}

	public JSONObject process(String command, Connection conn) throws Exception {
		return process(command, conn, null);
	}

	public JSONObject process(String command, Connection conn, Map<String, Object> map) throws Exception {
		String[] p = (command == null ? "" : command).split(";", -1);
		if ("metadata".equals(p[0])) {
			return new JSONObject().put("size", new JSONObject().put("xsize", leaves(true).size()).put("ysize", leaves(false).size()));
		} else if ("sele".equals(p[0]) || "sele_unlimited".equals(p[0])) {
			// 排序优先级为第6个";"之后的全部文本
			String[] s = command.split(";", 7);
			return select(s.length > 5 ? s[5] : "", s.length > 6 ? s[6] : "", conn, map, "sele_unlimited".equals(p[0]));
		} else if ("show".equals(p[0])) {
			String[] a = p[1].split(",");
			return show(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim()),
					Integer.parseInt(a[3].trim()));
		} else if ("statistics".equals(p[0])) {
			return statistics(p.length > 1 ? p[1] : "", p.length > 3 ? p[3] : "");
		} else if (Arrays.asList("expand", "collapse", "switch").contains(p[0]) && p.length > 2) {
			expandOrCollapse(p);
			return new JSONObject().put("STATE", 200);
		} else if ("".equals(p[0].trim())) {
			return new JSONObject();
		}
		throw new IllegalArgumentException("未知的多维分析命令：" + command);
	}

	/**
	 * 取数并分组汇总；返回 STATE 200，或 STATE 201 与 WARNING（0 运算出错，1 无记录，2 数据量过大）
	 */
	private JSONObject select(String order, String sortPriority, Connection conn, Map<String, Object> map,
			boolean unlimited) throws JSONException {
		measureInRows = !fast && "1".equals(order.trim());
		measureInCols = !fast && "2".equals(order.trim());
		records = null;
		accs = null;
		rowRoots = new ArrayList<Node>();
		colRoots = new ArrayList<Node>();
		rowLeaves = colLeaves = null;
		int warning;
		try {
			List<Object[]> recs = load(conn, map == null ? null : (HttpServletRequest) map.get("request"), unlimited);
			if (recs == null) {
				warning = 2;
			} else if (recs.isEmpty()) {
				warning = 1;
			} else {
				build(recs, sortPriority);
				return new JSONObject().put("STATE", 200);
			}
		} catch (Exception e) {
			e.printStackTrace();
			warning = 0;
		}
		return new JSONObject().put("STATE", 201).put("WARNING", warning);
	}

	/**
	 * 执行数据集的SQL（type=sql 时为 sql 元素，否则由 table/select 等拼出），绑定数据集参数，按过滤条件保留记录；
	 * 超出上限时返回null
	 */
	private List<Object[]> load(Connection conn, HttpServletRequest request, boolean unlimited) throws Exception {
		org.jdom.Document doc = XMLTools.string2Doc(datasetXml);
		org.jdom.Element ds = doc.getRootElement();
		// 宏同字段过滤取值（FieldFilterData）：先取 <数据源>.<数据集>.json 中带条件的宏的默认值，再取数据集运算环境中的宏
		String sql = DataSetTools.getSql(ds);
		File json = IOManagerUtils.getFile(NGRPathUtils.getDataSetXMLFilePath() + ds.getAttributeValue("datasource") + "."
				+ ds.getAttributeValue("name") + ".json");
		JSONArray conds = json.length() > 0 ? new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8")).optJSONArray("macros") : null;
		for (int i = 0; conds != null && i < conds.length(); i++) {
			sql = sql.replace("${" + conds.getJSONObject(i).getString("macro") + "}", conds.getJSONObject(i).getString("macrodfValue"));
		}
		Context ctx = DataSetConfigContextManager.getContext(doc, request);
		for (Map.Entry<String, String> m : ctx.getMacroMap(true).entrySet()) {
			sql = sql.replace("${" + m.getKey() + "}", m.getValue());
		}
		// 参数值先取通用查询中的，没有时取运算环境中按参数类型求得的值
		Map<String, String> query = commonQuery();
		List<Object> params = new ArrayList<Object>();
		for (Param p : DataSetTools.getParams(ds)) {
			Object value = query.get(DataSetTools.getName(p));
			params.add(value == null || "".equals(value) ? ctx.getParamValue(DataSetTools.getName(p)) : value);
		}
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			int count = ps.getParameterMetaData().getParameterCount();
			for (int i = 0; i < params.size() && i < count; i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ResultSet rs = ps.executeQuery();
			int[] index = columnIndexes(rs.getMetaData());
			List<Fld> filters = all();
			List<Object[]> recs = new ArrayList<Object[]>();
			next: while (rs.next()) {
				Object[] rec = new Object[index.length];
				for (int i = 0; i < index.length; i++) {
					rec[i] = rs.getObject(index[i]);
				}
				for (Fld f : filters) {
					if (f.keep != null && !f.keep.contains(str(rec[f.col]))) {
						continue next;
					}
				}
				recs.add(rec);
				if (!unlimited && recs.size() > MAX_RECORDS) {
					return null;
				}
			}
			return recs;
		} finally {
			ps.close();
		}
	}

	/** 通用查询"参数"组中各参数（名称去掉开头的@）的值：先取 commonJson，再以 querys（Base64的JSON）中的值覆盖 */
	private Map<String, String> commonQuery() {
		Map<String, String> values = new HashMap<String, String>();
		for (int k = 0; k < 2; k++) {
			try {
				JSONArray groups = new JSONObject(k == 0 ? commonJson : Base64Util.Base64Decode(querys)).getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++) {
					if ("参数".equals(groups.getJSONObject(i).optString("name"))) {
						JSONArray filters = groups.getJSONObject(i).getJSONArray("filters");
						for (int j = 0; j < filters.length(); j++) {
							values.put(filters.getJSONObject(j).getString("name").replaceFirst("^@", ""), filters.getJSONObject(j).optString("editorArg"));
						}
					}
				}
			} catch (Exception e) {
				// 没有这份通用查询时参数取默认值
			}
		}
		return values;
	}

	private int[] columnIndexes(ResultSetMetaData md) throws SQLException {
		int[] index = new int[columns.size()];
		for (int i = 0; i < index.length; i++) {
			String name = columns.get(i);
			for (int j = 1; j <= md.getColumnCount() && index[i] == 0; j++) {
				String label = md.getColumnLabel(j);
				if (label.equalsIgnoreCase(name) || name.toUpperCase().endsWith("." + label.toUpperCase())) {
					index[i] = j;
				}
			}
			if (index[i] == 0) {
				throw new SQLException("字段[" + name + "]不在数据集中");
			}
		}
		return index;
	}

	/** 按排序优先级排列记录，汇总各行列前缀的组合，建行、列表头树 */
	private void build(List<Object[]> recs, String sortPriority) {
		final List<Fld> sorts = new ArrayList<Fld>();
		final List<Integer> dirs = new ArrayList<Integer>();
		sortDirs.clear();
		for (String item : sortPriority.split("[,;]")) {
			String[] nd = item.trim().split("[: ]+");
			Fld f = find(all(), nd[0]);
			if (f != null) {
				sorts.add(f);
				dirs.add(nd.length > 1 ? direction(nd[1]) : "desc".equals(f.order) ? -1 : 1);
				if (nd.length > 1) {
					sortDirs.put(f, direction(nd[1]));
				}
			}
		}
		for (Fld f : measures) {
			if (!sorts.contains(f) && ("asc".equals(f.order) || "desc".equals(f.order))) {
				sorts.add(f);
				dirs.add(direction(f.order));
			}
		}
		records = recs;
		Collections.sort(records, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				for (int i = 0; i < sorts.size(); i++) {
					int c = GridProcessor.compare(a[sorts.get(i).col], b[sorts.get(i).col]);
					if (c != 0) {
						return c * dirs.get(i);
					}
				}
				return 0;
			}
		});
		accs = new HashMap<String, Acc[]>();
		for (Object[] rec : records) {
			List<String> cks = prefixes(rec, colDims);
			for (String rk : prefixes(rec, rowDims)) {
				for (String ck : cks) {
					Acc[] acc = accs.get(rk + CROSS + ck);
					if (acc == null) {
						acc = new Acc[measures.size()];
						for (int m = 0; m < acc.length; m++) {
							acc[m] = new Acc(measures.get(m).stat);
						}
						accs.put(rk + CROSS + ck, acc);
					}
					for (int m = 0; m < acc.length; m++) {
						acc[m].add(rec[measures.get(m).col]);
					}
				}
			}
		}
		rowRoots = axis(rowDims, indexes(), measureInRows, rowSub, rowTotal);
		colRoots = fast ? measureNodes("", 0) : axis(colDims, indexes(), measureInCols, colSub, colTotal);
	}

	/** 一条记录在各层的前缀键："" 为总计，其后逐层加上该层的值 */
	private List<String> prefixes(Object[] rec, List<Fld> dims) {
		List<String> keys = new ArrayList<String>();
		String key = "";
		keys.add(key);
		for (Fld f : dims) {
			key = key + SEP + disp(rec[f.col], f);
			keys.add(key);
		}
		return keys;
	}

	/** 一个轴（行或列）的表头树 */
	private List<Node> axis(List<Fld> dims, List<Integer> recs, boolean withMeasures, int sub, int total) {
		List<Node> roots = new ArrayList<Node>();
		if (dims.isEmpty() && fast) {
			for (Integer i : recs) {
				roots.add(new Node("", "", 0, -1, i));
			}
		} else if (dims.isEmpty()) {
			if (withMeasures) {
				return measureNodes("", 0);
			}
			roots.add(new Node(" 总计", "", 0, -1, -1));
		} else {
			roots = level(dims, 0, recs, "", withMeasures, sub);
			if (total > 0) {
				Node t = new Node(" 总计", "", 0, -1, -1);
				t.kids = fill(dims, 1, "", withMeasures);
				roots.add(total == 1 ? 0 : roots.size(), t);
			}
		}
		return roots;
	}

	private List<Node> level(List<Fld> dims, int k, List<Integer> recs, String prefix, boolean withMeasures, int sub) {
		List<Node> list = new ArrayList<Node>();
		boolean inner = k == dims.size() - 1;
		Fld f = dims.get(k);
		for (Map.Entry<String, List<Integer>> g : group(recs, f).entrySet()) {
			Node n = new Node(g.getKey(), prefix + SEP + g.getKey(), k, -1, -1);
			if (!inner) {
				n.kids = level(dims, k + 1, g.getValue(), n.key, withMeasures, sub);
			} else if (fast && showDetail) {
				for (Integer i : g.getValue()) {
					n.kids.add(new Node("", n.key, k + 1, -1, i));
				}
			} else if (withMeasures) {
				n.kids = measureNodes(n.key, k + 1);
			}
			if (!inner || fast && showDetail) {
				n.folded = fill(dims, k + 1, n.key, withMeasures);
				n.collapsed = expanded.containsKey(f.id) && !expanded.get(f.id).contains(n.value);
			}
			if (sub > 0 && n.folded != null) {
				Node s = new Node(n.value + " 合计", n.key, k, -1, -1);
				s.kids = fill(dims, k + 1, n.key, withMeasures);
				list.add(sub == 1 ? s : n);
				list.add(sub == 1 ? n : s);
			} else {
				list.add(n);
			}
		}
		return list;
	}

	/** 小计、总计和折叠后的行在其右侧各层的空白单元格，最后接度量层 */
	private List<Node> fill(List<Fld> dims, int k, String key, boolean withMeasures) {
		if (k >= dims.size()) {
			return withMeasures ? measureNodes(key, k) : new ArrayList<Node>();
		}
		Node n = new Node("", key, k, -1, -1);
		n.kids = fill(dims, k + 1, key, withMeasures);
		return new ArrayList<Node>(Collections.singletonList(n));
	}

	private List<Node> measureNodes(String key, int k) {
		List<Node> list = new ArrayList<Node>();
		for (int m = 0; m < measures.size(); m++) {
			list.add(new Node(measures.get(m).title, key, k, m, -1));
		}
		return list;
	}

	/** 按字段的显示值分组；方向取排序优先级中写明的，否则 order 为 desc 时降序，no 时按出现顺序，其他升序 */
	private Map<String, List<Integer>> group(List<Integer> recs, Fld f) {
		Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		final Map<String, Object> raw = new HashMap<String, Object>();
		for (Integer i : recs) {
			Object v = records.get(i)[f.col];
			String k = disp(v, f);
			if (!groups.containsKey(k)) {
				groups.put(k, new ArrayList<Integer>());
				raw.put(k, v);
			}
			groups.get(k).add(i);
		}
		final int dir = sortDirs.containsKey(f) ? sortDirs.get(f) : direction(f.order);
		if (dir == 0) {
			return groups;
		}
		List<String> keys = new ArrayList<String>(groups.keySet());
		Collections.sort(keys, new Comparator<String>() {
			public int compare(String a, String b) {
				return dir * GridProcessor.compare(raw.get(a), raw.get(b));
			}
		});
		Map<String, List<Integer>> sorted = new LinkedHashMap<String, List<Integer>>();
		for (String k : keys) {
			sorted.put(k, groups.get(k));
		}
		return sorted;
	}

	/** 行（列）的叶子，需要时先重算两轴的布局 */
	private List<Node> leaves(boolean rows) {
		if (rowLeaves == null) {
			rowLeaves = layout(rowRoots, new ArrayList<Node>());
			colLeaves = layout(colRoots, new ArrayList<Node>());
		}
		return rows ? rowLeaves : colLeaves;
	}

	/** 计算各节点覆盖的叶子（表格的行或列）区间，返回叶子列表 */
	private List<Node> layout(List<Node> nodes, List<Node> leaves) {
		for (Node n : nodes) {
			n.start = leaves.size();
			if (n.visible().isEmpty()) {
				leaves.add(n);
			} else {
				layout(n.visible(), leaves);
			}
			n.count = leaves.size() - n.start;
		}
		return leaves;
	}

	/** 表头层数 */
	private int levels(boolean rows) {
		if (fast) {
			return rows ? rowDims.size() : 1;
		}
		return Math.max(1, rows ? rowDims.size() + (measureInRows ? 1 : 0) : colDims.size() + (measureInCols ? 1 : 0));
	}

	/**
	 * 自第x行、第y列起 rows 行 cols 列（不大于0时到末尾）的表头和数据；度量在行（列）时行（列）数补足为度量个数的倍数
	 */
	private JSONObject show(int x, int y, int rows, int cols) throws JSONException {
		List<Node> rowLeaves = leaves(true), colLeaves = leaves(false);
		int t = measures.size();
		rows = span(rows, x, rowLeaves.size(), measureInRows);
		cols = span(cols, y, colLeaves.size(), measureInCols);
		lastX = x;
		lastY = y;
		JSONObject jo = new JSONObject();
		jo.put("rowheader", header(rowRoots, true, x, rows, levels(false)));
		jo.put("colheader", header(colRoots, false, y, cols, levels(true)));
		JSONArray data = new JSONArray();
		for (int m = 0; m < (fast ? 1 : t); m++) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					if (!(measureInRows && i % t != m || measureInCols && j % t != m)) {
						sb.append(csv(value(rowLeaves.get(x + i), colLeaves.get(y + j), m))).append(',');
					}
				}
			}
			data.put(new JSONObject().put("Values", sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1)));
		}
		jo.put("data", data);
		return jo;
	}

	/** show 自第 from 个起的行（列）数：n 不大于0时到末尾，度量在该轴时补足为度量个数的倍数，不超出 size 个叶子 */
	private int span(int n, int from, int size, boolean withMeasures) {
		int t = measures.size();
		n = n <= 0 ? size : withMeasures && t > 1 ? (n + t - 1) / t * t : n;
		return Math.max(0, Math.min(n, size - from));
	}

	/**
	 * 表头在 [p, p+n) 内的部分：[{Name, Values:[{rowIndex, colIndex, rowSpan, colSpan, Value, showBtn, children}]}]，
	 * 位置从1起并包含另一轴表头所占的行（列）
	 */
	private JSONArray header(List<Node> nodes, boolean rows, int p, int n, int other) throws JSONException {
		JSONArray values = new JSONArray();
		int level = 0;
		for (Node nd : nodes) {
			int s = Math.max(nd.start, p), e = Math.min(nd.start + nd.count, p + n);
			if (s < e && nd.record < 0) {
				level = nd.level;
				JSONObject cell = new JSONObject();
				cell.put(rows ? "rowIndex" : "colIndex", other + 1 + s - p);
				cell.put(rows ? "colIndex" : "rowIndex", nd.level + 1);
				cell.put(rows ? "rowSpan" : "colSpan", e - s);
				cell.put(rows ? "colSpan" : "rowSpan", 1);
				cell.put("Value", nd.value);
				cell.put("showBtn", nd.folded != null);
				cell.put("children", header(nd.visible(), rows, p, n, other));
				values.put(cell);
			}
		}
		JSONArray result = new JSONArray();
		if (values.length() > 0) {
			List<Fld> dims = rows ? rowDims : colDims;
			String name = level < dims.size() ? dims.get(level).id : (fast && !rows) || (rows ? measureInRows : measureInCols) ? MEASURES : "";
			result.put(new JSONObject().put("Name", name).put("Values", values));
		}
		return result;
	}

	/** 一个数据格：明细行取原值，否则取行、列前缀组合的汇总；度量由度量层节点或系列号决定 */
	private String value(Node row, Node col, int series) {
		int m = row.measure >= 0 ? row.measure : col.measure >= 0 ? col.measure : series;
		Fld f = measures.get(m);
		if (row.record >= 0) {
			return str(records.get(row.record)[f.col]);
		}
		Acc[] acc = accs.get(row.key + CROSS + col.key);
		return acc == null || fast && !aggregated(f) ? "" : acc[m].result();
	}

	/** 图表数据：分类为第一个维（快速报表无分组时为第一个选择字段），系列为指定的维或各统计项 */
	private JSONObject statistics(String seryColumn, String statColumn) throws JSONException {
		List<Fld> dims = new ArrayList<Fld>(rowDims);
		dims.addAll(colDims);
		List<Fld> stats = new ArrayList<Fld>(measures);
		if (dims.isEmpty() && !stats.isEmpty()) {
			dims.add(stats.remove(0));
		}
		List<Fld> chosen = new ArrayList<Fld>();
		for (String s : statColumn.split(",")) {
			Fld f = find(stats, s.trim());
			if (f != null) {
				chosen.add(f);
			}
		}
		if (chosen.isEmpty()) {
			chosen = stats;
		}
		JSONObject jo = new JSONObject();
		List<Integer> all = indexes();
		Fld cat = dims.isEmpty() ? null : dims.get(0);
		List<Fld> seryDims = dims.subList(Math.min(1, dims.size()), dims.size());
		Fld sery = find(seryDims, seryColumn);
		Map<String, List<Integer>> cats = cat == null ? new LinkedHashMap<String, List<Integer>>() : group(all, cat);
		StringBuilder rows = new StringBuilder();
		if (sery != null && !chosen.isEmpty()) {
			for (Map.Entry<String, List<Integer>> s : group(all, sery).entrySet()) {
				rows.append(rows.length() == 0 ? "" : ";").append(s.getKey());
				Set<Integer> in = new HashSet<Integer>(s.getValue());
				for (List<Integer> c : cats.values()) {
					List<Integer> both = new ArrayList<Integer>(c);
					both.retainAll(in);
					rows.append(',').append(total(both, chosen.get(0)));
				}
			}
		} else {
			for (Fld st : chosen) {
				rows.append(rows.length() == 0 ? "" : ";").append(st.title);
				for (List<Integer> c : cats.values()) {
					rows.append(',').append(total(c, st));
				}
			}
		}
		jo.put("categoryFieldName", cat == null ? "" : cat.id);
		jo.put("cateFieldnamesAndTypes", namesAndTypes(dims));
		jo.put("categoryJSON", new JSONObject().put("category", String.join(",", cats.keySet())));
		StringBuilder seryNames = new StringBuilder();
		for (int i = 0; i < seryDims.size(); i++) {
			seryNames.append(i == 0 ? "" : ",").append(seryDims.get(i).id);
		}
		jo.put("seryFieldNames", seryNames.toString());
		jo.put("seryFieldNamesAndTypes", namesAndTypes(seryDims));
		jo.put("seryJSON", new JSONObject().put("sery", rows.toString()));
		List<String> names = new ArrayList<String>(), titles = new ArrayList<String>();
		for (Fld f : chosen) {
			names.add(f.name);
			titles.add(f.title);
		}
		jo.put("statFields", String.join(",", names));
		jo.put("statAlias", String.join(",", titles));
		jo.put("seryAlias", sery == null ? String.join(",", titles) : sery.id);
		return jo;
	}

	private String total(List<Integer> recs, Fld f) {
		Acc acc = new Acc(f.stat);
		for (Integer i : recs) {
			acc.add(records.get(i)[f.col]);
		}
		String v = acc.result();
		return "".equals(v) ? "0" : v;
	}

	/**
	 * 展开、折叠或切换：row|col 后为表头单元格在最近一次 show 结果中的 rowIndex,colIndex，
	 * 或 all[;层号]（层号从1起，即行表头的 colIndex、列表头的 rowIndex；省略时为全部层）
	 */
	private void expandOrCollapse(String[] p) {
		boolean rows = "row".equals(p[1]);
		leaves(rows);
		List<Node> targets = new ArrayList<Node>();
		if ("all".equals(p[2])) {
			collect(rows ? rowRoots : colRoots, p.length > 3 && p[3].length() > 0 ? Integer.parseInt(p[3].trim()) - 1 : -1, targets);
		} else {
			String[] rc = p[2].split(",");
			int r = Integer.parseInt(rc[0].trim()), c = Integer.parseInt(rc[1].trim());
			Node n = find(rows ? rowRoots : colRoots, (rows ? c : r) - 1, rows ? lastX + r - 1 - levels(false) : lastY + c - 1 - levels(true));
			if (n != null) {
				targets.add(n);
			}
		}
		for (Node n : targets) {
			if (n.folded != null) {
				n.collapsed = "collapse".equals(p[0]) || "switch".equals(p[0]) && !n.collapsed;
			}
		}
		rowLeaves = colLeaves = null;
	}

	private void collect(List<Node> nodes, int level, List<Node> out) {
		for (Node n : nodes) {
			if (n.folded != null && (level < 0 || n.level == level)) {
				out.add(n);
			}
			collect(n.kids, level, out);
		}
	}

	private Node find(List<Node> nodes, int level, int pos) {
		for (Node n : nodes) {
			if (n.start <= pos && pos < n.start + n.count) {
				return n.level == level ? n : find(n.visible(), level, pos);
			}
		}
		return null;
	}

	/** 全部记录的序号 */
	private List<Integer> indexes() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; records != null && i < records.size(); i++) {
			list.add(i);
		}
		return list;
	}

	private List<Fld> all() {
		List<Fld> list = new ArrayList<Fld>(rowDims);
		list.addAll(colDims);
		list.addAll(measures);
		return list;
	}

	/** 按标识、字段名或标题找字段 */
	private static Fld find(List<Fld> fields, String name) {
		for (Fld f : fields) {
			if (name != null && name.length() > 0 && (name.equals(f.id) || name.equals(f.name) || name.equals(f.title))) {
				return f;
			}
		}
		return null;
	}

	private static String namesAndTypes(List<Fld> fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(fields.get(i).id + ":" + fields.get(i).type);
		}
		return sb.toString();
	}

	private boolean aggregated(Fld f) {
		return f.stat != null && f.stat.length() > 0 && !"no".equals(f.stat);
	}

	private static int direction(String order) {
		return "desc".equals(order) ? -1 : "no".equals(order) ? 0 : 1;
	}

	private void addFields(Element parent, List<Fld> list) {
		for (Element e : children(parent, null)) {
			if ("field".equals(e.getName())) {
				list.add(fld(e, false, e.attributeValue("dataFilter")));
			} else if ("folder".equals(e.getName())) {
				addFields(e, list);
			}
		}
	}

	/** 字段：快速报表为 name/title/dataType，交叉表为 fieldValue（列名）/field（别名）/dataTypeNum，交叉表的维以别名标识 */
	private Fld fld(Element e, boolean dim, String filter) {
		Fld f = new Fld();
		f.name = e.attributeValue(fast ? "name" : "fieldValue", "");
		f.title = e.attributeValue(fast ? "title" : "field", "");
		if (f.title.length() == 0) {
			f.title = f.name;
		}
		f.id = fast || !dim ? f.name : f.title;
		f.order = e.attributeValue("order", "");
		f.stat = e.attributeValue("statExp", "");
		f.nullValue = e.attributeValue("nullValue", "");
		f.type = e.attributeValue(fast ? "dataType" : "dataTypeNum", "");
		if (filter != null && filter.length() > 0 && !"ALLDATA".equals(filter)) {
			f.keep = new HashSet<String>(Arrays.asList(filter.split(",", -1)));
		}
		if (!columns.contains(f.name)) {
			columns.add(f.name);
		}
		f.col = columns.indexOf(f.name);
		return f;
	}

	private static int position(Element dims, String show, String attr, String first) {
		if (dims == null || !"yes".equals(dims.attributeValue(show))) {
			return 0;
		}
		return first.equals(dims.attributeValue(attr)) ? 1 : 2;
	}

	/** dim@field -> 文本 */
	private static Map<String, String> dimTexts(Element parent) {
		Map<String, String> map = new HashMap<String, String>();
		for (Element dim : children(parent, "dim")) {
			map.put(dim.attributeValue("field"), dim.getTextTrim());
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return parent == null ? new ArrayList<Element>() : name == null ? parent.elements() : parent.elements(name);
	}

	private static String disp(Object v, Fld f) {
		return v == null ? f.nullValue : str(v);
	}

	/** 值的文本：数值不用科学计数法，整数值的浮点数不带小数 */
	static String str(Object v) {
		if (v == null) {
			return "";
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		} else if ((v instanceof Double || v instanceof Float) && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())
				&& !Double.isInfinite(((Number) v).doubleValue())) {
			return String.valueOf(((Number) v).longValue());
		}
		return v.toString();
	}

	private static String csv(String v) {
		return v.indexOf(',') < 0 && v.indexOf('"') < 0 ? v : "\"" + v.replace("\"", "\"\"") + "\"";
	}

	private static BigDecimal number(Object v) {
		try {
			return v instanceof Number ? new BigDecimal(v.toString()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		BigDecimal x = number(a), y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : str(a).compareTo(str(b));
	}

	/** 字段 */
	static class Fld implements Serializable {
		private static final long serialVersionUID = 1L;
		String id, name, title, order, stat, nullValue, type;
		/** 保留的值，null 为全部 */
		Set<String> keep;
		int col;
	}

	/** 表头节点，start/count 为它覆盖的叶子区间 */
	static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		/** record：明细行的记录序号，其他节点为 -1 */
		final int level, measure, record;
		final String value, key;
		List<Node> kids = new ArrayList<Node>();
		/** 折叠后显示的下级（右侧空白与度量层）；null 表示不可折叠 */
		List<Node> folded;
		boolean collapsed;
		int start, count;

		Node(String value, String key, int level, int measure, int record) {
			this.value = value;
			this.key = key;
			this.level = level;
			this.measure = measure;
			this.record = record;
		}

		List<Node> visible() {
			return collapsed && folded != null ? folded : kids;
		}
	}

	/** 一个统计项的汇总：sum、count、dcount、avg、max、min（统计表达式中含这些词，其他按 sum） */
	static class Acc implements Serializable {
		private static final long serialVersionUID = 1L;
		/** 小写的统计表达式 */
		final String fn;
		BigDecimal sum;
		long count, numbers;
		Object max, min;
		Set<String> distinct;

		Acc(String stat) {
			fn = stat == null ? "" : stat.toLowerCase();
			distinct = fn.contains("dcount") ? new HashSet<String>() : null;
		}

		void add(Object v) {
			if (v == null) {
				return;
			}
			count++;
			if (distinct != null) {
				distinct.add(str(v));
			}
			BigDecimal b = number(v);
			if (b != null) {
				sum = sum == null ? b : sum.add(b);
				numbers++;
			}
			max = max == null || compare(v, max) > 0 ? v : max;
			min = min == null || compare(v, min) < 0 ? v : min;
		}

		String result() {
			if (fn.contains("dcount")) {
				return String.valueOf(distinct.size());
			} else if (fn.contains("count")) {
				return String.valueOf(count);
			} else if (fn.contains("max")) {
				return str(max);
			} else if (fn.contains("min")) {
				return str(min);
			} else if (fn.contains("avg")) {
				return numbers == 0 ? "" : sum.divide(BigDecimal.valueOf(numbers), MathContext.DECIMAL64).stripTrailingZeros().toPlainString();
			}
			return sum == null ? "" : sum.toPlainString();
		}
	}
}
