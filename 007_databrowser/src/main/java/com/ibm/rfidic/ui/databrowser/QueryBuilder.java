package com.ibm.rfidic.ui.databrowser;

import com.ibm.rfidic.attribute.Attribute;
import com.ibm.rfidic.attribute.AttributeMetaData;
import com.ibm.rfidic.attribute.AttributeValue;
import com.ibm.rfidic.event.impl.Event;
import com.ibm.rfidic.event.impl.EventSet;
import com.ibm.rfidic.qg.qsm.SecurityContext;
import com.ibm.rfidic.ui.common.RFIDICUIException;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.db.RFIDICRowProcessor;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * Builds the event query of a Data Browser filter and runs it on the event store.
 */
public class QueryBuilder {

	/** Event attributes, in the order they are shown; filters and the sort name them. */
	private static final String[] COLUMNS = {"eventId", "eventType", "eventTime", "recordTime", "action", "bizStep", "product", "location"};
	private static final String EPC_LIST = "epcList";

	private final RFIDICDataSource dataSource;

	public QueryBuilder() throws RFIDICUIException {
		try {
			dataSource = DatasourceFactory.getDatasource();
		} catch (DatabaseException dbE) {
			throw new RFIDICUIException("No data source for the event query", dbE);
		}
	}

	/**
	 * Runs the query of a filter.
	 * @param eventType the type of the events
	 * @param eventFil event attribute filters: a value to match, or for eventTime and recordTime
	 *        "from,to" XML date-times, either end may be empty; an empty filter is ignored
	 * @param prodExtFil product attributes the event's product must have
	 * @param locExtFil location attributes the event's location must have
	 * @param sort the attribute to sort by (eventId when empty)
	 * @param order DESC, else ascending
	 * @param ctx the user's context: only the super user sees events outside the user's groups
	 * @return the EventSet of at most Databrowser.getMaximumNumberOfEvents() events
	 */
	@SuppressWarnings("unchecked")
	public Object executeQuery(String eventType, Hashtable eventFil, Hashtable prodExtFil, Hashtable locExtFil, String sort, String order, SecurityContext ctx) throws RFIDICUIException {
		String columns = "e." + String.join(", e.", COLUMNS);
		StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(", GROUP_CONCAT(x.epc ORDER BY x.epc)")
				.append(" FROM UISCHEMA.EVENTS e LEFT JOIN UISCHEMA.EVENT_EPCS x ON x.eventId = e.eventId WHERE e.eventType = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(eventType);
		for (Map.Entry<String, String> filter : ((Map<String, String>) eventFil).entrySet()) {
			String column = column(filter.getKey());
			String value = filter.getValue();
			if (value.equals("")) {
				continue;
			}
			if (!column.equals("eventTime") && !column.equals("recordTime")) {
				sql.append(" AND e.").append(column).append(" = ?");
				params.add(value);
				continue;
			}
			String[] range = value.split(",", 2);
			for (int i = 0; i < range.length; i++) {
				if (!range[i].equals("")) {
					sql.append(" AND e.").append(column).append(i == 0 ? " >= ?" : " <= ?");
					params.add(timestamp(range[i]));
				}
			}
		}
		masterData(sql, params, "product", prodExtFil);
		masterData(sql, params, "location", locExtFil);
		if (ctx != SecurityContext.SuperUser) {
			sql.append(" AND e.userGroup IN (NULL");
			for (String group : ctx.getUserGroups()) {
				sql.append(", ?");
				params.add(group);
			}
			sql.append(')');
		}
		sql.append(" GROUP BY ").append(columns).append(" ORDER BY e.").append(sort == null || sort.equals("") ? "eventId" : column(sort));
		if ("DESC".equalsIgnoreCase(order)) {
			sql.append(" DESC");
		}
		sql.append(" LIMIT ?");
		params.add(Databrowser.getMaximumNumberOfEvents());

		List<Object[]> rows;
		try {
			rows = dataSource.runQuery(sql.toString(), new ArrayListHandler(RFIDICRowProcessor.instance()), params.toArray());
		} catch (DatabaseException dbE) {
			throw new RFIDICUIException("The event query failed", dbE);
		}
		List<Event> events = new ArrayList<Event>();
		for (Object[] row : rows) {
			List<Attribute> attributes = new ArrayList<Attribute>();
			for (int i = 0; i < COLUMNS.length; i++) {
				attributes.add(new Attribute(new AttributeMetaData(COLUMNS[i], COLUMNS[i]), new AttributeValue(row[i]), false));
			}
			// The EPCs are one list attribute; an event without EPCs shows an empty value.
			String epcs = (String) row[COLUMNS.length];
			for (String epc : epcs == null ? new String[] {null} : epcs.split(",")) {
				attributes.add(new Attribute(new AttributeMetaData(EPC_LIST, EPC_LIST), new AttributeValue(epc), epc != null));
			}
			events.add(new Event(attributes));
		}
		return new EventSet(events);
	}

	/** Adds the conditions that the event's product or location has each attribute of the filter. */
	@SuppressWarnings("unchecked")
	private static void masterData(StringBuilder sql, List<Object> params, String column, Hashtable filter) {
		for (Map.Entry<String, String> attribute : ((Map<String, String>) filter).entrySet()) {
			sql.append(" AND EXISTS (SELECT 1 FROM UISCHEMA.MASTERDATA m WHERE m.id = e.").append(column).append(" AND m.attrname = ? AND m.attrvalue = ?)");
			params.add(attribute.getKey());
			params.add(attribute.getValue());
		}
	}

	private static String column(String name) throws RFIDICUIException {
		for (String column : COLUMNS) {
			if (column.equalsIgnoreCase(name)) {
				return column;
			}
		}
		throw new RFIDICUIException("Unknown event attribute: " + name, null);
	}

	private static Timestamp timestamp(String xmlDateTime) throws RFIDICUIException {
		try {
			return Timestamp.from(OffsetDateTime.parse(xmlDateTime).toInstant());
		} catch (DateTimeParseException pE) {
			throw new RFIDICUIException("Not an XML date-time: " + xmlDateTime, pE);
		}
	}
}
