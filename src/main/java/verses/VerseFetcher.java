/*
 * Supplies daily verse HTML and the translations list, using the server, bundled assets and
 * DictionaryStore as a cache. getVerse tries the cache for its date, then the server, and finally
 * falls back to getVerseOrOffline. That method reads pre-loaded offline verses and, if they are
 * absent, asks updateOfflineVerses to load them from assets. updateOfflineVerses and
 * fetchTranslations fill the store, and getTranslations only reads it. Failures are caught and
 * logged as Firebase Analytics events rather than thrown, and each network call blocks the calling
 * thread for up to its timeouts.
 */
package verses;

import android.content.Context;
import android.os.Bundle;

import com.rallefen.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.DictionaryStore;

public class VerseFetcher {

    /**
     * Loads the offline verses for a translation into the store when they are missing, first from
     * a bundled asset named offlineverses_<translation>.json and then, only when first is true,
     * from the server. The codes en, nl, de, es and pt become translation codes, and any other
     * value is used as given, so an already-mapped code such as niv passes through unchanged.
     */
    public static void updateOfflineVerses(Context context, String language, boolean first) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (language.equals("en")) {
            language = "niv";
        }

        if (language.equals("nl")) {
            language = "nbv";
        }

        if (language.equals("de")) {
            language = "lut";
        }

        if (language.equals("es")) {
            language = "nvi";
        }

        if (language.equals("pt")) {
            language = "arc";
        }

