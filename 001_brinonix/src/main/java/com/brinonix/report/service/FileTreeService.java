/*
 * Executes a file command sent by the client's file tree and, for most commands, answers with the
 * re-rendered trees. Save and exists write a single text answer and return. Delete, new folder and
 * move/rename write an "ERROR:" message and stop if their permission check or file operation
 * fails; otherwise they fall through to rendering. The target of rename and move comes from file2,
 * either as a full location id or as a bare name beside the current item. Permission checks only
 * restrict locations in the public area, where the matching public permission is needed.
 */
package com.brinonix.report.service;

import com.brinonix.birt.ReportDesign;
import com.brinonix.html.FakeOptionsConfig;
import com.brinonix.html.Menu;
import com.brinonix.html.MenuItem;
import com.brinonix.report.BaseReportServlet;
import com.brinonix.report.LocalizationCache;
import com.brinonix.report.PermissionsHelper;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.file.FileTreeHelper;
import com.brinonix.report.servlet.listener.PropertiesListener;
import com.brinonix.report.user.User;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.report.util.html.file.FileTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet accepts file commands from AJAX requests and re-renders the file tree depending on success
 *
 */
public class FileTreeService extends BaseReportServlet {
	private static final long serialVersionUID = 929441695514574303L;
	/**
	 * Values of the command parameter that processRequest dispatches on.
	 */
	public static final String PARAM_COMMAND = "command";
	public static final String COMMAND_MOVE = "move";
	public static final String COMMAND_DELETE = "delete";
	public static final String COMMAND_RENAME = "rename";
	public static final String COMMAND_SAVE = "save";
	public static final String COMMAND_EXISTS = "exists";	
	public static final String COMMAND_NEWFOLDER = "newFolder";
	public static final String COMMAND_RENAMEFOLDER = "renameFolder";
	public static final String COMMAND_DELETEFOLDER = "deleteFolder";	
	public static final String PARAM_FILE1 = "file1";
	public static final String PARAM_FILE2 = "file2";
	public static final String PARAM_ID_PREFIX = "idPrefix";
	/**
	 * Plain-text answers written by the exists command.
	 */
	public static final String FILE_EXISTS = "exists";
	public static final String FILE_NOT_EXISTS = "notExists";	

	/**
	 * Executes a command
	 *
	 * @param request The http servlet request
	 * @param response The http servlet response
	 * @throws IOException If an I/O exception occurs
	 * @throws ServletException If a servlet exception occurs
	 */
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		response.setContentType("text/xml; charset=UTF-8");
		User user = (User)request.getSession().getAttribute("user");
		// The session must hold a user; its language selects the bundle for every message and menu
		// label.
		ResourceBundle locale = LocalizationCache.getBundle(user.getLang());
		String cmd = request.getParameter(PARAM_COMMAND);		
		// fileInfo is decoded unconditionally, so each request must carry it; it names the item
		// the command acts on.
		String fileInfo = new String(request.getParameter("fileInfo").getBytes("ISO8859_1"), "UTF-8"); //Otherwise lost charaters like Ü & Ö		
			
		File currentLocation = new FileInfo(fileInfo).getFile();
		// save and exists write their own answer and never render the tree.
		if (COMMAND_SAVE.equals(cmd)) {
			save(request, response, locale, currentLocation, user);
			return;			
		} else if (COMMAND_EXISTS.equals(cmd)) {
			exists(response, currentLocation, request.getParameter(PARAM_FILE2), user);
			return;
		} else if (COMMAND_DELETE.equals(cmd) || COMMAND_DELETEFOLDER.equals(cmd)) {
            // A successful delete continues to the rendering below, so the client receives trees
            // without the item.
            if (!delete(response, user, locale, currentLocation)) {
                return;
            }
        }
		String filename = null;
		if (request.getParameter(PARAM_FILE2) != null) {
		    filename = new String(request.getParameter(PARAM_FILE2).getBytes("ISO8859_1"), "UTF-8"); //Otherwise lost charaters like Ü & Ö
		}
		File newFile = null;		
		// A file2 containing a colon is taken as a complete location id. Otherwise it is a bare
		// name put in place of the last segment of fileInfo, so "a:b:old" with "new" gives
		// "a:b:new". If fileInfo has no colon, lastIndexOf gives -1 and the name is used alone.
		if ((filename != null) && (filename.contains(":"))) {
			newFile = new FileInfo(filename).getFile();
		} else {
			newFile = new FileInfo(fileInfo.substring(0, fileInfo.lastIndexOf(":")+1) + filename).getFile();
		}		
			
		if (COMMAND_NEWFOLDER.equals(cmd)) {
			// newFolder receives the decoded name, not newFile, and creates it inside the current
			// location.
			if (!newFolder(response, user, locale, currentLocation, filename)) {
				return;
			}
		}
		
