// Stand-in for the StarTeam SDK's View: folder <project>/<view> (a child view without one shows its
// parent's) and <project>/<view>.properties with parent=, state=, labels and promotion states.
package com.starbase.starteam;

import com.starbase.util.OLEDate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Properties;

public class View {
	final Project project;
	private final String name;
	private final java.io.File propsFile;
	final Properties props;
	private final ViewConfiguration config;
	/** Items are shown as of this time; Long.MAX_VALUE is the tip. */
	final long asOf;

	View(Project project, String name) {
		this.project = project;
		this.name = name;
		propsFile = new java.io.File(project.dir, name + ".properties");
		props = Server.load(propsFile);
		config = new ViewConfiguration(Integer.parseInt(props.getProperty("state", "-1")));
		asOf = timeOf(config);
	}

	public View(View view, ViewConfiguration config) {
		project = view.project;
		name = view.name;
		propsFile = view.propsFile;
		props = view.props;
		this.config = config;
		asOf = timeOf(config);
	}

	/** The time of the label a promotion state points at ("state.<id>.label"), in this view or a parent. */
	private long timeOf(ViewConfiguration config) {
		if (!config.isPromotionStateBased())
			return Long.MAX_VALUE;
		for (View v = this; v != null; v = v.getParentView())
			if (v.props.containsKey("state." + config.stateId))
				return Server.time(v.props, "label." + v.props.getProperty("state." + config.stateId + ".label"));
		throw new IllegalArgumentException("No promotion state " + config.stateId);
	}

	public String getName() {
		return name;
	}

	private java.io.File dir() {
		java.io.File dir = new java.io.File(project.dir, name);
		View parent = getParentView();
		return dir.isDirectory() || parent == null ? dir : parent.dir();
	}

	public Folder getRootFolder() {
		return new Folder(this, dir(), name, "");
	}

	public Label[] getActiveLabels() {
		int[] ids = ids("label.");
		Label[] labels = new Label[ids.length];
		for (int i = 0; i < ids.length; i++)
			labels[i] = new Label(this, ids[i]);
		return labels;
	}

	/**
	 * The buildLabel and frozen arguments are ignored in this stub, whereas the StarTeam SDK
	 * records both on the label it creates.
	 */
	public Label createViewLabel(String name, String description, OLEDate time, boolean buildLabel, boolean frozen) {
		int[] ids = ids("label.");
		int id = ids.length == 0 ? 1 : ids[ids.length - 1] + 1;
		long t = time == OLEDate.CURRENT_SERVER_TIME ? Math.min(asOf, System.currentTimeMillis()) : time.getTime();
		props.setProperty("label." + id, name);
		props.setProperty("label." + id + ".description", description);
		props.setProperty("label." + id + ".time", Instant.ofEpochMilli(t).toString());
		save();
		return new Label(this, id);
	}

	public View getParentView() {
		String parent = props.getProperty("parent");
		return parent == null ? null : new View(project, parent);
	}

	public PromotionModel getPromotionModel() {
		return new PromotionModel(this);
	}

	public ViewConfiguration getBaseConfiguration() {
		return config;
	}

	/** The sorted ids of the keys "<prefix><id>". */
	int[] ids(String prefix) {
		return props.stringPropertyNames().stream().filter(k -> k.startsWith(prefix) && k.substring(prefix.length()).matches("\\d+"))
				.mapToInt(k -> Integer.parseInt(k.substring(prefix.length()))).sorted().toArray();
	}

	void save() {
		try (OutputStream out = new FileOutputStream(propsFile)) {
			props.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
