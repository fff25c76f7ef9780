/*
 * Turns a JSON route-history response into per-day track segments and parking stops for display on
 * a map. parseRouteHistory calls calculateDays itself, so one parse call refreshes everything.
 * calculateDays cuts the data into day windows, colors the kept days, computes distance and
 * duration texts, and builds geoPointsPerDay and routesPerDay in the same order as days. The date
 * helpers work in the device default time zone. calculateDays also reads the selected range from
 * HistorySetTimeFragment and reads resources through MainActivity.instance.
 */
package com.obtera.ds.tytangpsplus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import org.osmdroid.util.GeoPoint;

/**
 * All state is static and shared. parseRouteHistory fills routes and parkings, and calculateDays
 * rebuilds days, the per-day lists and the total texts from them.
 */
public class RouteHistory
{
    /**
     * Reset to "" by calculateDays and filled only when at least one day is kept.
     */
    public static String totalDistanceText;
    public static String totalDurationText;
    /**
     * Has one entry per element of days, in the same order. Each inner list holds one segment's
     * points as GeoPoints for the map.
     */
    public static List<List<List<GeoPoint>>> geoPointsPerDay = new ArrayList<>();
    /**
     * Parallel to geoPointsPerDay, but it holds the same TrackPoint objects, so time and status
     * stay available for each point.
     */
    public static List<List<List<TrackPoint>>> routesPerDay = new ArrayList<>();
    public static List<RouteTrack> routes = new ArrayList<>();
    public static ArrayList<RouteDay> days = new ArrayList<>();
    public static List<TouchState> parkings = new ArrayList<>();

    /**
     * Eight RGB colors without alpha. RouteDay and calculateDays OR in 0xff000000 to make them
     * opaque.
     */
    public static final int[] trackColors = {
            0xFF8400, // оранжевый
            0xFF0000, // красный
            0x822E0A, // коричневый
            0x0000FF, // синий
            0x009933, // зеленый (темный)
            0x00FF00, // зеленый
            0xFF00FF, // пурпурный
            0x6B00D6, // фиолетовый
    };

