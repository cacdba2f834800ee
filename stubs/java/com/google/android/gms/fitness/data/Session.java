package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/** Stand-in for Google Play services (not on this host): the Google Fit data types, only as the app builds them. */
public final class Session {

    private String name;
    private String description;
    private String identifier;
    private String activity;
    private String appPackageName;
    private long inicio;
    private long fin;
    private Long activo;

    public long getStartTime(TimeUnit unit) {
        return unit.convert(inicio, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(fin, TimeUnit.MILLISECONDS);
    }

    public long getActiveTime(TimeUnit unit) {
        if (activo == null)
            throw new IllegalStateException("Active time is not set");
        return unit.convert(activo, TimeUnit.MILLISECONDS);
    }

    public String getActivity() {
        return activity;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public static final class Builder {
        private final Session session = new Session();

        public Builder setName(String name) {
            session.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            session.description = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            session.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            session.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            session.inicio = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            session.fin = unit.toMillis(time);
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit unit) {
            session.activo = unit.toMillis(time);
            return this;
        }

        /**
         * Returns the one session this builder fills, so later setters still change it, and checks
         * no times; Google Fit's build requires a start time and an end, if set, later than it.
         */
        public Session build() {
            return session;
        }
    }
}
