/*
 * Looks up links in rt_ngr_link by short link, opening and closing a database connection on each
 * call.
 */
package com.ixrotor.ngr.link.dao;

import com.fendavik.exception.FendavikException;
import com.ixrotor.ngr.data.model.MyLink;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * 链接：平台库 rt_ngr_link
 */
public class LinkDao {

	/** 短链接对应的链接，没有时为 null */
	public MyLink getMyLinkByShortLink(String shortLink) throws FendavikException {
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery("select Link_Name, Is_Res, Link_Url, Params from rt_ngr_link where Short_Link = ?",
					Arrays.asList(shortLink));
			// Only the first matching row is used, and the short link is filled in from the
			// argument rather than read back.
			return rs.next() ? new MyLink(rs.getString(1), rs.getInt(2), rs.getString(3), shortLink, rs.getString(4)) : null;
		} catch (SQLException e) {
			// SQL errors keep only their message.
			throw new FendavikException(e.getMessage());
		} finally {
			dba.close();
		}
	}
}