		// Rename, move and folder rename share one path, with the destination resolved above.
		if (COMMAND_RENAME.equals(cmd) || COMMAND_MOVE.equals(cmd) || COMMAND_RENAMEFOLDER.equals(cmd)) {
            if (!move(response, user, locale, currentLocation, newFile)) {
                return;
            }		    
		}
		// Re-render the tree and send it back to the client
		boolean foldersOnly = (request.getParameter("foldersOnly") == null) ? false : Boolean.parseBoolean(request.getParameter("foldersOnly"));
		FakeOptionsConfig dirConfig = getDirConfig(locale);
		FakeOptionsConfig fileConfig = foldersOnly ? null : getFileConfig(locale);
		
		// The public tree is written first and only for users allowed to read public reports. The
		// user's own tree always follows, with the same id prefix and subdir.
		if (PermissionsHelper.hasPublicPermission("ReadPublicReports", user)) {			
		    FileInfo publicInfo = new FileInfo("public", request.getParameter("subdir"), null);
			FileTree publicTree = new FileTree(TextUtils.utf8Encode(request.getParameter("pubDirectoryLabel")),
					request.getParameter(PARAM_ID_PREFIX), publicInfo.getFile(), dirConfig, fileConfig);
            response.getOutputStream().print(publicTree.getHtml());		
		}
		FileInfo userInfo = new FileInfo("user", request.getParameter("subdir"), user.getLogin(), null);
		FileTree userTree = new FileTree(TextUtils.utf8Encode(request.getParameter("directoryLabel")),
				request.getParameter(PARAM_ID_PREFIX), userInfo.getFile(), dirConfig, fileConfig);		
		response.getOutputStream().print(userTree.getHtml());
	}
	
	private void exists(HttpServletResponse response, File currentLocation, String filename, User user) throws IOException{		
		// Looks where save would put the file: next to the current item, or in the user's reports
		// folder for items under the temp directory. The name gets the same stripping and
		// ".rptdesign" suffix, so the answer tells whether a save would overwrite.
		File newLocation = currentLocation.getParentFile();
		
		//process temp files so it saves it in "reports" folder
		if (isTemp(currentLocation)) {
			newLocation = new FileInfo("user", "reports", user.getLogin(), null).getFile();
		}
		
		// filename is the raw file2 parameter, so it is decoded here.
		File existingFile = new File(newLocation,
				TextUtils.stripForFilename(new String(filename.getBytes("ISO8859_1"),"UTF-8")) + ".rptdesign");					

		if (existingFile.exists()) {
			response.getOutputStream().print(FILE_EXISTS);
		} else {
			response.getOutputStream().print(FILE_NOT_EXISTS);
		}		
	}
	
	private void save(HttpServletRequest request, HttpServletResponse response, ResourceBundle locale, File currentLocation, User user) throws IOException{		
		String newFileName;
		
		// Whatever name is sent is stripped for use as a filename and always gets the .rptdesign
		// suffix.
		newFileName = TextUtils.stripForFilename(new String(request.getParameter(PARAM_FILE2).getBytes("ISO8859_1"),
                "UTF-8")) + ".rptdesign"; 				
		
		File newLocation = new File(currentLocation.getParentFile(), newFileName);
		
		//process temp files so it saves it in "reports" folder
		if (isTemp(currentLocation)) {
			newLocation = new FileInfo("user", "reports", user.getLogin(), newFileName).getFile();
		}
		
		// Saving moves the current file, so the user needs save rights at the target and delete
		// rights at the source.
		if (!canSave(user, newLocation) || !canDelete(user, currentLocation)) {
			response.getOutputStream().print("ERROR: " + locale.getString("jsp.alert.filetree.move.permission.denied"));
			return;
		}
		
		File backup = null;
		if (newLocation.exists() && newLocation.isFile()) { //overwrite old file
			// createTempFile reserves a unique name beside the target, and the empty file is
			// deleted so the old target can be renamed onto that name. If either step fails, the
			// old file keeps its place and the save is refused.
			backup = File.createTempFile(newLocation.getName(), ".bak", newLocation.getParentFile());
			if (!backup.delete() || !newLocation.renameTo(backup)) {
				backup.delete();
				response.getOutputStream().print("ERROR: " + locale.getString("js.filetree.error"));
				return;
			}
		}
		boolean renamed = FileTreeHelper.rename(currentLocation, newLocation);
		// The backup is dropped when the rename succeeds. On failure it is moved back to the
		// target name, restoring the file that was about to be overwritten.
		if (backup != null) {
			if (renamed) {
				backup.delete();
			} else {
				backup.renameTo(newLocation);
			}
		}
		if (renamed) {
			// Keeps the open design's path in step with where its file now lies.
			ReportDesign design = (ReportDesign) request.getSession().getAttribute("reportDesign");
			if (design != null) {
				design.setDesignPath(newLocation.getAbsolutePath());
			}
			// The success answer is the localized message and the new location id, separated by
			// "|".
			response.getOutputStream().print(locale.getString("js.filetree.success") + "|" + FileInfo.getInstance(newLocation));
		} else {
			response.getOutputStream().print("ERROR: " + locale.getString("js.filetree.error"));
		}		
	}
	
	private boolean move(HttpServletResponse response, User user, ResourceBundle locale, File currentLocation, File newFile) throws IOException {
	    if (canSave(user, newFile) && canDelete(user, currentLocation)) {
            // Moving a file onto a folder keeps its name: x.rptdesign moved to folder f becomes
            // f/x.rptdesign.
            if (currentLocation.isFile() && newFile.isDirectory()) {
                newFile = new File(newFile, currentLocation.getName());
            }
            if (!FileTreeHelper.rename(currentLocation, newFile)) {
                response.getOutputStream().print("ERROR:" + locale.getString("js.filetree.error"));
                return false;
            }
	    } else {
            response.getOutputStream().print("ERROR:" + locale.getString("jsp.alert.filetree.move.permission.denied"));
            return false;
        }
        return true;	    
	}
	
	private boolean newFolder(HttpServletResponse response, User user, ResourceBundle locale, File currentLocation, String newFile) throws IOException {
	    // Only save rights on the containing folder are checked before makeDir is called.
	    if (canSave(user, currentLocation)) {	                     	        
	        FileTreeHelper.makeDir(currentLocation, newFile);
	    }  else {
	        response.getOutputStream().print("ERROR:" + locale.getString("jsp.alert.filetree.move.permission.denied"));		    	        
	        return false;
	    }	    	        
	    return true;
	}
	
	private boolean delete(HttpServletResponse response, User user, ResourceBundle locale, File currentLocation) throws IOException {
        if (canDelete(user, currentLocation)) {
            if (!FileTreeHelper.delete(currentLocation)) {
                response.getOutputStream().print("ERROR:" + locale.getString("js.filetree.error"));
                return false;
            }
        } else {
            response.getOutputStream().print("ERROR:" + locale.getString("jsp.alert.filetree.delete.permission.denied"));
            return false;
        }	    
        return true;	        
	}
	
	private boolean canDelete(User user, File file) {
        // Only public locations need a permission; any other location passes.
        if (FileTreeHelper.isPublic(file) && !PermissionsHelper.hasPublicPermission("DeletePublicReports", user)) {
            return false;
        }
        return true;	    
	}
	
	private boolean canSave(User user, File file) {
        // Same rule as canDelete, checked against SavePublicReports.
        if (FileTreeHelper.isPublic(file) && !PermissionsHelper.hasPublicPermission("SavePublicReports", user)) {
            return false;
        }
        return true;       	    
	}
	
	private boolean isTemp(File file) {
	    // save and exists use this to send items under the configured temp directory to the user's
	    // reports folder.
	    return FileTreeHelper.isUnder(PropertiesListener.getTempDirectory(), file);
    }	
	
	private FakeOptionsConfig getDirConfig(ResourceBundle locale) {
        // Folder entries get a hidden context menu, opened through showMenu(this), with new,
        // delete and rename entries bound to client-side functions, plus rename on double-click.
        // The labels come from the user's bundle, so this is built for each request.
        FakeOptionsConfig dirConfig = new FakeOptionsConfig();
        dirConfig.setClazz("directory");
        List<MenuItem> items = new ArrayList<MenuItem>();
        MenuItem item = new MenuItem();
        item.setName(locale.getString("jsp.filetree.start.menu.new"));
        item.setAction("newFolder(this)");
        items.add(item);
        item = new MenuItem();        
        item.setName(locale.getString("jsp.filetree.start.menu.delete"));
        item.setAction("deleteFolder(this)");
        items.add(item);
        item = new MenuItem();
        item.setName(locale.getString("jsp.filetree.start.menu.rename"));
        item.setAction("renameFolder(this)");
        items.add(item);
        Menu dirMenu = new Menu();
        dirMenu.setItems(items);
        dirMenu.setClazz("hidden_menu");
        dirMenu.setTrigger("showMenu(this)");
        dirConfig.setMenu(dirMenu);
        dirConfig.setOndoubleclick("renameFile()");
        return dirConfig;
    }

    private FakeOptionsConfig getFileConfig(ResourceBundle locale) {
        // Files get only the double-click rename action and no menu.
        FakeOptionsConfig fileConfig = new FakeOptionsConfig();
        fileConfig.setClazz("file");
        fileConfig.setOndoubleclick("renameFile()");        
        return fileConfig;
    }	
	
}
