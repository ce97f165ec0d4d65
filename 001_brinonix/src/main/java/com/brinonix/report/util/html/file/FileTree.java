/*
 * Builds HTML for a file-system tree rooted at one file or folder. getOptions creates a root
 * option carrying the given label, then walks the tree depth first in the order
 * FileTreeHelper.sortFiles returns, adding one option per entry indented 20 pixels per level.
 * Folders get checkbox inputs and files get radio inputs. Each option takes its class,
 * double-click action and menu from the folder config or the file config. getHtml rebuilds that
 * list on every call and joins each option's HTML.
 */
package com.brinonix.report.util.html.file;

import com.brinonix.html.FakeOptionsConfig;
import com.brinonix.html.Html;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.file.FileTreeHelper;
import com.brinonix.report.util.html.FileOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileTree extends Html
{
	private String label;
	private String idPrefix;
	private File topLevel;
	
	private FakeOptionsConfig directoryOpts;
	private FakeOptionsConfig fileOpts;
	
	private List<FileOption> options;
	
	public FileTree( String label, String idPrefix, File location, FakeOptionsConfig directory, FakeOptionsConfig file )
	{
		this.label = label;
		this.idPrefix = idPrefix;
		topLevel = location;
		directoryOpts = directory;
		fileOpts = file;
	}
	
	public List<FileOption> getOptions() throws IOException
	{
		return getOptions( false );
	}
	
	public List<FileOption> getOptions( boolean foldersOnly ) throws IOException
	{
		options = new ArrayList<FileOption>();
		String location = FileInfo.getInstance( topLevel ).toString();
		// Colons are stripped for the id, so location C:/data with prefix ft_ gives id ft_C/data.
		final FileOption option = new FileOption( idPrefix + location.replaceAll( ":", "" ), label, location, false, topLevel.isDirectory() ? "checkbox" : "radio" );
		option.setClass( topLevel.isDirectory() ? directoryOpts.getClazz() : fileOpts.getClazz() );
		option.setIndent( 0 );
		option.setOnDoubleClick( topLevel.isDirectory() ? directoryOpts.getOndoubleclick() : fileOpts.getOndoubleclick() );
		option.setMenu( topLevel.isDirectory() ? directoryOpts.getMenu() : fileOpts.getMenu() );
		options.add( option );
		// Children start at indent 20 under the root's 0 and add 20 per level, so a file two
		// folders deep gets 60.
		options.addAll( traverse( topLevel, 20, foldersOnly ) );
		return options;
	}
	
	private List<FileOption> traverse( File top, int indent, boolean foldersOnly ) throws IOException
	{
		List<FileOption> options = new ArrayList<FileOption>();
		File[] files = top.listFiles();
		files = FileTreeHelper.sortFiles( files );
		
		for ( File file : files )
		{
			// Folders always pass; files pass only when foldersOnly is false.
			if ( ! file.isFile() || ! foldersOnly )
			{
				String location = FileInfo.getInstance( file ).toString();
				FileOption option = new FileOption( idPrefix + location.replaceAll( ":", "" ), file.getName(), location, false, file.isDirectory() ? "checkbox" : "radio" );
				option.setIndent( indent );
				option.setClass( file.isDirectory() ? directoryOpts.getClazz() : fileOpts.getClazz() );
				option.setOnDoubleClick( file.isDirectory() ? directoryOpts.getOndoubleclick() : fileOpts.getOndoubleclick() );
				option.setMenu( file.isDirectory() ? directoryOpts.getMenu() : fileOpts.getMenu() );
				options.add( option );
				
				if ( file.isDirectory() )
				{
					// Each folder's contents follow it directly, keeping the flat list in display
					// order.
					options.addAll( traverse( file, indent + 20, foldersOnly ) );
				}
			}
		}
		
		return options;
	}
	
	public String getHtml()
	{
		StringBuilder sb = new StringBuilder();
		
		try
		{
			// The options are rebuilt on every call, so the output follows the current file
			// system. Without a file config only folders are listed. The IOException is wrapped
			// because getHtml cannot throw checked exceptions.
			options = getOptions( fileOpts == null );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
		
		for ( FileOption opt : options )
		{
			sb.append( opt.getHtml() );
		}
		
		return sb.toString();
	}
}
