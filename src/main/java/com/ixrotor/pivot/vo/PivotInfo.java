/*
 * Holds the configuration of one cross table as a serializable value object: titles, the lists of
 * statistic, row and column dimension fields, where the statistic fields sit, row and column
 * summary settings, filters, column expansion, datasets and parameters, the parsed XML document,
 * cell sizes, unit, print and margin settings, dataset permissions, and identifiers for caching,
 * the table and the user. Collections, the Document and the StatDimInfo objects are held by
 * reference. Getters return the stored objects and setters replace them, so a caller that changes
 * a returned map or list changes this object too.
 */
package com.ixrotor.pivot.vo;

import com.ixrotor.flexdesigner.vo.Param;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;

/**
 * Serialization covers every non-static, non-transient field, including the jdom Document, the
 * maps and the lists, so writing an instance succeeds only if the objects they hold can be
 * serialized as well.
 */
public class PivotInfo implements Serializable{
	
	/**
	 * 用来保存交叉表数据信息的序列化类
	 */
	private static final long serialVersionUID = 1L;
	
	

	private String title = null;
	private String buttomTitle = null;
	/**
	 * These three lists are raw, so the compiler checks no element type, and they start as null,
	 * so code must set them before iterating.
	 */
	private List statFields = null;
	private List rowDimFields = null;
	private List colDimFields = null;
	private boolean existDataField = false;
	/**
	 * The setter stores any string; nothing here checks that it is "col" or "row".
	 */
	private String dataFieldPosition = "col";//统计字段 在第一行("col")或第一列("row")
	
	//行维的汇总
	private StatDimInfo rowStatdimInfo = null;
	
	//列维的汇总
	private StatDimInfo colStatdimInfo = null;
	
	//筛选条件
	private Map filtrate = null;
	
	//设置列维扩展到哪一列的信息
	private Map expand = null;
	
	private String style = "";
	
	private Map dataSets = null;  //保存dataset的名字和myDate中dataset名字之间的关系
	private List<Param> pivotParams = null;//交叉表的参数
	private String oldSql = "";
	private String commQueryConfig ="";
	/**
	 * Unlike the other maps, this one starts as an empty HashMap, so entries can be added without
	 * a null check unless setMacroMap stores null.
	 */
	private Map<String, String> macroMap = new HashMap<String, String>();
	//用来保存xml的document
	private Document pivotDoc = null;
	
	//格子高度
	private float rowHeight = 32;
	//格子宽度
	private float colWidth = 99;
	
	//数据单位
	private int unit = 0;
	
	//字段的别名
	private Map<String,String> fieldTitleEntry = null;
	
	private Map<String,String> fieldDataTypeEntry = null;
	
	/**
	 * Starts as an empty list, so getTargetFields does not return null unless null is set; the
	 * length of each String array is not fixed by this class.
	 */
	private List<String[]> targetFields = new ArrayList<String[]>();
	
	private String noDataFilterSql = "";//无数据时的过滤条件

	private String mainDatasetName = "";
	
	//保存在缓存中的唯一名字
	private String cacheID = "";
	private String pivotID = "";
	private String userID = "";

	private String mainDataSourceName = "";
	private int printStyle = 2;//打印样式:逐页打印
	private int printRowNum = 20;//打印行数
	private short printPaper = 9;//打印纸张
	/**
	 * Both paper dimensions are boxed Numbers that stay null until set, so calling intValue() or
	 * similar on them throws NullPointerException when they were never set.
	 */
	private Number printPaperWidth = null;//纸张宽度
	private Number printPaperHeight = null;//纸张高度
	private int printOrientation = 0;//纸张方向
	
	private byte zoomModel = 1;//缩放模式
	//打印时边距信息
	private float pt = 25;//打印上边距信息 
	private float pb = 25;//打印底边距信息 
	private float pl = 25;//打印左边距信息 
	private float pr = 25;//打印右边距信息
	

	//数据集类型
	private String datasetType = "";
	//数据集权限(canPick,canFilter,canAggregate)
	private String canPick = "1"; //允许钻取
	/**
	 * The permission flags are Strings defaulting to "1", so any test on them must compare string
	 * values rather than booleans.
	 */
	private String canFilter ="1"; //允许过滤
	private String canAggregate ="1"; //允许聚合
	//数据库类型mysql,oracle,sqlserver,access
	private String dbType = "0";
	//真实数据集
	private String realDataset = "";
	private String dauc = "";
	
