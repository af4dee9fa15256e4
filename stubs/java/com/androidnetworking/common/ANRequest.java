/*
 * Stand-in for Fast Android Networking's request and its builders, which no registry here serves.
 * The request runs on OkHttp; its answer, or its error for a failure or a non-2xx answer, is
 * delivered on the main looper.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {

    private final OkHttpClient client;
    private final Request request;

    private ANRequest(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainThread.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        // The status appears only in the message here. The library's ANError
                        // exposes it through getErrorCode().
                        ANError error = new ANError("HTTP " + answer.code() + " for " + request.url());
                        mainThread.post(() -> listener.onError(error));
                        return;
                    }
                    String body = answer.body().string();
                    mainThread.post(() -> listener.onResponse(body));
                } catch (IOException e) {
                    mainThread.post(() -> listener.onError(new ANError(e)));
                }
            }
        });
    }

    public static class Builder {

        private final OkHttpClient client;
        private final Request.Builder request;
        private final FormBody.Builder form;

        public Builder(OkHttpClient client, String url, boolean post) {
            this.client = client;
            this.request = new Request.Builder().url(url);
            this.form = post ? new FormBody.Builder() : null;
        }

        public Builder addHeaders(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            request.header("User-Agent", userAgent);
            return this;
        }

        /** OkHttp runs requests in the order they come, so the priority changes nothing here. */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder addBodyParameter(String name, String value) {
            // On a GET builder the form is null, so this throws. The library's GET builder has no
            // addBodyParameter.
            form.add(name, value);
            return this;
        }

        public ANRequest build() {
            if (form != null) {
                request.post(form.build());
            }
            return new ANRequest(client, request.build());
        }
    }
}
