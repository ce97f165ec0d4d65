package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.ui.UiPlugin;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * This class provides labels for the user interface for a table which displays build records.
 */
public class BuildIdViewLabelProvider  extends LabelProvider implements ITableLabelProvider,IColorProvider {

	private final Map<String, Image> images = new HashMap<String, Image>();

	// Returns the image for the status of a build record
	@SuppressWarnings("restriction")
	public Image getStatusImage(Object obj) {
		// The cast assumes an IBuildRecord; getColumnImage checks this first. An unknown or null
		// status falls through to null, so no icon is shown.
		IBuildRecord buildRecord = (IBuildRecord) obj;
		String status = buildRecord.getStatus();
		if ("C".equals(status))
			return createImage("icons/status_completed.gif");
		if ("W".equals(status))
			return createImage("icons/status_wait.gif");
		if ("R".equals(status))
			return createImage("icons/status_running.gif");
		if ("A".equals(status))
			return createImage("icons/status_archived.gif");
		if ("L".equals(status))
			return createImage("icons/locked.gif");
			
		return null;
	}

	/**
	 * Column 1 shows the status icon and column 2 the result icon. Other columns and non-record
	 * elements get no image.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (element instanceof IBuildRecord) {
			if (columnIndex == 1)
				return getStatusImage(element);
			if (columnIndex == 2)
				return getResultImage(((IBuildRecord)element).getResult());
		}
		return null;
	}
	
	/**
	 * Only the first character of the result picks the icon. A null or empty result is caught below and
	 * yields no image.
	 */
	private Image getResultImage(String result) {
		try {
			if ('P' == result.charAt(0)){
				return createImage("icons/status_pass.gif");
			}
			if ('F' == result.charAt(0))
				return createImage("icons/status_fail.gif");
			if ('B' == result.charAt(0))
				return createImage("icons/stop.gif");
			if ('Q' == result.charAt(0))
				return createImage("icons/status_queued.gif");
			if ('R' == result.charAt(0))
				return createImage("icons/status_running.gif");	
			if ('N' == result.charAt(0))
				return createImage("icons/status_warn.gif");
			// 'N' and 'W' share the warning icon, and the text column likewise shows "Warn" for
			// both.
			if ('W' == result.charAt(0))
				return createImage("icons/status_warn.gif");
			if ('S' == result.charAt(0))
				return createImage("icons/status_skipped.gif");	
		}catch(NullPointerException nex){
		}catch(StringIndexOutOfBoundsException siex){
		}
		return null;
	}

	/**
	 * The element is cast without a check, so only IBuildRecord inputs are expected. Columns are 0
	 * tag, 1 status, 2 result, 3 owner.
	 */
	public String getColumnText(Object element, int columnIndex)  {
		String owner = ((IBuildRecord)element).getOwner();
		String tag = ((IBuildRecord)element).getBuildTag();
		String status = ((IBuildRecord)element).getStatus();
		String result = ((IBuildRecord)element).getResult();
		switch (columnIndex) {
			case 0:
				return tag != null ? tag : "";
			case 1:
				// A null or unrecognised status gives an empty cell rather than the raw code.
				String resultsString = "";
				if(status != null)
				{
					if (status.equals("A"))
						resultsString = "Archived";
					if (status.equals("C"))
						resultsString = "Complete";
					if (status.equals("R"))
						resultsString = "Running";
					if (status.equals("W"))
						resultsString = "Waiting";
					if (status.equals("L"))
						resultsString = "Locked";
				}			
			return resultsString;
			
			case 2:
				// As with the icons, only the first character of the result is read, and a null or empty
				// result leaves the cell empty.
				String stausString = "";
				if(result != null && result.length() > 0)
				{
					try {
						if ('P' == result.charAt(0))
							stausString = "Pass";
						if ('F' == result.charAt(0))
							stausString = "Fail";
						if ('B' == result.charAt(0))
							stausString = "Stopped";
						if ('Q' == result.charAt(0))
							stausString = "Queued";
						if ('R' == result.charAt(0))
							stausString = "Running";
						if ('N' == result.charAt(0))
	                        stausString = "Warn";
						if ('W' == result.charAt(0))
		                    stausString = "Warn";
						if ('S' == result.charAt(0))
		                    stausString = "Skip";
					}catch(NullPointerException nex){
					}
				}
				return stausString;
			case 3:
				return owner != null? owner:"";
					
		}
		// Any column index beyond 3 falls back to the plain LabelProvider text.
		return getText(element);
	}

	// Returns the color for the specified element 
	public Color getForeground(Object element) {
		if(element instanceof IBuildRecord){
		}
		return null;
	}

	public Color getBackground(Object element) {
		return null;
	}

	/**
	 * Encapsulate the creation of Images
	 * @param gifFile plugin-relative path of the image
	 * @return the created image
	 */
	private Image createImage(String gifFile)
	{
		// The path is resolved relative to the plugin. Each image is built once from the
		// descriptor and reused until dispose.
		Image cached = images.get(gifFile);
		if (cached != null)
			return cached;
		URL url = UiPlugin.getDefault().find(new Path( gifFile ));
		ImageDescriptor image = ImageDescriptor.createFromURL(url );
		cached = image.createImage();
		images.put(gifFile, cached);
		return cached;
	}

	public void dispose() {
		for (Image img : images.values())
			img.dispose();
		images.clear();
	}
}
