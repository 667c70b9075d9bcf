package cn.belvolix.dxx;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

// No report address: the report backend can't be had, so ACRA keeps its reports on the device.
@ReportsCrashes
public class DxxApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