    public RouteHistory() {

    }
    /**
     * Splits routes and parkings into calendar days of the HistorySetTimeFragment range and keeps only
     * days with data. It then fills distance and duration texts and the per-day point lists. Any
     * exception is logged and ends the rebuild early.
     */
    public static void calculateDays()
    {
        try
        {
            // days is cleared first. Kept days are collected in listDays and added to days only
            // after all day windows are built.
            days.clear();
            ArrayList<RouteDay> listDays = new ArrayList<>();

            // Day of year in the device time zone. With dayStart 100 and dayEnd 102, the branches
            // below give 3 days.
            long dayStart = getDayOfYear(HistorySetTimeFragment.startTimeLocal);
            long dayEnd = getDayOfYear(HistorySetTimeFragment.endTimeLocal);

            Logger.logDebug(MainActivity.LOG_TAG, "calculateDays() dayStart: " + dayStart + "   dayEnd: " + dayEnd);

            long numberOfDays = dayEnd - dayStart;
            if(numberOfDays > 0)
                numberOfDays += 1;
            if(numberOfDays == 0)
                numberOfDays = 1;
            // A negative difference means the range crosses New Year. From December 30 to January
            // 2, day1 is 30 and day2 is 2, giving 2 + 31 - 30 + 1 = 4 days.
            if(numberOfDays < 0)
            {
                long day1 = getDayOfMonth(HistorySetTimeFragment.startTimeLocal);
                long day2 = getDayOfMonth(HistorySetTimeFragment.endTimeLocal);
                numberOfDays = day2 + 31 - day1 + 1;
            }

            Logger.logDebug(MainActivity.LOG_TAG, "calculateDays() numberOfDays: " + numberOfDays);

            // Local midnight of the first day. The day windows below are whole 24-hour steps from
            // it.
            long timestampUTCStartOfTheDayFrom = getStartOfDayUtc(HistorySetTimeFragment.startTimeLocal);
            String dateStartOfTheDayFrom = formatLocalDateTime(timestampUTCStartOfTheDayFrom);
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays() timestampUTCStartOfTheDayFrom: " + timestampUTCStartOfTheDayFrom + "  getDateLocalStringFromMillisUTC(timestampUTCStartOfTheDayFrom): " + dateStartOfTheDayFrom);
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays() from: " + formatLocalDateTime(HistorySetTimeFragment.startTimeLocal) + "   to: " + formatLocalDateTime(HistorySetTimeFragment.endTimeLocal));

            for (int ii=0;ii<numberOfDays;ii++)
            {
                RouteDay day = new RouteDay();
                long validDateTimestamp1 = HistorySetTimeFragment.startTimeLocal;
                long validDateTimestamp2 = HistorySetTimeFragment.endTimeLocal;
                // With a single day this first branch wins, so its window runs from startTimeLocal
                // to the next midnight, not to endTimeLocal.
                if(ii == 0)
                {
                    validDateTimestamp1 = HistorySetTimeFragment.startTimeLocal;
                    validDateTimestamp2 = timestampUTCStartOfTheDayFrom + 86400000L;
                }
                else if(ii > 0 && ii < numberOfDays - 1)
                {
                    // Middle days get full 24-hour windows. The last day runs from its own
                    // midnight to endTimeLocal.
                    validDateTimestamp1 = timestampUTCStartOfTheDayFrom + ii * 86400000L;
                    validDateTimestamp2 = validDateTimestamp1 + 86400000L;
                }
                else if(ii == numberOfDays - 1)
                {
                    validDateTimestamp1 = timestampUTCStartOfTheDayFrom + ii * 86400000L;
                    validDateTimestamp2 = HistorySetTimeFragment.endTimeLocal;
                }

                boolean isDaylightTime1 = isDaylightTime(validDateTimestamp1);
                boolean isDaylightTime2 = isDaylightTime(validDateTimestamp2);
                // When a window crosses a DST change, its end moves by one hour, so a 25-hour or
                // 23-hour local day still ends on local midnight. The base timestamp moves as
                // well, so the shift carries into every later day of the loop.
                if(isDaylightTime1 && !isDaylightTime2)
                {
                    validDateTimestamp2 += 3600000L;
                    timestampUTCStartOfTheDayFrom += 3600000L;
                }
                if(!isDaylightTime1 && isDaylightTime2)
                {
                    validDateTimestamp2 -= 3600000L;
                    timestampUTCStartOfTheDayFrom -= 3600000L;
                }

                // Only the calendar date matters here, because dateLocal keeps just the
                // "yyyy-MM-dd" part of the formatted value.
                day.dayTimestamp = ii * 86400000L + timestampUTCStartOfTheDayFrom;
                String dayOfTheWeek = formatLocalDateTime(day.dayTimestamp);

                day.dateLocal = dayOfTheWeek.substring(0, 10).trim();

                long dt = validDateTimestamp2 - validDateTimestamp1;

                // an empty interval ends the day list
                if(dt == 0)
                    break;

                Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays()  day.dateLocal: " + day.dateLocal + "  " + validDateTimestamp1 + "  - " + validDateTimestamp2 + "  local time: " + formatLocalDateTime(validDateTimestamp1) + "  - " + formatLocalDateTime(validDateTimestamp2) + "  dt: " + dt + "  isDST: " + isDaylightTime(validDateTimestamp1) + "," + isDaylightTime(validDateTimestamp2));

                boolean isInside;
                // isInside is set once per day and carries over from one route to the next within
                // that day.
                if(routes.size() > 0)
                {
                    isInside = false;
                    // A route's points are cut into segments that lie inside the window. The first
                    // point after a run of inside points is appended before the segment closes, so
                    // the line reaches past the window edge. With times 10 and 11 inside and 12
                    // outside, the segment is 10, 11, 12.
                    for(int ll = 0; ll < routes.size(); ll++)
                    {
                        RouteTrack route = routes.get(ll);
                        RouteTrack newRoute = new RouteTrack();
                        if(route.points.size() > 0)
                        {
                            for(int hh = 0; hh < route.points.size(); hh++)
                            {
                                TrackPoint point = route.points.get(hh);
                                boolean dataRelevant = false;

                                // Point times are epoch seconds compared in milliseconds. Both
                                // bounds are inclusive, so a point exactly at midnight belongs to
                                // two consecutive days.
                                if(point.time * 1000L >= validDateTimestamp1 && point.time * 1000L <= validDateTimestamp2)
                                {
                                    newRoute.points.add(point);
                                    isInside = true;
                                    dataRelevant = true;
                                }

                                if(!dataRelevant)
                                {
                                    if(isInside)
                                    {
                                        isInside = false;
                                        newRoute.points.add(point);
                                        day.routes.add(newRoute);
                                        newRoute = new RouteTrack();
                                    }
                                }
                            }

                            // A segment still open at the route's end is kept without an outside
                            // point.
                            if(newRoute.points.size() > 0)
                                day.routes.add(newRoute);
                        }
                    }
                }

                if(parkings.size() > 0) {
                    for (int ff = 0; ff < parkings.size(); ff++) {
                        TouchState parkingPoint = parkings.get(ff);
                        // Each parking is given its index in parkings through setValue before the
                        // window test.
                        parkingPoint.setValue(ff);
                        long timeStart = parkingPoint.startTime * 1000L;
                        long timeEnd = parkingPoint.endTime * 1000L;

                        // A parking is kept when it starts in the window, ends in it, or spans the
                        // whole window. One parking can therefore appear in several days as the
                        // same object.
                        if(timeStart >= validDateTimestamp1 && timeStart <= validDateTimestamp2)
                            day.parkings.add(parkingPoint);
                        else if(timeEnd >= validDateTimestamp1 && timeEnd <= validDateTimestamp2)
                            day.parkings.add(parkingPoint);
                        else if(timeStart <= validDateTimestamp1 && validDateTimestamp2 <= timeEnd)
                            day.parkings.add(parkingPoint);
                    }
                }

                listDays.add(day);
            }

            if(listDays.size() > 0)
            {
                int colorNumber = 0;
                for (RouteDay item: listDays)
                {
                    // Days with neither segments nor parkings are dropped, so the kept days can
                    // have gaps. Colors cycle by kept-day position, so the ninth kept day reuses
                    // the first color.
                    if(item.routes.size() <= 0 && item.parkings.size() <= 0)
                        continue;

                    int index = colorNumber % trackColors.length;
                    item.color = trackColors[index] | 0xff000000;
                    days.add(item);
                    colorNumber++;
                }
            }
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays() listDays.size:" + days.size());

            for (RouteDay item: days)
            {
                Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays()   validDateTimestamp: " + item.dateLocal + "  day.listRoutes.size: " + item.routes.size() + "  day.listParkings.size: " + item.parkings.size());
            }

            totalDistanceText = "";
            totalDurationText = "";

            if(days.size() > 0)
            {
                String unit = "";
                // CommonUtils.connectionRetryCount selects the unit. A value of 0 gives the
                // kilometre string; any other value gives the mile string plus the toMilesExact
                // conversion below.
                if (CommonUtils.connectionRetryCount == 0)
                    unit = MainActivity.instance.getResources().getString(R.string.STR_DISTANCE_UNIT_KM);
                else
                    unit = MainActivity.instance.getResources().getString(R.string.STR_DISTANCE_UNIT_MIL);

                long totalDurationInSeconds = 0;
                double totalDistanceMeters = 0;
                for (int ff=0;ff<days.size();ff++)
                {
                    RouteDay day = days.get(ff);

                    int duration = 0;
                    double distanceSum = 0;
                    if(day.routes.size() > 0)
                    {
                        for (int hh=0;hh<day.routes.size();hh++)
                        {
                            RouteTrack route = day.routes.get(hh);
                            // Only segments with at least two points add time and distance.
                            // Duration is the last point's time minus the first point's time in
                            // seconds, including the appended outside point.
                            if(route.points.size() > 1)
                            {
                                long timeStart = route.points.get(0).time;
                                duration += route.points.get(route.points.size() - 1).time - timeStart;
                                for (int gg=1;gg<route.points.size();gg++)
                                {
                                    TrackPoint pointA = route.points.get(gg - 1);
                                    TrackPoint pointB = route.points.get(gg);
                                    // The arguments follow haversineDistance's lat1, lat2, lon1,
                                    // lon2 order with zero elevation, so each step adds meters.
                                    distanceSum += haversineDistance(pointA.latitude, pointB.latitude, pointA.longitude, pointB.longitude, 0, 0);
                                }
                            }
                        }
                    }

                    // distanceSum is in meters. It is converted to km first, then to miles when
                    // that unit is chosen.
                    double distanceSumKm = distanceSum / 1000.0;

                    double distanceSumFinal = distanceSumKm;
                    if(CommonUtils.connectionRetryCount != 0)
                        distanceSumFinal = CommonUtils.toMilesExact(distanceSumKm);

                    // Ten or more units show no decimals and fewer show one, so 12.46 becomes "12"
                    // and 3.26 becomes "3.3". String.format uses the default locale, so the
                    // decimal separator may be a comma.
                    if(distanceSumFinal >= 10.0)
                        day.distanceText = String.format("%.0f ", distanceSumFinal) + unit;
                    else
                        day.distanceText = String.format("%.1f ", distanceSumFinal) + unit;

                    // Totals add raw meters and seconds, not the rounded per-day texts, so the
                    // shown total can differ from the sum of the shown day values.
                    totalDistanceMeters += distanceSum; // meters

                    day.durationText = formatDuration(duration);
                    totalDurationInSeconds += duration;
                }

                double totalDistanceKm = totalDistanceMeters / 1000.0;
                Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays() totalDistanceMeters: " + totalDistanceMeters + "   totalDistanceMetersKM: " + totalDistanceKm);
                double totalDistanceFinal = totalDistanceKm;
                if(CommonUtils.connectionRetryCount != 0)
                    totalDistanceFinal = CommonUtils.toMilesExact(totalDistanceKm);
                if(totalDistanceFinal >= 10.0)
                    totalDistanceText = String.format("%.0f ", totalDistanceFinal) + unit;
                else
                    totalDistanceText = String.format("%.1f ", totalDistanceFinal) + unit;

                // The total uses the same hour and minute format, so a total under one minute
                // shows "".
                totalDurationText = formatDuration(totalDurationInSeconds);
            }

            // Both lists are rebuilt from days on each run. Index pp matches days.get(pp), and
            // each segment gives one inner list.
            geoPointsPerDay.clear();
            routesPerDay.clear();
            if(days.size() > 0)
            {
                for (int pp=0;pp<days.size();pp++)
                {
                    RouteDay day = days.get(pp);
                    List<List<GeoPoint>> instances = new ArrayList<>();
                    List<List<TrackPoint>> instancesTrackPoints = new ArrayList<>();
                    for (RouteTrack route : day.routes)
                    {
                        List<GeoPoint> geoPoints = new ArrayList<>();
                        List<TrackPoint> trackPoints = new ArrayList<>();
                        for (TrackPoint trackPoint : route.points)
                        {
                            // The GeoPoint is built from the float coordinates widened back to
                            // double.
                            GeoPoint locationGeoPoint = new GeoPoint(trackPoint.latitude, trackPoint.longitude);
                            geoPoints.add(locationGeoPoint);
                            trackPoints.add(trackPoint);
                        }
                        instances.add(geoPoints);
                        instancesTrackPoints.add(trackPoints);
                    }
                    geoPointsPerDay.add(instances);
                    routesPerDay.add(instancesTrackPoints);
                }
            }
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory listGeoPointsPerDay.size:" + geoPointsPerDay.size());
            for (List<List<GeoPoint>> list : geoPointsPerDay)
            {
                Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory list.size:" + list.size());
            }
        }
        catch (Exception ex)
        {
            // An exception leaves days and the per-day lists in whatever partly rebuilt state they
            // had reached.
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory calculateDays() Exception:" + ex.toString());
        }
    }

