/*
 * Carries the settings for drawing a chart from a cross table: report names, category, series and
 * statistic field names, chart type and titles, the chosen category and series values,
 * drawing-area size, style strings and a reference to the cross table's PivotInfo. It is a mutable
 * holder with no logic of its own; every getter returns the stored value and every setter replaces
 * it. Fields start as empty strings, zero or false, except the drawing area, which starts at 300
 * by 200. Unlike PivotInfo and the field classes, it does not implement Serializable.
 */
package com.ixrotor.pivot.vo;

public class PivotGraphInfo{

	private String realRaqName = "";
	private String raqName = "";
	/**
	 * Although plural, these name and type fields are single Strings; any splitting into several
	 * names is left to the code that reads and writes them.
	 */
	private String pivotCategoryFieldNames = "";
	private String pivotCategoryFieldDataTypes = "";
	private String pivotSeryFieldNames = "";
	private String pivotStatFieldNames = "";
	private String pivotSeryNames = "";
	private String pivotStatTypes = "";
	/**
	 * Starts at 0 and is changed only through setPivotGraphCategoryNum, which accepts any int,
	 * including zero or negative values, without checking it against the category names.
	 */
	private int pivotGraphCategoryNum = 0;
	private String seryFieldUserTypes = "";
	private String oldGraphRaqName = "";
	private String reportModelName = "";
	private String graphType = "";
	
	//x轴标题
	private String title = "";
	//y轴第一个标题
	private String htitle = "";
	//y轴第二个标题
	private String numtitle = "";
	//报警参数
	private String warm = "";
	private String targetPictureStr = "";
	//序列数
	private int sery_num = 0;
	//类别值
	private String category_value_s = "";
	//类别是否全选
	private boolean categorySelectAll = false;
	//序列值
	private String sery_value_s = "";
	/**
	 * Starts at 0 and is set independently of sery_num and sery_value_s; nothing here keeps it
	 * within the number of series.
	 */
	private int seryValueIndex = 0;
	//图形区域的宽度
	private double currBlockWidth = 300;
	//图形区域的高度
	private double currBlockHeight = 200;
	//交叉表配置信息对象
	private PivotInfo pivotInfo;
	//MD5
	private String md5 = "";
	//交叉表图形参数值
	private String paramValues = "";
	
