// Stand-in for the platform's server: the one workspace it serves, read from the data file
// (stubs/server/data/workspace.json), with the applications' forms, reports and pages, and the
// records, notifications, approvals, comments and files kept in memory. Records are checked by
// field type before they are stored; reports filter, sort and page them.
package localserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one App per application of the parsed data map: components get ids counted from 7001
 * across all applications, and the record-id counter is raised to the highest seeded record id of
 * the workspace's own applications, so newId continues above it. validate normalizes incoming
 * values and, for every non-formula field of a new record, hands them to check or the subform
 * recursion; on an update it does so only for the fields the data contains. select filters and
 * sorts a report's records, narrow applies the calendar or map limits, and groups, typeDetails and
 * event shape the answer. The map, list and str helpers give empty values for missing keys rather
 * than null.
 */
final class Workspace {

    final List<Map<String, Object>> users;
    final Map<String, Object> info;
    final Map<String, App> apps = new LinkedHashMap<>();
    /** Workspaces of other owners that share applications with the user, by name, and their applications. */
    final Map<String, Map<String, Object>> others = new LinkedHashMap<>();
    final Map<String, Map<String, App>> othersApps = new LinkedHashMap<>();
    final List<Map<String, Object>> notifications;
    /** Fonts by name: each style's file beside the data file. */
    final Map<String, Object> fonts;
    /** Uploaded and seeded files: id to {"name", "bytes"}. */
    final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    private long nextId = 1000;

    Workspace(Map<String, Object> root) {
        users = list(root, "users");
        info = map(root, "workspace");
        notifications = new ArrayList<>(list(root, "notifications"));
        fonts = map(root, "fonts");
        long componentId = 7000;
        for (Map<String, Object> appDef : list(root, "applications")) {
            App app = new App(appDef);
            apps.put(app.linkName, app);
            for (Map<String, Object> section : list(appDef, "sections")) {
                for (Object name : (List<?>) section.get("components")) {
                    app.componentIds.put((String) name, String.valueOf(++componentId));
                }
            }
            for (Map<String, Object> records : app.records.values()) {
                for (String id : records.keySet()) {
                    nextId = Math.max(nextId, Long.parseLong(id));
                }
            }
        }
        for (Map<String, Object> other : list(root, "other_workspaces")) {
            Map<String, App> shared = new LinkedHashMap<>();
            list(other, "applications").forEach(def -> shared.put(str(def, "link_name"), new App(def)));
            others.put(str(other, "name"), other);
            othersApps.put(str(other, "name"), shared);
        }
        Map<String, Object> seeded = map(root, "files");
        for (String id : seeded.keySet()) {
            Map<String, Object> file = map(seeded, id);
            files.put(id, Json.obj("name", file.get("name"), "bytes", str(file, "text").getBytes()));
        }
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    Map<String, Object> user(String loginName) {
        return users.stream().filter(u -> loginName != null && loginName.equals(u.get("login_name"))).findFirst().orElse(null);
    }

    /** One application: its definitions by link name and its records by form. */
    static final class App {
        final Map<String, Object> def;
        final String linkName;
        final Map<String, Map<String, Object>> forms = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> reports = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> pages = new LinkedHashMap<>();
        final Map<String, String> componentIds = new LinkedHashMap<>();
        /** form link name to (record id to record); a record holds "ID" and the field values. */
        final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
        final List<Map<String, Object>> approvals;
        final Map<String, List<Map<String, Object>>> comments = new LinkedHashMap<>();
        final Map<String, Boolean> reportPush = new LinkedHashMap<>();

        App(Map<String, Object> def) {
            this.def = def;
            linkName = str(def, "link_name");
            for (Map<String, Object> form : list(def, "forms")) {
                forms.put(str(form, "link_name"), form);
                records.put(str(form, "link_name"), new LinkedHashMap<>());
            }
            list(def, "reports").forEach(r -> reports.put(str(r, "link_name"), r));
            list(def, "pages").forEach(p -> pages.put(str(p, "link_name"), p));
            Map<String, Object> seeded = map(def, "records");
            for (String form : seeded.keySet()) {
                for (Object record : (List<?>) seeded.get(form)) {
                    Map<String, Object> copy = new LinkedHashMap<>(asMap(record));
                    records.get(form).put(str(copy, "ID"), copy);
                }
            }
            approvals = new ArrayList<>(list(def, "approvals"));
        }

        Map<String, Object> formOfReport(Map<String, Object> report) {
            return forms.get(str(report, "form"));
        }

        Map<String, Object> records(Map<String, Object> form) {
            return records.get(str(form, "link_name"));
        }

        String dateFormat() {
            return def.containsKey("date_format") ? str(def, "date_format") : "dd-MMM-yyyy";
        }
    }

    // ---- fields and values

    static Map<String, Object> field(Map<String, Object> form, String linkName) {
        for (Map<String, Object> field : list(form, "fields")) {
            if (str(field, "link_name").equals(linkName)) {
                return field;
            }
        }
        return null;
    }

    static boolean isMulti(Map<String, Object> field) {
        String type = str(field, "type");
        return type.equals("MULTISELECT") || type.equals("CHECKBOXES");
    }

    static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof List) {
            return ((List<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).values().stream().allMatch(v -> v == null || v.toString().trim().isEmpty());
        }
        return value.toString().trim().isEmpty();
    }

