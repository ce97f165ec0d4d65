<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://brinonix.com/report" prefix="r" %>
<html><head><title>Reports</title></head><body>
<p><a href="performance.jsp">Performance</a> | <a href="/quickReport/wizard?command=new">Quick report</a> | <a href="../logout.jsp">Log out</a></p>
<r:render reportName="${empty param.reportName ? 'Performance/performance.rptdesign' : param.reportName}" rptFormat="table"><r:reportParams/></r:render>
</body></html>
