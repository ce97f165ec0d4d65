<%@ page contentType="text/html; charset=UTF-8" %><% session.invalidate(); %>
<html><body><p>Logged out.</p></body></html>
