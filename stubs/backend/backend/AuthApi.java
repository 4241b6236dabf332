// Stand-in for the app's backend server, which can't be had here: sign-up, one-time codes, PINs,
// sign-in and sign-out, and the account.
package backend;

import com.google.gson.JsonObject;

public class AuthApi {
    private static final String NOT_REGISTERED = "Please register your mobile number.";

    private final State s;

    public AuthApi(State s) {
        this.s = s;
    }

    public void register(Backend b) {
        b.open("/api/customer/revise/register", this::registerCustomer);
        b.open("/api/customer/revise/otp/register/resend", this::resendRegisterOtp);
        b.open("/api/customer/otp/register/verify", this::verifyRegisterOtp);
        b.open("/api/customer/pin/create", this::createPin);
        b.open("/api/customer/revise/login", this::login);
        b.open("/api/customer/login", this::legacyLogin);
        b.open("/api/customer/revise/reset-pin/sendOtp", this::resetPinSendOtp);
        b.open("/api/customer/revise/reset-pin/checkOtp", this::resetPinCheckOtp);
        b.open("/api/customer/revise/reset-pin/resetPin", this::resetPin);
        b.on("/api/customer/logout", this::logout);
        b.on("/api/customer/account", r -> Reply.ok("Account details.", s.customer(r).toJson()));
        b.on("/api/customer/account/update", this::updateAccount);
        b.on("/api/customer/revise/otp/update-mobile-number/send", this::newMobileSendOtp);
        b.on("/api/customer/revise/otp/update-mobile-number/verify", this::newMobileVerifyOtp);
        b.on("/api/customer/pin/update", this::updatePin);
    }

    private JsonObject registerCustomer(Req r) {
        String title = "Registration Failed";
        String email = r.param("email");
        String mobile = r.param("mobile_number");
        if (email.isEmpty() || r.param("first_name").isEmpty() || r.param("last_name").isEmpty()
            || State.canon(mobile).length() < 7) {
            throw new Reply.Fail(title, "Please fill in your name, email address and mobile number.");
        }
        Account a = s.byMobile(mobile);
        if (a != null && a.otpVerified) throw new Reply.Fail(title, "This mobile number is already registered.");
        Account byEmail = s.byEmail(email);
        if (byEmail != null && byEmail != a) throw new Reply.Fail(title, "This email address is already registered.");
        String referral = r.param("referral_code");
        Account referrer = referral.isEmpty() ? null : s.byReferralCode(referral);
        if (!referral.isEmpty() && (referrer == null || referrer == a)) {
            throw new Reply.Fail(title, "The referral code is not valid.");
        }
        // An unverified account of the same number is the same sign-up, taken up again.
        if (a == null) a = s.newAccount();
        a.firstName = r.param("first_name");
        a.lastName = r.param("last_name");
        a.email = email;
        a.mobile = "+" + State.canon(mobile);
        a.referredBy = referral;
        s.sendOtp(State.OTP_REGISTER, a.mobile, "0");
        JsonObject o = Reply.ok("A verification code has been sent to " + a.mobile + ".");
        o.addProperty("customer_id", String.valueOf(a.id));
        return o;
    }

    private JsonObject resendRegisterOtp(Req r) {
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail("Verification", NOT_REGISTERED);
        if (a.otpVerified) throw new Reply.Fail("Verification", "This mobile number is already verified.");
        s.sendOtp(State.OTP_REGISTER, a.mobile, r.param("otp_type"));
        return Reply.ok("1".equals(r.param("otp_type"))
            ? "You will receive a call with your verification code." : "A verification code has been sent to " + a.mobile + ".");
    }

    private JsonObject verifyRegisterOtp(Req r) {
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail("Verification Failed", NOT_REGISTERED);
        if (!s.checkOtp(State.OTP_REGISTER, a.mobile, r.param("otp_code"))) {
            throw new Reply.Fail("Verification Failed", "The verification code is not valid.");
        }
        s.dropOtp(State.OTP_REGISTER, a.mobile);
        a.otpVerified = true;
        return Reply.ok("Your mobile number has been verified.");
    }

    private JsonObject createPin(Req r) {
        String title = "PIN Creation Failed";
        Account a = s.customer(r);
        if (!a.otpVerified) throw new Reply.Fail(title, "Please verify your mobile number first.");
        if (a.pin != null) throw new Reply.Fail(title, "A PIN has already been created for this account.");
        a.pin = checkedPin(r.param("pin"), title);
        return Reply.ok("Your PIN has been created.");
    }

    private JsonObject login(Req r) {
        String title = "Login Failed";
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail("Account not found", NOT_REGISTERED);
        // An account whose code or PIN is not done yet signs in to finish them (the flags route it).
        if (a.pin != null && !a.pin.equals(r.param("pin"))) throw new Reply.Fail(title, "Incorrect PIN. Please try again.");
        a.deviceId = r.param("device_id");
        a.deviceUniqueId = r.param("device_unique_id");
        JsonObject data = a.toJson();
        data.addProperty("api_token", s.newToken(a));
        return Reply.ok("Login successful.", data);
    }

