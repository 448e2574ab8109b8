/*
 * Summarises a ride CSV. read strips a byte-order mark, splits the lines and checks the first
 * line. It is either an exact app header, one of the combinations the static block builds with
 * headerLine into HEADERS, or a foreign track, which must then have latitude and longitude
 * columns. Each later non-blank row feeds the start and end time, a point-to-point great-circle
 * path, the top speed and the extremes of the distance counters. App logs take distance from
 * totaldistance first, then the distance column, then gps_distance, while tracks use the summed
 * path.
 */
package euclogstub;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Журнал поездки (CSV приложения): узнаёт заголовок, который могла написать
 * logHeaderLine (LoggingService.kt), и считает по строкам начало, длительность,
 * путь и скорости. Трек чужой программы (CSV с колонками latitude и longitude)
 * тоже становится поездкой: время — из date и time или из одной колонки с ISO-временем,
 * путь — сумма расстояний между соседними точками.
 */
final class RideLog {
    // Те же колонки, что в LoggingService.kt.
    private static final String APP_COLUMNS = ",app_build,app_device_id,app_device";
    private static final String WHEEL_COLUMNS =
        "speed,voltage,phase_current,current,power,torque,pwm,battery_level,distance,totaldistance,system_temp,temp2,tilt,roll,mode,alert";
    private static final String LOCATION_COLUMNS = "latitude,longitude,gps_speed,gps_alt,gps_heading,gps_distance,";
    private static final String QUALITY_COLUMNS = ",gps_quality,gps_segment";
    private static final String ACCURACY_COLUMN = ",gps_accuracy";
    private static final String RULE_COLUMN = ",gps_rule";

    /** Все заголовки, которые может написать logHeaderLine. */
    static final Set<String> HEADERS = new HashSet<>();

    static {
        boolean[] tf = {false, true};
        for (boolean location : tf) for (boolean quality : tf) for (boolean accuracy : tf)
            for (boolean rule : tf) for (boolean app : tf) HEADERS.add(headerLine(location, quality, accuracy, rule, app));
    }

    /** Повтор logHeaderLine из LoggingService.kt. */
    static String headerLine(boolean location, boolean quality, boolean accuracy, boolean rule, boolean app) {
        String base = "date,time," + (location ? LOCATION_COLUMNS : "") + WHEEL_COLUMNS;
        String appColumns = app ? APP_COLUMNS : "";
        if (!quality) return base + appColumns;
        return base + QUALITY_COLUMNS + (accuracy ? ACCURACY_COLUMN : "") + (accuracy && rule ? RULE_COLUMN : "") + appColumns;
    }

    /** Итог разбора: start == null, если ни одна строка не дала дату и время. */
    LocalDateTime start;
    /** Смещение из ISO-времени трека; null — время по часам телефона. */
    ZoneOffset offset;
    long durationS;
    double distanceM;
    double maxSpeed;
    int rows;

    /** null, если первая строка — не заголовок журнала поездки и не трек с координатами. */
    static RideLog read(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String[] lines = text.split("\r?\n");
        if (lines.length == 0) return null;
        boolean route = !HEADERS.contains(lines[0].trim());
        String[] names = lines[0].trim().split(",");
        Map<String, Integer> col = new HashMap<>();
        for (int k = 0; k < names.length; k++) col.put(route ? names[k].trim().toLowerCase(Locale.US) : names[k], k);
        if (route && !(col.containsKey("latitude") && col.containsKey("longitude"))) return null;

        RideLog log = new RideLog();
        LocalDateTime last = null;
        double firstTotal = Double.NaN, lastTotal = Double.NaN;
        double minTrip = Double.NaN, maxTrip = Double.NaN;
        double minGps = Double.NaN, maxGps = Double.NaN;
        double lastLat = Double.NaN, lastLon = Double.NaN, pathM = 0;
        for (int n = 1; n < lines.length; n++) {
            if (lines[n].isBlank()) continue;
            String[] v = lines[n].split(",", -1);
            log.rows++;
            LocalDateTime at = when(cell(v, col, "date"), cell(v, col, "time"));
            if (at == null && route) at = isoIn(v, log);
            if (at != null) {
                if (log.start == null) log.start = at;
                last = at;
            }
            double lat = number(cell(v, col, "latitude")), lon = number(cell(v, col, "longitude"));
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                if (!Double.isNaN(lastLat)) pathM += metres(lastLat, lastLon, lat, lon);
                lastLat = lat;
                lastLon = lon;
            }
            double speed = number(cell(v, col, "speed"));
            if (!Double.isNaN(speed)) log.maxSpeed = Math.max(log.maxSpeed, speed);
            double total = number(cell(v, col, "totaldistance"));
            if (!Double.isNaN(total) && total > 0) {
                if (Double.isNaN(firstTotal)) firstTotal = total;
                lastTotal = total;
            }
            double trip = number(cell(v, col, "distance"));
            if (!Double.isNaN(trip)) {
                minTrip = Double.isNaN(minTrip) ? trip : Math.min(minTrip, trip);
                maxTrip = Double.isNaN(maxTrip) ? trip : Math.max(maxTrip, trip);
            }
            double gps = number(cell(v, col, "gps_distance"));
            if (!Double.isNaN(gps)) {
                minGps = Double.isNaN(minGps) ? gps : Math.min(minGps, gps);
                maxGps = Double.isNaN(maxGps) ? gps : Math.max(maxGps, gps);
            }
        }
        if (log.start != null) log.durationS = Math.max(0, java.time.Duration.between(log.start, last).getSeconds());
        // Путь: у трека — по точкам; у журнала — по пробегу колеса, иначе по счётчику поездки, иначе по GPS (метры).
        if (route) log.distanceM = pathM;
        else if (!Double.isNaN(firstTotal) && lastTotal > firstTotal) log.distanceM = lastTotal - firstTotal;
        else if (!Double.isNaN(maxTrip) && maxTrip > minTrip) log.distanceM = maxTrip - minTrip;
        else if (!Double.isNaN(maxGps) && maxGps > minGps) log.distanceM = maxGps - minGps;
        return log;
    }

    /** Первая ячейка строки с ISO-временем (со смещением — оно запоминается в [log]); null — нет такой. */
    private static LocalDateTime isoIn(String[] v, RideLog log) {
        for (String c : v) {
            try {
                OffsetDateTime t = OffsetDateTime.parse(c.trim());
                if (log.offset == null) log.offset = t.getOffset();
                return t.atZoneSameInstant(log.offset).toLocalDateTime();
            } catch (RuntimeException e) {
                try {
                    return LocalDateTime.parse(c.trim());
                } catch (RuntimeException ignored) {
                    // не время
                }
            }
        }
        return null;
    }

    /** Расстояние по большому кругу, м. */
    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(a));
    }

    private static String cell(String[] v, Map<String, Integer> col, String name) {
        Integer k = col.get(name);
        return k == null || k >= v.length ? "" : v[k].trim();
    }

    private static double number(String s) {
        if (s.isEmpty()) return Double.NaN;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static final DateTimeFormatter[] DATES = {
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
    };

    /** Дата и время строки; null, если не разбираются. */
    private static LocalDateTime when(String date, String time) {
        if (date.isEmpty() || time.isEmpty()) return null;
        LocalTime t;
        try {
            t = LocalTime.parse(time);
        } catch (RuntimeException e) {
            return null;
        }
        for (DateTimeFormatter f : DATES) {
            try {
                return LocalDate.parse(date, f).atTime(t);
            } catch (RuntimeException ignored) {
                // следующий формат
            }
        }
        return null;
    }
}
