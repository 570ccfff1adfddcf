/*
 * Request identities for the socket RPC layer: each constant carries the numeric id used to match
 * listener callbacks and the server method name it calls. Ids are unique but not contiguous, while
 * several constants share a method name, so only the id tells two requests apart.
 */
package com.galdebex.vimo.socket;

import com.galdebex.vimo.utils.AppVariables;

/**
 * Pairs each numeric request id with its RPC method name. Callbacks compare against myReqId(), and
 * ResponseHelper and VimoSocketNetwork switch on the matching AppVariables SERVICE_* constants.
 * Renumbering a constant therefore means updating its SERVICE_* value too.
 */
public enum RequestID implements AppVariables {

    /*
       Signup & Login related requestIds
     */
    ServiceSignup(1, "register.registerRequest"),
    /**
     * The OTP, registration and login constants up to 8 keep one id per step of the signup flow;
     * their numbers are what ResponseHelper cases match.
     */
    ServiceSendOtpViaSms(2, "register.sendOTPViaSms"),
    ServiceSendOtpViaCall(3, "register.sendOTPViaCall"),
    ServiceSignupCompleted(4, "register.completeRegistration"),
    /**
     * Sent by SwitchHandlerService; its processed success response is cast to a String token
     * there.
     */
    ServiceAuthToken(5, "authorize.getToken"),

    /*
       Login & Logout related
     */
    ServiceUpdatePin(6, "clientedge.setVimoPin"),
    ServiceRequestOtp(7, "clientedge.requestOTP"),
    ServiceVerifyPinOtp(8, "clientedge.verifyOTP"),

    /*
        Contact related
     */
    ServiceFirstSync(9, "contacts.firstSync"),
    ServiceDeviceSync(10, "contacts.deviceSync"),
    ServiceContactSync(11, "contacts.syncUserContacts"),

    /*
        Recharge related
     */
    ServiceBalance(12, "clientedge.fetchBalance"),

    ServiceCurrentCallRate(13, "clientedge.getCurrentCallCost"),

    ServiceActiveServices(14, "packages.fetchActiveServices"),

    ServiceDetailActiveService(15, "clientedge.getDetailedActiveServiceInfo"),

    ServiceAvailablePackages(16, "packages.fetchPackagesForUser"),

    ServicePackageDetail(17, "packages.fetchPackageDetailsForUser"),

    ServiceBuyPackage(18, "packages.buyPackage"),

    ServiceRenewPackage(19, "packages.renewPackage"),

    /**
     * Shares its method name with ServiceRedeemVoucher (68); only the id separates the two
     * responses.
     */
    ServiceRecharge(20, "topup.addBalanceToAccount"),

    ServiceCreditList(21, "topup.fetchTopupOptions"),

    ServiceBuyCredit(22, "clientedge.buyCredit"),

    ServiceRateSheet(23, "clientedge.getSortedRateSheet"),

    ServiceUpdateBonus(24, "clientedge.updateUserBonus"),

    ServiceBalanceHistory(25, "clientedge.fetchTransactions"),

    // Caller Id related
    ServiceAddCallerId(26, "clientedge.addCallerId"),
    ServiceUpdateCallerId(27, "clientedge.updateCallerId"),
    ServiceCallerIdOtpViaSms(28, "clientedge.sendOTPViaSms"),
    ServiceCallerIdOtpViaCall(29, "clientedge.sendOTPViaCall"),

    /**
     * Shares its method name with ServiceDidLocations (67), so responses for the two are told
     * apart by id alone.
     */
    ServiceLocations(30, "didnumber.fetchCountries"),

    ServiceDIDPriceList(31, "didnumber.buyingOptions"),

    ServiceExtendOption(32, "didnumber.extendOptions"),

    ServiceBuyExtension(33, "didnumber.buyExtension"),

    ServiceExtendExtension(34, "didnumber.extendExtension"),

    ServiceSendCredit(35, "topup.transferFunds"),

    ServiceBlockNumber(36, "clientedge.blockNumbers"),

    ServiceUnblockNumber(37, "clientedge.unblockNumbers"),

    ServiceCompleteTransaction(38, "paymentgateway.getTransaction"),

    ServiceCancelTransaction(39, "paymentgateway.cancelTransaction"),

    ServicePatchCall(40, "clientedge.updatePatchCall"),