    /** The older sign-in by phone (or email) and password; the account's secret is its PIN. */
    private JsonObject legacyLogin(Req r) {
        String user = r.param("email");
        Account a = user.contains("@") ? s.byEmail(user) : s.byMobile(user);
        if (a == null) throw new Reply.Fail("Account not found", NOT_REGISTERED);
        if (a.pin != null && !a.pin.equals(r.param("password"))) {
            throw new Reply.Fail("Login Failed", "Incorrect password. Please try again.");
        }
        a.deviceId = r.param("device_id");
        JsonObject data = a.toJson();
        data.addProperty("api_token", s.newToken(a));
        return Reply.ok("Login successful.", data);
    }

    private JsonObject resetPinSendOtp(Req r) {
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail("Reset PIN", NOT_REGISTERED);
        s.sendOtp(State.OTP_RESET_PIN, a.mobile, r.param("otp_type"));
        return Reply.ok("A verification code has been sent to " + a.mobile + ".");
    }

    private JsonObject resetPinCheckOtp(Req r) {
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail("Reset PIN", NOT_REGISTERED);
        if (!s.checkOtp(State.OTP_RESET_PIN, a.mobile, r.param("otp_code"))) {
            throw new Reply.Fail("Verification Failed", "The verification code is not valid.");
        }
        return Reply.ok("The verification code is valid.");
    }

    private JsonObject resetPin(Req r) {
        String title = "Reset PIN Failed";
        Account a = s.byMobile(r.param("mobile_number"));
        if (a == null) throw new Reply.Fail(title, NOT_REGISTERED);
        if (!s.checkOtp(State.OTP_RESET_PIN, a.mobile, r.param("otp_code"))) {
            throw new Reply.Fail(title, "The verification code is not valid.");
        }
        a.pin = checkedPin(r.param("new_pin"), title);
        s.dropOtp(State.OTP_RESET_PIN, a.mobile);
        return Reply.ok("Your PIN has been reset. Please sign in with your new PIN.");
    }

    private JsonObject logout(Req r) {
        Account a = s.customer(r);
        if (a.apiToken != null && a.apiToken.equals(r.param("api_token"))) a.apiToken = null;
        return Reply.ok("You have been logged out.");
    }

    private JsonObject updateAccount(Req r) {
        String title = "Update Failed";
        Account a = s.customer(r);
        String email = r.param("email_address");
        String mobile = r.param("mobile_number");
        if (r.param("first_name").isEmpty() || r.param("last_name").isEmpty() || email.isEmpty()
            || State.canon(mobile).length() < 7) {
            throw new Reply.Fail(title, "Please fill in your name, email address and mobile number.");
        }
        Account byEmail = s.byEmail(email);
        if (byEmail != null && byEmail != a) throw new Reply.Fail(title, "This email address is already registered.");
        Account byMobile = s.byMobile(mobile);
        if (byMobile != null && byMobile != a) throw new Reply.Fail(title, "This mobile number is already registered.");
        a.firstName = r.param("first_name");
        a.lastName = r.param("last_name");
        a.email = email;
        // A new number takes effect only once its code is verified; the old one stays until then.
        boolean newMobile = byMobile == null;
        a.pendingMobile = newMobile ? "+" + State.canon(mobile) : null;
        JsonObject data = a.toJson();
        data.addProperty("new_mobile_number", newMobile ? 1 : 0);
        return Reply.ok("Your information has been updated.", data);
    }

    private JsonObject newMobileSendOtp(Req r) {
        String title = "Change Mobile Number";
        Account a = s.customer(r);
        if (!State.canon(a.mobile).equals(State.canon(r.param("old_mobile_number")))) {
            throw new Reply.Fail(title, "The current mobile number does not match this account.");
        }
        String mobile = r.param("new_mobile_number");
        if (State.canon(mobile).length() < 7) throw new Reply.Fail(title, "Please enter the new mobile number.");
        Account other = s.byMobile(mobile);
        if (other != null && other != a) throw new Reply.Fail(title, "This mobile number is already registered.");
        a.pendingMobile = "+" + State.canon(mobile);
        s.sendOtp(State.OTP_NEW_MOBILE, a.pendingMobile, r.param("otp_type"));
        return Reply.ok("A verification code has been sent to " + a.pendingMobile + ".");
    }

    private JsonObject newMobileVerifyOtp(Req r) {
        String title = "Verification Failed";
        Account a = s.customer(r);
        if (a.pendingMobile == null || !State.canon(a.mobile).equals(State.canon(r.param("old_mobile_number")))) {
            throw new Reply.Fail(title, "There is no mobile number change to verify.");
        }
        if (!s.checkOtp(State.OTP_NEW_MOBILE, a.pendingMobile, r.param("otp_code"))) {
            throw new Reply.Fail(title, "The verification code is not valid.");
        }
        s.dropOtp(State.OTP_NEW_MOBILE, a.pendingMobile);
        a.mobile = a.pendingMobile;
        a.pendingMobile = null;
        return Reply.ok("Your mobile number has been changed to " + a.mobile + ".");
    }

    private JsonObject updatePin(Req r) {
        String title = "Change PIN Failed";
        Account a = s.customer(r);
        if (a.pin == null || !a.pin.equals(r.param("old_pin"))) throw new Reply.Fail(title, "Your current PIN is incorrect.");
        a.pin = checkedPin(r.param("new_pin"), title);
        return Reply.ok("Your PIN has been changed.");
    }

    private static String checkedPin(String pin, String title) {
        if (!pin.matches("[0-9]{6}")) throw new Reply.Fail(title, "The PIN must be 6 digits.");
        return pin;
    }
}
