/*
 * An activity with no screen of its own that turns a CALL, VIEW or DIAL intent into a dial string,
 * passes it on, and finishes. handleCallIntent extracts the number, strips separators from tel:
 * numbers, drops a leading "tel:", and prefixes "sip:" to bare user@host addresses. If the SIP
 * service instance is absent, the number goes to the splash activity as an extra. If the service
 * is running, CALL places the call at once and opens the main screen, while VIEW and DIAL only
 * hand the number to the main screen in a different extra. onNewIntent repeats the running-service
 * branch for intents delivered to an existing instance.
 */
package com.beldanix.vbyantisip;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.amsip.AmsipLog;
import com.beldanix.amsip.AmsipServiceBase;

public class AmsipHandleCallIntent extends AppCompatActivity {
    private final static String mTag = "AmsipHandleCallIntent";

    /**
     * Returns the dial string, or null when the intent, its action or a number is missing, when
     * the action is none of the three, or when any exception occurs, such as a null data URI. The
     * three branches differ only in their log text.
     */
    private String handleCallIntent(Intent intent) {
        if (intent == null) return null;
        String action = intent.getAction();
        if (action == null) return null;

        if (action.equalsIgnoreCase("android.intent.action.CALL")) {
            try {
                Uri u = intent.getData();
                // If PhoneNumberUtils finds nothing, the URI's scheme-specific part is used; for
                // "sip:bob@host" that is "bob@host", which the prefix step below turns back into
                // "sip:bob@host".
                String numberToCall = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
                if (numberToCall == null) {
                    numberToCall = u.getSchemeSpecificPart();
                }

                if (numberToCall == null) {
                    //No number. Return.
                    return null;
                }
                String urischeme = u.getScheme();
                // The scheme is lowercased first, so "TEL:" also counts; stripSeparators turns a
                // value like "555 0100" into "5550100".
                if (urischeme != null) urischeme = urischeme.toLowerCase();
                if (urischeme != null && urischeme.equals("tel")) {
                    //starts with tel:
                    numberToCall = PhoneNumberUtils.stripSeparators(numberToCall);
                }
                AmsipLog.i(mTag, "android.intent.action.CALL: initiateOutgoingCall to " + numberToCall);
                // The tel: case covers a value that still carries the prefix: "tel:123" becomes
                // "123". A value such as "sip:a@h" or "Al <sip:a@h>" passes unchanged, "a@h"
                // becomes "sip:a@h", and plain digits are left as they are.
                if (numberToCall.startsWith("tel:")) {
                    numberToCall = numberToCall.substring(4);
                } else if (numberToCall.startsWith("sip:") || numberToCall.contains("<sip:") || (numberToCall.contains("@") && numberToCall.contains("<sip:"))) {
                } else if (numberToCall.contains("@")) {
                    numberToCall = "sip:" + numberToCall;
                }
                return numberToCall;
            } catch (Exception dontcare) {
                AmsipLog.e(mTag, "android.intent.action.CALL // exception" + dontcare);
                return null;
            }
        }

        // This branch uses the same extraction as CALL.
        if (action.equalsIgnoreCase("android.intent.action.VIEW")) {
            try {
                Uri u = intent.getData();
                String numberToCall = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
                if (numberToCall == null) {
                    numberToCall = u.getSchemeSpecificPart();
                }

                if (numberToCall == null) {
                    //No number. Return.
                    return null;
                }
                String urischeme = u.getScheme();
                if (urischeme != null) urischeme = urischeme.toLowerCase();
                if (urischeme != null && urischeme.equals("tel")) {
                    //starts with tel:
                    numberToCall = PhoneNumberUtils.stripSeparators(numberToCall);
                }
                AmsipLog.i(mTag, "android.intent.action.VIEW: initiateOutgoingCall to " + numberToCall);
                if (numberToCall.startsWith("tel:")) {
                    numberToCall = numberToCall.substring(4);
                } else if (numberToCall.startsWith("sip:") || numberToCall.contains("<sip:") || (numberToCall.contains("@") && numberToCall.contains("<sip:"))) {
                } else if (numberToCall.contains("@")) {
                    numberToCall = "sip:" + numberToCall;
                }
                return numberToCall;
            } catch (Exception dontcare) {
                AmsipLog.e(mTag, "android.intent.action.VIEW // exception" + dontcare);
                return null;
            }
        }

        // This branch uses the same extraction as CALL.
        if (action.equalsIgnoreCase("android.intent.action.DIAL")) {
            try {
                Uri u = intent.getData();
                String numberToCall = PhoneNumberUtils.getNumberFromIntent(getIntent(), this);
                if (numberToCall == null) {
                    numberToCall = u.getSchemeSpecificPart();
                }

                if (numberToCall == null) {
                    //No number. Return.
                    return null;
                }
                String urischeme = u.getScheme();
                if (urischeme != null) urischeme = urischeme.toLowerCase();
                if (urischeme != null && urischeme.equals("tel")) {
                    //starts with tel:
                    numberToCall = PhoneNumberUtils.stripSeparators(numberToCall);
                }
                AmsipLog.i(mTag, "android.intent.action.DIAL: initiateOutgoingCall to " + numberToCall);
                if (numberToCall.startsWith("tel:")) {
                    numberToCall = numberToCall.substring(4);
                } else if (numberToCall.startsWith("sip:") || numberToCall.contains("<sip:") || (numberToCall.contains("@") && numberToCall.contains("<sip:"))) {
                } else if (numberToCall.contains("@")) {
                    numberToCall = "sip:" + numberToCall;
                }
                return numberToCall;
            } catch (Exception dontcare) {
                AmsipLog.e(mTag, "android.intent.action.VIEW // exception" + dontcare);
                return null;
            }
        }
        return null;
    }

