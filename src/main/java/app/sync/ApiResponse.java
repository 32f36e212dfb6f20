/*
 * Immutable pair of an HTTP status code and a JSON body, as returned by AppUtil.sendRequest and
 * read by SyncManager.pullState; equality, hashing and the text form all use exactly these two
 * fields.
 */
package app.sync;

import java.util.Objects;

import app.callflow.state.MapPutHelper;

import org.json.JSONObject;

import app.actions.MiscUtil;

/**
 * HTTP API 응답.
 */
public final class ApiResponse extends MapPutHelper {
    public final int httpStatus;
    public final JSONObject body;

    /**
     * body may be null; equals and hashCode handle that through Objects.
     */
    public ApiResponse(int httpStatus, JSONObject body) {
        this.httpStatus = httpStatus;
        this.body = body;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof ApiResponse) {
            ApiResponse other = (ApiResponse) o;
            if (httpStatus == other.httpStatus && Objects.equals(body, other.body)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Status times 31 plus the body hash: status 200 with a null body gives 6200 + 0 = 6200.
        int h = httpStatus * 31;
        return Objects.hashCode(body) + h;
    }

    @Override
    public final String toString() {
        // Labels split from "a;b" pair by index with the values, so the output is the class-name
        // prefix, then a=status, b=body and "]".
        Integer boxed = httpStatus;
        Object[] values = new Object[2];
        int i = 0;
        values[0] = boxed;
        values[1] = body;
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        Class<ApiResponse> type = ApiResponse.class;
        StringBuilder builder = new StringBuilder();
        MiscUtil.appendClassName(type, builder, "[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
