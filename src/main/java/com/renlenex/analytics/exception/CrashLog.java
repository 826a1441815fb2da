package com.renlenex.analytics.exception;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * What is known about one crash: the app and device it happened on, when, and its stack trace.
 */
public class CrashLog implements Parcelable {

    private final String appVersion;
    private final String deviceInfo;
    private final String osVersion;
    private final String date;
    private final String stackTrace;
    private final boolean fatal;

    private CrashLog(String appVersion, String deviceInfo, String osVersion, String date,
                     String stackTrace, boolean fatal) {
        this.appVersion = appVersion;
        this.deviceInfo = deviceInfo;
        this.osVersion = osVersion;
        this.date = date;
        this.stackTrace = stackTrace;
        this.fatal = fatal;
    }

    protected CrashLog(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readInt() != 0);
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDate() {
        return date;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public boolean isFatal() {
        return fatal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appVersion);
        dest.writeString(deviceInfo);
        dest.writeString(osVersion);
        dest.writeString(date);
        dest.writeString(stackTrace);
        dest.writeInt(fatal ? 1 : 0);
    }

    public static final Creator<CrashLog> CREATOR = new Creator<CrashLog>() {
        @Override
        public CrashLog createFromParcel(Parcel in) {
            return new CrashLog(in);
        }

        @Override
        public CrashLog[] newArray(int size) {
            return new CrashLog[size];
        }
    };

    public static class Builder {
        private final Context context;
        private Throwable throwable;
        private boolean fatal;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThrowable(Throwable throwable) {
            this.throwable = throwable;
            return this;
        }

        public Builder setFatal(boolean fatal) {
            this.fatal = fatal;
            return this;
        }

        public CrashLog build() {
            String version;
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = "unknown";
            }
            String trace = "";
            if (throwable != null) {
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                trace = writer.toString();
            }
            return new CrashLog(version, Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE,
                    DateFormat.getDateTimeInstance().format(new Date()), trace, fatal);
        }
    }
}