	public boolean load(String info){
		//to do
		boolean res = true;
		
		if("".equals(info) || info == null){
			res = false;
		}
		
		return res;
	}
	
	public String export(){
		//to do
		String res = "";
		
		return res;
	}
	
	public void read(InputStream in)
			throws IOException{
		//to do
	}
	
	public void write(OutputStream out)
			throws IOException{
		//to do
	}

	/**
	 * Returns the stored map itself, null until set; changes made to it change this object's
	 * filter state.
	 */
	public Map getFiltrate() {
		return filtrate;
	}

	public void setFiltrate(Map filtrate) {
		this.filtrate = filtrate;
	}

	public Map getExpand() {
		return expand;
	}

	public void setExpand(Map expand) {
		this.expand = expand;
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List getStatFields() {
		return statFields;
	}

	public void setStatFields(List statFields) {
		this.statFields = statFields;
	}

	public List getRowDimFields() {
		return rowDimFields;
	}

	public void setRowDimFields(List rowDimFields) {
		this.rowDimFields = rowDimFields;
	}

	public List getColDimFields() {
		return colDimFields;
	}

	public void setColDimFields(List colDimFields) {
		this.colDimFields = colDimFields;
	}

	/**
	 * The flag defaults to false and is set on its own, not derived from statFields, so it can
	 * disagree with that list.
	 */
	public boolean isExistDataField() {
		return existDataField;
	}

	public void setExistDataField(boolean existDatFields) {
		this.existDataField = existDatFields;
	}

	public String getDataFieldPosition() {
		return dataFieldPosition;
	}

	public void setDataFieldPosition(String dataFieldPosition) {
		this.dataFieldPosition = dataFieldPosition;
	}

	/**
	 * Row and column summaries are separate references, both null until set; nothing prevents both
	 * setters from receiving the same StatDimInfo.
	 */
	public StatDimInfo getRowStatdimInfo() {
		return rowStatdimInfo;
	}

	public void setRowStatdimInfo(StatDimInfo rowStatdimInfo) {
		this.rowStatdimInfo = rowStatdimInfo;
	}

	public StatDimInfo getColStatdimInfo() {
		return colStatdimInfo;
	}

	public void setColStatdimInfo(StatDimInfo colStatdimInfo) {
		this.colStatdimInfo = colStatdimInfo;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public Map getDataSets() {
		return dataSets;
	}

	public void setDataSets(Map dataSets) {
		this.dataSets = dataSets;
	}

	public String getMainDatasetName()
	{
		return mainDatasetName;
	}

	public void setMainDatasetName(String mainDatasetName)
	{
		this.mainDatasetName = mainDatasetName;
	}

	public List<Param> getPivotParams()
	{
		return pivotParams;
	}

	public void setPivotParams(List<Param> pivotParams)
	{
		this.pivotParams = pivotParams;
	}

	public String getOldSql()
	{
		return oldSql;
	}

	public void setOldSql(String oldSql)
	{
		this.oldSql = oldSql;
	}

	public String getCommQueryConfig()
	{
		return commQueryConfig;
	}

	public void setCommQueryConfig(String commQueryConfig)
	{
		this.commQueryConfig = commQueryConfig;
	}

	public Map<String, String> getMacroMap()
	{
		return macroMap;
	}

	public void setMacroMap(Map<String, String> macroMap)
	{
		this.macroMap = macroMap;
	}

	public String getButtomTitle()
	{
		return buttomTitle;
	}

	public void setButtomTitle(String buttomTitle)
	{
		this.buttomTitle = buttomTitle;
	}

	public float getRowHeight()
	{
		return rowHeight;
	}

	public void setRowHeight(float rowHeight)
	{
		this.rowHeight = rowHeight;
	}

	public int getUnit()
	{
		return unit;
	}

	public void setUnit(int unit)
	{
		this.unit = unit;
	}

	public String getCacheID()
	{
		return cacheID;
	}

	public void setCacheID(String cacheID)
	{
		this.cacheID = cacheID;
	}

	public String getPivotID()
	{
		return pivotID;
	}

	public void setPivotID(String pivotID)
	{
		this.pivotID = pivotID;
	}

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getMainDataSourceName()
	{
		return mainDataSourceName;
	}

	public void setMainDataSourceName(String mainDataSourceName)
	{
		this.mainDataSourceName = mainDataSourceName;
	}

	/**
	 * Returns the stored jdom Document, not a copy, and null until setPivotDoc is called.
	 */
	public Document getPivotDoc()
	{
		return pivotDoc;
	}

	public void setPivotDoc(Document pivotDoc)
	{
		this.pivotDoc = pivotDoc;
	}

	public float getColWidth()
	{
		return colWidth;
	}

	public void setColWidth(float colWidth)
	{
		this.colWidth = colWidth;
	}

	public int getPrintStyle()
	{
		return printStyle;
	}

	public void setPrintStyle(int printStyle)
	{
		this.printStyle = printStyle;
	}

	public int getPrintRowNum()
	{
		return printRowNum;
	}

	public void setPrintRowNum(int printRowNum)
	{
		this.printRowNum = printRowNum;
	}

	public short  getPrintPaper()
	{
		return printPaper;
	}

	public void setPrintPaper(short  printPaper)
	{
		this.printPaper = printPaper;
	}

	public Number getPrintPaperWidth()
	{
		return printPaperWidth;
	}

	public void setPrintPaperWidth(Number printPaperWidth)
	{
		this.printPaperWidth = printPaperWidth;
	}

	public Number getPrintPaperHeight()
	{
		return printPaperHeight;
	}

	public void setPrintPaperHeight(Number printPaperHeigth)
	{
		this.printPaperHeight = printPaperHeigth;
	}

	public int getPrintOrientation()
	{
		return printOrientation;
	}

	public void setPrintOrientation(int printOrientation)
	{
		this.printOrientation = printOrientation;
	}

	public String getNoDataFilterSql()
	{
		return noDataFilterSql;
	}

	public void setNoDataFilterSql(String noDataFilterSql)
	{
		this.noDataFilterSql = noDataFilterSql;
	}

	public byte getZoomModel()
	{
		return zoomModel;
	}

	public void setZoomModel(byte zoomModel)
	{
		this.zoomModel = zoomModel;
	}
	
	/**
	 * The margin accessors use upper-case suffixes, so JavaBeans introspection derives the
	 * property names PT, PB, PL and PR rather than pt, pb, pl and pr.
	 */
	public float getPT()
	{
		return pt;
	}

	public void setPT(float pt)
	{
		this.pt = pt;
	}

	public float getPB()
	{
		return pb;
	}

	public void setPB(float pb)
	{
		this.pb = pb;
	}

	public float getPL()
	{
		return pl;
	}

	public void setPL(float pl)
	{
		this.pl = pl;
	}

	public float getPR()
	{
		return pr;
	}

	public void setPR(float pr)
	{
		this.pr = pr;
	}


	public Map<String, String> getFieldTitleEntry()
	{
		return fieldTitleEntry;
	}

	public void setFieldTitleEntry(Map<String, String> fieldTitleEntry)
	{
		this.fieldTitleEntry = fieldTitleEntry;
	}

	public Map<String, String> getFieldDataTypeEntry()
	{
		return fieldDataTypeEntry;
	}

	public void setFieldDataTypeEntry(Map<String, String> fieldDataTypeEntry)
	{
		this.fieldDataTypeEntry = fieldDataTypeEntry;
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

	public String getRealDataset()
	{
		return realDataset;
	}

	public void setRealDataset(String realDataset)
	{
		this.realDataset = realDataset;
	}

	public String getDatasetType()
	{
		return datasetType;
	}

	public void setDatasetType(String datasetType)
	{
		this.datasetType = datasetType;
	}

	public String getDauc()
	{
		return dauc;
	}

	public void setDauc(String dauc)
	{
		this.dauc = dauc;
	}

	/**
	 * Returns the live list, so callers that add arrays to it change this object directly.
	 */
	public List<String[]> getTargetFields() {
		return targetFields;
	}

	public void setTargetFields(List<String[]> targetFields) {
		this.targetFields = targetFields;
	}
}
