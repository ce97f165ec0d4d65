<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p><a href="reports/home.jsp">Reports</a> | <a href="/quickReport/wizard?command=new">Quick report</a></p></body></html>
