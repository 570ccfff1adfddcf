/*
 * Stand-in for the app's backend, which can't be had here. It keeps the state the app's rpcs read
 * and change (users, the OTPs it "sends" and prints to its log, balances, transaction history,
 * numbers, caller IDs, referrals, notifications, missed calls, contacts known as users) and answers
 * each rpc from it, by a table of rpc name -> component and handler. Billing (payments, vouchers,
 * paysafecard, purchases, renewals, transfers) answers unpaid, not accepted or insufficient balance;
 * only test code calls setPaid(true). StubServer carries these replies over socket.io and HTTPS.
 */
package stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Backend {

    /** An rpc that fails: the reply carries this status and the message as "msg". */
    public static class Fail extends RuntimeException {
        public final int status;

        public Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** One account. Numbers are kept as digits without "+" (country code first). */
    public static class User {
        public final String userId, referralId;
        public String number, iso, token, otp, deviceToken, pendingCallerId, callerIdOtp, activeCallerId;
        public boolean registered, termsAccepted, offerUsed, trialUsed, redeemVoucher = true;
        public double balance;
        public long tokenTime, lastContactSync;
        public final List<Map<String, Object>> transactions = new ArrayList<>(), packages = new ArrayList<>(),
                notifications = new ArrayList<>(), missedCalls = new ArrayList<>(), referrals = new ArrayList<>(),
                numbers = new ArrayList<>(), reviews = new ArrayList<>();
        public final List<String> callerIds = new ArrayList<>();
        /** Contact numbers as the app sent them in contacts.syncUserContacts. */
        public final Set<String> contacts = new LinkedHashSet<>();

        User(String userId, String referralId) {
            this.userId = userId;
            this.referralId = referralId;
        }
    }

    interface Handler {
        Map<String, Object> handle(Req r);
    }

    record Rpc(String component, Handler handler) {
    }

    /** Host names handed out for the components; the hosts file maps them to this machine. */
    public static final String CLIENTEDGE_HOST = "clientedge.service.example", AUTHORIZATION_HOST = "authorization.service.example",
            CALLMANAGER_HOST = "callmanager.service.example", SIP_HOST = "sip.service.example",
            GATEWAY = "https://api.service.example/gateway", IMAGES = "https://api.service.example/images/", PLAN_ID = "1", CURRENCY = "EUR";

    // Knobs tests may set.
    public volatile boolean paid;
    public boolean forceUpdate, oneTouchUnavailable, fetchVimoSellers = true;
    public long planLastUpdated = 1;
    public final Set<String> oneTouchCountries = new HashSet<>(Arrays.asList("AT", "DE"));
    /** Voucher code -> value; a voucher is accepted only when paid. */
    public final Map<String, Double> vouchers = new HashMap<>();
    /** Receives each call.sipConnected (with its call record), e.g. to let the engine ring. */
    public volatile Consumer<Map<String, Object>> onSipConnected;
    /** Rpcs left unanswered, as a server that hangs. */
    public final Set<String> unanswered = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // State.
    public volatile String lastOtp;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Map<String, Object>> uploads = new ArrayList<>(), feedback = new ArrayList<>(),
            tracked = new ArrayList<>(), sipConnected = new ArrayList<>();
    /** The numbers of each contacts.syncUserContacts request, in the order they came. */
    public final List<List<String>> contactBatches = new ArrayList<>();
    final Map<String, Map<String, Object>> jobs = new HashMap<>(), calls = new HashMap<>();
    final Map<String, Payment> payments = new HashMap<>();
    final Map<String, String[]> offered = new HashMap<>();
    final Map<String, Rpc> rpcs = new LinkedHashMap<>();
    final int clientEdgePort, authorizationPort, callManagerPort;
    private final SecureRandom random = new SecureRandom();
    private long seq = 1000;

    /** A gateway payment: done by onPaid when completed while paid. */
    static class Payment {
        final String userId;
        final Supplier<Map<String, Object>> onPaid;
        String state = "open";

        Payment(String userId, Supplier<Map<String, Object>> onPaid) {
            this.userId = userId;
            this.onPaid = onPaid;
        }
    }

    // Catalogue: numbers on offer, rates, sellers, top-up options, operators.
    public final List<Map<String, Object>> didCountries = new ArrayList<>(List.of(
            country("AT", "Austria", "43", 3.0, false, region("1", "Vienna"), region("316", "Graz")),
            country("DE", "Germany", "49", 4.0, true, region("30", "Berlin"), region("89", "Munich")),
            country("GB", "United Kingdom", "44", 5.0, false, region("20", "London"))));
    /** iso, country name, mobile cost, landline cost (per minute). */
    public final List<String[]> rates = new ArrayList<>(List.of(
            new String[]{"AT", "Austria", "0.09", "0.02"}, new String[]{"DE", "Germany", "0.08", "0.02"},
            new String[]{"DK", "Denmark", "0.10", "0.03"}, new String[]{"GB", "United Kingdom", "0.07", "0.02"},
            new String[]{"IR", "Iran", "0.19", "0.15"}, new String[]{"TR", "Turkey", "0.12", "0.06"},
            new String[]{"US", "United States", "0.02", "0.02"}));
    public final List<Map<String, Object>> sellerLocations = new ArrayList<>(List.of(
            m("id", "1", "location", "Vienna"), m("id", "2", "location", "Graz")));
    public final Map<String, List<Map<String, Object>>> sellers = new HashMap<>(Map.of(
            "1", List.of(m("name", "Kiosk Mariahilf", "info", "Mariahilfer Str. 12", "number", "4315550101",
                            "url", IMAGES + "seller_kiosk_mariahilf.png"),
                    m("name", "Trafik Praterstern", "info", "Praterstern 1", "number", "4315550102",
                            "url", IMAGES + "seller_trafik_praterstern.png")),
            "2", List.of(m("name", "Trafik Jakomini", "info", "Jakominiplatz 3", "number", "433165550103",
                    "url", IMAGES + "seller_trafik_jakomini.png"))));
    public final List<Map<String, Object>> onlineSellers = new ArrayList<>(List.of(m("name", "Voucher web shop",
            "url", IMAGES + "seller_voucher_web_shop.png")));
    public final List<Map<String, Object>> paymentMethods = new ArrayList<>(List.of(
            m("type", "creditcard", "msg", "Credit card", "url", IMAGES + "topup_creditcard.png"),
            m("type", "paypal", "msg", "PayPal", "url", IMAGES + "topup_paypal.png")));
    public final List<Map<String, Object>> operators = new ArrayList<>(List.of(
            m("prefix", "43", "receiverCountryCode", "AT", "providers", List.of(
                    m("providerCode", "AT_A1", "name", "A1", "logo", IMAGES + "operator_a1.png"),
                    m("providerCode", "AT_MAG", "name", "Magenta", "logo", IMAGES + "operator_magenta.png"))),
            m("prefix", "44", "receiverCountryCode", "GB", "providers", List.of(
                    m("providerCode", "GB_EE", "name", "EE", "logo", IMAGES + "operator_ee.png")))));

    public Backend(int clientEdgePort, int authorizationPort, int callManagerPort) {
        this.clientEdgePort = clientEdgePort;
        this.authorizationPort = authorizationPort;
        this.callManagerPort = callManagerPort;
        directory();
        authorization();
        clientEdge();
        numbers();
        billing();
        on("callmanager", "call.sipConnected", this::sipConnected);
    }

    // ---------------------------------------------------------------- dispatch

    void on(String component, String rpc, Handler handler) {
        rpcs.put(rpc, new Rpc(component, handler));
    }

    /** The rpc names served by one component ("directory", "authorization", "clientedge", "callmanager"). */
    public List<String> rpcsOf(String component) {
        List<String> names = new ArrayList<>();
        rpcs.forEach((name, rpc) -> {
            if (rpc.component().equals(component)) names.add(name);
        });
        return names;
    }

    /** Answers one rpc: the reply object (before encryption), with "status". */
    public synchronized Map<String, Object> call(String rpc, Map<String, Object> params) {
        Map<String, Object> reply;
        try {
            reply = rpcs.get(rpc).handler().handle(new Req(params == null ? new HashMap<>() : params));
            reply.putIfAbsent("status", 200);
        } catch (Fail f) {
            reply = m("status", f.status, "msg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = m("status", 500, "msg", String.valueOf(e));
        }
        log(rpc + " -> " + reply.get("status"));
        return reply;
    }

    /** The params of one request. */
    class Req {
        final Map<String, Object> p;

        Req(Map<String, Object> p) {
            this.p = p;
        }

        String s(String key) {
            Object v = p.get(key);
            return v == null ? null : String.valueOf(v);
        }

        String need(String key) {
            String v = s(key);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, "Missing " + key);
            return v;
        }

        double d(String key) {
            String v = s(key);
            try {
                return v == null || v.trim().isEmpty() ? 0 : Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "Invalid " + key);
            }
        }

        boolean bool(String key) {
            return Boolean.parseBoolean(s(key));
        }

        /** The signed-in user: a registered account whose current token the request carries. */
        User user() {
            User u = users.get(s("userId"));
            if (u == null || !u.registered || u.token == null || !u.token.equals(s("authToken")))
                throw new Fail(3100, "Your account is signed in on another device");
            return u;
        }

        /** The account being signed up (registered or not). */
        User signup() {
            User u = users.get(s("userId"));
            if (u == null) throw new Fail(404, "Unknown registration");
            return u;
        }
    }

    // ---------------------------------------------------------------- directory service

    void directory() {
        on("directory", "servicedirectory.getComponent", r -> {
            String name = r.s("componentName");
            if (name == null && r.bool("sip")) name = "vimoswitch";
            if ("clientedge".equals(name)) return m("domain", CLIENTEDGE_HOST, "nport", clientEdgePort, "componentIp", CLIENTEDGE_HOST);
            if ("authorization".equals(name))
                return m("domain", AUTHORIZATION_HOST, "nport", authorizationPort, "componentIp", AUTHORIZATION_HOST);
            if ("vimoswitch".equals(name)) {
                User u = r.user();
                return m("domain", SIP_HOST, "componentIp", SIP_HOST, "sipPort", 5060, "tlsPort", 0,
                        "tokenTimeStamp", String.valueOf(u.tokenTime));
            }
            throw new Fail(404, "Unknown component " + name);
        });
        on("directory", "servicedirectory.trackUser", r -> {
            tracked.add(new LinkedHashMap<>(r.p));
            return m("msg", "tracked");
        });
    }

    // ---------------------------------------------------------------- sign-up, recovery, one-touch, token

    void authorization() {
        on("authorization", "register.registerRequest", r -> {
            String number = digits(r.need("phoneno"));
            if (number.length() < 6) throw new Fail(400, "Invalid phone number");
            User u = userByNumber(number);
            if (u != null && u.registered && !r.bool("forceSignUp")) throw new Fail(300, "This number is already registered");
            if (u == null) u = newUser(number, r.s("isoCountryCode"));
            sendOtp(u, "registration by SMS");
            return userInfo(u, false);
        });
        on("authorization", "register.sendOTPViaSms", r -> m("msg", sendOtp(r.signup(), "registration by SMS")));
        on("authorization", "register.sendOTPViaCall", r -> m("msg", sendOtp(r.signup(), "registration by call")));
        on("authorization", "register.completeRegistration", r -> {
            User u = r.signup();
            checkOtp(u, r.s("otp"));
            for (User other : new ArrayList<>(users.values()))
                if (other != u && u.number.equals(other.number)) users.remove(other.userId);
            signIn(u);
            return m("token", u.token);
        });
        on("authorization", "register.requestOTPUsingNumber", r -> m("msg", sendOtp(registered(r.need("number")), "recovery")));
        on("authorization", "register.sendOTPViaSmsUsingNumber", r -> m("msg", sendOtp(registered(r.need("phoneno")), "recovery by SMS")));
        on("authorization", "register.sendOTPViaCallUsingNumber", r -> m("msg", sendOtp(registered(r.need("phoneno")), "recovery by call")));
        on("authorization", "register.recoverAccountUsingOTP", r -> {
            User u = registered(r.need("phoneno"));
            checkOtp(u, r.s("otp"));
            signIn(u);
            return userInfo(u, true);
        });
        on("authorization", "register.checkOnetouchRegistration", r -> {
            String iso = r.need("isoCountryCode").toUpperCase();
            if (oneTouchUnavailable) throw new Fail(503, "Verification by call is not available right now");
            if (!oneTouchCountries.contains(iso)) throw new Fail(504, "Verification by call is not offered in your country");
            return m("msg", "available");
        });
        on("authorization", "register.initiateRegistration", r -> {
            String iso = r.need("isoCountryCode").toUpperCase();
            if (oneTouchUnavailable || !oneTouchCountries.contains(iso))
                throw new Fail(503, "Verification by call is not available right now");
            String jobId = "job" + (++seq);
            Map<String, Object> job = m("jobId", jobId, "isoCountryCode", iso, "phoneNumber", "43800" + seq,
                    "expiredTime", now() + 300);
            jobs.put(jobId, job);
            log("one-touch job " + jobId + ": waiting for a call to +" + job.get("phoneNumber"));
            return new LinkedHashMap<>(job);
        });
        on("authorization", "register.checkVerification", r -> {
            Map<String, Object> job = job(r.need("jobId"));
            String number = (String) job.get("number");
            User u = number == null ? null : userByNumber(number);
            return m("isoCountryCode", job.get("isoCountryCode"), "number", number, "isRegistered", u != null && u.registered);
        });
        on("authorization", "register.completeRegistrationV2", r -> {
            Map<String, Object> job = job(r.need("jobId"));
            String number = digits(r.need("phoneno"));
            if (!number.equals(job.get("number"))) throw new Fail(400, "This number was not verified");
            User u = userByNumber(number);
            if (u != null && u.registered) throw new Fail(300, "This number is already registered");
            if (u == null) u = newUser(number, (String) job.get("isoCountryCode"));
            jobs.remove(job.get("jobId"));
            signIn(u);
            return userInfo(u, true);
        });
        on("authorization", "authorize.getToken", r -> m("token", r.user().token));
    }

    // ---------------------------------------------------------------- account, contacts, caller IDs, info

    void clientEdge() {
        Handler sync = r -> {
            User u = r.user();
            if (r.s("deviceToken") != null) u.deviceToken = r.s("deviceToken");
            List<String> known = new ArrayList<>();
            for (String c : u.contacts) if (isUser(c)) known.add(c);
            return m("result", m("dtmfDelimiter", "p", "customerSupport", "43800100100", "topupPrefix", "*100*",
                    "features", features(), "patchline", List.of("43800200200"), "vimoContactList", known,
                    "fbPermissions", List.of(), "verificationStatus", "verified", "forceUpdate", forceUpdate,
                    "enabledVoipCall", true, "isVoipDefault", true, "termsAccepted", u.termsAccepted, "hasPaysafecard", true,
                    "lastContactSync", u.lastContactSync, "planLastUpdated", planLastUpdated));
        };
        on("clientedge", "contacts.firstSync", sync);
        on("clientedge", "contacts.deviceSync", sync);
        on("clientedge", "contacts.syncUserContacts", r -> {
            User u = r.user();
            List<String> known = new ArrayList<>(), batch = new ArrayList<>();
            contactBatches.add(batch);
            for (Object o : list(r.p.get("contactlist"))) {
                Object n = o instanceof Map ? ((Map<?, ?>) o).get("number") : null;
                if (n == null) continue;
                batch.add(n.toString());
                u.contacts.add(n.toString());
                if (isUser(n.toString())) known.add(n.toString());
            }
            return m("contactlist", known);
        });
        on("clientedge", "clientedge.fetchUserDetails", r -> userInfo(r.user(), true));
        on("clientedge", "notifications.acceptTerms", r -> {
            r.user().termsAccepted = r.bool("hasAccepted");
            return m("msg", "Terms updated");
        });
        on("clientedge", "notifications.registerClient", r -> {
            r.user().deviceToken = r.s("deviceToken");
            return m("msg", "Device registered");
        });
        on("clientedge", "clientedge.deactivateAccount", r -> {
            User u = r.user();
            if (!u.number.equals(digits(r.need("number")))) throw new Fail(400, "This is not your number");
            users.remove(u.userId);
            return m("msg", "Your account is deactivated");
        });
        on("clientedge", "clientedge.fetchBalance", r -> m("balance", round(r.user().balance)));
        on("clientedge", "clientedge.fetchTransactions", r -> m("transactionHistory", r.user().transactions));
        on("clientedge", "packages.fetchActivePackages", r -> m("packages", r.user().packages));
        on("clientedge", "clientedge.getSortedRateSheet", r -> {
            List<Object> sheet = new ArrayList<>();
            List<String[]> byName = new ArrayList<>(rates);
            byName.sort(java.util.Comparator.comparing(c -> c[1]));
            for (String[] c : byName)
                sheet.add(List.of(m(c[0] + "_CELLULAR", rate(c[1], c[2])), m(c[0] + "_LANDLINE", rate(c[1], c[3]))));
            return m("rateSheet", sheet);
        });
        on("clientedge", "clientedge.updatePatchCall", r -> {
            r.user();
            return m("msg", "Local access call to +" + digits(r.need("patchTo")));
        });
        on("clientedge", "clientedge.reviewCall", r -> {
            r.user().reviews.add(m("callId", r.s("callId"), "rating", r.s("rating"), "review", r.s("review")));
            return m("msg", "Thank you for your rating");
        });
        on("clientedge", "notifications.list", r -> m("notifications", r.user().notifications));
        on("clientedge", "notifications.getMissedCalls", r -> m("missedCallList", r.user().missedCalls));
        on("clientedge", "notifications.clearMissedCalls", r -> {
            List<Object> ids = list(r.p.get("callIdList"));
            r.user().missedCalls.removeIf(c -> ids.contains(c.get("callId")));
            return m("msg", "Missed calls cleared");
        });
        on("clientedge", "clientedge.fetchReferralDetails", r -> m("referralInfo", m("referralMsg",
                "Call me for free on the app. Sign up with my code " + r.user().referralId + " and get 1.00 " + CURRENCY,
                "referredBonus", "1.00", "referrerBonus", "2.00", "validity", "30")));
        on("clientedge", "clientedge.fetchReferrals", r -> m("referrals", r.user().referrals));
        on("clientedge", "clientedge.fetchSellerDetails", r -> m("header1", "Buy a voucher near you",
                "header2", "or online", "offlineSellerLocations", sellerLocations, "onlineSellers", onlineSellers));
        on("clientedge", "clientedge.fetchVimoSellers", r -> {
            List<Map<String, Object>> list = sellers.get(r.need("locationId"));
            if (list == null) throw new Fail(404, "No sellers at this location");
            return m("offlineSellers", list);
        });
        on("clientedge", "clientedge.fetchPreferredSellers", r -> m("header1", "Buy a voucher near you",
                "header2", "or online", "offlineSellers", sellers.get(sellerLocations.get(0).get("id")), "onlineSellers", onlineSellers));

        on("clientedge", "clientedge.requestOTP", r -> {
            User u = r.user();
            String number = digits(r.need("callerId"));
            if (number.length() < 6) throw new Fail(400, "Invalid phone number");
            if (number.equals(u.number) || u.callerIds.contains(number)) throw new Fail(409, "This number is already your caller ID");
            u.pendingCallerId = number;
            return m("msg", sendCallerIdOtp(u, "SMS"));
        });
        on("clientedge", "clientedge.sendOTPViaSms", r -> m("msg", sendCallerIdOtp(r.user(), "SMS")));
        on("clientedge", "clientedge.sendOTPViaCall", r -> m("msg", sendCallerIdOtp(r.user(), "call")));
        on("clientedge", "clientedge.addCallerId", r -> {
            User u = r.user();
            if (u.pendingCallerId == null) throw new Fail(404, "No caller ID to verify");
            if (u.callerIdOtp == null || !u.callerIdOtp.equals(r.s("otp"))) throw new Fail(401, "Invalid verification code");
            u.callerIds.add(u.pendingCallerId);
            u.pendingCallerId = u.callerIdOtp = null;
            return m("msg", "Caller ID added");
        });
        on("clientedge", "clientedge.updateCallerId", r -> {
            User u = r.user();
            String number = digits(r.need("callerId").trim().split("[ ,]")[0]);
            boolean own = number.equals(u.number) || u.callerIds.contains(number);
            for (Map<String, Object> did : u.numbers) own |= number.equals(did.get("e164Number"));
            if (!own) throw new Fail(404, "Unknown caller ID");
            u.activeCallerId = number;
            return m("msg", "Caller ID updated");
        });
    }

    // ---------------------------------------------------------------- numbers (DIDs)

    void numbers() {
        Handler countries = r -> {
            String wanted = r.s("requestedCountry");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : didCountries)
                if (wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase((String) c.get("isoCountryCode"))) list.add(c);
            return m("countries", list, "didPopup", m("header", "Get your own number", "headerSize", 20,
                    "subHeaderSize", 14, "subHeader", "Receive calls on a local number", "info", "Choose a country to see its numbers"));
        };
        on("clientedge", "didnumber.fetchCountries", countries);
        on("clientedge", "didnumber.fetchActiveNumbers", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> did : r.user().numbers) {
                Map<String, Object> copy = new LinkedHashMap<>(did);
                copy.put("timestamp", now());
                list.add(copy);
            }
            return m("extensions", list);
        });
        on("clientedge", "didnumber.getExtensionDetails", r -> {
            Map<String, Object> copy = new LinkedHashMap<>(did(r.user(), r.need("extension")));
            copy.put("timestamp", now());
            return m("extension", copy);
        });
        on("clientedge", "didnumber.assignTrialExtension", r -> {
            User u = r.user();
            if (u.trialUsed) throw new Fail(409, "You already have had a free number");
            String[] where = {r.need("didIsoCountryCode").toUpperCase(), r.need("regionCode")};
            region(where);
            u.trialUsed = true;
            Map<String, Object> did = assign(u, newNumber(where), where, 1, true);
            return m("fullExtension", did.get("fullExtension"), "msg", "Your free number is +" + did.get("e164Number"));
        });
        on("clientedge", "didnumber.buyingOptions", r -> {
            User u = r.user();
            String[] where = {r.need("didIsoCountryCode").toUpperCase(), r.need("regionCode")};
            Map<String, Object> c = region(where);
            String number = newNumber(where);
            offered.put(number, where);
            List<Map<String, Object>> options = new ArrayList<>();
            if (!u.offerUsed) options.add(option("offer", 1, 0, "First month free"));
            options.addAll(priceOptions(c));
            return m("buyingOptions", options, "paymentOptions", payOptions(), "extension", number, "currency", CURRENCY,
                    "didDescription", "A number in " + c.get("countryName"), "terms", "The number renews only when you extend it.",
                    "availableOffline", false, "forcedOffline", false);
        });
        on("clientedge", "didnumber.extendOptions", r -> {
            Map<String, Object> did = did(r.user(), r.need("fullExtension"));
            Map<String, Object> c = country((String) did.get("isoCountryCode"));
            return m("buyingOptions", priceOptions(c), "paymentOptions", payOptions(), "didDescription",
                    "Extend +" + did.get("e164Number"), "terms", "The number renews only when you extend it.",
                    "availableOffline", false, "forcedOffline", false);
        });
        on("clientedge", "didnumber.buyExtension", r -> {
            User u = r.user();
            String number = r.need("extension");
            String[] where = offered.get(number);
            if (where == null || numberTaken(number)) throw new Fail(409, "This number is no longer available");
            int months = months(r);
            double cost = r.d("cost");
            if ("offer".equals(r.s("paymentMethod"))) {
                if (u.offerUsed) throw new Fail(409, "You have already used this offer");
                u.offerUsed = true;
                return trans(assign(u, number, where, months, false), "Your number +" + number + " is active");
            }
            return pay(u, r.need("paymentMethod"), cost, () -> {
                record(u, "BuyDid", -cost, r.s("paymentMethod"), m("extension", number));
                return trans(assign(u, number, where, months, false), "Your number +" + number + " is active");
            });
        });
        on("clientedge", "didnumber.extendExtension", r -> {
            User u = r.user();
            Map<String, Object> did = did(u, r.need("extension"));
            int months = months(r);
            double cost = r.d("cost");
            return pay(u, r.need("paymentMethod"), cost, () -> {
                record(u, "BuyDid", -cost, r.s("paymentMethod"), m("extension", did.get("e164Number")));
                long from = Math.max(now(), ((Number) did.get("expiryDate")).longValue());
                did.put("expiryDate", from + months * 30L * 86400);
                did.put("graceDate", from + months * 30L * 86400 + 7 * 86400);
                did.put("status", "active");
                did.put("isTrialNumber", false);
                return trans(did, "+" + did.get("e164Number") + " is extended");
            });
        });
        on("clientedge", "didnumber.cancelExtension", r -> {
            User u = r.user();
            u.numbers.remove(did(u, r.need("extension")));
            return m("msg", "Your number is cancelled");
        });
    }

    // ---------------------------------------------------------------- billing: top-up, gateway, transfers

    void billing() {
        on("clientedge", "topup.fetchTopupOptions", r -> {
            r.user();
            return m("options", List.of(m("amount", "10", "benefit", ""), m("amount", "20", "benefit", "+1.00"),
                    m("amount", "50", "benefit", "+3.00")), "paymentMethod", paymentMethods);
        });
        on("clientedge", "topup.addBalanceToAccount", r -> {
            User u = r.user();
            String method = r.need("paymentMethod");
            if (!"voucher".equals(method)) {
                double amount = r.d("amount");
                if (amount <= 0) throw new Fail(400, "Choose an amount");
                return pay(u, method, amount, () -> {
                    credit(u, amount, method);
                    return m("notify", money(amount) + " added to your balance");
                });
            }
            String code = r.need("voucherCode").replace("-", "").trim();
            if (code.length() < 12) throw new Fail(400, "This voucher code is too short");
            if (code.matches("\\d{16}"))
                return m("isPaysafe", true, "topUpOptions", List.of(m("isActive", true, "amount", "10"),
                        m("isActive", true, "amount", "25"), m("isActive", true, "amount", "50")));
            Double value = paid ? vouchers.remove(code) : null;
            if (value == null) throw new Fail(406, "This voucher was not accepted");
            credit(u, value, "voucher");
            u.redeemVoucher = false;
            return m("notify", money(value) + " added to your balance");
        });
        on("clientedge", "topup.processPaysafe", r -> {
            User u = r.user();
            r.need("voucherCode");
            double amount = r.d("amount");
            if (!paid) throw new Fail(402, "This paysafecard was not accepted");
            credit(u, amount, "paysafecard");
            return m("notify", money(amount) + " added to your balance");
        });
        on("clientedge", "paymentgateway.getTransaction", r -> {
            Payment p = payment(r);
            if (!"open".equals(p.state)) throw new Fail(409, "This transaction is " + p.state);
            if (!paid) throw new Fail(402, "The payment was not completed");
            p.state = "completed";
            return p.onPaid.get();
        });
        on("clientedge", "paymentgateway.cancelTransaction", r -> {
            Payment p = payment(r);
            if ("open".equals(p.state)) p.state = "cancelled";
            return m("msg", "The transaction is cancelled");
        });
        on("clientedge", "transfer.checkNumber", r -> {
            r.user();
            if (!isUser(r.need("phoneNumber"))) throw new Fail(404, "This number does not use the app");
            return m("msg", "This number uses the app");
        });
        on("clientedge", "topup.checkTransferDetails", r -> {
            r.user();
            User to = registered(r.need("receiverNumber"));
            return m("isNewUser", to.transactions.isEmpty(), "minAmount", 1, "maxAmount", 50, "transferBonus", 0,
                    "msg", "Send credit to +" + to.number);
        });
        on("clientedge", "topup.transferFunds", r -> {
            User u = r.user();
            User to = registered(r.need("receiverNumber"));
            double amount = r.d("amount");
            if (amount <= 0) throw new Fail(400, "Enter an amount");
            charge(u, amount);
            record(u, "topup", -amount, "fundtransfer", m("phoneNumber", to.number));
            to.balance += amount;
            record(to, "topup", amount, "fundtransfer", m("phoneNumber", u.number));
            notify(to, "Credit received", money(amount) + " from +" + u.number, u.number);
            return m("msg", money(amount) + " sent to +" + to.number);
        });
        on("clientedge", "transfer.accountLookup", r -> {
            User u = r.user();
            Map<String, Object> op = operator(digits(r.need("phoneNumber")));
            List<?> providers = (List<?>) op.get("providers");
            Map<String, Object> reply = m("receiverCountryCode", op.get("receiverCountryCode"), "providers", providers,
                    "paymentOptions", payOptions());
            if (providers.size() == 1) {
                Map<?, ?> p = (Map<?, ?>) providers.get(0);
                reply.put("providerCode", p.get("providerCode"));
                reply.put("providerName", p.get("name"));
                reply.put("products", products(u, (String) p.get("providerCode")));
            }
            return reply;
        });
        on("clientedge", "transfer.getProducts", r -> m("products", products(r.user(), r.need("providerCode")),
                "paymentOptions", payOptions()));
        on("clientedge", "transfer.transferFunds", r -> {
            User u = r.user();
            String number = digits(r.need("phoneNumber"));
            double amount = r.d("transferAmount");
            return pay(u, r.need("paymentMethod"), amount, () -> {
                record(u, "topup", -amount, "fundtransfer", m("phoneNumber", number));
                return m("msg", "Top-up sent to +" + number);
            });
        });
    }

    // ---------------------------------------------------------------- call manager

    Map<String, Object> sipConnected(Req r) {
        Map<String, Object> call = calls.remove(r.need("callId"));
        if (call == null) throw new Fail(404, "Unknown call");
        boolean connected = "1".equals(r.s("isConnected"));
        call.putAll(r.p);
        User u = users.get(call.get("userId"));
        if (u != null && !connected) {
            Map<String, Object> did = u.numbers.isEmpty() ? null : u.numbers.get(0);
            u.missedCalls.add(m("callId", call.get("callId"), "timestamp", call.get("timestamp"), "callType", call.get("callType"),
                    "extension", did == null ? "" : did.get("fullExtension"), "number", call.get("number")));
        }
        if (u != null && connected && !"vimointernal".equals(call.get("callType")))
            for (Map<String, Object> did : u.numbers) did.put("firstIncomingCall", 0);
        sipConnected.add(call);
        Consumer<Map<String, Object>> hook = onSipConnected;
        if (hook != null) hook.accept(call);
        return m("msg", connected ? "Call is put through" : "Call is missed");
    }

    // ---------------------------------------------------------------- calls from tests and the start command

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** A registered, signed-in account, as after sign-up. */
    public synchronized User addUser(String number, String iso) {
        User u = newUser(digits(number), iso);
        signIn(u);
        return u;
    }

    public synchronized User userByNumber(String number) {
        String digits = digits(number);
        for (User u : users.values()) if (u.number.equals(digits)) return u;
        return null;
    }

    /** The verification call of one-touch sign-up: caller dialled the number a job gave out. */
    public synchronized void verificationCall(String dialled, String caller) {
        for (Map<String, Object> job : jobs.values())
            if (job.get("phoneNumber").equals(digits(dialled))) {
                job.put("number", digits(caller));
                return;
            }
        throw new IllegalArgumentException("No one-touch job waits for a call to " + dialled);
    }

    /** Sets up an incoming call to a user; returns the push payload the app is handed. */
    public synchronized Map<String, String> incomingCall(String userId, String fromNumber, boolean appToApp) {
        String callId = "call" + (++seq);
        calls.put(callId, m("callId", callId, "userId", userId, "number", digits(fromNumber),
                "callType", appToApp ? "vimointernal" : "pstn", "timestamp", now()));
        return new HashMap<>(Map.of("action", "incomingCall", "userId", userId, "callManagerDomain", CALLMANAGER_HOST,
                "callManagerPort", String.valueOf(callManagerPort), "callId", callId, "number", digits(fromNumber)));
    }

    public synchronized Map<String, Object> addMissedCall(String userId, String fromNumber, boolean appToApp) {
        Map<String, Object> call = m("callId", "call" + (++seq), "timestamp", now(), "callType",
                appToApp ? "vimointernal" : "pstn", "extension", "", "number", digits(fromNumber));
        users.get(userId).missedCalls.add(call);
        return call;
    }

    public synchronized Map<String, Object> addReferral(String userId, String phoneNumber, boolean toppedUp) {
        long now = now();
        Map<String, Object> ref = m("phoneNumber", digits(phoneNumber), "referralUsedOn", now, "userTopuped", toppedUp,
                "benefitGiven", toppedUp, "benefitGivenOn", toppedUp ? now : 0, "userBenefit", 1.0, "referrerBenefit", 2.0,
                "didBenefit", "", "expiryDate", now + 30 * 86400);
        users.get(userId).referrals.add(ref);
        return ref;
    }

    /** number: the other party's number named in msg (the app shows the contact's name for it), or null. */
    public synchronized void notify(User u, String title, String msg, String number) {
        u.notifications.add(0, m("title", title, "msg", msg, "number", number, "timeStamp", now()));
    }

    /** Where the gateway page of a transaction ends: its return URL when paid, else its cancel URL. */
    public synchronized String gatewayLanding(String transactionId) {
        return GATEWAY + (paid ? "/return-url" : "/cancel-url") + "?transactionId=" + transactionId;
    }

    /** An ID-proof upload; a number named by fullExtension goes back to verification pending. */
    public synchronized Map<String, Object> upload(String userId, String fullExtension, int size) {
        User u = users.get(userId);
        if (u == null || !u.registered) throw new Fail(404, "Unknown user");
        if (size == 0) throw new Fail(400, "No file");
        if (fullExtension != null) did(u, fullExtension).put("verificationStatus", "pending");
        String url = "https://api.service.example/uploads/" + userId + "-" + (++seq) + ".png";
        uploads.add(m("userId", userId, "fullExtension", fullExtension, "size", size, "url", url));
        log("upload of " + size + " bytes from " + userId + " -> " + url);
        return m("status", 200, "url", url);
    }

    public synchronized void feedback(String subject, String content, String file, int size) {
        feedback.add(m("subject", subject, "content", content, "file", file, "size", size));
        log("feedback: " + subject + " :: " + content + (file == null ? "" : " :: " + file + " (" + size + " bytes)"));
    }

    // ---------------------------------------------------------------- helpers

    User newUser(String number, String iso) {
        long id = ++seq;
        User u = new User(String.valueOf(id), "R" + Long.toString(id * 7919, 36).toUpperCase());
        u.number = number;
        u.iso = iso;
        users.put(u.userId, u);
        return u;
    }

    void signIn(User u) {
        u.registered = true;
        u.termsAccepted = true;
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        u.tokenTime = now();
    }

    User registered(String number) {
        User u = userByNumber(number);
        if (u == null || !u.registered) throw new Fail(404, "This number is not registered");
        return u;
    }

    String sendOtp(User u, String how) {
        u.otp = lastOtp = String.format("%04d", random.nextInt(10000));
        log("OTP for +" + u.number + " (" + how + "): " + u.otp);
        return "We sent a code to +" + u.number;
    }

    String sendCallerIdOtp(User u, String how) {
        if (u.pendingCallerId == null) throw new Fail(404, "No caller ID to verify");
        u.callerIdOtp = lastOtp = String.format("%04d", random.nextInt(10000));
        log("OTP for caller ID +" + u.pendingCallerId + " (" + how + "): " + u.callerIdOtp);
        return "We sent a code to +" + u.pendingCallerId;
    }

    static void checkOtp(User u, String otp) {
        if (u.otp == null || !u.otp.equals(otp)) throw new Fail(401, "Invalid verification code");
        u.otp = null;
    }

    Map<String, Object> job(String jobId) {
        Map<String, Object> job = jobs.get(jobId);
        if (job == null || now() > (Long) job.get("expiredTime")) throw new Fail(404, "This verification has expired");
        return job;
    }

    boolean isUser(String number) {
        User u = userByNumber(number);
        return u != null && u.registered;
    }

    Map<String, Object> userInfo(User u, boolean withToken) {
        return m("userId", u.userId, "token", withToken ? u.token : null, "planId", PLAN_ID, "referralId", u.referralId,
                "currency", CURRENCY, "dtmfDelimiter", "p", "features", features(), "hasDID", !u.numbers.isEmpty(),
                "showDidPopup", u.numbers.isEmpty(), "redeemVoucher", u.redeemVoucher);
    }

    Map<String, Object> features() {
        return m("buyCredit", m("enabled", true), "packages", m("enabled", true), "didNumber", m("enabled", true),
                "fetchVimoSellers", fetchVimoSellers);
    }

    static Map<String, Object> rate(String name, String cost) {
        return m("countryName", name, "pulseRate", "60", "connectionFee", "0.00", "cost", cost, "hasYoopiOffer", false);
    }

    Map<String, Object> country(String iso) {
        for (Map<String, Object> c : didCountries) if (c.get("isoCountryCode").equals(iso)) return c;
        throw new Fail(404, "No numbers in this country");
    }

    Map<String, Object> region(String[] where) {
        Map<String, Object> c = country(where[0]);
        for (Object reg : (List<?>) c.get("regions")) if (where[1].equals(((Map<?, ?>) reg).get("regionCode"))) return c;
        throw new Fail(404, "No numbers in this region");
    }

    String newNumber(String[] where) {
        String number;
        do number = country(where[0]).get("countryCode") + where[1] + String.format("%06d", ++seq % 1000000);
        while (numberTaken(number));
        return number;
    }

    boolean numberTaken(String number) {
        for (User u : users.values())
            for (Map<String, Object> did : u.numbers) if (number.equals(did.get("e164Number"))) return true;
        return false;
    }

    Map<String, Object> assign(User u, String number, String[] where, int months, boolean trial) {
        Map<String, Object> c = country(where[0]);
        String regionName = "";
        for (Object reg : (List<?>) c.get("regions"))
            if (where[1].equals(((Map<?, ?>) reg).get("regionCode"))) regionName = (String) ((Map<?, ?>) reg).get("regionName");
        boolean verify = (Boolean) c.get("verificationRequired");
        long now = now(), expiry = now + months * 30L * 86400;
        Map<String, Object> did = m("extension", number, "fullExtension", number, "e164Number", number, "type", "did",
                "status", "active", "isTrialNumber", trial, "isoCountryCode", where[0], "countryName", c.get("countryName"),
                "countryCode", c.get("countryCode"), "regionCode", where[1], "regionName", regionName, "currency", CURRENCY,
                "saleDate", now, "expiryDate", expiry, "graceDate", expiry + 7 * 86400, "freeRenewalDate", 0,
                "firstIncomingCall", trial ? 72 : 0, "preGracePeriod", 7, "renewAmount", c.get("price"),
                "autoRenewAmount", c.get("price"), "autoRenewDuration", months * 30, "duration", String.valueOf(months),
                "verificationRequired", verify, "verificationStatus", verify ? "pending" : null,
                "verificationMsg", c.get("verificationMsg"), "sharingText", "Call me on my number +" + number,
                "terms", "The number renews only when you extend it.");
        u.numbers.add(did);
        return did;
    }

    Map<String, Object> did(User u, String extension) {
        for (Map<String, Object> did : u.numbers)
            if (extension.equals(did.get("fullExtension")) || digits(extension).equals(did.get("e164Number"))) return did;
        throw new Fail(404, "This number is not yours");
    }

    static Map<String, Object> trans(Map<String, Object> did, String msg) {
        return m("fullExtension", did.get("fullExtension"), "notify", msg);
    }

    static int months(Req r) {
        int n = (int) r.d("duration");
        return "year".equalsIgnoreCase(r.s("durationType")) ? n * 12 : Math.max(n, 1);
    }

    static Map<String, Object> option(String type, int months, double cost, String msg) {
        return m("type", type, "duration", months, "durationType", "month", "cost", cost, "discountedPrice", cost,
                "autoRenewDuration", months * 30, "autoRenewAmount", cost, "msg", msg, "description", msg, "unlimitedIncoming", true);
    }

    static List<Map<String, Object>> priceOptions(Map<String, Object> c) {
        double price = (Double) c.get("price");
        return List.of(option("standard", 1, price, "1 month"), option("standard", 12, round(price * 10), "12 months"));
    }

    List<Map<String, Object>> payOptions() {
        List<Map<String, Object>> list = new ArrayList<>(List.of(m("type", "mainbalance", "msg", "Main balance"),
                m("type", "voucher", "msg", "Voucher")));
        list.addAll(paymentMethods);
        return list;
    }

    Map<String, Object> operator(String number) {
        for (Map<String, Object> op : operators) if (number.startsWith((String) op.get("prefix"))) return op;
        throw new Fail(404, "No operator found for this number");
    }

    List<Map<String, Object>> products(User u, String providerCode) {
        for (Map<String, Object> op : operators)
            for (Object p : (List<?>) op.get("providers"))
                if (providerCode.equals(((Map<?, ?>) p).get("providerCode"))) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (int amount : new int[]{5, 10, 20}) {
                        double deduct = round(amount * 1.1);
                        Map<String, String> deductions = new LinkedHashMap<>();
                        for (Map<String, Object> o : payOptions()) deductions.put((String) o.get("type"), String.format("%.2f", deduct));
                        list.add(m("id", providerCode + "_" + amount, "displayText", amount + " " + CURRENCY, "creditCurrency", CURRENCY,
                                "deductCurrency", CURRENCY, "description", amount + " " + CURRENCY + " airtime",
                                "deductAmount", deduct, "creditAmount", amount, "transferAmount", deduct,
                                "hasBalance", u.balance >= deduct, "deductions", deductions));
                    }
                    return list;
                }
        throw new Fail(404, "Unknown operator");
    }

    /** Main balance is charged at once; any other method goes through the gateway. */
    Map<String, Object> pay(User u, String method, double amount, Supplier<Map<String, Object>> onPaid) {
        if ("mainbalance".equals(method)) {
            charge(u, amount);
            return onPaid.get();
        }
        if ("voucher".equals(method)) throw new Fail(406, "This voucher was not accepted");
        String id = "tx" + (++seq);
        payments.put(id, new Payment(u.userId, onPaid));
        return m("transactionId", id, "domain", GATEWAY, "url", GATEWAY + "?transactionId=" + id,
                "msg", "Pay " + money(amount) + " by " + method);
    }

    Payment payment(Req r) {
        Payment p = payments.get(r.need("transactionId"));
        if (p == null || !p.userId.equals(r.user().userId)) throw new Fail(404, "Unknown transaction");
        return p;
    }

    void charge(User u, double amount) {
        if (!paid || u.balance < amount) throw new Fail(402, "Insufficient balance");
        u.balance = round(u.balance - amount);
    }

    void credit(User u, double amount, String method) {
        u.balance = round(u.balance + amount);
        record(u, "topup", amount, method, m());
    }

    void record(User u, String type, double cost, String method, Map<String, Object> extra) {
        Map<String, Object> t = m("transationId", "T" + (++seq), "type", type, "cost", round(cost), "balance", round(u.balance),
                "dateCreated", now(), "paymentMethod", method, "hasPackage", false, "callDuration", 0);
        t.putAll(extra);
        u.transactions.add(0, t);
    }

    static Map<String, Object> country(String iso, String name, String code, double price, boolean verify, Map<?, ?>... regions) {
        return m("countryName", name, "isoCountryCode", iso, "countryCode", code, "price", price, "regionLabel", "City",
                "verificationRequired", verify, "verificationMsg", verify ? "A photo of your ID is needed for a number in " + name : null,
                "regions", List.of(regions));
    }

    static Map<String, Object> region(String code, String name) {
        return m("regionCode", code, "regionName", name);
    }

    static List<Object> list(Object o) {
        return o instanceof List ? new ArrayList<>((List<?>) o) : new ArrayList<>();
    }

    /** Digits of a phone number, without "+" or a leading "00". */
    public static String digits(String number) {
        String d = number == null ? "" : number.replaceAll("\\D", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String money(double v) {
        return String.format("%.2f %s", v, CURRENCY);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A map from alternating keys and values; null values are left out. */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
