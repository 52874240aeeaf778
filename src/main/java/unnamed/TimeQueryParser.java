/*
 * Sends a query to an NLP service and takes a date range, location fields, a holiday name and
 * person or place names out of the JSON reply. The reply's word segments and their tags are kept
 * in two parallel arrays, natures and splitTexts. Each name, place or time that is found is cut
 * out of these arrays by detectQuery, so what is left afterwards is the query minus everything
 * recognised. analyzeQuery runs all of the parsing in a fixed order, and the getters and has*
 * checks only report what it has filled. Any missing JSON part or caught exception ends parsing
 * early and leaves the fields set so far.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hiai.nlu.service.INLPService;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;

public class TimeQueryParser {

    private INLPService nlpService;
    private String query;

    private String startDate;
    private String endDate;
    private String country;
    private String adminArea;
    private String locality;
    private String subLocality;
    private String locationText;
    private String holiday;

    /**
     * Cleared at the start of each segmentation; callers read it through getLocationMap.
     */
    private Map<String, String> locationMap = new HashMap<>();

    /**
     * Parallel arrays where natures[i] tags splitTexts[i]; every rewrite replaces both together so
     * the indexes stay aligned, and a "G" segment sets both to null.
     */
    String[] natures;
    String[] splitTexts;

    /**
     * Set only when a "G" segment is seen during segmentation.
     */
    boolean blocked;

    /**
     * Changed only by markChanged and read by isChanged.
     */
    boolean changed = false;

    /**
     * Number of "t" segments in the reply; parseDateTimes uses a count of exactly 1 to skip a lone
     * "T" time slot.
     */
    private int timeSectionCount;

    /**
     * Texts of segments tagged "nr", checked against the segments only after the dates are parsed.
     */
    private List<String> personCandidates = new ArrayList<>();

    /**
     * Candidates that detectQuery actually found and cut out of the segments.
     */
    private List<String> persons = new ArrayList<>();

    private List<String> locations = new ArrayList<>();

    /**
     * A segment matching one of these words, directly before a detected text, is removed together
     * with that text.
     */
    private static final Set<String> prepositionWords = new HashSet<String>() {{
        add("在");
        add("去");
        add("于");
        add("处于");
        add("位于");
        add("和");
        add("与");
        add("同");
        add("跟");
        add("陪");
    }};

    /**
     * Segments matching these words, directly after a detected text, are removed with it;
     * consecutive ones chain, because each removal moves the end forward by one.
     */
    private static final Set<String> companionWords = new HashSet<String>() {{
        add("跟");
        add("陪");
        add("和");
        add("在");
        add("与");
        add("或");
        add("或者");
        add("同");
        add("拍");
        add("拍摄");
        add("拍照");
        add("照");
        add("玩");
        add("前");
        add("游玩");
        add("旅游");
        add("的");
    }};

    /**
     * Maps a user time word to one canonical holiday name; parseDateTimes keeps only the first
     * hit.
     */
    private static final Map<String, String> holidayAliases = new HashMap<String, String>() {{
        put("元旦", "元旦");
        put("元旦节", "元旦");
        put("情人节", "情人节");
        put("五一", "劳动节");
        put("五一劳动节", "劳动节");
        put("劳动节", "劳动节");
        put("六一", "儿童节");
        put("六一儿童节", "儿童节");
        put("儿童节", "儿童节");
        put("十一", "国庆节");
        put("十一国庆节", "国庆节");
        put("国庆", "国庆节");
        put("国庆节", "国庆节");
        put("圣诞", "圣诞节");
        put("圣诞节", "圣诞节");
        put("周末", "周末");
        put("妇女节", "妇女节");
        put("清明", "清明节");
        put("清明节", "清明节");
        put("母亲节", "母亲节");
        put("父亲节", "父亲节");
        put("春节", "春节");
        put("元宵节", "元宵节");
        put("端午", "端午节");
        put("端午节", "端午节");
        put("七夕", "七夕");
        put("七夕节", "七夕");
        put("中秋", "中秋节");
        put("中秋节", "中秋节");
        put("重阳", "重阳节");
        put("重阳节", "重阳节");
    }};

    /**
     * coreLocation keys that joinCoreLocation skips; only the other keys contribute text.
     */
    private static final Set<String> locationKeys = new HashSet<String>() {{
        add("value");
        add("country");
        add("province");
        add("city");
        add("district");
    }};

    /**
     * Time words that are never cut out of the segments.
     */
    private static final Set<String> dayPeriodWords = new HashSet<String>() {{
        add("上午");
        add("中午");
        add("下午");
        add("早上");
        add("晚上");
        add("凌晨");
        add("傍晚");
        add("清晨");
        add("夜晚");
        add("午后");
        add("黄昏");
    }};

    public TimeQueryParser(String query, INLPService nlpService) {
        // Starts as "" so the += in parseLocations appends to an empty string rather than to
        // "null".
        this.locationText = "";
        this.query = query;
        this.nlpService = nlpService;
    }

    public void markChanged(String oldValue, String newValue) {
        // Once any call sees differing values, changed stays true; newValue must be non-null,
        // while a null oldValue simply counts as different.
        this.changed = this.changed || !newValue.equals(oldValue);
    }

    public void analyzeQuery() {
        // Returns with every field unset when there is no query or no service.
        if (TextUtils.isEmpty(this.query) || this.nlpService == null) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "getTimeLocationRequest The input parameter is invalid");
            return;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            JSONObject request = new JSONObject();
            request.put("text", this.query);
            request.put("timestamp", System.currentTimeMillis());
            String response = this.nlpService.analyzeGalleryIntention(request.toString());
            HiAiLogger.logVerbose("QuerySdk:QueryManage:", "sdk time nlu analyzeService - " + (System.currentTimeMillis() - currentTimeMillis));
            // An empty reply makes the JSONObject constructor throw a JSONException, which the
            // catch below logs.
            if (response == null) {
                response = "";
            }
            JSONObject cmdJson = new JSONObject(response).optJSONObject("cmd");
            if (cmdJson == null) {
                HiAiLogger.logDebug("QuerySdk:QueryManage:", "cmdJson == null");
                return;
            }
            JSONObject nlpResultJson = cmdJson.optJSONObject("nlpResults");
            if (nlpResultJson == null) {
                HiAiLogger.logDebug("QuerySdk:QueryManage:", "nlpResultJson == null");
                return;
            }
            JSONObject paramsJson = nlpResultJson.optJSONObject("params");
            if (paramsJson == null) {
                HiAiLogger.logDebug("QuerySdk:QueryManage:", "paramsJson == null");
                return;
            }
            // Must run first: detectQuery returns false while the segment arrays are null, so no
            // name could be found otherwise.
            splitSegments(paramsJson);
            ArrayList<String> personNames = new ArrayList<>();
            ArrayList<String> locationNames = new ArrayList<>();
            // The two lists filled here are then checked against the segments, and every hit is
            // also cut out of them.
            GalleryPeopleDb.collectMatchingNames(this.query, personNames, locationNames);
            detectPersons(personNames, this.persons);
            detectPersons(locationNames, this.locations);
            JSONArray locationArray = paramsJson.optJSONArray("location");
            // Location fields, and the removal of place names from the segments, happen only when
            // the reply has a "location" array.
            if (locationArray != null) {
                parseLocations(locationArray);
                detectLocations(paramsJson);
            }
            parseDateTimes(paramsJson);
            // Names tagged "nr" are checked last, after places and times have already been removed
            // from the segments.
            detectPersons(this.personCandidates, this.persons);
        } catch (DeadObjectException e) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", " getTimeRequest DeadObjectException:" + e.toString());
        } catch (RemoteException e) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", " getTimeRequest RemoteException:" + e.toString());
        } catch (JSONException e) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", " getTimeRequest JSONException:" + e.toString());
        } catch (Exception e) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", " getTimeRequest Exception:");
        }
    }

    /**
     * A candidate is added to found only when its text occurs in the remaining segments; each hit
     * also removes that text from them.
     */
    private void detectPersons(List<String> candidates, List<String> found) {
        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "detectPerson");
        for (String candidate : candidates) {
            if (detectQuery(candidate)) {
                found.add(candidate);
            }
        }
    }

    private void splitSegments(JSONObject params) {
        String segmentNature = params.optString("segmentNature");
        String segmentText = params.optString("segmentText");
        if (TextUtils.isEmpty(segmentNature) || TextUtils.isEmpty(segmentText)) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "segmentNature == null || segmentText == null");
            return;
        }
        // Both strings are split on "|", so "a|bc" and "x|y" give the segments "a" and "bc" with
        // the tags "x" and "y".
        this.natures = segmentNature.split("\\|");
        this.splitTexts = segmentText.split("\\|");
        if (this.natures.length != this.splitTexts.length) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "splitNature.length != splitText.length");
            return;
        }
        List<String> texts = new ArrayList<>();
        List<String> natureList = new ArrayList<>();
        // When filterNatures reports a "G" segment, the arrays it set to null are kept as they
        // are.
        if (filterNatures(texts, natureList)) {
            return;
        }
        this.natures = natureList.toArray(new String[0]);
        this.splitTexts = texts.toArray(new String[0]);
    }

    // Returns true when the query contains a blocked segment ("G"); in that case the segments are cleared.
    private boolean filterNatures(List<String> texts, List<String> natureList) {
        // Resets the per-query state before counting, so a repeated segmentation starts from zero.
        this.locationMap.clear();
        this.timeSectionCount = 0;
        for (int i = 0; i < this.natures.length; i++) {
            String nature = this.natures[i];
            String text = this.splitTexts[i];
            // A single "G" segment blocks the whole query: the segments become null, so
            // detectQuery finds nothing and getNatures and getSplitTexts return null.
            if ("G".equals(nature)) {
                HiAiLogger.logWarn("QuerySdk:QueryManage:", "Blocklist = G - " + nature);
                this.natures = null;
                this.splitTexts = null;
                this.blocked = true;
                return true;
            }
            // An "nr" segment is both kept in the segments and queued as a person candidate.
            if ("nr".equals(nature)) {
                this.personCandidates.add(text);
            }
            if ("L".equals(nature)) {
                HiAiLogger.logWarn("QuerySdk:QueryManage:", "Blocklist = L - " + nature);
            }
            if ("N".equals(nature)) {
                HiAiLogger.logWarn("QuerySdk:QueryManage:", "Blocklist = N - " + nature);
            }
            // "t" segments are counted and kept; "L" and "N" segments are only logged and also
            // kept.
            if ("t".equals(nature)) {
                this.timeSectionCount++;
                HiAiLogger.logWarn("QuerySdk:QueryManage:", "Blocklist = t - " + text);
            }
            texts.add(text);
            natureList.add(nature);
        }
        return false;
    }

    private void parseLocations(JSONArray locationArray) throws JSONException {
        // Entries without a JSON object are skipped.
        for (int i = 0; i < locationArray.length(); i++) {
            JSONObject location = locationArray.optJSONObject(i);
            if (location != null) {
                // getString throws a JSONException when a key is absent, which ends all parsing
                // through analyzeQuery's catch. A non-empty value from a later entry overwrites an
                // earlier one.
                String countryValue = location.getString("country");
                if (!TextUtils.isEmpty(countryValue)) {
                    this.country = countryValue;
                }
                String adminAreaValue = location.getString("adminArea");
                if (!TextUtils.isEmpty(adminAreaValue)) {
                    this.adminArea = adminAreaValue;
                }
                String localityValue = location.getString("locality");
                if (!TextUtils.isEmpty(localityValue)) {
                    this.locality = localityValue;
                }
                String subLocalityValue = location.getString("subLocality");
                if (!TextUtils.isEmpty(subLocalityValue)) {
                    this.subLocality = subLocalityValue;
                }
                String joinCoreLocation = joinCoreLocation(location);
                if (!TextUtils.isEmpty(joinCoreLocation)) {
                    // Unlike the fields above, the core-location text of every entry is appended
                    // in order.
                    this.locationText += joinCoreLocation;
                }
            }
        }
    }

    // Concatenates the "value" of every coreLocation entry that is not an administrative key.
    private String joinCoreLocation(JSONObject location) throws JSONException {
        // Entries whose value is not a JSON object are skipped, and a missing or empty "value"
        // adds nothing.
        StringBuilder sb = new StringBuilder();
        JSONObject coreLocation = location.optJSONObject("coreLocation");
        if (coreLocation == null) {
            return sb.toString();
        }
        Iterator<String> keys = coreLocation.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!locationKeys.contains(key)) {
                JSONObject entry = coreLocation.optJSONObject(key);
                if (entry == null) {
                    continue;
                } else {
                    String value = entry.optString("value");
                    if (TextUtils.isEmpty(value)) {
                        value = "";
                    }
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }

    private void detectLocations(JSONObject params) throws JSONException {
        JSONArray origLocations = params.optJSONArray("userOrigLocation");
        int length = origLocations != null ? origLocations.length() : 0;
        // Each original place name is cut out of the segments; the result is not recorded in
        // locations.
        for (int i = 0; i < length; i++) {
            JSONObject origLocation = origLocations.optJSONObject(i);
            if (origLocation != null) {
                HiAiLogger.logVerbose("QuerySdk:QueryManage:", "detectLocation");
                detectQuery(origLocation.getString("name"));
            }
        }
    }

    private void parseDateTimes(JSONObject params) throws JSONException {
        JSONArray dateTimeList = params.optJSONArray("dateTime");
        if (dateTimeList == null) {
            HiAiLogger.logDebug("QuerySdk:QueryManage:", "dateTimeList == null");
            return;
        }
        // Only the first range sets endDate; getJSONObject throws on an empty array, and that
        // exception ends parsing.
        JSONObject firstDateTime = dateTimeList.getJSONObject(0);
        // A lone "T" time slot with exactly one "t" segment leaves all dates unset and also skips
        // the userOrigTime handling below.
        if ("T".equals(firstDateTime.getString("dateTimeSlot")) && this.timeSectionCount == 1) {
            HiAiLogger.logDebug("QuerySdk:QueryManage:", "time in SECTION_T");
            return;
        }
        this.startDate = firstDateTime.getString("startDate");
        this.endDate = firstDateTime.getString("endDate");
        if (dateTimeList.length() > 1) {
            // Extend the start date backwards while the following ranges end right before the current start.
            long epochSeconds = parseEpochSeconds(this.startDate + " " + firstDateTime.getString("startTime"));
            // Later ranges are compared in order against the current start, so a chain of adjacent
            // ranges is merged backwards.
            for (int i = 1; i < dateTimeList.length(); i++) {
                JSONObject dateTime = dateTimeList.getJSONObject(i);
                long epochSeconds2 = parseEpochSeconds(dateTime.getString("endDate") + " " + dateTime.getString("endTime"));
                HiAiLogger.logVerbose("QuerySdk:QueryManage:", "time previous = " + epochSeconds + ", next = " + epochSeconds2);
                // Adjacent means the later range ends 0 or 1 second before the current start, such
                // as a start at 00:00:00 and an end at 23:59:59 the day before, which differ by 1.
                // A failed parse of that end gives 0 and is never merged.
                if (epochSeconds2 != 0 && epochSeconds - epochSeconds2 >= 0 && epochSeconds - epochSeconds2 <= 1) {
                    this.startDate = dateTime.getString("startDate");
                    epochSeconds = parseEpochSeconds(this.startDate + " " + dateTime.getString("startTime"));
                }
            }
        }
        JSONArray origTimes = params.optJSONArray("userOrigTime");
        int length = origTimes != null ? origTimes.length() : 0;
        for (int i2 = 0; i2 < length; i2++) {
            JSONObject origTime = origTimes.optJSONObject(i2);
            if (origTime != null) {
                String time = origTime.getString("time");
                if (!TextUtils.isEmpty(time)) {
                    // Only the first time word that maps to a holiday is kept; an unknown word
                    // leaves holiday as it was.
                    if (TextUtils.isEmpty(this.holiday)) {
                        this.holiday = holidayAliases.getOrDefault(time, this.holiday);
                    }
                    // Time words other than day periods are cut out of the segments.
                    if (!dayPeriodWords.contains(time)) {
                        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "dateTime");
                        detectQuery(time);
                    }
                }
            }
        }
        HiAiLogger.logDebug("QuerySdk:QueryManage:", "fromJsonStr dateTimeList set success.");
    }

    private long parseEpochSeconds(String dateTime) {
        try {
            // Both sides of every comparison use UTC, so the chosen zone does not change the
            // differences parseDateTimes compares; text not in "yyyy-MM-dd HH:mm:ss" form gives 0.
            return LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toEpochSecond(ZoneOffset.UTC);
        } catch (Exception e) {
            e.printStackTrace();
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "DateTimeFormatter.ofPattern error");
            return 0L;
        }
    }

    // Removes the segments covering the detected text, together with an adjacent preposition before it
    // and companion words after it.
    private boolean detectQuery(String text) {
        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "detectQuery = " + text);
        int i;
        // Returns false once a "G" segment has cleared the arrays, or for an empty text.
        if (TextUtils.isEmpty(text) || this.natures == null || this.splitTexts == null) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "detectQuery splitNature == null");
            return false;
        }
        // Afterwards the first occurrence of text begins and ends on segment boundaries whenever
        // it occurs at all.
        splitAround(text);
        // Maps each character position in the joined text to the index of its segment, so the
        // segments "去" and "北京" map 0 to 0, and 1 and 2 to 1.
        Map charToSegment = new HashMap();
        String joined = "";
        i = 0;
        int i2 = 0;

        String[] strArr = this.splitTexts;
        int length = strArr.length;
        for (int i3 = 0; i3 < length; i3++) {
            String segment = strArr[i3];
            for (int i4 = 0; i4 < segment.length(); i4++) {
                charToSegment.put(i, i2);
                i++;
            }
            joined = joined + segment;
            i2++;
        }
        // Only the first occurrence is used; when text is absent indexOf gives -1, the lookups
        // give null and the segments stay unchanged.
        i = joined.indexOf(text);
        Integer startSegment = (Integer) charToSegment.get(i);
        int length2 = (i + text.length()) - 1;
        Integer endSegment = (Integer) charToSegment.get(length2);
        if (startSegment == null || endSegment == null) {
            HiAiLogger.logWarn("QuerySdk:QueryManage:", "detectQuery delete index == null");
            return false;
        }
        List<String> texts = new ArrayList<>();
        List<String> natureList = new ArrayList<>();
        // Given the segments "和", "小明", "拍照", "的", "照片" and the text "小明", "和" goes as a
        // preposition, "拍照" and "的" go as chained companions, and only "照片" is kept.
        for (i2 = 0; i2 < this.splitTexts.length; i2++) {
            if (i2 != startSegment - 1 || !prepositionWords.contains(this.splitTexts[i2])) {
                if (i2 == endSegment + 1 && companionWords.contains(this.splitTexts[i2])) {
                    endSegment++;
                } else {
                    if (i2 < startSegment || i2 > endSegment) {
                        texts.add(this.splitTexts[i2]);
                        natureList.add(this.natures[i2]);
                    }
                }
            }
        }
        // Both arrays are replaced together, which keeps tags aligned with their texts.
        this.splitTexts = texts.toArray(new String[0]);
        this.natures = natureList.toArray(new String[0]);
        HiAiLogger.logDebug("QuerySdk:QueryManage:", "detectQuery splitText = " + new Gson().toJson(this.splitTexts));
        HiAiLogger.logDebug("QuerySdk:QueryManage:", "detectQuery splitNature = " + new Gson().toJson(this.natures));
        return true;
    }

    // Splits segments so that the given text starts and ends on segment boundaries.
    private void splitAround(String text) {
        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "splitDetectString");
        // Nothing is split when text already equals one whole segment.
        if (Arrays.asList(this.splitTexts).contains(text)) {
            HiAiLogger.logVerbose("QuerySdk:QueryManage:", "splitDetectString contains true");
            return;
        }
        String joined = "";
        for (String segment : this.splitTexts) {
            joined = joined + segment;
        }
        // When text does not occur in the joined segments, they are left unchanged.
        int matchStart = joined.indexOf(text);
        if (matchStart < 0) {
            return;
        }
        // matchEnd is exclusive, like the segment ends computed below.
        int matchEnd = text.length() + matchStart;
        List<String> texts = new ArrayList<>();
        List<String> natureList = new ArrayList<>();
        List<Integer> segmentStarts = new ArrayList<>();
        List<Integer> segmentEnds = new ArrayList<>();
        int offset = 0;
        // Records each segment's [start, end) character range in the joined text.
        for (String segment : this.splitTexts) {
            segmentStarts.add(offset);
            offset += segment.length();
            segmentEnds.add(offset);
        }
        for (int index = 0; index < segmentStarts.size(); index++) {
            int segmentStart = segmentStarts.get(index);
            int segmentEnd = segmentEnds.get(index);
            String segment = this.splitTexts[index];
            int splitAt;
            // The outer else handles a match that lies strictly inside one segment; otherwise each
            // segment is split at most once, at whichever match boundary falls strictly inside it.
            if (matchStart <= segmentStart || matchEnd >= segmentEnd) {
                // The match begins inside this segment: for the segments "去北" and "京玩" with the
                // match "北京" (characters 1 to 3), "去北" becomes "去" and "北".
                if (matchStart > segmentStart && matchStart < segmentEnd) {
                    splitAt = matchStart - segmentStart;
                    texts.add(segment.substring(0, splitAt));
                    texts.add(segment.substring(splitAt));
                    natureList.add(this.natures[index]);
                    natureList.add(this.natures[index]);
                } else if (matchEnd <= segmentStart || matchEnd >= segmentEnd) {
                    texts.add(segment);
                    natureList.add(this.natures[index]);
                } else {
                    // The match ends inside this segment, so "京玩" from the same example becomes
                    // "京" and "玩".
                    splitAt = matchEnd - segmentStart;
                    texts.add(segment.substring(0, splitAt));
                    texts.add(segment.substring(splitAt));
                    natureList.add(this.natures[index]);
                    natureList.add(this.natures[index]);
                }
            } else {
                // Example: segment "去北京玩" at offset 0 with match "北京" (match start 1, end 3)
                // becomes "去","北京","玩".
                splitAt = matchStart - segmentStart;
                texts.add(segment.substring(0, splitAt));
                int secondSplitAt = matchEnd - segmentStart;
                texts.add(segment.substring(splitAt, secondSplitAt));
                texts.add(segment.substring(secondSplitAt));
                natureList.add(this.natures[index]);
                natureList.add(this.natures[index]);
                natureList.add(this.natures[index]);
            }
        }
        // Each split part keeps the tag of the segment it came from.
        this.splitTexts = texts.toArray(new String[0]);
        this.natures = natureList.toArray(new String[0]);
        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "splitDetectString splitText = " + new Gson().toJson(this.splitTexts));
        HiAiLogger.logVerbose("QuerySdk:QueryManage:", "splitDetectString splitNature = " + new Gson().toJson(this.natures));
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public String getCountry() {
        return this.country;
    }

    public String getAdminArea() {
        return this.adminArea;
    }

    public String getLocality() {
        return this.locality;
    }

    public String getSubLocality() {
        return this.subLocality;
    }

    public String getLocationText() {
        return this.locationText;
    }

    public String getHoliday() {
        return this.holiday;
    }

    public String[] getNatures() {
        // Returns the live array, which is null after a "G" segment or when the reply had no
        // segments.
        return this.natures;
    }

    public String[] getSplitTexts() {
        return this.splitTexts;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean hasLocation() {
        // True when any location field or the joined core-location text is non-empty.
        return !TextUtils.isEmpty(this.country) || !TextUtils.isEmpty(this.adminArea) || !TextUtils.isEmpty(this.locality) || !TextUtils.isEmpty(this.subLocality) || !TextUtils.isEmpty(this.locationText);
    }

    public boolean hasNamedEntities() {
        // True when at least one person or place candidate was found in the segments.
        List<String> list = this.persons;
        if (list == null || list.isEmpty()) {
            list = this.locations;
            if (list == null || list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasDateTime() {
        // A holiday alone counts as date information, even when no range was set.
        return !TextUtils.isEmpty(this.startDate) || !TextUtils.isEmpty(this.endDate) || !TextUtils.isEmpty(this.holiday);
    }

    public boolean hasAnyInfo() {
        return hasLocation() || hasDateTime() || hasNamedEntities();
    }

    public boolean hasOnlyLocation() {
        // Checks that location is the only kind of information found.
        return hasLocation() && !hasDateTime() && !hasNamedEntities();
    }

    public boolean hasOnlyEntities() {
        // Checks that named persons or places are the only kind of information found.
        return hasNamedEntities() && !hasDateTime() && !hasLocation();
    }

    public Map<String, String> getLocationMap() {
        return this.locationMap;
    }

    public List<String> getPersons() {
        return this.persons;
    }

    public List<String> getLocations() {
        return this.locations;
    }

    public boolean isChanged() {
        return this.changed;
    }
}
