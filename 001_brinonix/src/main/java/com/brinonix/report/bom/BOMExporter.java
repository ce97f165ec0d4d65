/*
 * Offers two static steps for reporting on build data. exportBOMDataToFile writes the XML that
 * LameBOMData generates for a project's builds into a file. createBOMLibraryFile registers that
 * file path as a data source and data set in an XmlLibrary, then saves the library. The two share
 * only the target file path; createBOMLibraryFile neither reads nor writes that file itself.
 */
package com.brinonix.report.bom;

import com.brinonix.birt.XmlLibrary;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.user.User;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

public class BOMExporter {
	/**
	 * Row path handed to addDataSet together with the column definitions.
	 */
	public static final String XML_TABLE_ROOT = "/root/bomdata";
	
	public static void exportBOMDataToFile(File targetFile, Connection conn, int projectId, int[] buildIds) throws IOException {
		LameBOMData data = new LameBOMData(conn);
		// createNewFile makes the file only when it is absent; FileWriter then truncates any
		// existing content either way.
		targetFile.createNewFile();
		FileWriter writer = new FileWriter(targetFile);
		// The writer is closed in finally, so a RuntimeException from a failing query still
		// releases the file, which may then be left empty.
		try {
			writer.write(data.generateXML(projectId, buildIds));
			
			writer.flush();
		} finally {
			writer.close();
		}
	}
	
	public static void createBOMLibraryFile(File targetFile, 
			XmlLibrary library, User user) throws IOException {
		
		 // Each definition is four semicolon-separated parts, passed as-is and in this order to
		 // addDataSet.
		 List<String> columnDefs = Arrays.asList(new String[] {
			"projectId;String;/@projectId;projectId",
			"buildId;String;/@buildId;buildId",
			
			// server-manifest-level fields
			"dataType;String;/@dataType;dataType",
			"serverName;String;/@serverName;serverName",
			
			// server-manifest property fields
			"propertyName;String;/@propertyName;propertyName",
			"propertyValue;String;/@propertyValue;propertyValue",
			
			// step-results fields
			"stepName;String;/@stepName;stepName",
			"time;String;/@time;time",
			"resource;String;/@resource;resource",
			"result;String;/@result;result",
			
			// dot-bom fields
			"category;String;/@category;category",
			"section;String;/@section;section",
			"column;String;/@column;column",
			"data;String;/@data;data",
			
			// filter-event fields
			"matchCount;String;/@matchCount;matchCount",
			"filterType;String;/@filterType;filterType",
			
			// item(file data) fields
			"fileType;String;/@fileType;fileType",
			"action;String;/@action;action",
			"md5;String;/@md5;md5",
			"checkpoint;String;/@checkpoint;checkpoint",
			"path;String;/@path;path"
		});
		
		library.addDataSource(targetFile.getCanonicalPath());
		library.addDataSet(columnDefs, XML_TABLE_ROOT, targetFile.getCanonicalPath());
		
		// The library is saved to a path built through FileInfo from the user's login, not next to
		// targetFile.
		library.saveLibrary(new FileInfo("user", "datasource", 
			user.getLogin(), null).getFile().getCanonicalPath());
	}
}
