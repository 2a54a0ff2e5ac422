/*
 * One multipart file part: name is the form field and filename the name UploadFile sends with it.
 */
package com.net.request;

public class FileUploadEntity extends com.solnevel.framework.volley.util.FileUploadEntity {
	public String name;
	public String filename;

	public FileUploadEntity(String name, String filename) {
		super(name, filename);
		this.name = name;
		this.filename = filename;
	}

}