    /* Recover Account */
    ServiceRecoverAccount(41, "register.recoverAccountUsingOTP"),
    ServiceRecoverAccountOtp(42, "register.requestOTPUsingNumber"),
    ServiceRecoverAccountViaSms(43, "register.sendOTPViaSmsUsingNumber"),
    ServiceRecoverAccountViaCall(44, "register.sendOTPViaCallUsingNumber"),

    /**
     * Id 45 is not assigned; numbering resumes at 46.
     */
    ServiceProcessPaySafe(46, "topup.processPaysafe"),

    ServiceGetSeller(47, "clientedge.fetchVimoSellers"),

    ServiceReferralInfo(48, "clientedge.fetchReferralDetails"),

    ServiceFetchReferrals(49, "clientedge.fetchReferrals"),

    ServiceRegisterDeviceToken(50, "notifications.registerClient"),

    ServiceUpdateRatings(51, "clientedge.reviewCall"),

    ServiceCancelDID(52, "didnumber.cancelExtension"),

    ServiceFetchTransferOptions(53, "topup.fetchTransferOptions"),

    ServiceFetchTransferDetail(54, "topup.checkTransferDetails"),

    ServiceNotificationList(55, "notifications.list"),

    ServiceGetMissedCalls(56, "notifications.getMissedCalls"),

    ServiceClearMissedCalls(57, "notifications.clearMissedCalls"),

    ServiceUpdateTerms(58, "notifications.acceptTerms"),

    ServiceSellerLocations(59, "clientedge.fetchSellerDetails"),

    ServicePreferredSeller(60, "clientedge.fetchPreferredSellers"),

    ServiceUpdateFacebookInfo(61, "contacts.processFacebook"),

    ServiceDidOfferDetail(62, "didnumber.getOfferDetails"),

    ServiceSendEmail(63, "clientedge.sendEmail"),

    ServiceFetchUserDetail(64, "clientedge.fetchUserDetails"),

    ServiceDeactivateAccount(65, "clientedge.deactivateAccount"),

    ServiceGetExtensionDetails(66, "didnumber.getExtensionDetails"),

    ServiceDidLocations(67, "didnumber.fetchCountries"),

    ServiceRedeemVoucher(68, "topup.addBalanceToAccount"),

    ServiceTrialExtension(69, "didnumber.assignTrialExtension"),

    ServiceActiveNumbers(70, "didnumber.fetchActiveNumbers"),

    ServiceActivePackages(71, "packages.fetchActivePackages"),

    ServiceTransferAccountLookup(72, "transfer.accountLookup"),

    ServiceTransferProducts(73, "transfer.getProducts"),

    ServiceTransferFund(74, "transfer.transferFunds"),

    ServiceTransferCheckNumber(75, "transfer.checkNumber"),

    /* Oneify Onetouch */
    ServiceOneifyAvailability(76, "register.checkOnetouchRegistration"),

    ServiceOneifyInitRegister(77, "register.initiateRegistration"),

    ServiceOneifyCheckRegister(78, "register.checkVerification"),

    ServiceOneifyCompleteRegister(79, "register.completeRegistrationV2"),



    /* Sip status update service */
    ServiceUpdateSipStatus(99, "call.sipConnected"),


    /*
        Service configuration related requestIds
     */
    ServiceAuthorization(101, "servicedirectory.getComponent"),
    /**
     * ServiceAuthorization, ServiceClientEdge and ServiceVimoSwitch all call
     * servicedirectory.getComponent and differ only in id, which is what routes each response.
     */
    ServiceClientEdge(102, "servicedirectory.getComponent"),
    /**
     * Used by SwitchHandlerService, which adds a sip parameter and casts the success body to
     * ComponentInfo.
     */
    ServiceVimoSwitch(103, "servicedirectory.getComponent"),
    ServiceTrackUser(104, "servicedirectory.trackUser");



    /**
     * Both fields are public and not final; myReqId() and myRpc() return whatever values they
     * hold.
     */
    public int id;
    public String rpc;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances.
     */
    RequestID(int id, String rpc) {
        this.id = id;
        this.rpc = rpc;
    }

    /**
     * Compared with the int request id that ConnectionListener callbacks receive.
     */
    public int myReqId() {
        return this.id;
    }

    public String myRpc() {
        return this.rpc;
    }

}