        // The entry at index 199 acts as a completeness marker. For en, mapped to niv, the check
        // reads offlineverses_niv_199, and only an empty result triggers loading.
        if(DictionaryStore.getValue(context, "offlineverses_" + language + "_199").equals("")) {
            try {
                String[] files = context.getResources().getAssets().list("");

                // Checking the asset listing first keeps a missing file from raising an exception.
                // Without the file, this branch stores nothing and the network step below decides.
                if (files != null && Arrays.asList(files).contains("offlineverses_" + language + ".json")) {
                    InputStream is = context.getResources().getAssets().open("offlineverses_" + language + ".json");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so lines are joined directly; JSON tolerates
                    // this because raw newlines can only appear as whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject verses = new JSONObject(sb.toString());
                    JSONArray versesArray = verses.getJSONArray("verses");

                    // Entry i goes to offlineverses_<translation>_i, each through its own
                    // insertOrUpdate and database open. An array of fewer than 200 entries leaves
                    // index 199 empty, so the marker check fails again and the asset is reparsed
                    // on the next call.
                    for (int i = 0; i < versesArray.length(); i++) {
                        JSONObject json = versesArray.getJSONObject(i);
                        String verse = json.getString("html");
                        DictionaryStore.insertOrUpdate(context, "offlineverses_" + language + "_" + i, verse);
                    }

                    // Records which translation's offline set was last loaded; nothing in this
                    // class reads it back.
                    DictionaryStore.insertOrUpdate(context, "offlineverses_translation", language);
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                String error = e.toString();
                Bundle bundle = new Bundle();
                // Math.min keeps substring in range for messages shorter than 100 characters, so a
                // 40-character message is logged whole.
                bundle.putString("dv_exception", error.substring(0, Math.min(error.length(), 100)));
                mFirebaseAnalytics.logEvent("get_offlineverses_exception", bundle);
            }
        }

        // Re-reads the marker after the asset step so that the server is contacted only if the
        // asset did not complete the set. getVerseOrOffline passes first as false, so its fallback
        // never reaches the network.
        if(DictionaryStore.getValue(context, "offlineverses_" + language + "_199").equals("") && first) {
            if(Connectivity.isConnected(context)) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://content.example/get/offlineverses?translation=" + language);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    int responseCode = urlConnection.getResponseCode();

                    // Every status below 400 is treated as success; 4xx and 5xx responses skip
                    // storing without an exception.
                    if (responseCode < 400) {
                        BufferedInputStream urlInputStream = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader urlReader = new BufferedReader(
                                new InputStreamReader(urlInputStream, StandardCharsets.UTF_8));
                        // Only the first line of the body is read, so the JSON must arrive on one
                        // line. An empty body gives null, and the contains call then throws into
                        // the catch below.
                        String verses = urlReader.readLine();

                        // A brace anywhere gets the response logged, but only a body starting with
                        // a brace is parsed and stored.
                        if (verses.contains("{")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dv_source", "online");
                            mFirebaseAnalytics.logEvent("get_offlineverses", bundle);

                            if(verses.startsWith("{")) {
                                JSONObject versesObject = new JSONObject(verses);
                                JSONArray versesArray = versesObject.getJSONArray("verses");

                                for (int i = 0; i < versesArray.length(); i++) {
                                    JSONObject json = versesArray.getJSONObject(i);
                                    String verse = json.getString("html");
                                    DictionaryStore.insertOrUpdate(context, "offlineverses_" + language + "_" + i, verse);
                                }

                                DictionaryStore.insertOrUpdate(context, "offlineverses_translation", language);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();

                    String error = e.toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("dv_exception", error.substring(0, Math.min(error.length(), 100)));
                    mFirebaseAnalytics.logEvent("get_offlineverses_exception", bundle);
                }
                finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putString("dv_exception", "no_internet_connection");
                mFirebaseAnalytics.logEvent("no_internet_connection", bundle);
            }
        }
    }

    /**
     * Downloads the translations list at most once per calendar month. translations_month holds
     * the yyyy-MM string of the last stored download, and a match with the current month skips the
     * request.
     */
    public static void fetchTranslations(Context context, int timeout) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        String translationsMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        // Both the already-fetched case and the offline case log the same no_internet_connection
        // event.
        if(DictionaryStore.getValue(context, "translations_month").equals(translationsMonth) || !Connectivity.isConnected(context)) {
            Bundle bundle = new Bundle();
            bundle.putString("dv_exception", "no_internet_connection");
            mFirebaseAnalytics.logEvent("no_internet_connection", bundle);
        }
        else {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://content.example/get/translations");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                int responseCode = urlConnection.getResponseCode();

                if (responseCode < 400) {
                    BufferedInputStream urlInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader urlReader = new BufferedReader(
                            new InputStreamReader(urlInputStream, StandardCharsets.UTF_8));
                    String newTranslations = urlReader.readLine();

                    if (newTranslations.contains("{")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dv_source", "online");
                        mFirebaseAnalytics.logEvent("get_translations", bundle);

                        if(newTranslations.startsWith("{")) {
                            // The JSON is stored before the month, so if the second write fails
                            // the month stays old and the next call downloads again.
                            DictionaryStore.insertOrUpdate(context, "translations_json", newTranslations);
                            DictionaryStore.insertOrUpdate(context, "translations_month", translationsMonth);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                String error = e.toString();
                Bundle bundle = new Bundle();
                bundle.putString("dv_exception", error.substring(0, Math.min(error.length(), 100)));
                mFirebaseAnalytics.logEvent("get_translations_exception", bundle);
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Returns verse HTML for date (yyyy-MM-dd), trying the cache, then the server, then an
     * offline verse. It never returns null; the last resort is the no_connection string.
     */
    public static String getVerse(String language, String date, Context context, int timeout, boolean fromClick) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // The cache key joins the date to the language code as given, so the same date caches
        // separately per language, for example <date>_en and <date>_nl.
        String value = DictionaryStore.getValue(context, date + "_" + language);
        if(value != null && !value.equals("")) {
            Bundle bundle = new Bundle();
            bundle.putString("dv_date", date);
            bundle.putString("dv_source", "cache");
            mFirebaseAnalytics.logEvent("get_verse", bundle);
            return value;
        }

        if(Connectivity.isConnected(context)) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("https://content.example/get/verse?language=" + language + "&date=" + date + "&url=android&type=android2_1_5");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
                int responseCode = urlConnection.getResponseCode();

                if(responseCode < 400) {
                    BufferedInputStream urlInputStream = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader urlReader = new BufferedReader(
                            new InputStreamReader(urlInputStream, StandardCharsets.UTF_8));
                    String verse = urlReader.readLine();

                    // The marker text identifies a real verse. Such a body is returned even when
                    // it does not start with the marker div, but only a body starting with that
                    // div is cached for the date.
                    if(verse.contains("ralleFen bibleText")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dv_date", date);
                        bundle.putString("dv_source", "online");
                        mFirebaseAnalytics.logEvent("get_verse", bundle);

                        if(verse.startsWith("<div class=\"ralleFen bibleText\">")) {
                            DictionaryStore.insertOrUpdate(context, date + "_" + language, verse);
                        }

                        return verse;
                    }
                }
            }
            catch (Exception e) {
                // Failures fall through to the offline fallback below instead of returning.
                e.printStackTrace();

                String error = e.toString();
                Bundle bundle = new Bundle();
                bundle.putString("dv_exception", error.substring(0, Math.min(error.length(), 100)));
                mFirebaseAnalytics.logEvent("get_verse_exception", bundle);
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString("dv_exception", "no_internet_connection");
            mFirebaseAnalytics.logEvent("no_internet_connection", bundle);
        }

        // Fall back to the stored offline verses, cycling through 0..199.
        value = DictionaryStore.getValue(context, "number");
        // number is the index of the next offline verse to hand out; an empty entry starts it at
        // 0.
        int number = value == null || value.equals("") ? 0 : Integer.parseInt(value);
        String offlineVerse = getVerseOrOffline(context, language, number);

        // Only a click that found a real offline verse advances the counter and caches that verse
        // under the date, so later calls for the same date return it from the cache instead of
        // drawing again. The counter wraps after 199: 5 becomes 6, and 199 becomes 0.
        if (fromClick && !offlineVerse.equals(context.getResources().getString(R.string.no_connection))) {
            Bundle bundle = new Bundle();
            bundle.putString("dv_number", Integer.toString(number));
            bundle.putString("dv_source", "offline");
            mFirebaseAnalytics.logEvent("get_verse", bundle);

            DictionaryStore.insertOrUpdate(context, "number", Integer.toString(number < 199 ? number + 1 : 0));
            DictionaryStore.insertOrUpdate(context, date + "_" + language, offlineVerse);
        }

        return offlineVerse;
    }

    /**
     * Returns the offline verse at index number, or the no_connection string when none is stored
     * even after updateOfflineVerses runs with first set to false, which tries only the bundled
     * asset. The code mapping is repeated here because getVerse passes the raw language code, and
     * the mapped code passes through unchanged when updateOfflineVerses maps it again.
     */
    public static String getVerseOrOffline(Context context, String language, int number) {

        if (language.equals("en")) {
            language = "niv";
        }
        if (language.equals("nl")) {
            language = "nbv";
        }

        if (language.equals("de")) {
            language = "lut";
        }

        if (language.equals("es")) {
            language = "nvi";
        }

        if (language.equals("pt")) {
            language = "arc";
        }

        String value = DictionaryStore.getValue(context, "offlineverses_" + language + "_" + number);

        if (!value.equals("")) {
            return value;
        }

        VerseFetcher.updateOfflineVerses(context, language, false);

        value = DictionaryStore.getValue(context, "offlineverses_" + language + "_" + number);

        if (!value.equals("")) {
            return value;
        }

        return context.getResources().getString(R.string.no_connection);
    }

    /**
     * Returns the cached translations JSON only if it was stored in the current yyyy-MM month and
     * it parses. Otherwise it parses the bundled translations string resource, and a JSONException
     * escapes only when that bundled string fails to parse.
     */
    public static JSONObject getTranslations(Context context) throws JSONException {
        String translationsMonth = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        String cachedTranslationsMonth = DictionaryStore.getValue(context, "translations_month");
        String cachedTranslations = DictionaryStore.getValue(context, "translations_json");
        JSONObject translationsJson;

        if(cachedTranslationsMonth.equals(translationsMonth)) {
            try {
                translationsJson = new JSONObject(cachedTranslations);
            }
            catch (Exception e) {
                translationsJson = new JSONObject(context.getResources().getString(R.string.translations));
            }
        }
        else {
            translationsJson = new JSONObject(context.getResources().getString(R.string.translations));
        }

        return translationsJson;
    }
}
