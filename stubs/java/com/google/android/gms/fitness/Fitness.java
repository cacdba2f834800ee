package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;

/**
 * Stand-in for Google Play services (not on this host): every Google Fit call goes through a client
 * that never connects, so its result can't be waited for.
 */
public final class Fitness {

    public static final Api<Api.ApiOptions> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final Api<Api.ApiOptions> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() {
    }

    /**
     * Each call here and in HistoryApi ignores its request and only wraps the client, so await()
     * always throws; Play services sends the request to Google Fit.
     */
    public static final class SessionsApi {
        public PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
            return new PendingResult<>(client);
        }

        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            return new PendingResult<>(client);
        }
    }

    public static final class HistoryApi {
        public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
            return new PendingResult<>(client);
        }

        public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            return new PendingResult<>(client);
        }
    }
}
