/*
 * Collects shared constant values: numeric user ids, directory and file-extension names, and
 * nested interfaces grouping keys for the initial context, session data, configuration properties,
 * request attributes and request parameters. Interface fields are implicitly public, static and
 * final, so the repeated modifiers change nothing.
 */
package com.brinonix.report;

public interface Constants {

	int UID_NONE = -1;
	int UID_SYSTEM = 0;
	int UID_ROOT = 1;
	
    String LOCATION_REPORTS = "reports";
    String PLATFORM_LOC = "build/WEB-INF/platform";
    
	/**
	 * This is the suffix ReportHelper uses to filter library files out of directory listings.
	 */
	public static final String LIBRARY_EXT = ".rptlibrary";
	public static final String REPORT_EXT = ".rptdesign";
	public static final String TEMPLATE_EXT = ".rpttemplate";
	public static final String BOMXML_EXT = ".bom";
	/**
	 * Derived from LIBRARY_EXT, giving "datasource.rptlibrary".
	 */
	public static final String DATASOURCE_FILE = "datasource" + LIBRARY_EXT;

	public static final String ERROR_PAGE = "";
	public static final int INDENT_INCREMENT = 20;
	
    
    // Initial Context Settings
	interface InitialContext {
	    String BRINONIX_CONF_PATH = "brinonix.conf.path";

	}
    // Session Data Settings
	interface SessionData {
	    String CONNECTION_POOL = "DBCPool";
	    String SESSION_ACTIVATION_LISTENER = "SessionActivationListener";
	}

    /**
     * Inside Constants this nested Properties hides java.util.Properties, so code there must
     * qualify the library class.
     */
    interface Properties {
    	String USERS_DIR = "report_users_dir";  
    	String TEMP_DIR = "report_temp_dir";    
    	String PUBLIC_DIR = "report_public_dir";
    	String REPORTS_DIR = "report_rpt_subdir";
    	String DATASOURCE_DIR = "report_ds_subdir";
    	String XML_DIR = "report_xml_subdir";
    }

    /** Attribute names */
    public interface Attributes {

        String BF_CONF_LOCATION = "bfConfLocation";
        /** Report -- user*/
        String USER = "user";

        /** The Report -- last cache version set. */
        String LAST_ACCESS_CACHE_VERSION = "lastAccessCacheVersion";

        /** the name of the Quick Report license*/
        String QR_LICENSE = "quickReportLicense";

        /** name of the current report executed */
        String REPORT_DESIGN = "reportDesign";
        
        /** name of the current report/template item */
        String REPORT_ITEM = "reportItem";
        
        /** Name of the parsed multipart request parameters */
        String PARSED_MULTIPART_PARAMS = "multipartRequestParams";
        
        /** Name of the file input stream attribute */
        String FILE_INPUT_STREAM = "fileInputStream";
    }

    /**
     * Request parameter names; PARAM_TYPE carries the value "dataSetName", so that parameter is
     * read under that key.
     */
    public interface Parameters {
    	String PARAM_USER = "user";
        String PARAM_TYPE = "dataSetName";
        String PARAM_DATA_TYPE = "dataType";
        String PARAM_DATA_TYPE_VALUE_NUMERIC = "numeric";
        String PARAM_SELECT_ID = "selectId";
        String PARAM_FILEINFO = "fileInfo";
        String PARAM_SUBDIR = "subdir";
        String PARAM_INCLUDE_BLANK_OPTION = "blank";
        String PARAM_DIR_LABEL = "directoryLabel";
        String PARAM_PUBLIC_DIR_LABEL = "pubDirectoryLabel";
        String PARAM_FOLDERS_ONLY = "foldersOnly";
        String PARAM_SHOW_FILE_EXT = "fileExt";
        String PARAM_READONLY = "readOnly";
        String SESSION_ID = "sessionId";
    }
	
}
