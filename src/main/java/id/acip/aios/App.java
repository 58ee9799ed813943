package id.acip.aios;

import android.app.Application;

import id.acip.aios.helper.DatabaseHelper;

/**
 * Creates the app's database before any screen reads it.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseHelper.init(this);
    }
}
