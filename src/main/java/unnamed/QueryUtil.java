/*
 * Builds a search request by editing, in place, one JSON document parsed from the constructor's
 * text. getQueryKey reads the first query key and caches its field array in queryValues.
 * initFilter, parseQuery and putPeopleAndRelationship merge location, holiday, date, people and
 * tag conditions into the document's filter, d_date and VectorFilterCondition entries.
 * finishQuery, replaceQueryKey and putBaseDomainQuery rewrite the query entry, and toQueryJson
 * fills defaults and serializes. vectorQuery, tags and tokens are set by parseQuery and written
 * out only by finishQuery, so parseQuery has to run before finishQuery for them to appear.
 */
package unnamed;

import android.text.TextUtils;

import com.huawei.hiai.nlu.service.INLPService;
import com.huawei.photos.querysdk.QuerySdkManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QueryUtil
 */
public class QueryUtil {
    /**
     * The working document: each method reads and mutates this one object, and toQueryJson returns
     * its serialized form.
     */
    private final JSONObject json;

    /**
     * 存储domain0: {"search_key":["d_local_country_name","d_local_admin_area","d_local_locality",
     * "d_local_sub_locality","d_local_thoroughfare"]}结构
     **/
    private JSONArray queryValues;

    /**
     * Set by the first getQueryKey call that finds a non-null array and kept after that, so later
     * query rewrites do not change it; putBaseDomainQuery reuses it as the field list for a new
     * query.
     */
    private JSONArray defaultQueryValues;

    /**
     * Replaced wholesale by applyNlu; finishQuery writes it as the "tag" array and putLabelTags
     * filters it into tag conditions.
     */
    ArrayList<String> tags = new ArrayList<>();

    String[] tokens = new String[0];

    String sdkQuery = "";

    /**
     * Synonym-expanded query text from applyNlu; it stays empty when the parser is blocked or
     * returns no natures, and finishQuery then drops the query entry instead of renaming it.
     */
    String vectorQuery = "";

    /**
     * QueryUtil
     *
     * @param txt 文本信息
     * @throws JSONException JSONException
     */
    public QueryUtil(String txt) throws JSONException {
        // Malformed text fails here with JSONException, so every instance holds a parsed object.
        json = new JSONObject(txt);
        HiAiLogger.logDebug("QuerySdk:QueryUtil:", "json parsing ok");
    }

    /**
     * Returns only the first key the query object's iterator yields, or an empty string when there
     * is no query object. As a side effect each call with a non-empty key overwrites queryValues
     * with that key's array, or null if the value is not an array.
     */
    public String getQueryKey() {
        String key = "";
        JSONObject query = json.optJSONObject("query");

        if (query == null) {
            return key;
        }

        Iterator<String> iterator = query.keys();
        if (iterator.hasNext()) {
            key = iterator.next();
        }
        if (!TextUtils.isEmpty(key)) {
            queryValues = query.optJSONArray(key);
            // Only the first non-null array is remembered; later calls leave the default
            // untouched.
            if (defaultQueryValues == null) {
                defaultQueryValues = queryValues;
            }
        }
        HiAiLogger.logDebug("QuerySdk:QueryUtil:", "query parsing ok");
        return key;
    }

