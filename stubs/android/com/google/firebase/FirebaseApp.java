package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

/**
 * Stand-in for Firebase's FirebaseApp. Like the real one it is set up from the app's google_app_id
 * and project_id string resources, looked up by name, and stays unset without google_app_id.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final Options options;

    private FirebaseApp(Context context, String projectId) {
        this.context = context;
        options = new Options(projectId);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance != null) return instance;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int appId = resources.getIdentifier("google_app_id", "string", packageName);
        if (appId == 0) return null;
        int project = resources.getIdentifier("project_id", "string", packageName);
        instance = new FirebaseApp(context.getApplicationContext(),
                project == 0 ? "" : resources.getString(project));
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized.");
        return instance;
    }

    public Options getOptions() { return options; }

    /** The install's own context, where the messaging stand-in keeps its token. */
    public Context getApplicationContext() { return context; }

    public static final class Options {
        private final String projectId;
        Options(String projectId) { this.projectId = projectId; }
        public String getProjectId() { return projectId; }
    }
}
