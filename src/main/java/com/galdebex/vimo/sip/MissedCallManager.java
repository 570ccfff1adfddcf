/*
 * Pulls the server's list of missed calls, adds each call not already stored to recent calls, and
 * then asks the server to clear every callId it returned. checkMissedCall starts the fetch, and
 * both the fetch and the clear request report back to this same listener. onSuccess tells the two
 * apart by requestId. isLoadingMissedCalls stops overlapping fetches and is reset by every success
 * or failure callback.
 */
package com.galdebex.vimo.sip;

import com.galdebex.vimo.manager.common.VimoDataManager;
import com.galdebex.vimo.model.contacts.MissedCallItem;
import com.galdebex.vimo.socket.RequestID;
import com.galdebex.vimo.socket.VimoRequestParam;
import com.galdebex.vimo.socket.VimoSocketNetwork;
import com.brivovik.contacts.manager.ContactsManager;
import com.brivovik.contacts.model.RecentCalls;
import com.brivovik.network.helper.Logger;
import com.brivovik.network.listener.ConnectionListener;
import com.brivovik.network.model.RequestParam;
import com.brivovik.sipmno.SipVariables;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is the main class which is responsible for processing the
 * missed calls
 *
 */
public class MissedCallManager implements ConnectionListener, SipVariables {
    public static MissedCallManager ourInstance = new MissedCallManager();

    public static MissedCallManager getInstance() {
        return ourInstance;
    }

    public boolean isLoadingMissedCalls;

    public MissedCallManager() {
        isLoadingMissedCalls = false;
    }

    /**
     * Returns immediately while a fetch is outstanding, so repeated triggers produce a single
     * request.
     */
    public void checkMissedCall() {
        if (isLoadingMissedCalls)
            return;
        isLoadingMissedCalls = true;
        RequestParam param =  VimoRequestParam.myParam();
        VimoSocketNetwork.send(param, RequestID.ServiceGetMissedCalls, this);
    }

    @Override
    public void onFailure(String errorMessage, int statusCode, int requestId) {
        Logger.method(this, "onFailure");
        // Resetting here lets the next checkMissedCall retry after a failed fetch.
        isLoadingMissedCalls = false;
        Logger.error("Request ID : "+requestId+" ==> "+errorMessage);
    }

    @Override
    public void onSuccess(Object data, int requestId) {
        Logger.method(this, "onSuccess");
        isLoadingMissedCalls = false;
       VimoSocketNetwork socketNetwork = VimoSocketNetwork.network();
       // When the processed response is null, nothing is added and no clear request is sent.
       Object response = socketNetwork.processServerResponse(data, this, requestId);
       if (response != null) {
           // Any other requestId is treated as the reply to the clear request.
           if (requestId == RequestID.ServiceGetMissedCalls.myReqId()) {
               ArrayList<MissedCallItem> missedCalls =  (ArrayList<MissedCallItem>)response;
               List<String> callIdList = new ArrayList<>();
               for (MissedCallItem item: missedCalls) {
                   // Calls whose callId is already stored are skipped, so a repeated list does not
                   // create duplicates.
                   if(!ContactsManager.getManager().isAlreadyExist(item.getCallId())) {
                       RecentCalls callRecord = new RecentCalls();
                       // Scales the server timestamp by 1000, e.g. 1500 becomes 1500000.0.
                       callRecord.setTimestamp(item.getTimestamp()*1000.00d);
                       String callType = item.getCallType();
                       // "vimointernal" calls get type 5 and caller "free"; every other type,
                       // including null, gets type 4 and the caller mapped from the extension.
                       if (callType != null && callType.equals("vimointernal")) {
                           callRecord.setCallType(5);
                           callRecord.setCallerId("free");
                       } else {
                           callRecord.setCallType(4);
                           callRecord.setCallerId(VimoDataManager.getMyExtensionNumber(item.getExtension()));
                       }
                       callRecord.setRemoteCallId(item.getCallId());
                       callRecord.setDialedNumber(item.getNumber());
                       callRecord.setActualNumber(ContactsManager.getManager().getFormattedNumber("+"+item.getNumber()));
                       // Falls back to "+" plus the raw number when formatting yields null, e.g.
                       // 123 becomes "+123".
                       if (callRecord.getActualNumber() == null) {
                           callRecord.setActualNumber("+"+item.getNumber());
                       }
                       callRecord.setPhoneNumber(ContactsManager.getManager().getPhoneNumberByE164(item.getNumber()));
                       ContactsManager.getManager().addRecentCall(callRecord);
                   }
                   // Every non-null callId is queued for clearing, including calls skipped as
                   // already stored.
                   if (item.getCallId() != null)
                       callIdList.add(item.getCallId()+"");
               }
               // An empty list sends no clear request.
               if (callIdList.size() > 0) {
                   RequestParam param = VimoRequestParam.myParam();
                   param.addParam("callIdList", callIdList);
                   VimoSocketNetwork.send(param, RequestID.ServiceClearMissedCalls, this);
               }
           } else {
               Logger.message("Missed call clear request is successful");
           }
       }
    }
}
