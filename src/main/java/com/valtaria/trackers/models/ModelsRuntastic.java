/*
 * Holders for a fitness service: the login request and its reply with token and user id, the user
 * profile that carries weight, paged session lists, a single session's detail, and point types for
 * GPS and heart-rate samples. LoginPost is built in code and sent, while the other types are
 * filled from replies. Session holds the GPS and heart-rate traces as text, and PuntoGps and
 * HeartData hold one decoded sample each.
 */
package com.valtaria.trackers.models;

import java.util.List;

public class ModelsRuntastic {

    public static class Login{
        public Me me;
        public String accessToken;
    }

    public static class Me{
        public String id;
    }

    public static class LoginPost{
        public String clientId;
        public String clientSecret;
        public String grantType;
        public String username;
        public String password;

        /**
         * All five parameters are strings and are assigned in this order, so a caller that swaps
         * two arguments still compiles but sends wrong values.
         */
        public LoginPost(String id, String secret, String tipo, String usuario, String pass){
            clientId = id;
            clientSecret = secret;
            grantType = tipo;
            username = usuario;
            password = pass;
        }
    }

    public static class PesoRuntastic{
        public UserInfo userInfo;
    }

    public static class UserInfo{
        public UserData userData;
    }

    public static class UserData{
        public String firstName;
        public String lastName;
        public long birthday;
        public String email;
        public String countryCode;
        public String gender;
        public Double weight;
        public int weightUnit;
        public Double height;
        public int unit;
        public long id;
        public int activityLevel;
        public int temperatureUnit;
        /**
         * The initializer runs in the implicit no-arg constructor, so a reply without this key
         * leaves it true, and a serialized profile sends true unless it is changed.
         */
        public boolean agbAccepted = true;
        public boolean isDefaultActivityLevel;
        public boolean isDefaultWeight;
        public boolean isDefaultHeight;
        public String membershipStatus;
        public String aicMigrationState;
        public String locale;
        public String avatarUrl;
    }

    public static class ActividadesRuntastic{
        public List<Session> sessions;
        /**
         * Paging: syncedUntil marks how far the list reaches and moreItemsAvailable says whether
         * another request is needed.
         */
        public String syncedUntil;
        public boolean moreItemsAvailable;
        public List<Object> errors;
    }

    public static class Session{
        public String id;
        /**
         * Distance is a whole long while the sport type is a string id; primitives here read as 0
         * or false when a key is missing.
         */
        public long distance;
        public String sportTypeId;
        public String deletedAt;
        public long duration;
        public long pause;
        public SpeedData speedData;
        public boolean gpsTraceAvailable;
        public GpsData gpsData;
        public long startTime;
        public double calories;
        public boolean heartRateAvailable;
        public HeartRateData heartRateData;
        public AdditionalInfoData additionalInfoData;
    }

    public static class SpeedData{
        public double max;
    }

    public static class GpsData{
        public String trace;
    }

    public static class HeartRateData{
        public String trace;
        public double max;
        public double avg;
    }

    public static class AdditionalInfoData{
        public String notes;
        public double pulseAvg;
        public double pulseMax;
    }

    public static class DetalleActividad{
        /**
         * A single session's detail is wrapped under the runSessions key.
         */
        public Session runSessions;
    }

    public static class PuntoGps{
        /**
         * Every field is boxed, so a sample missing a value keeps null instead of a false zero.
         */
        public Integer elapsed;
        public Float speed;
        public Float latitude;
        public Float longitude;
        public Long time;
        public Float elevation;
        public Integer distance;
        public Short elevationLoss;
        public Short elevationGain;
    }


    public static class HeartData{
        /**
         * heartRate is a primitive and reads as 0 when absent, unlike the boxed fields beside it.
         */
        public int heartRate;
        public Long time;
        public Integer elapsed;
        public Integer distance;

    }
}
