/*
 * Holds one process-wide IPathConfig in a static field. setPathConfig stores it and getPathConfig
 * returns it, and it is null until set.
 */
package com.selnerel.view;

import java.io.FileNotFoundException;

public class Config {
	
	public interface IPathConfig {
		public String getSaveImagePath(String imgKey) throws FileNotFoundException;
		public boolean isSaveImage();
	}
	
	public static IPathConfig gPathConfig;
	
	public static void setPathConfig(IPathConfig config) {
		gPathConfig = config;
	}
	
	public synchronized static IPathConfig getPathConfig() {
		return gPathConfig;
	}
}
