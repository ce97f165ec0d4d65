package com.brinonix.report.servlet.filter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Uses the Apache FileUpload component to parse input streams and compile parameters
 * in a Map, that is then stored in the request as an attribute under the key 'multipartRequestParams'.
 */
public class MultipartFormFilter implements Filter {
    private FilterConfig config;

    /**
     * Destroys members created during init()
     */
    public void destroy() {
        this.config = null;
    }

    /**
     * Creates a Map based on the specified request's multipart form fields
     *
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Values are a String for a field seen once and a List<String> once the name repeats.
        // Uploaded files go under the fixed keys "filename" and "fileInputStream".
        Map<String, Object> params = new HashMap<String, Object>();
        InputStream in = null;

        RequestContext context = new ServletRequestContext((HttpServletRequest)request);
        // Determine if the request is a multipart request
        if (ServletFileUpload.isMultipartContent(context)) {
            // Create a factory for disk-based file items
            FileItemFactory factory = new DiskFileItemFactory();
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {
                // Parse the request
                List items = upload.parseRequest((HttpServletRequest)request);
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();
                    String name = item.getFieldName();
                    if (item.isFormField()) {
                        // Example: fields a=1, a=2, a=3 give "1", then ["1","2"], then
                        // ["1","2","3"].
                        if (params.containsKey(name)) {
                           if (params.get(name) instanceof List) {
                               ((List)params.get(name)).add(item.getString());
                           } else {
                               List<String> newList = new ArrayList<String>();
                               newList.add((String)params.get(name));
                               newList.add(item.getString());
                               params.put(name, newList);
                           }
                        } else {
                            params.put(name, item.getString());
                        }
                    } else {
                        String fname = item.getName();

                        // Everything up to the last separator of the server's platform is dropped.
                        // For example, "dir/a.txt" becomes "a.txt" where File.separator is "/".
                        if (fname != null && fname.contains(File.separator)) {
                            // Remove the leading directory path from the uploaded file name.
                            fname = fname.substring(fname.lastIndexOf(File.separator)+1);
                        }
                        // With several file parts, each one overwrites these two keys, so only the
                        // last file remains in the map.
                        params.put("filename", fname);

                        in = item.getInputStream();
                        // The stream is not closed here. It is left open for whatever reads
                        // "fileInputStream" later in the chain.
                        params.put("fileInputStream", in);
                   }
                }
            }
            catch (FileUploadException fue) {
                throw new ServletException (fue);
            }
            // The attribute is set only for multipart requests. Non-multipart requests pass
            // through without it.
            request.setAttribute("multipartRequestParams", params);
        }
        chain.doFilter(request, response);
    }
    /**
     * Initalize the filter class
     *
     * @param config
     * @throws ServletException
     */
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
    }
}
