/*
 * Declares add, get, list, remove and update for resource-tree nodes in two forms: one taking only
 * the servlet request and response, and one taking a parameter map. Every method returns a String
 * and may throw FendavikException.
 */
package com.fendavik.resource.service;

import com.fendavik.exception.FendavikException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源树节点的增删改查接口
 */
public interface IResourceService {

	String add(HttpServletRequest request, HttpServletResponse response) throws FendavikException;

	String get(HttpServletRequest request, HttpServletResponse response) throws FendavikException;

	String list(HttpServletRequest request, HttpServletResponse response) throws FendavikException;

	String remove(HttpServletRequest request, HttpServletResponse response) throws FendavikException;

	String update(HttpServletRequest request, HttpServletResponse response) throws FendavikException;

	/**
	 * 新增资源，返回资源JSON（含新的"id"）
	 */
	String add(Map<String, Object> params) throws FendavikException;

	String get(Map<String, Object> params) throws FendavikException;

	String list(Map<String, Object> params) throws FendavikException;

	String remove(Map<String, Object> params) throws FendavikException;

	/**
	 * 更新资源；"saveAs"表示文件已被他人修改，""表示失败
	 */
	String update(Map<String, Object> params) throws FendavikException;
}
