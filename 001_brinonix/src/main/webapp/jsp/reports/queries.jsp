<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://brinonix.com/report" prefix="r" %>
<html><head><title>Report</title></head><body>
<r:render reportName="${empty param.reportName ? 'Performance/performance.rptdesign' : param.reportName}" rptFormat="table"><r:reportParams/></r:render>
</body></html>