    /** The value as stored: text, a list of keys for a multi-choice field, an object for name and address. */
    static Object normalize(Map<String, Object> field, Object value) {
        if (value == null || value instanceof Map) {
            return value;
        }
        if (isMulti(field)) {
            List<String> keys = new ArrayList<>();
            if (value instanceof List) {
                ((List<?>) value).forEach(k -> keys.add(String.valueOf(k)));
            } else if (!value.toString().isEmpty()) {
                keys.addAll(Arrays.asList(value.toString().split(",")));
            }
            return keys;
        }
        return value instanceof List ? String.join(",", asStrings(value)) : value.toString();
    }

    private static final Map<String, String> PATTERNS = new LinkedHashMap<>();
    private static final Map<String, String> KINDS = new LinkedHashMap<>();
    static {
        PATTERNS.put("NUMBER", "-?\\d+");
        PATTERNS.put("DECIMAL", "-?\\d+(\\.\\d+)?");
        PATTERNS.put("CURRENCY", "-?\\d+(\\.\\d+)?");
        PATTERNS.put("PERCENTAGE", "-?\\d+(\\.\\d+)?");
        PATTERNS.put("EMAIL", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
        PATTERNS.put("URL", "https?://\\S+");
        PATTERNS.put("PHONE_NUMBER", "\\+?[0-9 ()-]{5,20}");
        PATTERNS.put("DECISION_CHECK_BOX", "true|false");
        KINDS.put("NUMBER", "a whole number");
        KINDS.put("DECIMAL", "a number");
        KINDS.put("CURRENCY", "an amount");
        KINDS.put("PERCENTAGE", "a number");
        KINDS.put("EMAIL", "a valid email address");
        KINDS.put("URL", "a web address starting with http:// or https://");
        KINDS.put("PHONE_NUMBER", "a valid phone number");
        KINDS.put("DECISION_CHECK_BOX", "true or false");
    }

    /**
     * Checks the values given for the form and puts the accepted ones, normalized, into out.
     * With existingId null the record is new and every required field must have a value;
     * otherwise only the given fields are checked. Returns field link name to message.
     */
    Map<String, String> validate(App app, Map<String, Object> form, Map<String, Object> data, String existingId, Map<String, Object> out) {
        Map<String, String> errors = new LinkedHashMap<>();
        for (Map<String, Object> field : list(form, "fields")) {
            String name = str(field, "link_name");
            String type = str(field, "type");
            String label = str(field, "display_name");
            if (type.equals("FORMULA") || (existingId != null && !data.containsKey(name))) {
                continue;
            }
            if (type.equals("SUB_FORM")) {
                // each row checked against the subform's fields; a new row gets an ID
                List<Object> rows = new ArrayList<>();
                for (Object item : data.get(name) instanceof List ? (List<?>) data.get(name) : new ArrayList<>()) {
                    Map<String, Object> row = asMap(item);
                    Map<String, Object> values = Json.obj("ID", row.containsKey("ID") ? str(row, "ID") : newId());
                    validate(app, map(field, "subform"), row, null, values).forEach((k, v) -> errors.put(name + "." + k, v));
                    rows.add(values);
                }
                if (rows.isEmpty() && bool(field, "required")) {
                    errors.put(name, "Enter a value for " + label);
                } else {
                    out.put(name, rows);
                }
                continue;
            }
            Object value = normalize(field, data.get(name));
            if (isEmpty(value)) {
                if (bool(field, "required")) {
                    errors.put(name, "Enter a value for " + label);
                } else if (data.containsKey(name)) {
                    out.put(name, isMulti(field) ? new ArrayList<>() : "");
                }
                continue;
            }
            // a file field may give back the record's own file, as the record holds it
            boolean kept = FILE_TYPES.contains(type) && existingId != null && value.equals(asMap(app.records(form).get(existingId)).get(name));
            String error = kept ? null : check(app, field, value);
            if (error == null && field.get("max_char") != null && value.toString().length() > num(field, "max_char")) {
                error = label + " can have at most " + num(field, "max_char") + " characters";
            }
            if (error == null && bool(field, "unique")) {
                for (Object other : app.records(form).values()) {
                    if (!Objects.equals(str(asMap(other), "ID"), existingId) && value.equals(asMap(other).get(name))) {
                        error = label + " '" + value + "' already exists; enter a unique value";
                    }
                }
            }
            if (error != null) {
                errors.put(name, error);
            } else {
                // an uploaded file is kept as its path, "/{file id}_{file name}", which names it as the app shows it
                out.put(name, FILE_TYPES.contains(type) && files.containsKey(value) ? "/" + value + "_" + files.get(value).get("name") : value);
            }
        }
        return errors;
    }

    private String check(App app, Map<String, Object> field, Object value) {
        String type = str(field, "type");
        String label = str(field, "display_name");
        String pattern = PATTERNS.get(type);
        if (pattern != null && !value.toString().trim().matches(pattern)) {
            return "Enter " + KINDS.get(type) + " for " + label;
        }
        if (type.equals("DATE") || type.equals("DATE_TIME")) {
            String format = app.dateFormat() + (type.equals("DATE_TIME") ? " HH:mm:ss" : "");
            if (parseDate(format, value.toString()) == null) {
                return "Enter " + label + " as " + format;
            }
        }
        if (FILE_TYPES.contains(type)) {
            return fileId(value.toString()) != null ? null : "Upload the file for " + label + " first";
        }
        Map<String, Object> lookup = map(field, "lookup");
        for (String key : value instanceof List ? asStrings(value) : Collections.singletonList(value.toString())) {
            if (!lookup.isEmpty()) {
                if (!app.records.get(str(lookup, "form")).containsKey(key)) {
                    return "No " + str(lookup, "form") + " record with ID " + key + " for " + label;
                }
            } else if (field.containsKey("choices") && !asStrings(field.get("choices")).contains(key)) {
                return "'" + key + "' is not a choice of " + label;
            }
        }
        return null;
    }

    static final List<String> FILE_TYPES = List.of("FILE_UPLOAD", "IMAGE", "SIGNATURE", "AUDIO", "VIDEO");

    /** The uploaded or seeded file that a value names, by its id or by the path a record gives it; null for none. */
    String fileId(String value) {
        String id = value.replaceFirst("^/?([^_/]+)_.*$", "$1");
        return files.containsKey(id) ? id : null;
    }

    static Date parseDate(String format, String value) {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
        parser.setLenient(false);
        try {
            return parser.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Sets each formula field of the form from the values of the record (empty when one is missing). */
    static void computeFormulas(Map<String, Object> form, Map<String, Object> record) {
        for (Map<String, Object> field : list(form, "fields")) {
            if (field.containsKey("formula")) {
                record.put(str(field, "link_name"), evaluate(str(field, "formula"), record));
            }
        }
    }

    /** "A * B + 2": field names and numbers joined by + - * /, worked out from left to right. */
    static String evaluate(String formula, Map<String, Object> values) {
        String[] tokens = formula.trim().split("\\s+");
        BigDecimal result = null;
        for (int i = 0; i < tokens.length; i += 2) {
            BigDecimal operand = number(tokens[i].matches("-?[\\d.]+") ? tokens[i] : values.get(tokens[i]));
            if (operand == null) {
                return "";
            }
            if (result == null) {
                result = operand;
                continue;
            }
            switch (tokens[i - 1]) {
                case "+": result = result.add(operand); break;
                case "-": result = result.subtract(operand); break;
                case "*": result = result.multiply(operand); break;
                default:
                    if (operand.signum() == 0) {
                        return "";
                    }
                    result = result.divide(operand, 10, RoundingMode.HALF_UP);
            }
        }
        return result == null ? "" : result.stripTrailingZeros().toPlainString();
    }

    static BigDecimal number(Object value) {
        try {
            return value == null ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text a record shows for a field: a lookup shows the looked-up record's display field. */
    String display(App app, Map<String, Object> field, Object value) {
        Map<String, Object> lookup = map(field, "lookup");
        if (!lookup.isEmpty() && value != null) {
            Object target = app.records.get(str(lookup, "form")).get(value.toString());
            return target == null ? value.toString() : str(asMap(target), str(lookup, "display"));
        }
        return value instanceof List ? String.join(", ", asStrings(value)) : value == null ? "" : value.toString();
    }

    /** A record's value as the records answer gives it: a lookup as {"ID", "display_value"}, a list of them for several. */
    Object shown(App app, Map<String, Object> field, Object value) {
        if (map(field, "lookup").isEmpty() || value == null) {
            return value;
        }
        if (value instanceof List) {
            List<Object> values = new ArrayList<>();
            asStrings(value).forEach(v -> values.add(shown(app, field, v)));
            return values;
        }
        return Json.obj("ID", value, "display_value", display(app, field, value));
    }

    // ---- reports

    /**
     * The records of the report that meet its own criteria and the request's: "{field}_op" with
     * "{field}" (operator codes 18 ==, 19 !=, 20 <, 21 >, 22 <=, 23 >=, 24 starts with, 25 ends
     * with, 26 contains, 27 does not contain, 29 is empty, 30 is not empty), "filter_{field}"
     * (values split by ;), relatedField with relatedRecId, and criteria "(ID == 1 || ID == 2)";
     * sorted by sortBy/sortOrder or the report's sort_by, and then by the groupBy fields
     * (comma-separated) in their groupOrder (asc or desc each).
     */
    List<Map<String, Object>> select(App app, Map<String, Object> report, Map<String, String> params) {
        Map<String, Object> form = app.formOfReport(report);
        List<Map<String, Object>> result = new ArrayList<>();
        List<String> ids = idsOf(params.get("criteria"));
        for (Object item : app.records(form).values()) {
            Map<String, Object> record = asMap(item);
            boolean ok = ids.isEmpty() || ids.contains(str(record, "ID"));
            for (Map.Entry<String, Object> c : map(report, "criteria").entrySet()) {
                ok &= matches(app, 18, record.get(c.getKey()), String.valueOf(c.getValue()));
            }
            for (Map.Entry<String, String> p : params.entrySet()) {
                String key = p.getKey();
                if (key.endsWith("_op") && p.getValue().matches("\\d+")) {
                    String name = key.substring(0, key.length() - 3);
                    ok &= matches(app, Integer.parseInt(p.getValue()), record.get(name), params.getOrDefault(name, ""));
                } else if (key.startsWith("filter_")) {
                    Object value = record.get(key.substring(7));
                    List<String> wanted = Arrays.asList(p.getValue().split(";"));
                    ok &= value instanceof List ? !Collections.disjoint(asStrings(value), wanted) : wanted.contains(String.valueOf(value));
                }
            }
            if (params.containsKey("relatedField")) {
                ok &= Objects.equals(params.get("relatedRecId"), String.valueOf(record.get(params.get("relatedField"))));
            }
            if (ok) {
                result.add(record);
            }
        }
        String sortBy = params.containsKey("sortBy") ? params.get("sortBy") : (String) report.get("sort_by");
        if (sortBy != null) {
            Comparator<Map<String, Object>> order = (a, b) -> compare(app, a.get(sortBy), b.get(sortBy));
            result.sort("desc".equals(params.get("sortOrder")) ? order.reversed() : order);
        }
        if (params.containsKey("groupBy")) {
            String[] names = params.get("groupBy").split(",");
            String[] orders = params.getOrDefault("groupOrder", "").split(",");
            Comparator<Map<String, Object>> byGroups = (a, b) -> 0;
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                Comparator<Map<String, Object>> one = (a, b) -> compare(app, a.get(name), b.get(name));
                byGroups = byGroups.thenComparing(i < orders.length && "desc".equals(orders[i]) ? one.reversed() : one);
            }
            result.sort(byGroups);
        }
        return result;
    }

    /**
     * The records (a page of those select gave) under the shown values of the groupBy fields
     * (comma-separated) that they share: one entry per group, in the records' order.
     */
    List<Object> groups(App app, Map<String, Object> report, List<Map<String, Object>> records, String groupBy) {
        Map<String, Object> form = app.formOfReport(report);
        Map<List<String>, List<Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> record : records) {
            List<String> values = new ArrayList<>();
            for (String name : groupBy.split(",")) {
                values.add(display(app, field(form, name), record.get(name)));
            }
            groups.computeIfAbsent(values, k -> new ArrayList<>()).add(record.get("ID"));
        }
        List<Object> out = new ArrayList<>();
        groups.forEach((values, ids) -> out.add(Json.obj("values", values, "records", ids)));
        return out;
    }

    static List<String> idsOf(String criteria) {
        List<String> ids = new ArrayList<>();
        if (criteria != null) {
            Matcher m = Pattern.compile("ID\\s*==\\s*\"?(\\d+)").matcher(criteria);
            while (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    private boolean matches(App app, int op, Object value, String wanted) {
        String text = value instanceof List ? String.join(",", asStrings(value)) : value == null ? "" : value.toString();
        String lower = text.toLowerCase(Locale.ENGLISH);
        String want = wanted.toLowerCase(Locale.ENGLISH);
        switch (op) {
            case 18: return value instanceof List ? asStrings(value).contains(wanted) : compare(app, text, wanted) == 0;
            case 19: return value instanceof List ? !asStrings(value).contains(wanted) : compare(app, text, wanted) != 0;
            case 20: return compare(app, text, wanted) < 0;
            case 21: return compare(app, text, wanted) > 0;
            case 22: return compare(app, text, wanted) <= 0;
            case 23: return compare(app, text, wanted) >= 0;
            case 24: return lower.startsWith(want);
            case 25: return lower.endsWith(want);
            case 26: return lower.contains(want);
            case 27: return !lower.contains(want);
            case 29: return isEmpty(value);
            case 30: return !isEmpty(value);
            default: return true;
        }
    }

    /** Numbers as numbers, dates (in the application's format) as dates, the rest as text. */
    private int compare(App app, Object a, Object b) {
        String x = a == null ? "" : a.toString();
        String y = b == null ? "" : b.toString();
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        for (String format : new String[]{app.dateFormat() + " HH:mm:ss", app.dateFormat()}) {
            Date dx = parseDate(format, x);
            Date dy = parseDate(format, y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy);
            }
        }
        return x.compareToIgnoreCase(y);
    }

    /** "{{count:Form}}" and "{{count:Form:Field=Value}}" in a page become the number of such records. */
    String fillPage(App app, String content) {
        Matcher m = Pattern.compile("\\{\\{count:(\\w+)(?::(\\w+)=([^}]*))?}}").matcher(content);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long count = 0;
            Map<String, Object> records = app.records.getOrDefault(m.group(1), Collections.emptyMap());
            for (Object record : records.values()) {
                if (m.group(2) == null || m.group(3).equals(String.valueOf(asMap(record).get(m.group(2))))) {
                    count++;
                }
            }
            m.appendReplacement(out, String.valueOf(count));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String today(App app) {
        return new SimpleDateFormat(app.dateFormat(), Locale.ENGLISH).format(new Date());
    }

    // ---- calendar, kanban and map reports

    /** A date or date-time value of the application, or null. */
    private static Date dateOf(App app, Object value) {
        if (value == null) {
            return null;
        }
        Date date = parseDate(app.dateFormat() + " HH:mm:ss", value.toString());
        return date != null ? date : parseDate(app.dateFormat(), value.toString());
    }

    /** The coordinates of a record's address field, or null when it has none. */
    static double[] coordinates(Map<String, Object> record, String addressField) {
        Map<String, Object> address = map(record, addressField);
        BigDecimal latitude = number(address.get("latitude"));
        BigDecimal longitude = number(address.get("longitude"));
        return latitude == null || longitude == null ? null : new double[]{latitude.doubleValue(), longitude.doubleValue()};
    }

    /** The address field a map report places its records by: its "address_field" or the form's first. */
    static String addressField(Map<String, Object> form, Map<String, Object> report) {
        if (report.containsKey("address_field")) {
            return str(report, "address_field");
        }
        return list(form, "fields").stream().filter(f -> str(f, "type").equals("ADDRESS"))
                .map(f -> str(f, "link_name")).findFirst().orElse("");
    }

    /**
     * Narrows a calendar report's records to the month asked for ("month" 1 to 12 with "year"):
     * those whose start to end overlaps it. A map report keeps the records whose address has
     * coordinates, and with "latitude", "longitude" and "radius" (in "unit" 1 miles, else
     * kilometres) those within that distance.
     */
    List<Map<String, Object>> narrow(App app, Map<String, Object> report, Map<String, String> params, List<Map<String, Object>> records) {
        String type = str(report, "type");
        List<Map<String, Object>> out = new ArrayList<>();
        if (type.equals("calendar") && params.containsKey("month") && params.containsKey("year")) {
            Calendar from = Calendar.getInstance();
            from.clear();
            from.set(Integer.parseInt(params.get("year")), Integer.parseInt(params.get("month")) - 1, 1);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            for (Map<String, Object> record : records) {
                Date start = dateOf(app, record.get(str(report, "date_field")));
                Date end = dateOf(app, record.get(str(report, report.containsKey("end_field") ? "end_field" : "date_field")));
                if (start != null && start.before(to.getTime()) && !(end != null ? end : start).before(from.getTime())) {
                    out.add(record);
                }
            }
            return out;
        }
        if (type.equals("map")) {
            String field = addressField(app.formOfReport(report), report);
            BigDecimal latitude = number(params.get("latitude"));
            BigDecimal longitude = number(params.get("longitude"));
            BigDecimal radius = number(params.get("radius"));
            double radiusKm = radius == null ? 0 : radius.doubleValue() * ("1".equals(params.get("unit")) ? 1.609344 : 1);
            for (Map<String, Object> record : records) {
                double[] point = coordinates(record, field);
                if (point != null && (latitude == null || longitude == null || radius == null
                        || distanceKm(latitude.doubleValue(), longitude.doubleValue(), point[0], point[1]) <= radiusKm)) {
                    out.add(record);
                }
            }
            return out;
        }
        return records;
    }

    /** Great-circle distance on a sphere of 6371 km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /**
     * What the report's type adds to its description: a calendar's start and end fields, a
     * kanban's group field with one column per choice (and its count among records), a map's
     * address field.
     */
    Map<String, Object> typeDetails(App app, Map<String, Object> report, List<Map<String, Object>> records) {
        Map<String, Object> form = app.formOfReport(report);
        Map<String, Object> details = new LinkedHashMap<>();
        switch (str(report, "type")) {
            case "calendar":
                details.put("start_field", str(report, "date_field"));
                details.put("end_field", str(report, report.containsKey("end_field") ? "end_field" : "date_field"));
                details.put("default_view", report.containsKey("default_view") ? str(report, "default_view") : "month");
                details.put("week_starts_on", report.containsKey("week_starts_on") ? num(report, "week_starts_on") : 0);
                return Json.obj("calendar", details);
            case "kanban": {
                String groupBy = str(report, "group_by");
                Map<String, Object> field = field(form, groupBy);
                List<String> keys = field != null && field.containsKey("choices") ? asStrings(field.get("choices")) : new ArrayList<>();
                records.stream().map(r -> str(r, groupBy)).filter(k -> !k.isEmpty() && !keys.contains(k)).distinct().forEach(keys::add);
                List<Object> columns = new ArrayList<>();
                for (String key : keys) {
                    long count = records.stream().filter(r -> key.equals(str(r, groupBy))).count();
                    columns.add(Json.obj("key", key, "title", display(app, field, key), "count", count));
                }
                details.put("group_by", groupBy);
                details.put("columns", columns);
                return Json.obj("kanban", details);
            }
            case "map":
                details.put("address_field", addressField(form, report));
                return Json.obj("map", details);
            default:
                return details;
        }
    }

    /** A calendar report's entry for a record: its start and end (yyyy-MM-dd HH:mm:ss) and title. */
    Map<String, Object> event(App app, Map<String, Object> report, Map<String, Object> record) {
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date start = dateOf(app, record.get(str(report, "date_field")));
        Date end = dateOf(app, record.get(str(report, report.containsKey("end_field") ? "end_field" : "date_field")));
        Map<String, Object> titleField = field(app.formOfReport(report), str(report, "title_field"));
        return Json.obj("start", start == null ? "" : out.format(start), "end", end != null ? out.format(end) : start != null ? out.format(start) : "",
                "title", titleField == null ? str(record, "ID") : display(app, titleField, record.get(str(report, "title_field"))));
    }

    // ---- access to the maps of the data file

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    static Map<String, Object> map(Map<String, Object> owner, String key) {
        return asMap(owner.get(key));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> owner, String key) {
        Object value = owner.get(key);
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    static List<String> asStrings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List) {
            ((List<?>) value).forEach(v -> out.add(String.valueOf(v)));
        }
        return out;
    }

    static String str(Map<String, Object> owner, String key) {
        Object value = owner.get(key);
        return value == null ? "" : value.toString();
    }

    static boolean bool(Map<String, Object> owner, String key) {
        return Boolean.TRUE.equals(owner.get(key)) || "true".equals(owner.get(key));
    }

    static long num(Map<String, Object> owner, String key) {
        Object value = owner.get(key);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }
}
