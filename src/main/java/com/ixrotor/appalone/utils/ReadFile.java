/*
 * Reads a whole text file through the reader from IOManagerUtils, decoding it as UTF-8, and
 * returns its lines joined with no separators, so line breaks are lost. Both methods work the same
 * way. On any exception the stack trace is printed and the text read so far is returned, which is
 * empty if nothing was read.
 */
package com.ixrotor.appalone.utils;

import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.IDataReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadFile {
	public static String getCustomFileContent(String filepath) {
		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader();
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			while ((temp = bufReader.readLine()) != null) {
				// readLine strips the line terminator, so the lines "a" and "b" become "ab".
				rlt = rlt + temp;}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null)
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (reader != null)
				reader.close();
		}
		return rlt;
	}

	public static String getFileContent(String filepath) {
		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader = null;
		try {
			 reader = IOManagerUtils.getReader();
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			while((temp=bufReader.readLine())!=null){
				rlt += temp;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(bufReader != null)
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(reader != null)
				reader.close();
		}
		return rlt;
	}
}
