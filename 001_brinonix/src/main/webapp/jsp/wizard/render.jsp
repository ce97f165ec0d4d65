<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://brinonix.com/report" prefix="r" %>
<html><head><title>Quick report</title></head><body>
<p><a href="/quickReport/jsp/wizard/start.jsp">Back to the wizard</a></p>
<r:render reportName="${param.fileInfo}" rptFormat="${empty param.format ? 'table' : param.format}"/>
<form method="post" action="/quickReport/wizard">
<input type="hidden" name="command" value="save"><input type="hidden" name="fileInfo" value="${param.fileInfo}">
<select name="outFormat"><option>html</option><option>pdf</option><option>xls</option><option>doc</option></select>
<input type="submit" value="Save as file">
</form>
<form method="post" action="/quickReport/filetree">
<input type="hidden" name="command" value="save"><input type="hidden" name="fileInfo" value="${param.fileInfo}">
Name <input name="file2"> <input type="submit" value="Save to my reports">
</form>
</body></html>
