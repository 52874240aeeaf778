/*
 * Stand-in for the device's NLU service: a small rule-based analysis of a gallery query in the
 * service's answer format. Words are the query's space-separated parts: a yyyy-MM-dd date is a
 * time segment with its day as the date range, a city of a small gazetteer is a place segment
 * with its country and regions, any other word a noun.
 */
package standin.nlu;

import com.huawei.hiai.nlu.service.INLPService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NluServiceStandIn extends INLPService.Stub {
    private static final Map<String, String[]> CITIES = new HashMap<>();

    static {
        CITIES.put("paris", new String[] {"France", "Ile-de-France", "Paris"});
        CITIES.put("london", new String[] {"United Kingdom", "England", "London"});
        CITIES.put("beijing", new String[] {"China", "Beijing", "Beijing"});
    }

    @Override
    public String analyzeGalleryIntention(String request) {
        try {
            String text = new JSONObject(request).getString("text");
            List<String> natures = new ArrayList<>();
            List<String> words = new ArrayList<>();
            JSONArray locations = new JSONArray();
            JSONArray origLocations = new JSONArray();
            JSONArray dateTimes = new JSONArray();
            JSONArray origTimes = new JSONArray();
            for (String word : text.trim().split("\\s+")) {
                String[] city = CITIES.get(word.toLowerCase());
                if (word.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    natures.add("t");
                    dateTimes.put(new JSONObject().put("dateTimeSlot", "D").put("startDate", word).put("endDate", word)
                            .put("startTime", "00:00:00").put("endTime", "23:59:59"));
                    origTimes.put(new JSONObject().put("time", word));
                } else if (city != null) {
                    natures.add("ns");
                    locations.put(new JSONObject().put("country", city[0]).put("adminArea", city[1])
                            .put("locality", city[2]).put("subLocality", "").put("coreLocation", new JSONObject()));
                    origLocations.put(new JSONObject().put("name", word));
                } else {
                    natures.add("n");
                }
                words.add(word);
            }
            JSONObject params = new JSONObject().put("segmentNature", String.join("|", natures))
                    .put("segmentText", String.join("|", words));
            if (locations.length() > 0) {
                params.put("location", locations).put("userOrigLocation", origLocations);
            }
            if (dateTimes.length() > 0) {
                params.put("dateTime", dateTimes).put("userOrigTime", origTimes);
            }
            return new JSONObject().put("cmd", new JSONObject().put("nlpResults",
                    new JSONObject().put("params", params))).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