    /**
     * Clears only routes; days, parkings and the per-day lists keep their content until
     * calculateDays runs again.
     */
    public static void clearRoutes()
    {
        if(routes != null)
            routes.clear();
    }

    /**
     * Argument order is lat1, lat2, lon1, lon2, not one pair per point. The radius is 6378137 m,
     * so 0.001° of latitude gives about 111.3 m. The elevation difference is added by Pythagoras;
     * calculateDays passes 0 for both.
     */
    public static double haversineDistance(double lat1, double lat2, double lon1, double lon2, double el1, double el2)
    {
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        // a is the haversine of the central angle, taken from the latitude and longitude
        // differences in radians.
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians; multiplied by the radius it gives the arc length in
        // meters.
        double c = 2.0d * Math.atan2(Math.sqrt(a), Math.sqrt(1.0d - a));
        double distance = 6378137.0d * c;
        double elevationDistance = el1 - el2;
        distance = Math.sqrt(Math.pow(distance, 2.0d) + Math.pow(elevationDistance, 2.0d));
        return distance;
    }

    /**
     * Formats in the device default time zone and locale as "yyyy-MM-dd HH:mm:ss". Callers take
     * substring(0, 10) to get the date.
     */
    public static String formatLocalDateTime(long timestampMillis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateFormatted = dateFormat.format(calendar.getTime());
        return dateFormatted;
    }

