/*
 * Renders a selectable tree row as a div. The div wraps the input markup from FakeOption, a hidden
 * input carrying the option value, and a span with the label. Subclasses decide the indentation
 * style through getIndent, and the setters fill the optional div attributes.
 */
package com.brinonix.html;

public abstract class TreeOption extends FakeOption {

    protected int indent;
    protected String clazz;
    protected String id;
    protected String onclick;
    protected String ondoubleclick;

    public TreeOption(String value, String label, boolean selected, String inputType) {
        super(value, label, selected, inputType); 
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setClass(String clazz) {
        this.clazz = clazz;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores into the onclick field declared in this class, which getHtml reads for the div.
     */
    @Override
    public void setOnClick(String onclick) {
        this.onclick = onclick;
    }

    public void setOnDoubleClick(String ondoubleclick) {
        this.ondoubleclick = ondoubleclick;
    }
	
    public abstract String getIndent();
    
	@Override
	public String getHtml() {
        StringBuilder sb = new StringBuilder();
        // addProperty skips null or blank values, so only the attributes that were set appear; the
        // style attribute comes from the subclass's getIndent.
        sb.append("<div ");
        this.addProperty(sb, "id", id);
        this.addProperty(sb, "class", clazz);
        this.addProperty(sb, "onclick", onclick);
        this.addProperty(sb, "ondblclick", ondoubleclick);
        this.addProperty(sb, "style", this.getIndent());
        sb.append(" >");
        sb.append(this.getInputHtml());
        // Value and label are escaped; a null one is written as "null".
        sb.append("<input type=\"hidden\" value=\""+escapeHtml(this.value)+"\"/><span>"+escapeHtml(this.label)+"</span>");
        sb.append("</div>");
        return sb.toString();
	}

	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