	/**
	 * Both style strings are stored verbatim and start empty; this class neither parses nor
	 * validates them.
	 */
	private String graphConfigStyle = "";
	private String graphColorStyle = "";
	
	
	public String getGraphConfigStyle()
	{
		return graphConfigStyle;
	}
	public void setGraphConfigStyle(String graphConfigStyle)
	{
		this.graphConfigStyle = graphConfigStyle;
	}
	public String getGraphColorStyle()
	{
		return graphColorStyle;
	}
	public void setGraphColorStyle(String graphColorStyle)
	{
		this.graphColorStyle = graphColorStyle;
	}
	public String getParamValues()
	{
		return paramValues;
	}
	public void setParamValues(String paramValues)
	{
		this.paramValues = paramValues;
	}
	public int getSeryValueIndex()
	{
		return seryValueIndex;
	}
	public void setSeryValueIndex(int seryValueIndex)
	{
		this.seryValueIndex = seryValueIndex;
	}
	public String getMd5()
	{
		return md5;
	}
	public void setMd5(String md5)
	{
		this.md5 = md5;
	}
	/**
	 * Returns the stored PivotInfo itself, not a copy, so changes made through it are seen by
	 * every holder of the same object; it is null until setPivotInfo is called.
	 */
	public PivotInfo getPivotInfo()
	{
		return pivotInfo;
	}
	public void setPivotInfo(PivotInfo pivotInfo)
	{
		this.pivotInfo = pivotInfo;
	}
	public String getReportModelName()
	{
		return reportModelName;
	}
	public void setReportModelName(String reportModelName)
	{
		this.reportModelName = reportModelName;
	}
	public String getGraphType()
	{
		return graphType;
	}
	public void setGraphType(String graphType)
	{
		this.graphType = graphType;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getHtitle()
	{
		return htitle;
	}
	public void setHtitle(String htitle)
	{
		this.htitle = htitle;
	}
	public String getNumtitle()
	{
		return numtitle;
	}
	public void setNumtitle(String numtitle)
	{
		this.numtitle = numtitle;
	}
	public String getWarm()
	{
		return warm;
	}
	public void setWarm(String warm)
	{
		this.warm = warm;
	}

	public String getPivotCategoryFieldNames()
	{
		return pivotCategoryFieldNames;
	}
	public void setPivotCategoryFieldNames(String pivotCategoryFieldNames)
	{
		this.pivotCategoryFieldNames = pivotCategoryFieldNames;
	}
	public String getPivotSeryFieldNames()
	{
		return pivotSeryFieldNames;
	}
	public void setPivotSeryFieldNames(String pivotSeryFieldNames)
	{
		this.pivotSeryFieldNames = pivotSeryFieldNames;
	}
	public String getPivotSeryNames()
	{
		return pivotSeryNames;
	}
	public void setPivotSeryNames(String pivotSeryNames)
	{
		this.pivotSeryNames = pivotSeryNames;
	}
	public String getPivotStatFieldNames()
	{
		return pivotStatFieldNames;
	}
	public void setPivotStatFieldNames(String pivotStatFieldNames)
	{
		this.pivotStatFieldNames = pivotStatFieldNames;
	}
	public String getRaqName()
	{
		return raqName;
	}
	public void setRaqName(String raqName)
	{
		this.raqName = raqName;
	}
	public String getRealRaqName()
	{
		return realRaqName;
	}
	public void setRealRaqName(String realRaqName)
	{
		this.realRaqName = realRaqName;
	}
	public String getPivotStatTypes()
	{
		return pivotStatTypes;
	}
	public void setPivotStatTypes(String pivotStatTypes)
	{
		this.pivotStatTypes = pivotStatTypes;
	}
	public int getPivotGraphCategoryNum()
	{
		return pivotGraphCategoryNum;
	}
	public void setPivotGraphCategoryNum(int pivotGraphCategoryNum)
	{
		this.pivotGraphCategoryNum = pivotGraphCategoryNum;
	}
	public String getSeryFieldUserTypes()
	{
		return seryFieldUserTypes;
	}
	public void setSeryFieldUserTypes(String seryFieldUserTypes)
	{
		this.seryFieldUserTypes = seryFieldUserTypes;
	}
	public String getOldGraphRaqName()
	{
		return oldGraphRaqName;
	}
	public void setOldGraphRaqName(String oldGraphRaqName)
	{
		this.oldGraphRaqName = oldGraphRaqName;
	}
	public String getTargetPictureStr()
	{
		return targetPictureStr;
	}
	public void setTargetPictureStr(String targetPictureStr)
	{
		this.targetPictureStr = targetPictureStr;
	}
	/**
	 * The underscore names give bean property names category_value_s, sery_num and sery_value_s,
	 * matching these accessors exactly.
	 */
	public String getCategory_value_s()
	{
		return category_value_s;
	}
	public void setCategory_value_s(String category_value_s)
	{
		this.category_value_s = category_value_s;
	}
	public int getSery_num()
	{
		return sery_num;
	}
	public void setSery_num(int sery_num)
	{
		this.sery_num = sery_num;
	}
	public String getSery_value_s()
	{
		return sery_value_s;
	}
	public void setSery_value_s(String sery_value_s)
	{
		this.sery_value_s = sery_value_s;
	}
	/**
	 * Drawing-area height defaults to 200 and width to 300; both setters accept any double,
	 * including zero or negative, without validation.
	 */
	public double getCurrBlockHeight()
	{
		return currBlockHeight;
	}
	public void setCurrBlockHeight(double currBlockHeight)
	{
		this.currBlockHeight = currBlockHeight;
	}
	public double getCurrBlockWidth()
	{
		return currBlockWidth;
	}
	public void setCurrBlockWidth(double currBlockWidth)
	{
		this.currBlockWidth = currBlockWidth;
	}
	public String getPivotCategoryFieldDataTypes()
	{
		return pivotCategoryFieldDataTypes;
	}
	public void setPivotCategoryFieldDataTypes(String pivotCategoryFieldDataTypes)
	{
		this.pivotCategoryFieldDataTypes = pivotCategoryFieldDataTypes;
	}
	/**
	 * False until setCategorySelectAll(true) is called; it is stored separately from
	 * category_value_s, so the two are not kept consistent here.
	 */
	public boolean getCategorySelectAll()
	{
		return categorySelectAll;
	}
	public void setCategorySelectAll(boolean categorySelectAll)
	{
		this.categorySelectAll = categorySelectAll;
	}
	
	
}
