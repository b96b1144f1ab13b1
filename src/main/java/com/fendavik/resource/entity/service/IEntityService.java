/*
 * Declares add, get, list, remove and update for resource entities in two forms. One form takes
 * the servlet request and response plus a resource string (a resources string for list); the other
 * takes a parameter map. Every method returns a String and may throw FendavikException.
 */
package com.fendavik.resource.entity.service;

import com.fendavik.exception.FendavikException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 资源实体（配置文件）的增删改查接口
 */
public interface IEntityService {

	String add(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException;

	String get(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException;

	String list(HttpServletRequest request, HttpServletResponse response, String resources) throws FendavikException;

	String remove(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException;

	String update(HttpServletRequest request, HttpServletResponse response, String resource) throws FendavikException;

	/**
	 * 保存配置文件，返回"success"或"fail"
	 */
	String add(Map<String, Object> params) throws FendavikException;

	String get(Map<String, Object> params) throws FendavikException;

	String list(Map<String, Object> params) throws FendavikException;

	String remove(Map<String, Object> params) throws FendavikException;

	/**
	 * 覆盖保存配置文件，返回"success"或"fail"
	 */
	String update(Map<String, Object> params) throws FendavikException;
}