    /**
     * Copies location filters to their fields and adds holiday, people and relationship
     * filters to the vector filter condition.
     *
     * @throws JSONException JSONException
     */
    public void initFilter() throws JSONException {
        JSONObject filter = json.optJSONObject("filter");
        if (filter == null) {
            HiAiLogger.logVerbose("QuerySdk:QueryUtil:", "init filter = null");
            return;
        }
        Iterator<String> iterator = filter.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray array = filter.optJSONArray(key);
            if (array == null || array.length() == 0) {
                continue;
            }
            // Each filter entry maps a value text (the key) to field names, and only the first
            // field name chooses the branch. Location keys are copied to top-level fields, so a
            // later entry of the same kind overwrites an earlier one. Holiday, people and
            // relationship keys are appended to the vector filter instead, and entries with an
            // empty array or an unlisted field are skipped.
            if (array.get(0).equals("d_local_country_name")) {
                json.put("Country", key);
            } else if (array.get(0).equals("d_local_admin_area")) {
                json.put("AdminArea", key);
            } else if (array.get(0).equals("d_local_locality")) {
                json.put("Locality", key);
            } else if (array.get(0).equals("d_local_sub_locality")) {
                json.put("SubLocality", key);
            } else if (array.get(0).equals("d_local_thoroughfare")
                    || array.get(0).equals("d_local_feature_name")) {
                json.put("FeatureList", key);
            } else if (array.get(0).equals("d_holiday")) {
                JSONArray holidayKeys = new JSONArray();
                holidayKeys.put(key);
                addVectorFilter("d_holiday", holidayKeys);
            } else if (array.get(0).equals("d_people_name")) {
                JSONArray peopleNames = new JSONArray();
                peopleNames.put(key);
                addVectorFilter("d_people_name", peopleNames);
            } else if (array.get(0).equals("d_relationship")) {
                JSONArray relationships = new JSONArray();
                relationships.put(key);
                addVectorFilter("d_relationship", relationships);
            }
        }
    }

    /**
     * Runs time and entity analysis on the query text with the shared NLP service and returns the
     * parser so callers can read persons, locations and the blocked flag.
     */
    public TimeQueryParser parseQuery(String queryJson) throws JSONException {
        INLPService nlpService = QuerySdkManager.getInstance().getNlpService();
        TimeQueryParser csTimeQueryParser = new TimeQueryParser(queryJson, nlpService);
        csTimeQueryParser.analyzeQuery();

        // A blocked parser is returned before anything is written, so the document and the
        // vectorQuery, tags and tokens fields stay as they were.
        if (csTimeQueryParser.isBlocked()) {
            return csTimeQueryParser;
        }
        String startTime = csTimeQueryParser.getStartDate();
        String endTime = csTimeQueryParser.getEndDate();
        String[] splitNature = csTimeQueryParser.getNatures();
        String[] splitContent = csTimeQueryParser.getSplitTexts();
        // The holiday and date step runs before the locality step; both read and extend the same
        // filter object, so neither replaces the other's entries.
        putHolidayOrDate(csTimeQueryParser, startTime, endTime);
        putLocalityFilter(csTimeQueryParser);
        applyNlu(csTimeQueryParser, splitNature, splitContent);
        return csTimeQueryParser;
    }

    public void finishQuery(String queryKey, String nerQuery,
            TimeQueryParser timeQueryParser) throws JSONException {
        // The query object must already hold queryKey; if it is absent, getJSONArray throws
        // JSONException, and with assertions off a missing query object fails at the next line.
        JSONObject query = json.optJSONObject("query");
        assert query != null;
        JSONArray value = query.getJSONArray(queryKey);
        query.remove(queryKey);
        // The key's array moves to vectorQuery as the new key; with an empty vectorQuery the entry
        // is removed and not re-added.
        if (!TextUtils.isEmpty(vectorQuery)) {
            query.put(vectorQuery, value);
        }
        json.put("query", query);
        json.put("oriQuery", nerQuery);
        // The stored copy is lowercased with spaces removed, so "Red Car" is written as "redcar",
        // while the query key keeps the original spelling.
        json.put("vectorQuery",
                TextUtils.isEmpty(vectorQuery) ? vectorQuery : vectorQuery.toLowerCase()
                        .replaceAll(" ", ""));
        json.put("tag", new JSONArray(tags));
        json.put("tokenList", new JSONArray(tokens));
        // Non-empty parser locations overwrite any values initFilter copied from the filter; empty
        // ones leave those values in place.
        if (!TextUtils.isEmpty(timeQueryParser.getCountry())) {
            json.put("Country", timeQueryParser.getCountry());
        }
        if (!TextUtils.isEmpty(timeQueryParser.getAdminArea())) {
            json.put("AdminArea", timeQueryParser.getAdminArea());
        }
        if (!TextUtils.isEmpty(timeQueryParser.getLocality())) {
            json.put("Locality", timeQueryParser.getLocality());
        }
        if (!TextUtils.isEmpty(timeQueryParser.getSubLocality())) {
            json.put("SubLocality", timeQueryParser.getSubLocality());
        }
        if (!TextUtils.isEmpty(timeQueryParser.getLocationText())) {
            json.put("FeatureList", timeQueryParser.getLocationText());
        }
    }

    private void applyNlu(TimeQueryParser timeQueryParser, String[] splitNature,
            String[] splitContent) throws JSONException {
        // Without natures no analysis runs, so sdkQuery, vectorQuery, tags and tokens keep their
        // earlier values.
        if (splitNature == null || splitNature.length == 0) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "splitNature == null");
            return;
        }

        NluAnalyser analyser = new NluAnalyser(splitNature, splitContent);
        //替换关键词
        sdkQuery = analyser.getReplacedQueryText(timeQueryParser.getLocationMap());
        //扩展查询
        vectorQuery = AssetWordLists.getSynonym(analyser.getQueryText());
        //标注替换，在替换中使用
        timeQueryParser.markChanged(analyser.getQueryText(), vectorQuery);
        //提取关键词
        tags = analyser.extractKeywords();
        //分词
        tokens = analyser.getWords();
        // putLabelTags must come after tags is replaced above, because it reads that field.
        HiAiLogger.logDebug("QuerySdk:QueryUtil:", "sdk content = " + vectorQuery);
        putLabelTags();
    }

    /**
     * Keeps only the tags that the asset word lists mark as filter names. For example, with tags
     * ["beach","sunset"] where only "beach" qualifies, ["beach"] is merged into d_filter_tag_name.
     */
    private void putLabelTags() throws JSONException {
        if (tags == null || tags.size() == 0) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "labels == null");
            return;
        }
        List<String> labels = new ArrayList<>();
        for (String tag : tags) {
            if (AssetWordLists.isNeedFilterName(tag)) {
                labels.add(tag);
            }
        }
        HiAiLogger.logDebug("QuerySdk:QueryUtil:", "labels contains size = " + labels.size());
        if (labels.isEmpty()) {
            return;
        }
        addVectorFilter("d_filter_tag_name", new JSONArray(labels));
    }

    /**
     * Filter keys are the location text wrapped in asterisks, for example locality "Paris" becomes
     * "*Paris*" mapped to ["d_local_locality"]. Because keys are the texts themselves, equal texts
     * collide: if locality and sub-locality are both "X", "*X*" ends up mapped only to the
     * sub-locality field.
     */
    private void putLocalityFilter(TimeQueryParser csTimeQueryParser) throws JSONException {
        if (!csTimeQueryParser.hasLocation()) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "isLocality = false");
            return;
        }
        JSONObject filterObj = json.optJSONObject("filter");
        if (filterObj == null) {
            filterObj = new JSONObject();
        }
        String country = csTimeQueryParser.getCountry();
        if (!TextUtils.isEmpty(country)) {
            JSONArray value1 = new JSONArray();
            value1.put("d_local_country_name");
            filterObj.put("*" + country + "*", value1);
        }
        String area = csTimeQueryParser.getAdminArea();
        if (!TextUtils.isEmpty(area)) {
            JSONArray value2 = new JSONArray();
            value2.put("d_local_admin_area");
            filterObj.put("*" + area + "*", value2);
        }
        String locality = csTimeQueryParser.getLocality();
        if (!TextUtils.isEmpty(locality)) {
            JSONArray value3 = new JSONArray();
            value3.put("d_local_locality");
            filterObj.put("*" + locality + "*", value3);
        }
        String subLocality = csTimeQueryParser.getSubLocality();
        if (!TextUtils.isEmpty(subLocality)) {
            JSONArray value4 = new JSONArray();
            value4.put("d_local_sub_locality");
            filterObj.put("*" + subLocality + "*", value4);
        }
        String locationText = csTimeQueryParser.getLocationText();
        if (!TextUtils.isEmpty(locationText)) {
            JSONArray value5 = new JSONArray();
            value5.put("d_local_feature_name");
            value5.put("d_local_thoroughfare");
            // Free location text is matched against two fields, so its array lists both.
            filterObj.put("*" + locationText + "*", value5);
        }
        json.put("filter", filterObj);
    }

    /**
     * A holiday takes precedence: when one is found it is added both as a plain-keyed filter entry
     * and as a vector condition, and the date range is skipped.
     */
    private void putHolidayOrDate(TimeQueryParser csTimeQueryParser, String startTime,
            String endTime) throws JSONException {
        String holiday = csTimeQueryParser.getHoliday();
        if (!TextUtils.isEmpty(holiday)) {
            JSONObject filterObj = json.optJSONObject("filter");
            if (filterObj == null) {
                filterObj = new JSONObject();
            }
            JSONArray value1 = new JSONArray();
            value1.put("d_holiday");
            filterObj.put(holiday, value1);
            json.put("filter", filterObj);
            JSONArray holidayArray = new JSONArray();
            holidayArray.put(holiday);
            addVectorFilter("d_holiday", holidayArray);
            return;
        }
        // A date range is written only when both ends are present. Hyphens become dots, so start
        // "1-2" and end "3-4" give lower "1.2", upper "3.4" and timeRange "1.2-3.4".
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            JSONObject dateValue = new JSONObject();
            dateValue.put("lower", startTime.replaceAll("-", "."));
            dateValue.put("upper", endTime.replaceAll("-", "."));
            json.put("d_date", dateValue);
            json.put("timeRange",
                    (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) ? ""
                            : startTime.replaceAll("-", ".") + "-" + endTime.replaceAll("-", "."));
        }
    }

    /**
     * Returns the fixed field list, or, once queryValues is set, only the listed fields that also
     * appear in it, in the fixed list's order. For example, queryValues
     * ["d_ocr_text","width","d_people_name"] yields ["d_people_name","d_ocr_text"], and no overlap
     * yields an empty array.
     */
    private JSONArray getSupportedFields() throws JSONException {
        JSONArray domainField = new JSONArray(
                "[\"d_local_country_name\", \"d_local_admin_area\", \"d_local_locality\", \"d_local_sub_locality\", \"d_local_thoroughfare\", \"d_local_feature_name\", \"d_people_name\", \"d_tag_name\", \"d_tag_type\", \"d_tag_sub_type\", \"d_tag_motion\", \"d_tag_hight_light\", \"d_tag_video_semantic\", \"d_holiday\", \"d_year\", \"d_search_date\", \"d_month\", \"d_ocr_text\", \"d_shooting_mode\", \"d_album_name\", \"d_comment\", \"d_title\"]");
        if (queryValues == null) {
            return domainField;
        }
        //取标签与查询选项的交集，即保证提供的过滤选项由查询选项决定
        List<String> supportedFieldsList = new ArrayList<>();
        for (int i = 0; i < domainField.length(); i++) {
            supportedFieldsList.add(domainField.optString(i));
        }
        List<String> filedsList = new ArrayList<>();
        for (int j = 0; j < queryValues.length(); j++) {
            filedsList.add(queryValues.optString(j));
        }
        // retainAll keeps elements of the fixed list, so the result has no duplicates even if
        // queryValues repeats a field.
        supportedFieldsList.retainAll(filedsList);
        return new JSONArray(supportedFieldsList);
    }

    public void put(String key, Object object) throws JSONException {
        json.put(key, object);
    }

    /**
     * Writes advanceQuery as a one-element array mapping key to the supported fields. The result
     * depends on queryValues, so it reflects the last getQueryKey call.
     */
    public void putAdvanceQuery(String key, String queryMatch) throws JSONException {
        JSONArray queryAdvance = new JSONArray();
        JSONObject contentAdvance = new JSONObject();
        contentAdvance.put(key, getSupportedFields());
        queryAdvance.put(contentAdvance);
        json.put("advanceQuery", queryAdvance);
        JSONArray fields = new JSONArray();
        fields.put("d_tag_name");
        fields.put("d_tag_type");
        fields.put("d_tag_video_semantic");
        json.put("_IsQueryMatchField", fields);
        // This always overwrites _QueryMatch, whereas toQueryJson sets it only when it is empty.
        json.put("_QueryMatch", queryMatch);
    }

    /**
     * Persons feed d_people_name and the parser's locations list feeds d_relationship, each as one
     * vector condition and one filter entry per value, keyed by the plain text without asterisks.
     */
    public void putPeopleAndRelationship(TimeQueryParser csTimeQueryParser) throws JSONException {
        List<String> persons = csTimeQueryParser.getPersons();
        List<String> locations = csTimeQueryParser.getLocations();
        // Returning here when both lists are empty keeps the method from creating an empty filter
        // object.
        if (persons.isEmpty() && locations.isEmpty()) {
            return;
        }

        JSONArray value = new JSONArray(persons);
        if (value.length() > 0) {
            addVectorFilter("d_people_name", value);
        }

        JSONArray relationshipValue = new JSONArray(locations);
        if (relationshipValue.length() > 0) {
            addVectorFilter("d_relationship", relationshipValue);
        }

        JSONObject filterObj = json.optJSONObject("filter");
        if (filterObj == null) {
            filterObj = new JSONObject();
        }
        // Duplicate names collapse into one filter entry but stay repeated in the vector
        // condition; a relationship equal to a name overwrites that name's entry.
        for (String name : persons) {
            JSONArray value1 = new JSONArray();
            value1.put("d_people_name");
            filterObj.put(name, value1);
        }
        for (String relationship : locations) {
            JSONArray value1 = new JSONArray();
            value1.put("d_relationship");
            filterObj.put(relationship, value1);
        }
        json.put("filter", filterObj);
    }

    /**
     * Merges into VectorFilterCondition and mutates the passed array: new values come first and
     * existing ones are appended without removing duplicates. For example, existing d_holiday
     * ["A"] plus new ["B"] becomes ["B","A"], and adding "A" again gives ["A","A"].
     */
    private void addVectorFilter(String key, JSONArray value) throws JSONException {
        JSONObject object = json.optJSONObject("VectorFilterCondition");
        if (object == null) {
            object = new JSONObject();
        }
        if (object.has(key)) {
            JSONArray values = object.getJSONArray(key);
            for (int i = 0; i < values.length(); i++) {
                value.put(values.get(i));
            }
        }
        object.put(key, value);
        json.put("VectorFilterCondition", object);
    }

    /**
     * Serializes the document after adding defaults. If a non-empty advanceQuery and a query key
     * both exist, the first query key's array is replaced by the three tag fields.
     */
    public String toQueryJson(String queryKey, String queryMatch) throws JSONException {
        fillDefaultQuery(queryKey);
        JSONArray fields = new JSONArray();
        fields.put("d_tag_name");
        fields.put("d_tag_type");
        fields.put("d_tag_video_semantic");
        json.put("_IsQueryMatchField", fields);

        // optString gives an empty string for a missing key, so a value already set by
        // putAdvanceQuery is kept.
        if (TextUtils.isEmpty(json.optString("_QueryMatch"))) {
            json.put("_QueryMatch", queryMatch);
        }

        JSONArray queryAsances = json.optJSONArray("advanceQuery");
        if (queryAsances == null || queryAsances.length() <= 0) {
            // without valid advanceQuery
            return json.toString();
        }

        // This second getQueryKey call sees any query that fillDefaultQuery just created, and it
        // refreshes queryValues.
        String queryKey2 = getQueryKey();
        if (TextUtils.isEmpty(queryKey2)) {
            // without valid query
            return json.toString();
        }

        JSONObject query = json.getJSONObject("query");
        JSONArray filed = new JSONArray();
        filed.put("d_tag_name");
        filed.put("d_tag_type");
        filed.put("d_tag_video_semantic");
        query.put(queryKey2, filed);
        json.put("query", query);
        return json.toString();
    }

    /**
     * Adds a default query under the given key when there is no query, filter or date yet.
     */
    private void fillDefaultQuery(String queryKey) throws JSONException {
        JSONObject query;
        // getQueryKey runs first for its side effect, so queryValues reflects the current query
        // before it is reused below.
        String key = getQueryKey();
        JSONObject filter = json.optJSONObject("filter");
        JSONObject date = json.optJSONObject("d_date");
        if (TextUtils.isEmpty(key) && filter == null && date == null) {
            query = new JSONObject();
            // queryValues can still hold an array from an earlier query that has since been
            // removed; that array is reused, and only a null value falls back to the full
            // supported list.
            if (queryValues == null) {
                queryValues = getSupportedFields();
            }
            query.put(queryKey, queryValues);
            json.put("query", query);
        }
    }

    /**
     * 获取扩展的查询关键词
     *
     * @return 查询关键词
     */
    public String getVectorQuery() {
        return vectorQuery;
    }

    /**
     * 输入: {"query":{"image_size":["width","height","resolution","size"],
     * "*768*576"width":["d_image_property"]}}; queryKey:tech_domain
     * <p>
     * 输出: {"query":{"tech_domain":["width","height","resolution","size"],
     * "*768*576"width":["d_image_property"]}}
     */
    public void replaceQueryKey(String queryKey) throws JSONException {
        // An empty new key leaves the document unchanged. Otherwise the first query key is
        // renamed, and its array must exist or getJSONArray throws JSONException.
        if (TextUtils.isEmpty(queryKey)) {
            return;
        }

        JSONObject query = json.optJSONObject("query");
        assert query != null;

        String key = getQueryKey();
        JSONArray value = query.getJSONArray(key);
        query.remove(key);
        query.put(queryKey, value);
        json.put("query", query);

        // Renaming drops the filter and date constraints, so the query alone selects results.
        json.remove("filter");
        json.remove("d_date");
    }

    /**
     * search by domain
     *
     * @param queryNew queryNew
     * @return true if the query was replaced, else false
     * @throws JSONException JSONException
     */
    public boolean putBaseDomainQuery(String queryNew) throws JSONException {
        // Replaces the query with a domain search only when the filter has exactly one entry whose
        // key, with asterisks removed, equals queryNew. For example, filter {"*Paris*": [...]} and
        // queryNew "Paris" give query {"Paris": defaultQueryValues}.
        if (TextUtils.isEmpty(queryNew)) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "putQueryBaseDomains queryNew = null");
            return false;
        }

        if (!json.has("filter")) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "putQueryBaseDomains filter = null");
            return false;
        }

        JSONObject filter = json.getJSONObject("filter");
        // An empty filter object makes names() null, so requireNonNull throws NullPointerException
        // here.
        int filterLength = Objects.requireNonNull(filter.names()).length();
        if (filterLength != 1) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:",
                    "putQueryBaseDomains filter length = " + filterLength);
            return false;
        }

        String domain = Objects.requireNonNull(filter.names()).getString(0);
        if (TextUtils.isEmpty(domain)) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "putQueryBaseDomains name = null");
            return false;
        }

        if (queryNew.equals(domain.replaceAll("\\*", ""))) {
            HiAiLogger.logDebug("QuerySdk:QueryUtil:", "putQueryBaseDomains return true");
            json.remove("query");
            JSONObject object = new JSONObject();
            // The field list comes from the first getQueryKey call, so that method has to have run
            // earlier for this entry to carry fields.
            object.put(queryNew, defaultQueryValues);
            json.put("query", object);
            json.remove("filter");
            json.remove("d_date");
            return true;
        }
        return false;
    }

    /**
     * matchesEmptyPattern
     *
     * @param pattern text to check
     * @return true or false
     */
    public boolean matchesEmptyPattern(String pattern) {
        // Null or empty text returns false without compiling; any other text returns the result of
        // find for the compiled pattern.
        if (TextUtils.isEmpty(pattern)) {
            return false;
        }
        return Pattern.compile("").matcher(pattern).find();
    }
}
