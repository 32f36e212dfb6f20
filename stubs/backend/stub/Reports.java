// Backend stand-in, reports: stands in for the report service (POST /api/reports on
// https://api.example) that receives a learner's report of a partner reply. It keeps every report
// with the account that sent it; the same reply reported again by the same account is a duplicate.
package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class Reports {
    /** The reports received, in order, each with accountId and receivedAtMs added. */
    public final List<JSONObject> received = new ArrayList<>();

    Reports(Backend backend) {
        backend.route("POST", "/api/reports", call -> backend.accounts.withAccount(call, account -> report(account, call.json())));
    }

    private synchronized Backend.Reply report(Accounts.Account account, JSONObject body) throws Exception {
        String id = body.optString("id").trim();
        if (id.isEmpty()) {
            return Backend.Reply.error(400, "INVALID_REPORT");
        }
        for (JSONObject report : received) {
            if (report.optString("accountId").equals(account.id) && report.optString("id").trim().equals(id)) {
                return Backend.Reply.json(200, Backend.obj("ok", true, "duplicate", true));
            }
        }
        received.add(body.put("accountId", account.id).put("receivedAtMs", System.currentTimeMillis()));
        return Backend.Reply.json(200, Backend.obj("ok", true, "duplicate", false));
    }

    synchronized void forget(String accountId) {
        received.removeIf(report -> report.optString("accountId").equals(accountId));
    }
}
