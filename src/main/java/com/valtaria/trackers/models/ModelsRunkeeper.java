/*
 * Holders for a running service's API: an auth token, user settings, a list of changed activity
 * uuids, full cardio activities with path, control events, heart-rate samples and stats, weight
 * entries, and the reply to an upload listing the trip ids the server updated. The uuid list is a
 * separate shape from the full activity list. ActivityFull is the only class with a constructor,
 * and it sets defaults for fields that would otherwise be null.
 */
package com.valtaria.trackers.models;

import java.util.ArrayList;
import java.util.List;

public class ModelsRunkeeper {

    public static class Auth{
        public String accessToken;
    }

    public static class User{
        public Integer resultCode;
        public UserSettings userSettings;
    }

    public static class UserSettings{
        public String username;
        public String autoShare;
        public String autoShareMap;
    }

    public static class GetActivityUUIDs{
        public CardioActivities cardioActivities;
    }

    public static class CardioActivities{
        public List<ActivitiesUUID> addedOrModifiedActivityIds;
    }

    public static class ActivitiesUUID{
        public String uuid;
    }

    public static class CardioActivitiesList{
        public List<ActivityFull> cardioActivities;
    }

    public static class ActivityFull{
        /**
         * Each point is an untyped list of numbers, so the meaning of each position lies with
         * whoever reads or builds it.
         */
        public List<List<Number>> path;
        public List<ControlEvent> controlEvents;
        public String tripId;
        public String tripUuid;
        public String nickname;
        public String activityType;
        public String share;
        public String shareMap;
        public Integer utcOffset;
        public Long startTime;
        public Long startTimeMs;
        public DebugInfo debugInfo;
        public ActivityStats activityStats;
        public Boolean isManual;
        public List<HR> heartRate;
        public String hasPoints;
        public Integer gymEquipment;
        public List<Object> tags;
        public String notes;
        public Integer subEntryType;
        public List<Object> descriptionTags;
        /**
         * Both feedback values default to 0 in the constructor.
         */
        public Integer primaryFeedback;//SENTIMIENTO
        public Integer secondaryFeedback;//SENTIMIENTO

        /**
         * Gson skips null fields when writing by default, so these defaults make an outgoing
         * activity carry 0 and empty lists for these keys instead of leaving them out; Gson also
         * uses this no-arg constructor when reading, so keys absent from a reply keep these
         * defaults.
         */
        public ActivityFull(){
            gymEquipment = 0;
            tags = new ArrayList<>();
            subEntryType = 0;
            descriptionTags = new ArrayList<>();
            primaryFeedback = 0;
            secondaryFeedback = 0;
        }
    }

    public static class DebugInfo {
        public Integer tripPointCount;
        public Integer dbPointCount;
    }

    // Field names match the JSON keys of the service
    public static class ControlEvent {
        public Integer e;
        public String tripUuid;
        public Boolean a;
        /**
         * Number leaves the choice of integer or decimal to the parser.
         */
        public Number t;
    }

    public static class ActivityStats {
        public Double distance;
        public Double calories;
        public Double averageHeartrate;
        public Long elapsedTimeMs;
    }

    public static class Weight{
        public long date;
        public double weight;
    }

    public static class PesoRunkeeper{
        /**
         * Weight entries sit under the newWeights key; each has a long date and a primitive weight
         * that read as 0 when absent.
         */
        public List<Weight> newWeights;
    }

    public static class HR{
        public Double hr;
        public Number t;
    }

    public static class Subida{
        /**
         * Upload reply: the trip ids the server created or changed.
         */
        public List<ElemSubida> serverUpdatedActivities;
    }

    public static class ElemSubida{
        public String tripId;
    }
}