    /**
     * A null-safe getAction: returns null for a null intent or a missing action.
     */
    private String retrieveAction(Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        if (action == null) {
            return null;
        } else {
            return action;
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses an instance of the target activity already in the
     * task, clearing the activities above it and delivering the intent through its onNewIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmsipServiceBase service = AmsipServiceBase.getService();
        if (service == null) {
            /* the AmsipService is not running: hand the number over to ActivitySplash */
            String number_to_call = handleCallIntent(getIntent());
            finish();

            Intent intent = new Intent(getApplicationContext(), ActivitySplash.class);
            if (number_to_call != null) {
                intent.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber", number_to_call);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(intent);
            } catch (Exception exception) {
                AmsipLog.e(mTag, "no activity for intent: " + exception);
            }

            return;
        }

        String number_to_call = handleCallIntent(getIntent());
        if (number_to_call != null) {
            // The action cannot be null here, because handleCallIntent returns a number only for a
            // non-null action of the same intent.
            String action = retrieveAction(getIntent());
            // VIEW and DIAL hand the number over in the "PhoneNumber2" extra without dialing.
            if (action.equalsIgnoreCase("android.intent.action.CALL") == false) {
                /* pass the number to ActivityMain */
                finish();
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                intent.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2", number_to_call);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    startActivity(intent);
                } catch (Exception exception) {
                    AmsipLog.e(mTag, "no activity for intent: " + exception);
                }

                return;
            }

            // For CALL, the call is started before the main screen is opened, so no number extra
            // is needed.
            service.initiateOutgoingCall(number_to_call, true);

            finish();

            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(intent);
            } catch (Exception exception) {
                AmsipLog.e(mTag, "no activity for intent: " + exception);
            }

        } else {
            // No usable number: close without opening any screen.
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        AmsipLog.i(mTag, "lifecycle // onNewIntent");
        super.onNewIntent(intent);
        // setIntent must come first, because handleCallIntent and retrieveAction read getIntent(),
        // which would otherwise still return the intent that created this activity.
        setIntent(intent);

        String number_to_call = handleCallIntent(intent);
        if (number_to_call != null) {
            String action = retrieveAction(getIntent());
            if (action.equalsIgnoreCase("android.intent.action.CALL") == false) {
				/* pass the number to ActivityMain */
                finish();
                Intent main_intent = new Intent(getApplicationContext(), ActivityMain.class);
                main_intent.putExtra("com.beldanix.vbyantisip.vbyantisipPhoneNumber2", number_to_call);
                main_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    startActivity(main_intent);
                } catch (Exception exception) {
                    AmsipLog.e(mTag, "no activity for intent: " + exception);
                }

                return;
            }
            AmsipServiceBase service = AmsipServiceBase.getService();
            if (service != null) {
                service.initiateOutgoingCall(number_to_call, true);
            }
        }
    }
}
