/*
 * Persists three sound-library preferences through the inherited key-value helpers. One is the
 * list of category names the user has opened, kept as a JSON array string; the other two are
 * publish dates used to decide which categories count as new. The seen list is parsed lazily into
 * a field and then served from memory, so every change must go through this class to keep the
 * field and the stored string in step.
 */
package app.audio.clip;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.audio.recorder.AppPreferences;

public class SoundPrefs extends AppPreferences
{
    /**
     * Null until the first read or add; after that it is the live list shared by every caller of
     * getSeenCategories.
     */
    public ArrayList<String> seenCategories;

    public final String seenCategoryKey = "KEY_SOUND_SEEN_CATEGORY_LIST";
    public final String latestPubDateKey = "KEY_SOUND_LATEST_PUB_DATE";
    public final String prevVersionPubDateKey = "KEY_SOUND_PREV_VERSION_PUB_DATE";


    public void addSeenCategory(String name)
    {
        if (this.seenCategories == null)
        {
            this.seenCategories = parseSeenCategories();
        }
        // No duplicate check is made, so adding "A" twice stores ["A","A"], and the whole list is
        // rewritten each time.
        this.seenCategories.add(name);

        JSONArray jArray = new JSONArray();
        for (String categoryId : this.seenCategories)
        {
            jArray.put(categoryId);
        }
        saveSeenCategoriesJson(jArray.toString());
    }

    public void clearSeenCategories()
    {
        // Cleared in place rather than replaced, so lists already handed out by getSeenCategories
        // also become empty.
        if (seenCategories != null)
        {
            seenCategories.clear();
        }
        remove2(seenCategoryKey);
    }

    public long getLatestPubDate()
    {
        return getLongOrZero(latestPubDateKey);
    }

    public long getPrevVersionPubDate()
    {
        return getLongOrZero(prevVersionPubDateKey);
    }


    public ArrayList<String> getSeenCategories()
    {
        if (seenCategories == null)
        {
            seenCategories = parseSeenCategories();
        }
        return seenCategories;
    }



    public final String loadSeenCategoriesJson()
    {
        return getStringOrEmpty(seenCategoryKey);
    }


    public final ArrayList<String> parseSeenCategories()
    {
        ArrayList<String> list = new ArrayList<>();
        String json = loadSeenCategoriesJson();
        // An empty or absent value gives an empty list. Malformed JSON is caught and also gives an
        // empty list, because the array constructor fails before any element is added; only
        // JSONException is caught.
        if (!TextUtils.isEmpty(json))
        {
            try
            {
                JSONArray jArray = new JSONArray(json);
                for (int i = 0; i < jArray.length(); i++)
                {
                    list.add((String) jArray.get(i));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setLatestPubDate(long latest)
    {
        putLong2(latestPubDateKey, latest);
    }

    public void setPrevVersionPubDate(long latest)
    {
        putLong2(prevVersionPubDateKey, latest);
    }

    public final void saveSeenCategoriesJson(String json)
    {
        putString2(seenCategoryKey, json);
    }
}
