package com.ixrotor.fastreport.vo;

/**
 * Mutable holder for one quick chart's settings. Every String field starts as the empty string
 * rather than null, so readers can call string methods on any field that no setter has touched; a
 * setter given null breaks that.
 */
public class FastGraphInfo {

	/**
	 * 图表定制中生成图表的源uuid,值为定义flex标签EditLayout表的id
	 */
	private String sourceFastRaqName ="";
	/**
	 * 图表定制中生成图表的类型,值为新建、联动
	 */
	private String sourceRaqType ="";
	/**
	 * 图表定制中生成图表的源报表真实名称
	 */
	private String sourceRaqRealName ="";
	
	/**
	 * 快速图表定制中的源分类字段
	 */
	private String fastGraphCategoryFieldName ="";
	
	/**
	 * 快速图表中的所需的分类数
	 */
	private int fastGraphCategoryNum =0;
	
	/**
	 * 快速图表中的系列字段
	 */
	private String fastGraphSeryFieldName ="";
	/**
	 * 快速图表中的系列名称
	 */
	private String fastGraphSeryNames ="";
	
	/**
	 * 快速图表的统计字段
	 */
	private String fastGraphStatFieldName ="";
	
	/**
	 * 快速图表的统计类型
	 */
	private String fastGraphStatType ="";
	
	/**
	 * 快速图表定制中的原始样式文件名称
	 */
	private String oldFastGraphRaq ="";
	
	/**
	 * 快速图表时的模板样式名称
	 */
	private String reportModelName ="";
	
	/**
	 * 快速图表时，图表的类型
	 */
	private String graphType ="";
	
	/**
	 * 快速图表时，图表的标题
	 */
	private String title ="";
	/**
	 * 快速图表时，横坐标的标题
	 */
	private String htitle ="";
	/**
	 * 快速图表时，纵坐标的标题
	 */
	private String numtitle ="";
	/**
	 * 快速图表时，图表显示的说明
	 */
	private String warm ="";
	/**
	 * 快速图表时，图表中系列的名称及对应的类型，如
	 * "系列1:linebar,系列2:area,系列3:line"表示系列有三个
	 */
	private String seryNamesAndTypes ="";
	/**
	 * 快速图表时，图表中分类的名称及对应的类型："2003:bar,2004:area,2005:line"分类有三个
	 */
	private String categoryNamesAndTypes ="";
	
	
	/**
	 * 快速图表时，图形文件的绝对路径以及名称
	 */
	private String targetPictureStr ="";
	
	
	/**
	 * 快速图表时，图表中分类具体数据,有对应的还有格式
	 */
	private String categoryValues ="";
	
	/**
	 * 快速图表时，系列的序号，从0开始
	 */
	private int seryIndex = 0;
	
	/**
	 * 快速图表时，分类的值数量
	 */
	private int seryValueIndex = 0;
	
	
	/**
	 * 快速图表时，系列的真实值，需要和具体分类的格式一致
	 */
	private String seryNamesValue = "";
	
	/**
	 * 快速图表时,运行块的宽度
	 */
	private double currBlockWidth = 300; 
	
	
	/**
	 * 快速图表时,运行块的高度
	 */
	private double currBlockHeight = 200; 
	
	
	/**
	 * Starts as null and is the only object-typed field without a default; check it before
	 * dereferencing the result of getFastReportInfo.
	 */
	private FastReportInfo fastReportInfo; 
	
	/**
	 * Not covered by any comment in this class; the value is stored and returned as given, with an
	 * empty-string default like the other text fields.
	 */
	private String paramValues = "";
	
	/**
	 * 快速图表时，其他配置信息
	 */
	private String graphConfigStyle = "";
	
	
	/**
	 * 快速图表时，其颜色配置信息
	 */
	private String graphColorStyle = "";
	
	
	
	/**
	 * 快速图表刷新后的MD5特征码
	 */
	private String md5 = "";

	
	/**
	 * 是选中全部单选框（true）还是选中具体类别单选框（false）
	 */
	private boolean categorySelectAll = false; 

	/**
	 * @return the fastReportInfo
	 */
	public FastReportInfo getFastReportInfo() {
		// Returns the same instance that was stored, so changes made through it show up in this
		// chart info as well.
		return fastReportInfo;
	}

	/**
	 * @param fastReportInfo the fastReportInfo to set
	 */
	public void setFastReportInfo(FastReportInfo fastReportInfo) {
		// Stores the reference as is, so the caller and this object share the same report info
		// afterwards.
		this.fastReportInfo = fastReportInfo;
	}

	
	
	/**
	 * @return the seryNamesAndTypes
	 */
	public String getSeryNamesAndTypes() {
		// Comma-separated name:type pairs, e.g. "系列1:linebar,系列2:area" gives two series; a series
		// name containing ':' or ',' would split wrongly for any reader that splits on these
		// characters.
		return seryNamesAndTypes;
	}

