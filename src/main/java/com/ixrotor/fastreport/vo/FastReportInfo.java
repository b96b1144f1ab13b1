package com.ixrotor.fastreport.vo;

import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.flexdesigner.vo.Param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;

/**
 * Whole quick-report definition. Collections start out empty, not null, but setters accept null.
 * Serialization needs every non-transient field to be serializable, which includes DataSetConfig,
 * Param and the jdom Document.
 */
public class FastReportInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as null, unlike most String fields here, which start as the empty string.
	 */
	private String title = null;//报表标题

	/**
	 * Starts as null like title, so check it before use.
	 */
	private String foot = null;//报表表尾

	/**
	 * Only 0, 1 and 2 carry a meaning per this comment; the setter does not range-check the value.
	 */
	private int groupStyle = 0;//显示群组(0),分页显示(1),从左向右分页显示(2)
	
	private String style = "";//报表皮肤
	
	private float rowHeight = 32;//行高
	
	private float colWidth = 99;//设置全局列宽
	
	private String colWidthArrayString = "";//设置分列列宽
	
	/**
	 * Decides how rowHeight is read: with "px" the value 32 means 32 pixels, and with "%" it is
	 * read as a percentage.
	 */
	private String rowHeightUnit = "px";//行高编辑选择器该值在px和%之间切换
	
	private String querys = "";//查询条件设置，由于条件信息比较复杂，这里存放整个树结构信息，为设置查询框服务
	
	private String mainDatasetName = "";//主数据集

	private String mainDataSourceName = "";//数据源名称
	
	/**
	 * Keyed by data set name; a second put under the same name replaces the earlier config.
	 */
	private Map<String,DataSetConfig> dataSets = new HashMap<String,DataSetConfig>();//所有数据集

	private int statPosition = 2;//统计位置

	private FastReportPageInfo pageConfig = new FastReportPageInfo();//页面属性

	private Map<String,String> fieldTitleEntry = new HashMap<String,String>();//所有可选字段–字段标题映射

	private Map<String,String> fieldDataTypeEntry = new HashMap<String,String>();//所有可选字段–字段数据类型映射
	
	private Map<String,String> fieldDispValueEntry = new HashMap<String,String>();//所有可选字段–字段显示值映射
	
	/**
	 * Each entry is a bare String array whose slot layout is not fixed by this class.
	 */
	private List<String[]> targetFields = new ArrayList<String[]>();//目标字段列表
	
	private List<FastReportField> selectFields = new ArrayList<FastReportField>();//所有可选字段列表
	
	private List<FastReportField> groupFields = new ArrayList<FastReportField>();//群组字段列表
	
	private String showDetail = "yes";//是否显示明细
	
	private String recordPosition = "no";//是否显示记录行号
	
	private String isPrintRecord = "no";//是否打印记录
	
	private String noDataFilterSql = "";//是否屏蔽无数据,无数据时的替换SQL	
	
	private List<Param> params = new ArrayList<Param>();//参数
	
	private Map<String,String> macroMap = new HashMap<String,String>();
	
	/**
	 * Null until set; a Serializable wrapper does not by itself make this field serializable.
	 */
	private Document fastDoc = null;
	
	private String datasetType = "";  //用于和末级报表一起创建新末级报表
	
	//******只读  在创建报表时，判断能不能用； 在末级报表创建的第二个快速报表时判断能不能和汇总报表关联和末级报表合并
	private String canPick = "1"; //能不能抽取列
	
	private String canFilter = "1"; //能不能加过滤条件
	
	private String canAggregate = "1";//能不能按条件对报表进行汇总
	
	private String dbType = "0";//数据库类型
	
	/**
	 * Holds the name before datasets adds a prefix, so keep it separate from the prefixed name.
	 */
	private String realDataset = "";//末级报表数据集名称原始的 ，datasets取出数据集后，会添加前缀，用两个变量来保存
	
	private String dauc = "";
	
	//将属性排序保存，使用英文逗号分隔
	private String sortPriorityStr = "";
	public FastReportInfo(){
	}
	
	/**
	 * @return the macroMap
	 */
	public Map<String, String> getMacroMap() {
		return macroMap;
	}

	/**
	 * @param macroMap the macroMap to set
	 */
	public void setMacroMap(Map<String, String> macroMap) {
		// Stores the reference as is, with no copy; the caller and this object share the map.
		this.macroMap = macroMap;
	}

	/**
	 * @return the params
	 */
	public List<Param> getParams() {
		return params;
	}

	/**
	 * @param params the params to set
	 */
	public void setParams(List<Param> params) {
		this.params = params;
	}

	/**
	 * @return the serialVersionUID
	 */
	public static long getSerialVersionUID() {
		// A static accessor, so bean tools do not treat it as a property.
		return serialVersionUID;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the foot
	 */
	public String getFoot() {
		return foot;
	}

	/**
	 * @param foot the foot to set
	 */
	public void setFoot(String foot) {
		this.foot = foot;
	}

	/**
	 * @return the style
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * @param style the style to set
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * @return the mainDatasetName
	 */
	public String getMainDatasetName() {
		return mainDatasetName;
	}

	/**
	 * @param mainDatasetName the mainDatasetName to set
	 */
	public void setMainDatasetName(String mainDatasetName) {
		this.mainDatasetName = mainDatasetName;
	}

	/**
	 * @return the dataSets
	 */
	public Map<String, DataSetConfig> getDataSets() {
		// Returns the live map, so changes made through it alter this report.
		return dataSets;
	}

	/**
	 * @param dataSets the dataSets to set
	 */
	public void setDataSets(Map<String, DataSetConfig> dataSets) {
		this.dataSets = dataSets;
	}

	/**
	 * @return the statPosition
	 */
	public int getStatPosition() {
		return statPosition;
	}

	/**
	 * @param statPosition the statPosition to set
	 */
	public void setStatPosition(int statPosition) {
		this.statPosition = statPosition;
	}

	/**
	 * @return the pageConfig
	 */
	public FastReportPageInfo getPageConfig() {
		return pageConfig;
	}

	/**
	 * @param pageConfig the pageConfig to set
	 */
	public void setPageConfig(FastReportPageInfo pageConfig) {
		this.pageConfig = pageConfig;
	}

	/**
	 * @return the fieldTitleEntry
	 */
	public Map<String, String> getFieldTitleEntry() {
		return fieldTitleEntry;
	}

	/**
	 * @param fieldTitleEntry the fieldTitleEntry to set
	 */
	public void setFieldTitleEntry(Map<String, String> fieldTitleEntry) {
		this.fieldTitleEntry = fieldTitleEntry;
	}

	/**
	 * @return the selectFields
	 */
	public List<FastReportField> getSelectFields() {
		return selectFields;
	}

	/**
	 * @param selectFields the selectFields to set
	 */
	public void setSelectFields(List<FastReportField> selectFields) {
		this.selectFields = selectFields;
	}

	/**
	 * @return the groupFields
	 */
	public List<FastReportField> getGroupFields() {
		return groupFields;
	}

	/**
	 * @param groupFields the groupFields to set
	 */
	public void setGroupFields(List<FastReportField> groupFields) {
		this.groupFields = groupFields;
	}

	/**
	 * @return the showDetail
	 */
	public String getShowDetail() {
		return showDetail;
	}

	/**
	 * @param showDetail the showDetail to set
	 */
	public void setShowDetail(String showDetail) {
		this.showDetail = showDetail;
	}
	/**
	 * @return the querys
	 */
	public String getQuerys() {
		return querys;
	}

	/**
	 * @param querys the querys to set
	 */
	public void setQuerys(String querys) {
		this.querys = querys;
	}

	/**
	 * @return the recordPosition
	 */
	public String getRecordPosition() {
		return recordPosition;
	}

	/**
	 * @param recordPosition the recordPosition to set
	 */
	public void setRecordPosition(String recordPosition) {
		this.recordPosition = recordPosition;
	}

	/**
	 * @return the isPrintRecord
	 */
	public String getIsPrintRecord() {
		return isPrintRecord;
	}

	/**
	 * @param isPrintRecord the isPrintRecord to set
	 */
	public void setIsPrintRecord(String isPrintRecord) {
		this.isPrintRecord = isPrintRecord;
	}

	/**
	 * @return the rowHeight
	 */
	public float getRowHeight() {
		return rowHeight;
	}

	/**
	 * @param rowHeight the rowHeight to set
	 */
	public void setRowHeight(float rowHeight) {
		this.rowHeight = rowHeight;
	}

	/**
	 * @return the rowHeightUnit
	 */
	public String getRowHeightUnit() {
		return rowHeightUnit;
	}

	/**
	 * @param rowHeightUnit the rowHeightUnit to set
	 */
	public void setRowHeightUnit(String rowHeightUnit) {
		this.rowHeightUnit = rowHeightUnit;
	}

	/**
	 * @return the noDataFilterSql
	 */
	public String getNoDataFilterSql() {
		return noDataFilterSql;
	}

	/**
	 * @param noDataFilterSql the noDataFilterSql to set
	 */
	public void setNoDataFilterSql(String noDataFilterSql) {
		this.noDataFilterSql = noDataFilterSql;
	}

	/**
	 * @return the groupStyle
	 */
	public int getGroupStyle() {
		return groupStyle;
	}

	/**
	 * @param groupStyle the groupStyle to set
	 */
	public void setGroupStyle(int groupStyle) {
		this.groupStyle = groupStyle;
	}

	
	/**
	 * @return the targetFields
	 */
	public List<String[]> getTargetFields() {
		return targetFields;
	}

	/**
	 * @param targetFields the targetFields to set
	 */
	public void setTargetFields(List<String[]> targetFields) {
		this.targetFields = targetFields;
	}

	/**
	 * @return the fieldDataTypeEntry
	 */
	public Map<String, String> getFieldDataTypeEntry() {
		return fieldDataTypeEntry;
	}

	/**
	 * @param fieldDataTypeEntry the fieldDataTypeEntry to set
	 */
	public void setFieldDataTypeEntry(Map<String, String> fieldDataTypeEntry) {
		this.fieldDataTypeEntry = fieldDataTypeEntry;
	}

	public String getMainDataSourceName() {
		return mainDataSourceName;
	}

	public void setMainDataSourceName(String mainDataSourceName) {
		this.mainDataSourceName = mainDataSourceName;
	}

	/**
	 * @return the fastDoc
	 */
	public Document getFastDoc() {
		return fastDoc;
	}

	/**
	 * @param fastDoc the fastDoc to set
	 */
	public void setFastDoc(Document fastDoc) {
		this.fastDoc = fastDoc;
	}

	/**
	 * @return the colWidth
	 */
	public float getColWidth() {
		return colWidth;
	}

	/**
	 * @param colWidth the colWidth to set
	 */
	public void setColWidth(float colWidth) {
		this.colWidth = colWidth;
	}
	public String getDatasetType() {
		return datasetType;
	}

	public void setDatasetType(String datasetType) {
		this.datasetType = datasetType;
	}

	public String getCanPick() {
		return canPick;
	}

	public void setCanPick(String canPick) {
		this.canPick = canPick;
	}

	public String getCanFilter() {
		return canFilter;
	}

	public void setCanFilter(String canFilter) {
		this.canFilter = canFilter;
	}

	public String getCanAggregate() {
		return canAggregate;
	}

	public void setCanAggregate(String canAggregate) {
		this.canAggregate = canAggregate;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getRealDataset() {
		return realDataset;
	}

	public void setRealDataset(String realDataset) {
		this.realDataset = realDataset;
	}

	public String getColWidthArrayString() {
		return colWidthArrayString;
	}

	public void setColWidthArrayString(String colWidthArrayString) {
		this.colWidthArrayString = colWidthArrayString;
	}

	public String getDauc() {
		return dauc;
	}

	public void setDauc(String dauc) {
		this.dauc = dauc;
	}

	public String getSortPriorityStr() {
		return sortPriorityStr;
	}

	public void setSortPriorityStr(String sortPriorityStr) {
		this.sortPriorityStr = sortPriorityStr;
	}

	public Map<String, String> getFieldDispValueEntry() {
		return fieldDispValueEntry;
	}

	public void setFieldDispValueEntry(Map<String, String> fieldDispValueEntry) {
		this.fieldDispValueEntry = fieldDispValueEntry;
	}
	
}
