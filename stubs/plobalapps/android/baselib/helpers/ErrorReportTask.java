/*
 * Stand-in for the error-report service, which is not rebuilt here: execute() writes the report to the
 * log under the tag "ErrorReport".
 */
package plobalapps.android.baselib.helpers;

import android.content.Context;
import android.util.Log;

public class ErrorReportTask {
    private final Exception error;
    private final String appId;
    private final String screen;

    public ErrorReportTask(Context context, Exception error, String appId, String apiKey, String screen) {
        this.error = error;
        this.appId = appId;
        this.screen = screen;
    }

    public void execute() {
        Log.e("ErrorReport", "app " + appId + " screen " + screen, error);
    }
}
