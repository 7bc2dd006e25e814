// Stand-in for MaterialIntroView (co.mobiwise.materialintro.prefs): remembers in SharedPreferences which tips (usage ids) were shown and dismissed.
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private final SharedPreferences sharedPreferences;

    public PreferencesManager(Context context) {
        sharedPreferences = context.getSharedPreferences("material_intro_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDisplayed(String id) {
        return sharedPreferences.getBoolean(id, false);
    }

    public void setDisplayed(String id) {
        sharedPreferences.edit().putBoolean(id, true).apply();
    }
}
