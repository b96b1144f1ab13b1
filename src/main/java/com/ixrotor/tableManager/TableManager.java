package com.ixrotor.tableManager;

/**
 * 远程库表选择（数据集类型 10023）。调用处只创建实例，不取用任何内容
 */
public class TableManager {
}
