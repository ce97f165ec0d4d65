<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://brinonix.com/report" prefix="r" %>
<html><head><title>Performance</title></head><body>
<form method="get" action="performance.jsp">
<select name="project_rpt_param"><r:projectOptions/></select>
<r:dateSelect type="performance"/>
<input type="submit" value="Show">
</form>
<r:render reportName="Performance/performance.rptdesign" rptFormat="table"><r:reportParams type="performance"/></r:render>
</body></html>
