/*
 * Holds the fixed pairing between donation search fields and their tokenized companions. It also
 * records, per package, whether donation data was migrated, and makes sure index forms carry a
 * pkgName field. AnalyzerProvider reads donationFieldMap to add token fields and their analyzers
 * whenever pkgName is present, and updateIndexForms makes sure it is.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonationUtils {
    /**
     * The key is the field that is searched and the value is its token field, for example title →
     * titleToken.
     */
    public final static Map<String, String> donationFieldMap = new HashMap<String, String>() {{
        put("keyWords", "keyWordsToken");
        put("title", "titleToken");
        put("description", "descriptionToken");
        put("displayName", "displayNameToken");
    }};

    /**
     * Both arrays are taken once when the class loads, so later changes to the map do not show up
     * in them.
     */
    private static String[] donationTokenFields = donationFieldMap.values().toArray(new String[0]);

    private static String[] donationSearchFields = donationFieldMap.keySet().toArray(new String[0]);

    public static String[] getDonationTokenFields() {
        DSLog.it("DonationUtils", "getDonationTokenFields");
        return donationTokenFields;
    }

    public static String[] getDonationSearchFields() {
        DSLog.it("DonationUtils", "getDonationSearchFields");
        return donationSearchFields;
    }

    /**
     * The flags live in one private preferences file keyed by package name. commit writes
     * synchronously and returns whether the write succeeded.
     */
    public static boolean setMigrated(Context context, String packageName) {
        DSLog.it("DonationUtils", "setIsMigrateThirdApp");
        String spName = "isMigrateDonationData";
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(packageName, true);
        return edit.commit();
    }


    public static boolean isMigrated(Context context, String packageName) {
        DSLog.it("DonationUtils", "getIsMigrateThirdApp");
        String spName = "isMigrateDonationData";
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        // A package that was never marked reads as false.
        return sp.getBoolean(packageName, false);
    }

    public static void updateIndexForms(List<IndexForm> indexFormList) {
        DSLog.it("DonationUtils", "updateIndexForms");
        // An empty list stays empty, so no pkgName form is added to it.
        if (indexFormList.isEmpty()) {
            return;
        }
        for (IndexForm indexForm : indexFormList) {
            if ("pkgName".equals(indexForm.getIndexFieldName())) {
                return;
            }
        }
        // Added as "sorted", which gives pkgName the pipe-separated analyzer in
        // buildPerFieldAnalyzer.
        indexFormList.add(new IndexForm("pkgName", "sorted", false, true, false));
    }
}
