package com.ixrotor.appalone.impl;

/**
 * 交叉报表的数据集字段选择：字段清单与分组报表的相同（见 FastGetDataset）
 */
public class PivotGetDataset extends FastGetDataset {
}
