<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="http://brinonix.com/report" prefix="r" %>
<html><head><title>Quick report</title>
<script>
function loadFields(ds) {
  var x = new XMLHttpRequest();
  x.onload = function() {
    var names = ['fields', 'seriesX', 'seriesY', 'groups', 'sortColumn_0', 'filter_expr_0'];
    for (var i = 0; i < names.length; i++) document.getElementsByName(names[i])[0].innerHTML = x.responseText;
  };
  x.open('GET', '/quickReport/fields?blank=1&dataSetName=' + encodeURIComponent(ds));
  x.send();
}
</script></head><body onload="loadFields(document.getElementsByName('dataSetName')[0].value)">
<p style="color:red">${requestScope['com.brinonix.report.wizard.WizardServlet#error']}</p>
<form method="post" action="/quickReport/wizard">
<p>Title <input name="title"></p>
<p>Data <select name="dataSetName" onchange="loadFields(this.value)"><r:types/><r:types isCustom="true" groupName="My data"/></select></p>
<p>Format <select name="format"><option value="table">Table</option><option>Bar Chart</option><option>Pie Chart</option><option>Line Chart</option></select></p>
<p>Table columns <select name="fields" multiple size="6"></select></p>
<p>Chart X <select name="seriesX"></select> Y <select name="seriesY"></select></p>
<p><input type="checkbox" name="setGroups"> Group by <select name="groups"></select></p>
<p><input type="checkbox" name="sort"> Sort by <select name="sortColumn_0"></select>
 <select name="sortDir_0"><option value="asc">ascending</option><option value="desc">descending</option></select></p>
<p><input type="checkbox" name="setFilters"> Filter <select name="filter_expr_0"></select>
 <select name="filter_operator_0"><option value="eq">=</option><option value="ne">!=</option><option value="lt">&lt;</option><option value="gt">&gt;</option><option value="like">like</option></select>
 <input type="hidden" name="filter_isText0" value="on"><input name="filter_value_text_0">
 <input type="checkbox" name="limitRows"> at most <input name="entries" value="100" size="5"> rows</p>
<p><button name="command" value="">Apply</button> <button name="command" value="run">Run</button> <button name="command" value="cancel">Cancel</button></p>
</form>
</body></html>