	/**
	 * @param seryNamesAndTypes the seryNamesAndTypes to set
	 */
	public void setSeryNamesAndTypes(String seryNamesAndTypes) {
		this.seryNamesAndTypes = seryNamesAndTypes;
	}

	/**
	 * @return the fastGraphCategoryFieldName
	 */
	public String getFastGraphCategoryFieldName() {
		return fastGraphCategoryFieldName;
	}

	/**
	 * @param fastGraphCategoryFieldName the fastGraphCategoryFieldName to set
	 */
	public void setFastGraphCategoryFieldName(String fastGraphCategoryFieldName) {
		this.fastGraphCategoryFieldName = fastGraphCategoryFieldName;
	}

	/**
	 * @return the fastGraphCategoryNum
	 */
	public int getFastGraphCategoryNum() {
		// Defaults to 0; nothing in this class keeps it in step with the number of entries in
		// categoryNamesAndTypes.
		return fastGraphCategoryNum;
	}

	/**
	 * @param fastGraphCategoryNum the fastGraphCategoryNum to set
	 */
	public void setFastGraphCategoryNum(int fastGraphCategoryNum) {
		this.fastGraphCategoryNum = fastGraphCategoryNum;
	}

	/**
	 * @return the fastGraphSeryFieldName
	 */
	public String getFastGraphSeryFieldName() {
		return fastGraphSeryFieldName;
	}

	/**
	 * @param fastGraphSeryFieldName the fastGraphSeryFieldName to set
	 */
	public void setFastGraphSeryFieldName(String fastGraphSeryFieldName) {
		this.fastGraphSeryFieldName = fastGraphSeryFieldName;
	}

	/**
	 * @return the fastGraphSeryNames
	 */
	public String getFastGraphSeryNames() {
		return fastGraphSeryNames;
	}

	/**
	 * @param fastGraphSeryNames the fastGraphSeryNames to set
	 */
	public void setFastGraphSeryNames(String fastGraphSeryNames) {
		this.fastGraphSeryNames = fastGraphSeryNames;
	}

	/**
	 * @return the fastGraphStatFieldName
	 */
	public String getFastGraphStatFieldName() {
		return fastGraphStatFieldName;
	}

	/**
	 * @param fastGraphStatFieldName the fastGraphStatFieldName to set
	 */
	public void setFastGraphStatFieldName(String fastGraphStatFieldName) {
		this.fastGraphStatFieldName = fastGraphStatFieldName;
	}

	/**
	 * @return the fastGraphStatType
	 */
	public String getFastGraphStatType() {
		return fastGraphStatType;
	}

	/**
	 * @param fastGraphStatType the fastGraphStatType to set
	 */
	public void setFastGraphStatType(String fastGraphStatType) {
		this.fastGraphStatType = fastGraphStatType;
	}

	/**
	 * @return the sourceFastRaqName
	 */
	public String getSourceFastRaqName() {
		return sourceFastRaqName;
	}

	/**
	 * @param sourceFastRaqName the sourceFastRaqName to set
	 */
	public void setSourceFastRaqName(String sourceFastRaqName) {
		this.sourceFastRaqName = sourceFastRaqName;
	}

	/**
	 * @return the sourceRaqRealName
	 */
	public String getSourceRaqRealName() {
		return sourceRaqRealName;
	}

	/**
	 * @param sourceRaqRealName the sourceRaqRealName to set
	 */
	public void setSourceRaqRealName(String sourceRaqRealName) {
		this.sourceRaqRealName = sourceRaqRealName;
	}

	/**
	 * @return the sourceRaqType
	 */
	public String getSourceRaqType() {
		return sourceRaqType;
	}

	/**
	 * @param sourceRaqType the sourceRaqType to set
	 */
	public void setSourceRaqType(String sourceRaqType) {
		this.sourceRaqType = sourceRaqType;
	}

	/**
	 * @return the oldFastGraphRaq
	 */
	public String getOldFastGraphRaq() {
		return oldFastGraphRaq;
	}

	/**
	 * @param oldFastGraphRaq the oldFastGraphRaq to set
	 */
	public void setOldFastGraphRaq(String oldFastGraphRaq) {
		this.oldFastGraphRaq = oldFastGraphRaq;
	}

	/**
	 * @return the reportModelName
	 */
	public String getReportModelName() {
		return reportModelName;
	}

	/**
	 * @param reportModelName the reportModelName to set
	 */
	public void setReportModelName(String reportModelName) {
		this.reportModelName = reportModelName;
	}

	/**
	 * @return the graphType
	 */
	public String getGraphType() {
		return graphType;
	}

	/**
	 * @param graphType the graphType to set
	 */
	public void setGraphType(String graphType) {
		this.graphType = graphType;
	}

	/**
	 * @return the htitle
	 */
	public String getHtitle() {
		return htitle;
	}

	/**
	 * @param htitle the htitle to set
	 */
	public void setHtitle(String htitle) {
		this.htitle = htitle;
	}

