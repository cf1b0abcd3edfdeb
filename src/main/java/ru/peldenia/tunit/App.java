/*
 * Keeps the Application instance in a static field and stores the screens' state in one private
 * preferences file, so any class can reach it through App.get(). Every getter reads the
 * preferences again and every setter commits at once. A value written on one screen is therefore
 * seen by the next read anywhere. getRetrofit builds a new client on each call, so a changed base
 * URL is used from the next API created.
 */
package ru.peldenia.tunit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.peldenia.tunit.models.ModificationItem;

/**
 * The application. The screens' state is kept in its preferences, so it outlives a restart.
 */
public class App extends Application {

    public static final String BASE_URL = "base_url";
    private static final String DEMO = "demo";
    private static final String ACTIVATE_DASHBOARD = "activate_dashboard";
    private static final String SELECTION_STAGE = "selection_stage";
    private static final String POSITION_FINE_TUNING = "position_fine_tuning";
    private static final String ACTIVATION_MODE = "activation_mode";
    private static final String MARK = "mark";
    private static final String MODEL = "model";
    private static final String MODIFICATION = "modification";

    /**
     * Set in onCreate, so App.get() returns null until the Application has been created.
     */
    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public SharedPreferences getPreferences() {
        // Every accessor below opens this one file name, so all keys share one store; MODE_PRIVATE
        // limits it to this app.
        return getSharedPreferences("tunit", Context.MODE_PRIVATE);
    }

    /**
     * Retrofit on the content server, the "base_url" preference or the default in strings.xml.
     */
    public Retrofit getRetrofit() {
        // Built on every call rather than cached, so a base_url newly written to the preferences
        // takes effect on the next create().
        return new Retrofit.Builder()
                .baseUrl(getPreferences().getString(BASE_URL, getString(R.string.base_url)))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public boolean isDemo() {
        return getPreferences().getBoolean(DEMO, false);
    }

    public void setDemo(boolean value) {
        // commit() writes synchronously, so the value is stored when this returns; every setter
        // here works the same way.
        getPreferences().edit().putBoolean(DEMO, value).commit();
    }

    public boolean isActivateDashboard() {
        return getPreferences().getBoolean(ACTIVATE_DASHBOARD, false);
    }

    public void setActivateDashboard(boolean value) {
        getPreferences().edit().putBoolean(ACTIVATE_DASHBOARD, value).commit();
    }

    /**
     * 0 is the mark stage of SelectCarFragment, which applies until another stage is stored.
     */
    public int getSelectionStage() {
        return getPreferences().getInt(SELECTION_STAGE, 0);
    }

    public void setSelectionStage(int value) {
        getPreferences().edit().putInt(SELECTION_STAGE, value).commit();
    }

    public int getPositionFineTining() {
        return getPreferences().getInt(POSITION_FINE_TUNING, 0);
    }

    public void setPositionFineTining(int value) {
        getPreferences().edit().putInt(POSITION_FINE_TUNING, value).commit();
    }

    public int getActivationMode() {
        return getPreferences().getInt(ACTIVATION_MODE, 0);
    }

    public void setActivationMode(int value) {
        getPreferences().edit().putInt(ACTIVATION_MODE, value).commit();
    }

    public String getMark() {
        return getPreferences().getString(MARK, "");
    }

    public void setMark(String value) {
        getPreferences().edit().putString(MARK, value).commit();
    }

    public String getModel() {
        return getPreferences().getString(MODEL, "");
    }

    public void setModel(String value) {
        getPreferences().edit().putString(MODEL, value).commit();
    }

    public ModificationItem getModification() {
        // With nothing stored, the default JSON parses to an item with an empty title and id, hp
        // and nm of 0, so callers always get an object.
        return new Gson().fromJson(getPreferences().getString(MODIFICATION, "{\"title\":\"\"}"), ModificationItem.class);
    }

    public void setModification(ModificationItem value) {
        // Stored as Gson JSON, so getModification reads it back with the same fields.
        getPreferences().edit().putString(MODIFICATION, new Gson().toJson(value)).commit();
    }
}