    /**
     * Day of month in the default time zone, used only by the year-crossing day count.
     */
    static int getDayOfMonth(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Day of year restarts at 1 on January 1, which is why calculateDays has its year-crossing
     * branch.
     */
    static int getDayOfYear(long timestamp)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Shifts a timestamp by one hour when its DST state differs from the DST state of the current
     * moment. With addTime true, a winter timestamp seen in summer loses an hour and a summer
     * timestamp seen in winter gains one; with addTime false the signs are swapped. When both
     * states match, the value comes back unchanged.
     */
    public static long adjustForDaylightTime(long timestampDateLocal, boolean addTime)
    {
        TimeZone tz = TimeZone.getDefault();
        Logger.logDebug(MainActivity.LOG_TAG, "timeZone.getDisplayName(): " + tz.getDisplayName());
        Logger.logDebug(MainActivity.LOG_TAG, "timeZone.getID(): " + tz.getID());
        Date dateNow = new Date();
        Date dateUTC = new Date();
        dateUTC.setTime(timestampDateLocal);
        // The offset is only used for logging.
        int offsetFromUTCMillis = tz.getOffset(timestampDateLocal);
        int offsetFromUTCSeconds = offsetFromUTCMillis / 1000;
        Logger.logDebug(MainActivity.LOG_TAG, "calculateTimeZone()  timeZone.inDaylightTime(dateUTC): " + tz.inDaylightTime(dateUTC) + "  offsetFromUTCSeconds:" + offsetFromUTCSeconds);
        if(addTime)
        {
            // если сейчас лето, а в данном дне зимнее
            if (tz.inDaylightTime(dateNow))
            {
                if(!tz.inDaylightTime(dateUTC))
                    timestampDateLocal -= 3600 * 1000L;
            }
            else // если сейчас зима, а в данном дне летнее
            {
                if(tz.inDaylightTime(dateUTC))
                    timestampDateLocal += 3600 * 1000L;
            }
        }
        else
        {
            // если сейчас лето, а в данном дне зимнее
            if (tz.inDaylightTime(dateNow))
            {
                if(!tz.inDaylightTime(dateUTC))
                    timestampDateLocal += 3600 * 1000L;
            }
            else // если сейчас зима, а в данном дне летнее
            {
                if(tz.inDaylightTime(dateUTC))
                    timestampDateLocal -= 3600 * 1000L;
            }
        }
        return timestampDateLocal;
    }

    /**
     * Parses in the default time zone and returns epoch milliseconds. A string that does not match
     * the pattern yields 0 after the stack trace is printed.
     */
    public static long parseDateTime(String strDateTime)
    {
        long result = 0;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date aDate = sdf.parse(strDateTime);
            result = aDate.getTime();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Seconds are dropped. For example, 3725 seconds gives 1 hour and 2 minutes, formatted as a
     * leading space, "1", the hours string, "2" and the minutes string. Any value from 1 to 59
     * seconds gives "", as do zero and negative values.
     */
    public static String formatDuration(long seconds)
    {
        if(seconds <= 0)
            return "";
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        String hStr = MainActivity.instance.getString(R.string.STR_CAR_EDIT_CAR_AUX_TIME_HOURS);
        String mStr = MainActivity.instance.getString(R.string.STR_CAR_EDIT_CAR_AUX_TIME_MINUTES);

        String formattedTime = "";

        if(hours > 0)
            formattedTime += " " + hours + " " + hStr;

        if(minutes > 0)
            formattedTime += " " + minutes + " " + mStr;

        return formattedTime;
    }

    /**
     * Returns epoch milliseconds of local midnight for the day containing the given instant. It
     * does this by formatting the instant, keeping the date part and parsing it back with
     * 00:00:00.
     */
    public static long getStartOfDayUtc(long dateUTC)
    {
        String dateTimeText = formatLocalDateTime(dateUTC);
        String datePart = dateTimeText.substring(0, 10).trim();
        return parseDateTime(datePart + " 00:00:00");
    }

    /**
     * Reports whether the default time zone is on daylight time at that instant.
     */
    static boolean isDaylightTime(long timestamp)
    {
        TimeZone tz = TimeZone.getDefault();
        Date date = new Date();
        date.setTime(timestamp);
        return tz.inDaylightTime(date);
    }

    /**
     * A null response leaves every list untouched. start_date and end_date are only logged. A
     * missing key throws and is caught, so calculateDays runs only when the whole response
     * parses.
     */
    public static void parseRouteHistory(String responseData)
    {
        if(responseData == null)
            return;

        try
        {
            JSONObject jsonObjRoutes = new JSONObject(responseData);
            // These keys are required. A missing one throws and ends parsing before any list is
            // cleared.
            String timestampStartJsonUTC = jsonObjRoutes.getString("start_date");
            String timestampEndJsonUTC = jsonObjRoutes.getString("end_date");
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory parseRouteHistory() json timestampStart UTC: " + timestampStartJsonUTC);
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory parseRouteHistory() json timestampEnd UTC: " + timestampEndJsonUTC);

            JSONArray jsonRoutes = jsonObjRoutes.getJSONArray("route_history");
            JSONArray jsonParkings = jsonObjRoutes.getJSONArray("parkings");
            Logger.logDebug(MainActivity.LOG_TAG, "jsonRoutes.length: " + jsonRoutes.length());
            Logger.logDebug(MainActivity.LOG_TAG, "jsonParkings.length: " + jsonParkings.length());

            // Both routes and parkings must be refilled before calculateDays, which reads them.
            routes.clear();
            // routes is already cleared here. A failure further on leaves routes or parkings
            // partly refilled, and calculateDays does not run.
            for (int i = 0; i < jsonRoutes.length(); i++) {
                JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
                if(jsonRoute == null)
                {
                    Logger.logDebug(MainActivity.LOG_TAG, "jsonRoute == null for index " + i);
                    continue;
                }

                RouteTrack route = new RouteTrack();
                // Each route becomes one RouteTrack in JSON order, and its points keep their array
                // order, which is the order calculateDays walks when splitting segments.
                JSONArray jsonPoints = jsonRoute.getJSONArray("points");

                for (int j = 0; j < jsonPoints.length(); j++)
                {
                    JSONObject jsonPoint = jsonPoints.getJSONObject(j);
                    TrackPoint point = new TrackPoint();
                    // Coordinates are narrowed to float. calculateDays treats t, s and e as epoch
                    // seconds.
                    point.latitude = (float)jsonPoint.getDouble("lat");
                    point.longitude = (float)jsonPoint.getDouble("lng");
                    point.time = jsonPoint.getLong("t");
                    point.status = jsonPoint.getInt("s");
                    route.points.add(point);
                }

                routes.add(route);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "listRoutes.size: " + routes.size());

            parkings.clear();
            for (int ii = 0; ii < jsonParkings.length(); ii++)
            {
                JSONObject jsonPointObject = jsonParkings.getJSONObject(ii);
                TouchState parkingPoint = new TouchState();
                // Parking latitude is stored in startX and longitude in startY, both as floats.
                parkingPoint.startX = (float)jsonPointObject.getDouble("lat");
                parkingPoint.startY = (float)jsonPointObject.getDouble("lng");
                parkingPoint.startTime = jsonPointObject.getLong("s");
                parkingPoint.endTime = jsonPointObject.getLong("e");
                parkings.add(parkingPoint);

                String timestampStartLocalStr = formatLocalDateTime(parkingPoint.startTime * 1000L);
                String timestampEndLocalStr = formatLocalDateTime(parkingPoint.endTime * 1000L);
                Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory parseRouteHistory() parking point [" + ii + "]: " + timestampStartLocalStr + " - " + timestampEndLocalStr);
            }
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory parseRouteHistory() listParkingPoints.size(): " + parkings.size());

            calculateDays();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "RouteHistory parseRouteHistory() Exception: " + ex.toString());
        }
    }
}