	/**
	 * @return the numtitle
	 */
	public String getNumtitle() {
		return numtitle;
	}

	/**
	 * @param numtitle the numtitle to set
	 */
	public void setNumtitle(String numtitle) {
		this.numtitle = numtitle;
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
	 * @return the warm
	 */
	public String getWarm() {
		return warm;
	}

	/**
	 * @param warm the warm to set
	 */
	public void setWarm(String warm) {
		this.warm = warm;
	}

	/**
	 * @return the targetPictureStr
	 */
	public String getTargetPictureStr() {
		return targetPictureStr;
	}

	/**
	 * @param targetPictureStr the targetPictureStr to set
	 */
	public void setTargetPictureStr(String targetPictureStr) {
		this.targetPictureStr = targetPictureStr;
	}

	/**
	 * @return the categoryValues
	 */
	public String getCategoryValues() {
		return categoryValues;
	}

	/**
	 * @param categoryValues the categoryValues to set
	 */
	public void setCategoryValues(String categoryValues) {
		this.categoryValues = categoryValues;
	}

	/**
	 * @return the seryIndex
	 */
	public int getSeryIndex() {
		// Zero-based, per the field comment; this class does not check it against the number of
		// series.
		return seryIndex;
	}

	/**
	 * @param seryIndex the seryIndex to set
	 */
	public void setSeryIndex(int seryIndex) {
		this.seryIndex = seryIndex;
	}

	/**
	 * @return the seryNamesValue
	 */
	public String getSeryNamesValue() {
		return seryNamesValue;
	}

	/**
	 * @param seryNamesValue the seryNamesValue to set
	 */
	public void setSeryNamesValue(String seryNamesValue) {
		this.seryNamesValue = seryNamesValue;
	}

	/**
	 * @return the seryValueIndex
	 */
	public int getSeryValueIndex() {
		// Despite the name, the field comment describes it as the number of category values rather
		// than an index.
		return seryValueIndex;
	}

	/**
	 * @param seryValueIndex the seryValueIndex to set
	 */
	public void setSeryValueIndex(int seryValueIndex) {
		this.seryValueIndex = seryValueIndex;
	}

	/**
	 * @return the currBlockHeight
	 */
	public double getCurrBlockHeight() {
		// Defaults to 200 and is not range-checked, so zero or negative heights pass through
		// unchanged.
		return currBlockHeight;
	}

	/**
	 * @param currBlockHeight the currBlockHeight to set
	 */
	public void setCurrBlockHeight(double currBlockHeight) {
		this.currBlockHeight = currBlockHeight;
	}

	/**
	 * @return the currBlockWidth
	 */
	public double getCurrBlockWidth() {
		// Defaults to 300 and is not range-checked, so zero or negative widths pass through
		// unchanged.
		return currBlockWidth;
	}

	/**
	 * @param currBlockWidth the currBlockWidth to set
	 */
	public void setCurrBlockWidth(double currBlockWidth) {
		this.currBlockWidth = currBlockWidth;
	}

	/**
	 * @return the categoryNamesAndTypes
	 */
	public String getCategoryNamesAndTypes() {
		// Same name:type list form as seryNamesAndTypes, e.g. "2003:bar,2004:area,2005:line" gives
		// three categories.
		return categoryNamesAndTypes;
	}

	/**
	 * @param categoryNamesAndTypes the categoryNamesAndTypes to set
	 */
	public void setCategoryNamesAndTypes(String categoryNamesAndTypes) {
		this.categoryNamesAndTypes = categoryNamesAndTypes;
	}

	/**
	 * @return the md5
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @param md5 the md5 to set
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * @return the categorySelectAll
	 */
	public boolean isCategorySelectAll() {
		// true means the "select all" radio button was chosen and false means specific categories
		// were picked; defaults to false.
		return categorySelectAll;
	}

	/**
	 * @param categorySelectAll the categorySelectAll to set
	 */
	public void setCategorySelectAll(boolean categorySelectAll) {
		this.categorySelectAll = categorySelectAll;
	}


	public String getParamValues() {
		return paramValues;
	}

	public void setParamValues(String paramValues) {
		this.paramValues = paramValues;
	}

	/**
	 * @return the graphConfigStyle
	 */
	public String getGraphConfigStyle() {
		return graphConfigStyle;
	}

	/**
	 * @param graphConfigStyle the graphConfigStyle to set
	 */
	public void setGraphConfigStyle(String graphConfigStyle) {
		this.graphConfigStyle = graphConfigStyle;
	}

	/**
	 * @return the graphColorStyle
	 */
	public String getGraphColorStyle() {
		return graphColorStyle;
	}

	/**
	 * @param graphColorStyle the graphColorStyle to set
	 */
	public void setGraphColorStyle(String graphColorStyle) {
		this.graphColorStyle = graphColorStyle;
	}
	
	
}
