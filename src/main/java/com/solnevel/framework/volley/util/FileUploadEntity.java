/*
 * Names one file part: the form field name and the filename sent in its header.
 */
package com.solnevel.framework.volley.util;

public class FileUploadEntity {
	public String filename;
	public String name;

	public FileUploadEntity(String name, String filename){
		this.filename = filename;
		this.name = name;
	}
}
