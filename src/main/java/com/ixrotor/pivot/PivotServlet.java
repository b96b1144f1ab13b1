/*
 * Receives pivot report requests on one servlet, for GET and POST alike, and routes each by its
 * integer "action" parameter to a method of a new PivotReportService. The service's string result
 * is written to the response as-is, in UTF-8. A failure inside a service call comes back as a JSON
 * body with state 500 and the exception text. A missing or non-numeric action, or a failure while
 * writing, yields an HTTP 500 status instead when the response is not yet committed. Codes that
 * match no constant get a message from CommonUtils.getRespMess.
 */
package com.ixrotor.pivot;

import com.ixrotor.show.utils.CommonUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PivotServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * These values are what the client sends as "action". The numbering has gaps: 1, 6, 7, 11, 13
     * to 16, 18, 19, 22 and 44 to 49 are unused and fall to the default branch, like any value
     * outside the list.
     */
    private static final int READ_CONFIG = 2; // 得到报表的配置信息(已初始化过)

    private static final int APPLY_REPORT = 3; // 生成新报表

    private static final int SAVE_DEFINE = 4; // 从web端保存的Define信息并check报表展现情况

    private static final int SAVE_RAQ = 5; // 将报表保存到指定目录

    private static final int GET_STYLE_LIST = 8; // 获取已保存样式名称列表
    
    private static final int GET_COMMON_QUERY_INFO = 9; // 获取常用查询信息
    
    private static final int SAVE_COMMON_QUERY = 10; // 保存常用查询
    
    private static final int GET_FIELD_FITER_DATA = 12; // 获取字段的过滤数据
    
    private static final int GET_FIELD_LINK = 17; // 动态层次钻取

    private static final int GET_DISP_VALUE_SET = 20; // 字段显示值设定
    
    private static final int GET_GRAPH_CATEGORY = 21; // 图表分类项设定
    
    private static final int GET_GRAPH_SERY = 23; // 图表序列项设定
    
    private static final int GET_ASCII = 24; // || 导出ASCII
    
    private static final int GET_ASCII_NAME = 25; // || 导出ASCII   获取名称
    
    private static final int GET_DATA_SET_TYPE = 26; // || 导出EXCEL
    
    private static final int GET_SCOPE_DATA = 27; // || 点区取右键
    
    private static final int SET_TITLE_AND_FOOT = 28; // || 设置表头表尾
    
    private static final int GET_REPORT_STYLE = 29; // || 获取报表样式
    
    private static final int CHECK_EXP = 30; // || 校验公式正确性
    
    private static final int SAVE_FAST_CONFIG_FILE = 31;// || 快速报表保存配置文件    
    
    private static final int GET_GRAPH_DATA = 32; // || 获取图表数据
    
    private static final int PREVIEW_GRAPH = 33; // || 预览图表
    
    private static final int SAVE_GRAPH = 34; // || 保存图表
    
    private static final int DELETE_GRAPH = 35; // || 删除图表
    
    private static final int GRAPH_EXIST = 36; // || 图表是否重名
    
    private static final int GET_GRAPH_IMAGE_PATH = 37; // || 获取图表的图片路径
    
    private static final int STATIC_CHECK = 38;   // || 静态单元格是否正确
    
    private static final int GET_GRAPH_CONFIG = 39; // || 获取图表配置信息
    
    private static final int CHECK_GRAPH_MD5 = 40; // || 检查图表MD5
    
    private static final int CREATE_GRAPH_BY_DEFINE = 41;// || 创建图表 
    
    private static final int SINGLE_EXPA_OR_COL = 42;// || 收、展行列功能
    
    private static final int TOTLE_EXPA_OR_COLL = 43;// || 全部收、展行列功能
    
    private static final int DELETE_COMMON_QUERY = 50; // 删除常用查询信息
    
    private static final int CREATE_GRAPH_IMAGE_BY_DEFINE = 51;// || 创建图表图片
    
    private static final int PREVIEW_FLASH_GRAPH = 52; // || 预览Flash图表
    

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET takes the same path as POST, so an action works from a query string too.
        doPost(req, resp);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // parseInt runs inside the try, so a missing action (null) or a non-numeric one throws
            // NumberFormatException and ends in the 500 status.
            int action = Integer.parseInt(request.getParameter("action"));
            // This is set before getWriter is first called; the servlet API applies a character
            // encoding only when it is set before the writer is obtained.
            response.setCharacterEncoding("UTF-8"); // 统一设置编码，解决乱码问题
            String result = dispatch(action, request, response);
            // The dispatch result is printed without changes, and a null result would print as
            // "null".
            response.getWriter().print(result); // 返回值到前台页面			
        } catch (Throwable e) {
            e.printStackTrace();
            // sendError throws IllegalStateException on a committed response, which is why the
            // check comes first.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }

    private String dispatch(int action, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        // A new service instance is made for each request. The constructor runs outside the try
        // below, so its exceptions propagate to doPost's error status.
        PivotReportService service = new PivotReportService();
        try {
            switch (action) {
                case READ_CONFIG: // 读取报表信息
                    result = service.readConfig(request, response);
                    break;
                case APPLY_REPORT: // 生成新报表
                    result = service.applyReport(request, response);
                    break;
                case SAVE_DEFINE: // 保存Define信息
                    result = service.saveDefine(request, response);
                    break;
                case SAVE_RAQ:// 将报表保存到指定路径
                    result = service.saveRaq(request, response);
                    break;
                case GET_STYLE_LIST:// 获取已保存样式
                    result = service.getStyleList(request, response);
                    break;
                case GET_COMMON_QUERY_INFO:// 获取常用查询信息
                    result = service.getCommonQueryInfo(request, response);
                    break;
                case SAVE_COMMON_QUERY:// 保存常用查询
                    result = service.saveCommonQuery(request, response);
                    break;
                case GET_FIELD_FITER_DATA:// 获取字段的过滤数据
                    result = service.getFieldFiterData(request, response);
                    break;
                case GET_FIELD_LINK:// 动态层次钻取
                    result = service.getFieldLink(request, response);
                    break;
                case GET_DISP_VALUE_SET:// 字段显示值设定
                    result = service.getDispValueSet(request, response);
                    break;
                case GET_GRAPH_CATEGORY:// 图表分类项设定
                    result = service.getGraphCategory(request, response);
                    break;
                case GET_GRAPH_SERY:// 图表序列项设定
                    result = service.getGraphSery(request, response);
                    break;
                case GET_ASCII:// 导出ASCII
                    result = service.getASCII(request, response);
                    break;
                case GET_ASCII_NAME:// 导出ASCII获取名称
                    result = service.getASCIIName(request, response);
                    break;
                case GET_DATA_SET_TYPE:// 导出Excel
                    result = service.getDataSetType(request, response);
                    break;
                case GET_SCOPE_DATA:// 点区取右键
                    result = service.getScopeData(request, response);
                    break;
                case SET_TITLE_AND_FOOT://设置表头表尾
                    result = service.setTitleAndFoot(request, response);
                    break;
                case GET_REPORT_STYLE://获取报表样式
                    result = service.getReportStyle(request, response);
                    break;
                case CHECK_EXP://校验表达式是否正确
                    result = service.checkExp(request, response);
                    break;
                case SAVE_FAST_CONFIG_FILE://快速报表保存配置文件
                    result = service.saveFastConfigFile(request, response);
                    break;
                case GET_GRAPH_DATA://获取图表数据
                    result = service.getGraphData(request, response);
                    break;
                case PREVIEW_GRAPH://预览图表
                    result = service.previewGraph(request, response);
                    break;
                case SAVE_GRAPH://保存图表
                    result = service.saveGraph(request, response);
                    break;
                case DELETE_GRAPH://删除图表
                    result = service.deleteGraph(request, response);
                    break;
                case GRAPH_EXIST://图表是否重名
                    result = service.graphExist(request, response);
                    break;
                case GET_GRAPH_IMAGE_PATH://获取图表的图片路径
                	result = service.getGraphImagePath(request, response);
                 	break;
                case STATIC_CHECK://检查静态单元格是否正确
                	result = service.staticCheck(request, response);
                	break;
                case GET_GRAPH_CONFIG://获取图表的配置信息
                    result = service.getGraphConfig(request, response);
                    break;
                case CHECK_GRAPH_MD5://检查图表MD5是否一致
                    result = service.checkGraphMD5(request, response);
                    break;
                case CREATE_GRAPH_BY_DEFINE://创建图表
                    result = service.createGraphByDefine(request, response);
                    break;
                // Expand/collapse has two codes: 42 for a single row or column and 43 for all of
                // them.
                case SINGLE_EXPA_OR_COL://单一扩展缩减行列
                	result = service.singleExpaOrCol(request, response);
                	break;
                case TOTLE_EXPA_OR_COLL://全部扩展缩减行列
                	result = service.totleExpaOrColl(request, response);
                	break;
                case DELETE_COMMON_QUERY:// 删除常用查询
                    result = service.deleteCommonQuery(request, response);
                    break;
                case CREATE_GRAPH_IMAGE_BY_DEFINE://创建图表图片
                result = service.createGraphImageByDefine(request, response);
                    break;
                case PREVIEW_FLASH_GRAPH:// 预览Flash图表
                result = service.previewFlashGraph(request, response);
                    break;
                default:
                    // An unknown code still produces a normal response body, built by
                    // CommonUtils.getRespMess with true and a fixed message, not an HTTP error.
                    result  = CommonUtils.getRespMess(true, "无效的动作标记");
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            JSONObject jo = new JSONObject();
            jo.put("state", 500);
            // The message is the exception's class name and its message joined by a colon; an
            // exception without a message gives something like
            // "java.lang.NullPointerException:null".
            jo.put("message", e.getClass().getName() + ":" + e.getMessage());
            return jo.toString();
        }
        return result;
    }

}
